package app.bookmark;

public class Bookmark {
}
