package app.bible.navigation;

public class BookEntry {
}
