package app.bible.navigation;

public class Section {
}
