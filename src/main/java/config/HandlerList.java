/*
 * An ordered ArrayList of handlers; reset empties it so handlers can be registered afresh.
 */
package config;

import java.util.ArrayList;

/**
 * The app's event handlers, called in the order they were added.
 */
public class HandlerList extends ArrayList<EventHandler>
{
	/**
	 * Removes every handler.
	 */
	public void reset()
	{
		clear();
	}
}
