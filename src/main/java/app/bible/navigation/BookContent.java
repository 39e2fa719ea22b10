/*
 * Collects the notes, cross references, glossary entries, bookmarks, annotations, pictures, videos
 * and references met during one rendering of a page. Each add method returns the item's index in
 * its own list. Numbers hold only within one rendering, because reset empties the lists and the
 * next page starts again from 0. Pictures and videos are numbered once each, so a repeated one
 * reuses its first number.
 */
package app.bible.navigation;

import app.bookmark.Bookmark;
import app.selection.ReferenceList;
import app.video.VideoItem;

import java.util.ArrayList;
import java.util.List;

/**
 * What rendering a page collects besides its text: its notes, the references, pictures, videos
 * and glossary words it links to, and the bookmarks and annotations it shows. Each is numbered by
 * its place in its list; the page links to it by that number ("F-0", "X-2", "R-1").
 */
public class BookContent {

    private final List<Footnote> footnotes = new ArrayList<>();
    private final List<Footnote> endnotes = new ArrayList<>();
    private final List<CrossReference> crossReferences = new ArrayList<>();
    private final List<Integer> glossaryEntries = new ArrayList<>();
    private final List<Bookmark> bookmarks = new ArrayList<>();
    private final List<Bookmark> annotations = new ArrayList<>();
    private final List<String> images = new ArrayList<>();
    private final List<VideoItem> videos = new ArrayList<>();
    private final ReferenceList references = new ReferenceList();
    /**
     * reset leaves this field as it is.
     */
    private VideoItem video;

    /**
     * Forgets what an earlier rendering collected.
     */
    public void reset() {
        // Every list starts again at 0 after this, so indexes handed out before reset no longer
        // point at the same items.
        footnotes.clear();
        endnotes.clear();
        crossReferences.clear();
        glossaryEntries.clear();
        bookmarks.clear();
        annotations.clear();
        images.clear();
        videos.clear();
        references.clear();
    }

    public int addFootnote(String caller, String text, BookModel book) {
        footnotes.add(new Footnote(caller, text, book));
        // The index is the new size minus one: the first footnote is 0, the second 1.
        return footnotes.size() - 1;
    }

    public int addEndnote(String caller, String text, BookModel book) {
        endnotes.add(new Footnote(caller, text, book));
        return endnotes.size() - 1;
    }

    public Footnote getEndnote(int index) {
        // The index must be one returned by addEndnote since the last reset; otherwise List.get
        // throws IndexOutOfBoundsException.
        return endnotes.get(index);
    }

    /**
     * Adds a cross reference note given as "caller text".
     */
    public int addCrossReference(String note, BookModel book) {
        // Example: " a JHN 3:16" trims to "a JHN 3:16", giving caller "a" and text "JHN 3:16". A
        // note with no space, such as "a", gives caller "a" and empty text, and null gives both
        // empty. Because the note is trimmed first, a found space is never at position 0.
        String text = note != null ? note.trim() : "";
        int space = text.indexOf(' ');
        String caller = space > 0 ? text.substring(0, space) : text;
        crossReferences.add(new CrossReference(caller, space > 0 ? text.substring(space + 1) : "", book));
        return crossReferences.size() - 1;
    }

    public int addBookmark(Bookmark bookmark) {
        bookmarks.add(bookmark);
        return bookmarks.size() - 1;
    }

    public int addAnnotation(Bookmark annotation) {
        annotations.add(annotation);
        return annotations.size() - 1;
    }

    public void addGlossaryReference(int entry) {
        // Entries are kept in the order they are met, duplicates included.
        glossaryEntries.add(entry);
    }

    /**
     * The number of the picture, given it when it is first met.
     */
    public int getImageNumber(String source) {
        // indexOf uses equals, so the sources "a.png", "b.png", "a.png" get 0, 1, 0.
        int index = images.indexOf(source);
        if (index < 0) {
            images.add(source);
            index = images.size() - 1;
        }
        return index;
    }

    /**
     * The number of the video, given it when it is first met.
     */
    public int getVideoIndex(VideoItem item) {
        // Matched with VideoItem's equals; a video not yet seen goes to the end of the list.
        int index = videos.indexOf(item);
        if (index < 0) {
            videos.add(item);
            index = videos.size() - 1;
        }
        return index;
    }

    /**
     * The video the page plays, null when none.
     */
    public VideoItem getVideo() {
        return video;
    }

    public ReferenceList getReferences() {
        return references;
    }

    public ChapterRequest getReference(int index) {
        return references.get(index);
    }

    public List<Footnote> getFootnotes() {
        return footnotes;
    }

    public boolean hasFootnotes() {
        return !footnotes.isEmpty();
    }

    public List<Footnote> getEndnotes() {
        return endnotes;
    }

    public boolean hasEndnotes() {
        return !endnotes.isEmpty();
    }

    public List<CrossReference> getCrossReferences() {
        return crossReferences;
    }

    public boolean hasCrossReferences() {
        return !crossReferences.isEmpty();
    }

    public List<Integer> getGlossaryEntries() {
        return glossaryEntries;
    }

    public boolean hasGlossaryEntries() {
        return !glossaryEntries.isEmpty();
    }
}
