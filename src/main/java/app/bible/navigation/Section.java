/*
 * Holds a fixed key and number and one RefBuilder created with the section; getItems, getRefs and
 * getContent all return that same builder, so items added through one show through the others.
 */
package app.bible.navigation;

/**
 * A part of a book shown on its own: a glossary entry or a numbered section, with its key, its
 * number and its items.
 */
public class Section {

    private final String key;
    private final int number;
    private final RefBuilder items = new RefBuilder();

    public Section(String key, int number) {
        this.key = key;
        this.number = number;
    }

    public String getKey() {
        return key;
    }

    public int getNumber() {
        return number;
    }

    public RefBuilder getItems() {
        return items;
    }

    public RefBuilder getRefs() {
        return items;
    }

    public RefBuilder getContent() {
        return items;
    }
}
