/*
 * Handles one event from a sender and reports through EventResult what should follow.
 */
package config;

/**
 * A handler registered with the app for its events; it belongs to one media source.
 */
public interface EventHandler
{
	EventResult handleEvent(EventSource sender, EventArgs e);

	/**
	 * Id of the media source this handler belongs to.
	 */
	String getMediaId();
}
