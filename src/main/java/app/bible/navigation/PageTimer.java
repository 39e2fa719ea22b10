package app.bible.navigation;

import java.util.ArrayList;

/**
 * The phrase timings of one chapter's audio, in playing order.
 */
public class PageTimer extends ArrayList {

    /**
     * The phrase at a 1-based position, or null when there is none.
     */
    public Phrase getPhrase(int number) {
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
            if (phrase.getId().replaceAll("[a-z]+$", "").equals(verse)) {
                result.add(phrase);
            }
        }
        return result;
    }
}
