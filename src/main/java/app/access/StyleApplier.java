package app.access;

/**
 * Applies a named style of the book configuration to a view.
 */
public class StyleApplier {

    public static final StyleApplier INSTANCE = new StyleApplier();
}
