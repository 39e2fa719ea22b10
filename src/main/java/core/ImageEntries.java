package core;

import java.util.ArrayList;

/**
 * A list of images of one type, such as "tab".
 */
public class ImageEntries extends ArrayList {

	private final String type;

	public ImageEntries(String type) {
		this.type = type;
	}
}
