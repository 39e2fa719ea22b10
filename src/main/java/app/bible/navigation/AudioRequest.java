package app.bible.navigation;

/**
 * A request for the audio of a chapter.
 */
public class AudioRequest {
}
