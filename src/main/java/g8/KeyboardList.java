/*
 * Keeps the keyboards in order; create adds one and returns it so the caller can fill it in.
 */
package g8;

import java.util.ArrayList;

/**
 * The app's keyboards, in document order.
 */
public class KeyboardList extends ArrayList<KeyboardInfo> {

	/**
	 * Adds a new keyboard with the given id and returns it.
	 */
	public KeyboardInfo create(String id) {
		KeyboardInfo keyboard = new KeyboardInfo(id);
		add(keyboard);
		return keyboard;
	}
}
