package app.bible.navigation;

/**
 * A reference to a book, chapter and verse.
 */
public class ScriptureReference {
}
