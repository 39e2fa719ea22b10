package app.bible.navigation;

public class Footnote extends Annotation {
}
