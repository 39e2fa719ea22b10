/*
 * Models one page of a book. The page keeps its marker items in a RefBuilder, or else its HTML in
 * content, along with its audio chapter and the notes, bookmarks and study extras that go with it.
 * The verse helpers all scan the "v" items in order and read each number with Ref.getNumber, so
 * they work only after the items have been added. Phrase ids are made with Phrase.buildId, which
 * ties verse numbers here to the timings in PageTimer. The lists are created with the page and
 * handed out live, so callers fill and change them in place.
 */
package app.bible.navigation;

import app.bookmark.BookmarkList;
import app.markers.Index;
import app.verses.VerseIndex;

import core.AppConfig;

import study.ExtraBlock;

import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a book: a chapter (number 1 and up) or the introduction (number 0), holding the
 * marker items of its SFM text, or its HTML content, and the audio of the chapter.
 */
public class EditSession {

    /**
     * The position given by the caller, kept apart from number; IntroPage passes -1 here.
     */
    private final int index;
    private final int number;
    private final RefBuilder items = new RefBuilder();
    /**
     * Serves both getContent and getHtml, so setting HTML and setting content are the same act.
     */
    private String content;
    private String title;
    private AppConfig imageSettings;
    private AppConfig textSettings;
    private Chapter chapter;
    private boolean hidden = false;
    private boolean flagged = false;
    /**
     * Notes, bookmarks and extras are final and created with the page; callers add to the returned
     * objects instead of replacing them.
     */
    private final BookContent notes = new BookContent();
    private final BookmarkList bookmarks = new BookmarkList();
    private final List<ExtraBlock> extras = new ArrayList<>();
    private String cachedHtml;
    private String image;
    private String linkKind = "";

    public EditSession(int index, int number) {
        this.index = index;
        this.number = number;
    }

    public int getIndex() {
        return index;
    }

    public int getNumber() {
        return number;
    }

    public String getId() {
        // The page number as text, "0" for the introduction; getLabel falls back to it.
        return Integer.toString(number);
    }

    public boolean isIntroduction() {
        return number == 0;
    }

    public RefBuilder getItems() {
        return items;
    }

    public void addTextItem(Ref item) {
        items.add(item);
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean hasCustomTitle() {
        return title != null && !title.isEmpty();
    }

    public AppConfig getImageSettings() {
        return imageSettings;
    }

    public void setImageSettings(AppConfig settings) {
        imageSettings = settings;
    }

    public boolean hasCustomImageSettings() {
        return imageSettings != null && !imageSettings.isEmpty();
    }

    public AppConfig getTextSettings() {
        return textSettings;
    }

    public void setTextSettings(AppConfig settings) {
        textSettings = settings;
    }

    public boolean hasCustomTextSettings() {
        return textSettings != null && !textSettings.isEmpty();
    }

    public Chapter getChapter() {
        return chapter;
    }

    public void setChapter(Chapter chapter) {
        this.chapter = chapter;
    }

    public boolean hasAudio() {
        return chapter != null && chapter.hasAudio();
    }

    /**
     * Forgets the audio duration, so that it is measured again.
     */
    public void resetDuration() {
        // Setting 0 leaves the page without a known duration; nothing happens when the page has no
        // audio.
        if (chapter != null) {
            chapter.setDuration(0L);
        }
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isEnabled() {
        return !hidden;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    /**
     * The chapter label (\cl), or "" when the chapter has none.
     */
    public String getChapterLabel() {
        // The first "cl" item wins when several are present.
        for (Ref item : (Iterable<Ref>) items) {
            if (item.getMarker().equals("cl")) {
                return item.getText();
            }
        }
        return "";
    }

    /**
     * True as soon as one "v" item exists, whatever its number.
     */
    public boolean hasVerses() {
        return getFirstVerse() != null;
    }

    /**
     * The number of the first verse (\v) of the page, or null when it has none.
     */
    public String getFirstVerse() {
        for (Ref item : (Iterable<Ref>) items) {
            if (item.getMarker().equals("v")) {
                return item.getNumber();
            }
        }
        return null;
    }

    public void clear() {
        // Empties only the items and the content; title, audio, notes, bookmarks and extras stay
        // as they are.
        items.clear();
        content = null;
    }

    /**
     * The notes (footnotes, cross references, endnotes, links) that rendering the page collects.
     */
    public BookContent getNotes() {
        return notes;
    }

    public BookmarkList getBookmarks() {
        return bookmarks;
    }

    /**
     * The study extras shown with the page.
     */
    public List<ExtraBlock> getExtras() {
        return extras;
    }

    public boolean hasExtras() {
        return !extras.isEmpty();
    }

    /**
     * The page's own HTML, for pages of HTML books.
     */
    public String getHtml() {
        return content;
    }

    public boolean hasHtml() {
        return content != null && !content.isEmpty();
    }

    public String getCachedHtml() {
        return cachedHtml;
    }

    public void setCachedHtml(String html) {
        cachedHtml = html;
    }

    /**
     * The picture shown above the page (picture stories).
     */
    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean hasImage() {
        return image != null && !image.isEmpty();
    }

    public String getChapterTitle() {
        return title;
    }

    /**
     * The chapter label (\cl) or else the page number.
     */
    public String getLabel() {
        String label = getChapterLabel();
        // With no "cl" item, page 5 is labelled "5".
        return label.isEmpty() ? getId() : label;
    }

    /**
     * How references in the page are linked; "" for the default.
     */
    public String getLinkKind() {
        return linkKind;
    }

    /**
     * The verses of the page, such as "1-31"; "" when it has none.
     */
    public String getVerseRange() {
        // Items v 1, v 2 ... v 31 give "1-31"; a single item v 5 gives "5", because first equals
        // last.
        String first = null;
        String last = null;
        for (Ref item : (Iterable<Ref>) items) {
            if (item.getMarker().equals("v")) {
                if (first == null) {
                    first = item.getNumber();
                }
                last = item.getNumber();
            }
        }
        return first == null ? "" : first.equals(last) ? first : first + "-" + last;
    }

    public boolean isUsingHighlights() {
        return !bookmarks.isEmpty();
    }

    /**
     * Adds the items of the verses from..to (to 0: only from; from 0: all) to the list, together
     * with the items that come between those verses.
     */
    public void collectItems(RefBuilder list, Index index, int from, int to) {
        // With to at 0 the range shrinks to the single verse from; from 3 and to 0 give 3..3.
        int last = to > 0 ? to : from;
        // Items before the first "v" keep verse 0, so they are collected only when from is 0 or
        // below.
        int verse = 0;
        for (Ref item : (Iterable<Ref>) items) {
            if (item.getMarker().equals("v")) {
                // The verse is the start of the item's number as VerseRange reads it, and it
                // applies to every item up to the next "v".
                verse = new VerseRange(item.getNumber()).getStart();
            }
            // With from 3 and to 4, a verse 3 marker, its text and any paragraph items after it
            // are added, and adding stops at verse 5.
            if (from <= 0 || (verse >= from && verse <= last)) {
                list.add(item);
            }
        }
    }

    public void highlight(RefBuilder list, Index index, int from, int to) {
        collectItems(list, index, from, to);
    }

    /**
     * The prefix that keeps the ids of the page distinct among the pages of one file.
     */
    public String getIdPrefix() {
        // Page 12 gives "p12-", so an id "v3" becomes "p12-v3" and does not clash with verse 3 of
        // another page.
        return "p" + number + "-";
    }

    public Chapter getAudio() {
        return chapter;
    }

    /**
     * True when the page's audio has the timings of its phrases.
     */
    public boolean hasTimings() {
        return chapter != null && chapter.hasTimings();
    }

    /**
     * The audio controls are shown for a page with audio.
     */
    public boolean hasAudioControls() {
        return hasAudio();
    }

    /**
     * The number of the last verse (\v) of the page, or null when it has none.
     */
    public String getLastVerse(VerseIndex verseIndex) {
        String last = null;
        for (Ref item : (Iterable<Ref>) items) {
            if (item.getMarker().equals("v")) {
                last = item.getNumber();
            }
        }
        return last;
    }

    /**
     * The number of the verse (\v) before the given one on the page; "" when it is the first
     * or not on the page.
     */
    public String getPreviousVerse(String verse, VerseIndex verseIndex) {
        String previous = "";
        // The comparison is on the exact string: items v 1, v 2, v 3 give "2" for "3", and "" for
        // "1" because previous starts empty.
        for (Ref item : (Iterable<Ref>) items) {
            if (item.getMarker().equals("v")) {
                if (item.getNumber().equals(verse)) {
                    return previous;
                }
                previous = item.getNumber();
            }
        }
        return "";
    }

    /**
     * The number of the page's first verse (\v), or null when it has none.
     */
    public String getVerseNumber() {
        return getFirstVerse();
    }

    /**
     * The id of the timing phrase of a verse: its first number, "3" for "3" and for "3-4".
     */
    public String getPhraseId(String verse) {
        // Phrase.buildId with an empty label returns the verse unchanged, so the id is just the
        // range start as text.
        return Phrase.buildId(Integer.toString(StringUtils.getRangeStart(verse)), "");
    }

    /**
     * The phrase id of the verse (\v) after the one the verse or phrase id is in, "4" after "3b";
     * "" when it is the last or not on the page.
     */
    public String getNextPhraseId(String verse, VerseIndex verseIndex) {
        String current = getPhraseId(verse);
        boolean found = false;
        // found is set again at every verse item; for items v 2, v 3, v 4 and verse "3", it turns
        // true at v 3 and v 4 returns "4".
        for (Ref item : (Iterable<Ref>) items) {
            if (item.getMarker().equals("v")) {
                if (found) {
                    return getPhraseId(item.getNumber());
                }
                found = getPhraseId(item.getNumber()).equals(current);
            }
        }
        // Reached when the verse is the last one or does not match any item.
        return "";
    }

    private String sourceName = "";

    /**
     * The name of the audio phrase the page plays from; "" when it names none.
     */
    public String getSourceName() {
        return sourceName;
    }
}
