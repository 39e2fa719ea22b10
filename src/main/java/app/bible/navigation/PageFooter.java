package app.bible.navigation;

public class PageFooter {
}
