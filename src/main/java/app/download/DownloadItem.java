/*
 * One row of the download page, fixed by its kind and string key. It carries its display name, the
 * book or book model it belongs to, selection flags, download state, progress, size and date.
 * ItemList creates rows and sets their selection through the package-private setSelected. Chapter
 * rows read their number from the key and find their audio file through the book model.
 */
package app.download;

import app.bible.navigation.AudioInfo;
import app.bible.navigation.Book;
import app.bible.navigation.BookModel;
import app.common.MediaFile;

import java.util.Date;

/**
 * A row of the download page: a book collection (keyed by its id), a book (keyed by its label) or
 * a chapter (keyed by its number), with its selection, state, progress and download details.
 */
public class DownloadItem {

    private final ItemKind kind;
    private final String key;
    private String name;
    private Book book;
    private BookModel bookModel;
    /**
     * Rows start selectable and unselected; ItemList.selectAll selects only rows whose selectable
     * flag is true.
     */
    private boolean selectable = true;
    private boolean selected = false;
    private DownloadState state = DownloadState.NOT_DOWNLOADED_YET;
    private int progress = 0;
    private long size = 0;
    private Date date;

    public DownloadItem(ItemKind kind, String key) {
        this.kind = kind;
        this.key = key;
    }

    public ItemKind getKind() {
        return kind;
    }

    public String getKey() {
        return key;
    }

    /**
     * The chapter number of a chapter row.
     */
    public int getNumber() {
        // Parses the key, so it needs a decimal key such as "3"; a key that is not a number makes
        // parseInt throw NumberFormatException.
        return Integer.parseInt(key);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Book getBook() {
        return book;
    }

    public void setBook(Book book) {
        this.book = book;
    }

    public BookModel getBookModel() {
        return bookModel;
    }

    public void setBookModel(BookModel bookModel) {
        this.bookModel = bookModel;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Package-private, so code outside the package changes selection through toggleSelected.
     */
    void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void toggleSelected() {
        selected = !selected;
    }

    public DownloadState getState() {
        return state;
    }

    public void setState(DownloadState state) {
        this.state = state;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * A download in progress shows its percentage once it has one.
     */
    public boolean isPercentShown() {
        // Zero progress means no percentage yet; any positive value, such as 1, shows one.
        return progress > 0;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean hasSize() {
        // A size of zero, the initial value, counts as unknown.
        return size > 0;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean hasDate() {
        return date != null;
    }

    /**
     * The audio file of a chapter row; null when the book has no such chapter.
     */
    public MediaFile getMediaFile() {
        // Needs both a book model and a chapter of this number, and gives null when either is
        // missing. It goes through getNumber, so the key must be numeric.
        AudioInfo chapter = bookModel != null ? bookModel.findChapter(getNumber()) : null;
        return chapter != null ? chapter.getAudioFile() : null;
    }
}
