package app.bible.navigation;

public class BookContent {
}
