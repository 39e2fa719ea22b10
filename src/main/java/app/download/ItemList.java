/*
 * Keeps the rows of one download level in display order, each created with the list's kind.
 * getOrCreate finds a row by key or appends a new one. The level's book and book model are read
 * from the first row, and the selection helpers walk every row.
 */
package app.download;

import app.bible.navigation.Book;
import app.bible.navigation.BookModel;

import java.util.AbstractCollection;
import java.util.ArrayList;

/**
 * The rows of one level of the download page, in the order they are shown; a row's position is
 * the number in its element ids.
 */
public class ItemList extends ArrayList<DownloadItem> {

    private final ItemKind kind;

    public ItemList(ItemKind kind) {
        this.kind = kind;
    }

    public ItemKind getKind() {
        return kind;
    }

    /**
     * The row with the key, added at the end when there is none.
     */
    public DownloadItem getOrCreate(String key) {
        // Linear search by key where the first equal key wins, so keys stay unique as long as rows
        // are added only through here.
        for (DownloadItem item : this) {
            if (item.getKey().equals(key)) {
                return item;
            }
        }
        DownloadItem item = new DownloadItem(kind, key);
        add(item);
        return item;
    }

    /**
     * The row of the chapter, added at the end when there is none.
     */
    public DownloadItem getOrCreate(int number) {
        // Converts the number to its decimal string, so chapter 3 uses the key "3", the same key
        // DownloadItem.getNumber parses back.
        return getOrCreate(String.valueOf(number));
    }

    /**
     * The book collection the rows belong to; null when there are none.
     */
    public Book getBook() {
        // Reads only the first row, relying on every row of a level sharing the same book.
        return isEmpty() ? null : get(0).getBook();
    }

    /**
     * The book the rows belong to; null when there are none.
     */
    public BookModel getBookModel() {
        return isEmpty() ? null : get(0).getBookModel();
    }

    public AbstractCollection<DownloadItem> getSelectedItems() {
        // Builds a new list, so changing the result leaves this list and its order unchanged.
        ArrayList<DownloadItem> result = new ArrayList<>();
        for (DownloadItem item : this) {
            if (item.isSelected()) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * True when a row that can be selected is not.
     */
    public boolean hasUnselected() {
        for (DownloadItem item : this) {
            if (item.isSelectable() && !item.isSelected()) {
                return true;
            }
        }
        return false;
    }

    public void selectAll() {
        for (DownloadItem item : this) {
            // Rows that are not selectable are set to unselected, so one that was selected before
            // losing that flag is cleared.
            item.setSelected(item.isSelectable());
        }
    }

    public void clearSelection() {
        for (DownloadItem item : this) {
            item.setSelected(false);
        }
    }
}
