/*
 * Plain constants that carry no data or behaviour of their own.
 */
package app.bible.navigation;

/**
 * How finely a chapter's text is marked for audio sync: not at all, by verse or by phrase;
 * HEADING_LEVEL for the timing of a heading or title.
 */
public enum TextLevel {
	NONE, VERSE_LEVEL, PHRASE_LEVEL, HEADING_LEVEL
}
