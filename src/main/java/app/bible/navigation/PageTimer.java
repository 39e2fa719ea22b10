/*
 * Holds one chapter's phrase timings as a list in playing order. Lookups work by 1-based number,
 * by exact id, by time, or by verse, where the phrases of a verse are found by stripping the
 * trailing letters from each id. The mode and level checks read Phrase.getLevel, so the ids decide
 * whether timings count as verse, phrase or heading timings. getRange and forVerse return new
 * PageTimer lists that share the same Phrase objects.
 */
package app.bible.navigation;

import app.media.TimingMode;

import java.util.ArrayList;

/**
 * The phrase timings of one chapter's audio, in playing order.
 */
public class PageTimer extends ArrayList<Phrase> {

    /**
     * The phrase at a 1-based position, or null when there is none.
     */
    public Phrase getPhrase(int number) {
        // Number 1 is get(0); 0, negative numbers and numbers past size all give null.
        return number >= 1 && number <= size() ? (Phrase) get(number - 1) : null;
    }

    public Phrase findPhrase(String id) {
        for (Phrase phrase : (Iterable<Phrase>) this) {
            if (phrase.getId().equals(id)) {
                return phrase;
            }
        }
        return null;
    }

    /**
     * The phrase playing at the position in ms: the last one that starts at or before it; null
     * before the first phrase.
     */
    public Phrase getPhraseAt(int position) {
        Phrase result = null;
        for (Phrase phrase : (Iterable<Phrase>) this) {
            // Every phrase is looked at, and the last one that qualifies wins: with starts 0, 1500
            // and 4000, position 2000 gives the 1500 phrase. This relies on the list being in time
            // order.
            if (phrase.getStartTime() <= position) {
                result = phrase;
            }
        }
        return result;
    }

    public Phrase getFirst() {
        return isEmpty() ? null : (Phrase) get(0);
    }

    public Phrase getLast() {
        return isEmpty() ? null : (Phrase) get(size() - 1);
    }

    /**
     * The phrases of a verse: those whose id is the verse number, alone or with a letter after it
     * ("3", "3a", "3b").
     */
    public PageTimer getRange(String verse) {
        PageTimer result = new PageTimer();
        for (Phrase phrase : (Iterable<Phrase>) this) {
            // Trailing lowercase letters are removed before comparing, so "3a" and "3b" match "3";
            // "3s1" ends in a digit, stays "3s1" and does not match.
            if (phrase.getId().replaceAll("[a-z]+$", "").equals(verse)) {
                result.add(phrase);
            }
        }
        return result;
    }

    /**
     * The label of the n-th phrase of a verse, counted from 0: "a", "b"...; "" below 0.
     */
    public static String labelFor(int n) {
        // Labels wrap every 26: n 0 gives "a", and n 27 gives "b" again.
        return n < 0 ? "" : Character.toString((char) ('a' + n % 26));
    }

    public static String format(int n) {
        return labelFor(n);
    }

    /**
     * The number (from 1) of the phrase of the tag, looked for from the start number on; the start
     * number when it is not found.
     */
    public int findPage(String tag, String label, int start) {
        // A start below 1 is raised to 1 for the search, but when nothing is found the start is
        // returned as it was given.
        for (int number = Math.max(start, 1); number <= size(); number++) {
            if (getPhrase(number).getId().equals(tag)) {
                return number;
            }
        }
        return start;
    }

    /**
     * True when the timings are by phrase, not by whole verse.
     */
    public boolean isPhraseLevel() {
        for (Phrase phrase : (Iterable<Phrase>) this) {
            if (phrase.getLevel() == TextLevel.PHRASE_LEVEL) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the timings give headings and titles as well as verses.
     */
    public boolean hasBookInfo() {
        for (Phrase phrase : (Iterable<Phrase>) this) {
            // Any id that is not digits followed by lowercase letters, such as "s1" or "3s1",
            // counts as book information.
            if (!phrase.getId().matches("\\d+[a-z]*")) {
                return true;
            }
        }
        return false;
    }

    public boolean isVerseLinked(String verse, String label) {
        return findPhrase(Phrase.buildId(verse, label)) != null;
    }

    /**
     * The phrase with the id.
     */
    public Phrase findByName(String id) {
        return findPhrase(id);
    }

    /**
     * The phrases of the verse whose ids start with the verse and range, in order.
     */
    public PageTimer forVerse(String verse, String range) {
        PageTimer result = new PageTimer();
        for (Phrase phrase : getRange(verse)) {
            // Verse "3" with range "b" keeps "3b" out of 3, 3a and 3b; an empty range keeps all of
            // them.
            if (phrase.getId().startsWith(verse + range)) {
                result.add(phrase);
            }
        }
        return result;
    }

    /**
     * The phrase after the position (from 0), or null after the last.
     */
    public Phrase getNext(int position) {
        // The position is 0-based, unlike getPhrase; position size-1 gives null.
        return position + 1 < size() ? get(position + 1) : null;
    }

    /**
     * Clears the text of every phrase.
     */
    public void clearText() {
        for (Phrase phrase : this) {
            // Only the text is dropped; ids and times stay.
            phrase.setText(null);
        }
    }

    public Phrase findById(String id) {
        return findPhrase(id);
    }

    /**
     * How the audio is timed: NONE without timings, PHRASE when timed by phrase, else VERSE.
     */
    public TimingMode getMode() {
        if (isEmpty()) {
            return TimingMode.NONE;
        }
        // One lettered id such as "3a" is enough to make the whole chapter PHRASE.
        return isPhraseLevel() ? TimingMode.PHRASE : TimingMode.VERSE;
    }
}
