/*
 * Names a chapter of a book, with optional verses, end chapter and collection, and parses it from
 * link text. Two requests are equal when collection, book and chapter match; verses, end chapter,
 * end verse and offset do not count. The chapter doubles as the page number for hasPage and
 * getPageNumber.
 */
package app.bible.navigation;

import java.util.Objects;

/**
 * A reference to a chapter of a book in a book collection.
 */
public class ChapterRequest {

    private final String collectionId;
    private String bookId;
    private final int chapter;
    private String verses = "";
    private int endChapter = 0;
    private int endVerse = 0;
    private int offset = 0;

    public ChapterRequest(String collectionId, String bookId, int chapter) {
        this.collectionId = collectionId;
        this.bookId = bookId;
        this.chapter = chapter;
    }

    /**
     * A verse or verse range, such as "16-18", in a chapter of a book of the current collection.
     */
    public ChapterRequest(String bookId, int chapter, String verses) {
        this(null, bookId, chapter);
        this.verses = verses;
    }

    /**
     * A reference as links write it: book, chapter and verses joined by "." (or ":"), with an
     * optional collection in front, joined by "|" or ".": "JHN.3.16-18", "C01|JHN.3", "C01.JHN.3.16".
     */
    public ChapterRequest(String reference) {
        // Each part is parsed from the whole reference separately. A chapter that is missing or
        // not all digits becomes 0, and missing verses become "".
        this(part(reference, 0), part(reference, 1), number(part(reference, 2)));
        String verseText = part(reference, 3);
        this.verses = verseText != null ? verseText : "";
    }

    // The collection, book, chapter and verses of a reference; null for a part it does not give.
    private static String part(String reference, int index) {
        // Splits on runs of "|", ".", ":" and whitespace; "-" and "," are not separators, so
        // "16-18" stays one token. A collection is present only when there are at least two tokens
        // and the second is not all digits. For example, "JHN.3.16-18" gives [JHN, 3, 16-18] and
        // shifts by -1, so the collection is null and the verses are "16-18". "C01|JHN.3" gives
        // collection C01, book JHN and chapter 3, and "JHN" alone gives book JHN and chapter 0.
        String[] tokens = reference != null ? reference.trim().split("[|.:\\s]+") : new String[0];
        int offset = tokens.length >= 2 && !tokens[1].matches("\\d+") ? 0 : -1;
        int at = index + offset;
        return at >= 0 && at < tokens.length && !tokens[at].isEmpty() ? tokens[at] : null;
    }

    private static int number(String text) {
        // Only plain digit strings parse; "3a" or null gives 0, and a digit string too large for
        // an int makes parseInt throw NumberFormatException.
        return text != null && text.matches("\\d+") ? Integer.parseInt(text) : 0;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public boolean hasCollectionId() {
        return collectionId != null && !collectionId.trim().isEmpty();
    }

    public String getBookId() {
        return bookId;
    }

    public boolean hasBook() {
        return bookId != null && !bookId.trim().isEmpty();
    }

    public int getChapter() {
        return chapter;
    }

    /**
     * The verse or verse range within the chapter, such as "16" or "16-18"; "" for the whole
     * chapter.
     */
    public String getVerses() {
        return verses;
    }

    public boolean hasVerses() {
        return verses != null && !verses.trim().isEmpty();
    }

    /**
     * The last chapter of a reference that runs over several chapters, such as 4 in "3:16-4:2";
     * 0 when it ends in its own chapter.
     */
    public int getEndChapter() {
        return endChapter;
    }

    public boolean hasEndChapter() {
        return endChapter > 0;
    }

    /**
     * The verse in the end chapter where the reference stops, 0 when none is given.
     */
    public int getEndVerse() {
        return endVerse;
    }

    /**
     * A share link names a collection and a book, so both must be known.
     */
    public boolean isShareable() {
        return hasCollectionId() && bookId != null && !bookId.trim().isEmpty();
    }

    /**
     * The reference as it goes into a share link, collection, book and chapter joined by "|",
     * such as "C01|JHN|3".
     */
    public String getShareRef() {
        // Plain concatenation: a null collection or book is written as "null", so the result fits
        // the share format only when isShareable holds.
        return collectionId + "|" + bookId + "|" + chapter;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ChapterRequest)) {
            return false;
        }
        ChapterRequest other = (ChapterRequest) object;
        // Verses are left out, so "JHN.3.16" and "JHN.3.18" are equal; hashCode uses the same
        // three fields so equal requests share a hash.
        return Objects.equals(collectionId, other.collectionId) && Objects.equals(bookId, other.bookId)
                && chapter == other.chapter;
    }

    @Override
    public int hashCode() {
        return Objects.hash(collectionId, bookId, chapter);
    }

    /**
     * A request names a book and a chapter.
     */
    public boolean isValid() {
        return hasBookId() && chapter > 0;
    }

    public boolean hasBookId() {
        return bookId != null && !bookId.trim().isEmpty();
    }

    public void setBookId(String bookId) {
        // bookId takes part in equals and hashCode, so changing it while the request is a key in a
        // hash-based collection leaves it filed under its old hash.
        this.bookId = bookId;
    }

    /**
     * True when the chapter is one of the chapters the request runs over.
     */
    public boolean contains(int number) {
        // Example: chapter 3 with end chapter 4 contains 3 and 4 but not 5; with no end chapter,
        // only 3.
        return number >= chapter && number <= (hasEndChapter() ? endChapter : chapter);
    }

    /**
     * A request for some verses of a chapter, not the whole chapter.
     */
    public boolean isPartial() {
        return hasVerses();
    }

    public boolean spansChapters() {
        return hasEndChapter() && endChapter != chapter;
    }

    /**
     * The first verse of the verses, 0 when the request names none.
     */
    public int getFromVerse() {
        // The regex keeps the leading digits, so "16-18" and " 16,18" give 16. An empty string, or
        // text not starting with a digit, stays unchanged, fails number and gives 0.
        return number(verses != null ? verses.replaceAll("^\\s*(\\d+).*$", "$1") : null);
    }

    public void setVerses(String verses) {
        this.verses = verses;
    }

    public void setEndChapter(int endChapter) {
        this.endChapter = endChapter;
    }

    public void setToChapter(String endChapter) {
        // Text that is not all digits gives 0, which hasEndChapter reads as no end chapter.
        this.endChapter = number(endChapter);
    }

    public void setEndVerse(String endVerse) {
        this.endVerse = number(endVerse);
    }

    /**
     * The index of the request's verse among the items of its page; 0 for the start of the page.
     */
    public int getOffset() {
        return offset;
    }

    /**
     * The verses run from one to another, such as "16-18".
     */
    public boolean isRange() {
        // Only the presence of "-" is checked, so "16-" also counts as a range.
        return hasVerses() && verses.contains("-");
    }

    /**
     * The verses are a list, such as "16,18".
     */
    public boolean isList() {
        return hasVerses() && verses.contains(",");
    }

    public boolean hasPage() {
        return chapter > 0;
    }

    public int getPageNumber() {
        return chapter;
    }
}
