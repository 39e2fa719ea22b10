package app.bible.navigation;

public class CrossReference extends Annotation {
}
