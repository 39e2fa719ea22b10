package app.bible.navigation;

/**
 * How finely a chapter's text is marked for audio sync: not at all, by verse or by phrase.
 */
public enum TextLevel {
	NONE, VERSE_LEVEL, PHRASE_LEVEL
}
