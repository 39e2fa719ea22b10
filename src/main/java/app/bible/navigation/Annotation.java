package app.bible.navigation;

public class Annotation {
}
