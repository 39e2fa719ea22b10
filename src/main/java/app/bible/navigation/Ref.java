package app.bible.navigation;

/**
 * A marked piece of text, such as a note line under its marker.
 */
public class Ref {

    private final String marker;
    private String suffix = "";
    private String text;

    public Ref(String marker, String text) {
        this.marker = marker;
        this.text = text;
    }

    public Ref(String marker, String suffix, String text) {
        this.marker = marker;
        this.suffix = suffix;
        this.text = text;
    }

    public Ref(Ref other) {
        this(other.marker, other.suffix, other.text);
    }

    public String getMarker() {
        return marker;
    }

    public String getText() {
        return text;
    }

    public String getSuffix() {
        return suffix;
    }

    /**
     * Adds a continuation line to the text, after a space.
     */
    public void append(String line) {
        text = (text == null || text.isEmpty()) ? line : text + " " + line;
    }

    /**
     * True when the item carries text, not just its marker (such as a bare paragraph mark).
     */
    public boolean isText() {
        return text != null && !text.trim().isEmpty();
    }

    /**
     * The first word of the text, which for a verse item ("v") is its verse number or range.
     */
    public String getNumber() {
        String value = text != null ? text.trim() : "";
        int pos = value.indexOf(' ');
        return pos > 0 ? value.substring(0, pos) : value;
    }

    /**
     * True for an item that starts a verse; the paragraphs, poetry lines and list items after it
     * carry on its verse.
     */
    public boolean isParagraphStart() {
        return SfmReader.kindsOf(marker).contains(styles.ItemKind.VERSE_NUMBER);
    }

    /**
     * The text of a verse item after its verse number.
     */
    public String getVerseText() {
        String value = text != null ? text.trim() : "";
        return value.substring(getNumber().length()).trim();
    }
}
