package app.bible.navigation;

/**
 * BookModel's name for the audio of one numbered chapter; it is an AudioInfo and adds nothing.
 */
public class Chapter extends AudioInfo {
}
