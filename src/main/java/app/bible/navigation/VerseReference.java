package app.bible.navigation;

public class VerseReference {
}
