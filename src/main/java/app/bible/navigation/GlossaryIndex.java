package app.bible.navigation;

public class GlossaryIndex {
}
