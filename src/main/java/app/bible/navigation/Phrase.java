/*
 * Holds one timed phrase of chapter audio. Everything about its place in the text comes from its
 * id: the verse is the id without its trailing lowercase letters, and the label is what those
 * letters were. The static helpers build and rebuild ids by plain concatenation, and PageTimer and
 * EditSession use them to link verses to timings. Start and end times are in ms, and negative
 * values mean not known.
 */
package app.bible.navigation;

/**
 * One timed phrase of a chapter's audio: its id (such as "3a") and start/end times in ms.
 */
public class Phrase {

    private String id;
    private int startTime;
    /**
     * -1 means no end time; hasEndTime checks for it, and 0 counts as a real end time.
     */
    private int endTime = -1;
    private String text;

    public Phrase(String id, int startTime) {
        this.id = id;
        this.startTime = startTime;
    }

    public String getId() {
        return id;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    /**
     * True when no start time is known (a negative one).
     */
    public boolean isUnset() {
        return startTime < 0;
    }

    public int getEndTime() {
        return endTime;
    }

    public boolean hasEndTime() {
        return endTime >= 0;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Starts at 0; getPageNumber and getChapterNumber both return this same value.
     */
    private int pageNumber = 0;

    /**
     * The id of a phrase of a verse: the verse and the phrase's label, "3" and "b" give "3b".
     */
    public static String buildId(String verse, String label) {
        // Plain concatenation with no checks: "3" and "" give "3", and "3" and "b" give "3b".
        return verse + label;
    }

    public static String phraseFor(String verse, String label) {
        return buildId(verse, label);
    }

    /**
     * The tag of the phrase with the label in the verse of the tag: "3a" and "c" give "3c".
     */
    public static String makeTag(String tag, String label) {
        return buildId(verseOf(tag), label);
    }

    private static String verseOf(String tag) {
        // Only a run of lowercase letters at the very end is removed: "3b" gives "3", while "3s1"
        // stays "3s1".
        return tag.replaceAll("[a-z]+$", "");
    }

    /**
     * The verse of the phrase, "3" for "3b".
     */
    public String getReference() {
        return verseOf(id);
    }

    /**
     * The label of the phrase in its verse, "b" for "3b"; "" for a whole verse.
     */
    public String getLabel() {
        // The part cut off by verseOf: "3b" gives "b", and "3" gives "".
        return id.substring(verseOf(id).length());
    }

    /**
     * The tag of the next phrase of the verse: "3c" after "3b", "3a" after "3".
     */
    public String getNextTag() {
        String label = getLabel();
        // The label's last letter is moved one step forward: "3" has no label and gets 'a', so
        // "3a"; "3b" gives 'c', so "3c".
        char next = label.isEmpty() ? 'a' : (char) (label.charAt(label.length() - 1) + 1);
        return makeTag(id, Character.toString(next));
    }

    /**
     * A phrase of a verse, or a whole verse; a heading or title for other ids (such as "3s1").
     */
    public TextLevel getLevel() {
        // Digits plus optional lowercase letters are verse text; anything else, such as "s1" or
        // "3s1", is treated as a heading.
        if (!id.matches("\\d+[a-z]*")) {
            return TextLevel.HEADING_LEVEL;
        }
        return getLabel().isEmpty() ? TextLevel.VERSE_LEVEL : TextLevel.PHRASE_LEVEL;
    }

    public Integer getPhraseCount() {
        return 1;
    }

    public boolean breaksAtPunctuation() {
        return getLevel() == TextLevel.PHRASE_LEVEL;
    }

    public boolean countsPhrases() {
        return getLevel() == TextLevel.PHRASE_LEVEL;
    }

    /**
     * The page the phrase is on, for books in one audio file.
     */
    public int getPageNumber() {
        return pageNumber;
    }

    public int getChapterNumber() {
        return pageNumber;
    }

    // The timings read so far give no start words, so no phrase is stuffed yet
    private int startWord = 0;

    /**
     * The key of the phrase's text in a text block: its id.
     */
    public String getKey() {
        return id;
    }

    /**
     * The verse of the phrase: the number its id starts with, "3" for "3b".
     */
    public String getVerse() {
        // Keeps only the leading digits, unlike getReference: "3s1" gives "3" here but "3s1"
        // there, and an id such as "s1" gives "".
        return id.replaceAll("^(\\d*).*$", "$1");
    }

    /**
     * The rest of the id after the verse, "b" for "3b".
     */
    public String getRange() {
        // Whatever follows the leading digits: "3b" gives "b", and "3s1" gives "s1".
        return id.substring(getVerse().length());
    }

    /**
     * The word of the verse's text (from 1) where the phrase starts; 0 when not given.
     */
    public int getStartWord() {
        return startWord;
    }

    /**
     * True when the phrase's text is taken from its verse's text by word count (a start word is
     * given).
     */
    public boolean isStuffed() {
        return startWord > 0;
    }

    public String getValue() {
        return text;
    }

    /**
     * Starts as "" so that a phrase with no link reports empty text rather than null.
     */
    private String link = "";

    /**
     * What the phrase links to: the name of another phrase, or a reference ("R-" and its name);
     * "" when it links to nothing.
     */
    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
