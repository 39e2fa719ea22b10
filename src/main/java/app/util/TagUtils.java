package app.util;

public class TagUtils {
}
