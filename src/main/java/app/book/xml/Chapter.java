/*
 * Maps element names to constants. The static block fills KEY_LOOKUP from every constant during
 * class initialisation, and parse only reads the map afterwards. matchesName compares one
 * constant's own strings directly, without the map. Every alias here is empty, so only key names
 * are registered; a non-empty alias would take part in both paths at once.
 */
package app.book.xml;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import util.StringUtils;

/**
 * The elements of a book collection file, each with an optional alias.
 * BookXmlHandler.endElement switches on the ordinal of these constants, so their order is fixed:
 * UNKNOWN, the inline tags a, b, i and u, then the element names, mostly in alphabetical order.
 */
public enum Chapter {
    /**
     * UNKNOWN is also registered under "unknown", so asking for that name gives the same result as
     * asking for a name that matches nothing.
     */
    UNKNOWN("unknown", ""),
    A("a", ""),
    B("b", ""),
    I("i", ""),
    U("u", ""),
    AUTHOR("author", ""),
    API_KEY("api-key", ""),
    ASSISTANT("assistant", ""),
    AUDIO("audio", ""),
    AUDIO_CHAPTERS("audio-chapters", ""),
    AUTHOR_SORT("author-sort", ""),
    AUDIO_STORY_BOOK("audio-story-book", ""),
    BACKGROUND_FILENAME("background-filename", ""),
    BASE_URL("base-url", ""),
    BOOK("book", ""),
    BOOKS("books", ""),
    BOOK_COLLECTION_NAME("book-collection-name", ""),
    BOOK_COLLECTION_ABBREV("book-collection-abbrev", ""),
    BOOK_COLLECTION_DESCRIPTION("book-collection-description", ""),
    BOOK_CONTEXT("book-context", ""),
    BOOK_DETAILS("book-details", ""),
    BOOK_LANGUAGE("book-language", ""),
    BOOK_TAB("book-tab", ""),
    BOOK_TABS("book-tabs", ""),
    BOOKSHELF("bookshelf", ""),
    CAPTION("caption", ""),
    CHAPTER_NUMBERS("chapter-numbers", ""),
    CONTEXT("context", ""),
    COUNT("count", ""),
    CSS("css", ""),
    DETAILS("details", ""),
    EPUB("epub", ""),
    FILE("file", ""),
    FONT_CHOICE("font-choice", ""),
    FONT_ITEM("font-item", ""),
    FOOTER("footer", ""),
    GROUP("group", ""),
    HEADING("heading", ""),
    IMAGE("image", ""),
    IMAGE_MOTION("image-motion", ""),
    KEYBOARD_ID("keyboard-id", ""),
    LANGUAGE_CODE("language-code", ""),
    LAYOUT("layout", ""),
    LAYOUTS("layouts", ""),
    LAYOUT_COLLECTION("layout-collection", ""),
    LINE_HEIGHT("line-height", ""),
    MARKER("marker", ""),
    MODEL("model", ""),
    NAME("name", ""),
    NUMERAL_SYSTEM("numeral-system", ""),
    PAGE("page", ""),
    PLAN("plan", ""),
    PORTIONS("portions", ""),
    PROMPT("prompt", ""),
    PROVIDER("provider", ""),
    RADIO_STATION("radio-station", ""),
    RESOURCE_COLLECTION("resource-collection", ""),
    ROLE("role", ""),
    SOURCE("source", ""),
    METER("meter", ""),
    RHYME_SCHEME("rhyme-scheme", ""),
    STATION_DESCRIPTION("station-description", ""),
    STYLES_INFO("styles-info", ""),
    SUBGROUP("subgroup", ""),
    TAB_TYPE("tab-type", ""),
    TASK("task", ""),
    TASKS("tasks", ""),
    TEXT_DIRECTION("text-direction", ""),
    TEXT_FONT("text-font", ""),
    TEXT_SIZE("text-size", ""),
    TIMING("timing", ""),
    TITLE("title", ""),
    VERSE_MAPPING("verse-mapping", ""),
    /**
     * Inserting a constant anywhere but after this one renumbers the ordinal of every constant
     * that follows it.
     */
    VERSE_NUMBER_STYLE("verse-number-style", "");

    /**
     * The element name as written in the file, and the constant's key in KEY_LOOKUP.
     */
    private final String keyName;
    /**
     * An optional second name; when it is empty, it is neither registered nor compared.
     */
    private final String alias;

    /**
     * Holds both key names and aliases in one map. Every name and alias must be unique across all
     * constants, because a later put with the same string replaces the earlier entry.
     */
    private static final Map<String, Chapter> KEY_LOOKUP = new HashMap<>();

    /**
     * The map is filled here rather than in the constructor, because the constants are constructed
     * before KEY_LOOKUP is initialised.
     */
    static {
        for (Chapter key : EnumSet.allOf(Chapter.class)) {
            // The key names are all distinct, so every constant, UNKNOWN included, can be reached
            // through parse.
            KEY_LOOKUP.put(key.keyName, key);
            if (StringUtils.isNotEmpty(key.alias)) {
                KEY_LOOKUP.put(key.alias, key);
            }
        }
    }

    Chapter(String keyName, String alias) {
        this.keyName = keyName;
        this.alias = alias;
    }

    /**
     * Returns the element from its name. The search includes aliases.
     * @param name The element name.
     * @return The element with that name or alias, or UNKNOWN if there is none (never null).
     */
    public static Chapter parse(String name) {
        // Matching is exact and case-sensitive.
        Chapter result = null;

        // null is never looked up, so a null name also ends as UNKNOWN.
        if (name != null) {
            result = KEY_LOOKUP.get(name);
        }
        return result == null ? UNKNOWN : result;
    }

    /**
     * Tests if the given element name is the name or the alias of this element.
     * @param name The element name, may be null.
     */
    public boolean matchesName(String name) {
        // Case-sensitive like parse: "Book" does not match BOOK. The isNotEmpty check keeps an
        // empty alias out of the comparison.
        return name != null && (name.equals(keyName) ||
          (StringUtils.isNotEmpty(alias) && name.equals(alias)));
    }
}
