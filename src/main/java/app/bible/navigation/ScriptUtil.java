/*
 * Answers questions about book codes by position. indexOf finds a code's place in CODES,
 * case-insensitively and after trimming, and that same place is read in NAMES and CHAPTERS and
 * compared with FIRST_NEW_TESTAMENT. The peripheral and supplementary lists are checked apart from
 * the canonical order. Every helper handles null or unknown codes through the -1 index or a false
 * result.
 */
package app.bible.navigation;

/**
 * Helpers on the standard three-letter book codes of the Bible (GEN ... REV).
 */
public class ScriptUtil {

    /**
     * The order here sets the index used by NAMES, CHAPTERS and FIRST_NEW_TESTAMENT, so the three
     * arrays must stay aligned, 66 entries each.
     */
    private static final String[] CODES = {
        "GEN", "EXO", "LEV", "NUM", "DEU", "JOS", "JDG", "RUT", "1SA", "2SA", "1KI", "2KI", "1CH",
        "2CH", "EZR", "NEH", "EST", "JOB", "PSA", "PRO", "ECC", "SNG", "ISA", "JER", "LAM", "EZK",
        "DAN", "HOS", "JOL", "AMO", "OBA", "JON", "MIC", "NAM", "HAB", "ZEP", "HAG", "ZEC", "MAL",
        "MAT", "MRK", "LUK", "JHN", "ACT", "ROM", "1CO", "2CO", "GAL", "EPH", "PHP", "COL", "1TH",
        "2TH", "1TI", "2TI", "TIT", "PHM", "HEB", "JAS", "1PE", "2PE", "1JN", "2JN", "3JN", "JUD",
        "REV"
    };

    private static final String[] NAMES = {
        "Genesis", "Exodus", "Leviticus", "Numbers", "Deuteronomy", "Joshua", "Judges", "Ruth",
        "1 Samuel", "2 Samuel", "1 Kings", "2 Kings", "1 Chronicles", "2 Chronicles", "Ezra",
        "Nehemiah", "Esther", "Job", "Psalms", "Proverbs", "Ecclesiastes", "Song of Songs", "Isaiah",
        "Jeremiah", "Lamentations", "Ezekiel", "Daniel", "Hosea", "Joel", "Amos", "Obadiah", "Jonah",
        "Micah", "Nahum", "Habakkuk", "Zephaniah", "Haggai", "Zechariah", "Malachi", "Matthew",
        "Mark", "Luke", "John", "Acts", "Romans", "1 Corinthians", "2 Corinthians", "Galatians",
        "Ephesians", "Philippians", "Colossians", "1 Thessalonians", "2 Thessalonians", "1 Timothy",
        "2 Timothy", "Titus", "Philemon", "Hebrews", "James", "1 Peter", "2 Peter", "1 John",
        "2 John", "3 John", "Jude", "Revelation"
    };

    // USFM codes of the peripheral books (front and back matter, introduction, glossary, indexes).
    private static final String[] PERIPHERAL_CODES = {
        "FRT", "INT", "BAK", "CNC", "GLO", "TDX", "NDX", "OTH"
    };

    // USFM codes of the extra material books.
    private static final String[] SUPPLEMENTARY_CODES = {
        "XXA", "XXB", "XXC", "XXD", "XXE", "XXF", "XXG"
    };

    /**
     * The value at index 18 (PSA) is 150, matching the position of PSA in CODES.
     */
    private static final int[] CHAPTERS = { // chapter counts, in the order of CODES
        50, 40, 27, 36, 34, 24, 21, 4, 31, 24, 22, 25, 29,
        36, 10, 13, 10, 42, 150, 31, 12, 8, 66, 52, 5, 48,
        12, 14, 3, 9, 1, 4, 7, 3, 3, 3, 2, 14, 4,
        28, 16, 24, 21, 28, 16, 16, 13, 6, 6, 4, 4, 5,
        3, 6, 4, 3, 1, 13, 5, 5, 3, 5, 1, 1, 1,
        22
    };

    // Index of MAT, the first New Testament book.
    private static final int FIRST_NEW_TESTAMENT = 39;

    /**
     * A linear scan: " gen" is trimmed and matched without regard to case, so it gives 0; null and
     * unknown codes give -1.
     */
    private static int indexOf(String code) {
        if (code != null) {
            for (int i = 0; i < CODES.length; i++) {
                if (CODES[i].equalsIgnoreCase(code.trim())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * True for a book of the Bible, as opposed to other books (songs, stories, glossary...).
     */
    public static boolean isSpecialScript(String code) {
        // Any of the 66 canonical codes counts; peripheral and supplementary codes do not.
        return indexOf(code) >= 0;
    }

    public static boolean isPeripheral(String code) {
        return contains(PERIPHERAL_CODES, code);
    }

    public static boolean isSupplementary(String code) {
        return contains(SUPPLEMENTARY_CODES, code);
    }

    private static boolean contains(String[] codes, String code) {
        if (code != null) {
            for (String item : codes) {
                if (item.equalsIgnoreCase(code.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isNewTestament(String code) {
        // -1 for null or unknown codes is below 39, so they give false; "MAL" is 38 and gives
        // false, and "MAT" is 39 and gives true.
        return indexOf(code) >= FIRST_NEW_TESTAMENT;
    }

    /**
     * The English name of the book, or the code itself when it is not a Bible book.
     */
    public static String getBookName(String code) {
        int index = indexOf(code);
        // An unknown code comes back exactly as passed, without trimming.
        return index >= 0 ? NAMES[index] : code;
    }

    /**
     * True for the code of a canonical book, whose content is divided into numbered chapters;
     * false for other codes (front matter, glossary...) and for null.
     */
    public static boolean hasNumberedChapters(String code) {
        return indexOf(code) >= 0;
    }

    /**
     * The testament of the book with this code: "OT" for GEN to MAL, "NT" for MAT to REV; "" for a
     * code that is not a canonical book.
     */
    public static String toCode(String code) {
        int index = indexOf(code);
        // "GEN" gives "OT" and "REV" gives "NT"; "FRT" is not in CODES, so it gives "".
        return index < 0 ? "" : (index < FIRST_NEW_TESTAMENT ? "OT" : "NT");
    }

    /**
     * The number of chapters of the book with this code; 0 for a code that is not a canonical book.
     */
    public static int chapterCount(String code) {
        int index = indexOf(code);
        // "PSA" is at index 18 and gives 150; a null or unknown code gives 0.
        return index >= 0 ? CHAPTERS[index] : 0;
    }
}
