package config;

import java.io.IOException;

/**
 * What raises an event.
 */
public interface EventSource
{
	/**
	 * Called for each item of the walk (such as a MediaFile).
	 */
	EventResult onItem(Object item, EventArgs args);

	/**
	 * Called when an item of the walk cannot be read; the result says whether the walk goes on.
	 */
	EventResult onError(Object item, EventArgs args, IOException e);
}
