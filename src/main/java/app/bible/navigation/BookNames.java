/*
 * Maps book codes to their chapter counts in a static table that is built once, when the class
 * loads, by pairing the two arrays position by position.
 */
package app.bible.navigation;

import java.util.HashMap;
import java.util.Map;

/**
 * The number of chapters of the books of the Bible, by book code.
 */
public class BookNames {

    private static final Map<String, Integer> CHAPTERS = new HashMap<>();

    static {
        String[] codes = {"GEN", "EXO", "LEV", "NUM", "DEU", "JOS", "JDG", "RUT", "1SA", "2SA", "1KI", "2KI",
                "1CH", "2CH", "EZR", "NEH", "EST", "JOB", "PSA", "PRO", "ECC", "SNG", "ISA", "JER", "LAM", "EZK",
                "DAN", "HOS", "JOL", "AMO", "OBA", "JON", "MIC", "NAM", "HAB", "ZEP", "HAG", "ZEC", "MAL", "MAT",
                "MRK", "LUK", "JHN", "ACT", "ROM", "1CO", "2CO", "GAL", "EPH", "PHP", "COL", "1TH", "2TH", "1TI",
                "2TI", "TIT", "PHM", "HEB", "JAS", "1PE", "2PE", "1JN", "2JN", "3JN", "JUD", "REV"};
        int[] counts = {50, 40, 27, 36, 34, 24, 21, 4, 31, 24, 22, 25, 29, 36, 10, 13, 10, 42, 150, 31, 12, 8,
                66, 52, 5, 48, 12, 14, 3, 9, 1, 4, 7, 3, 3, 3, 2, 14, 4, 28, 16, 24, 21, 28, 16, 16, 13, 6, 6, 4,
                4, 5, 3, 6, 4, 3, 1, 13, 5, 5, 3, 5, 1, 1, 1, 22};
        // The arrays are paired by index, so a code and its count must stay at the same position
        // in both; "GEN" gets 50.
        for (int i = 0; i < codes.length; i++) {
            CHAPTERS.put(codes[i], counts[i]);
        }
    }

    /**
     * The number of chapters of the book; 0 for a book code it does not know.
     */
    public static int getChapterCount(String bookId) {
        // The code is upper-cased before lookup, so "psa" gives 150; null gives 0.
        Integer count = bookId != null ? CHAPTERS.get(bookId.toUpperCase()) : null;
        return count != null ? count : 0;
    }
}
