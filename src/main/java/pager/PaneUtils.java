package pager;

/**
 * Pane arithmetic of the reader.
 */
public class PaneUtils {
}
