package app.bible.navigation;

public class BookNames {
}
