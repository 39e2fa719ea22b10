/*
 * Holds one fixed key and text, plus an annotated context form that can be set later.
 */
package app.format;

/**
 * One keyed text of a text block, with its annotated form (context).
 */
public class TextBlockItem {

    private final String key;
    private final String text;
    /**
     * The only mutable field; it stays null until setContext is called.
     */
    private String context;

    public TextBlockItem(String key, String text) {
        this.key = key;
        this.text = text;
    }

    public String getKey() {
        return key;
    }

    public String getText() {
        return text;
    }

    public void setContext(String context) {
        this.context = context;
    }
}
