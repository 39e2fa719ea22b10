package app.bible.navigation;

public class VerseRange {
}
