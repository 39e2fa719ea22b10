package app.bible.navigation;

public enum TextLevel {
	NONE, VERSE_LEVEL, PHRASE_LEVEL
}
