/*
 * A raw list of BookModels carrying one book label, used to hold a book's tab models and to find
 * or create the tab of a given type.
 */
package app.bible.navigation;

import java.util.ArrayList;

/**
 * BookModels in the order they were added, such as the parallel models of a book.
 */
public class ChapterList extends ArrayList {

    private final String label;

    public ChapterList() {
        this(null);
    }

    /**
     * A list of the models of the book with this label, such as its tab models.
     */
    public ChapterList(String label) {
        this.label = label;
    }

    /**
     * The model of the tab of this type (book-tab type), added with the list's book label when there
     * is none yet.
     */
    public BookModel findTab(String type) {
        // Tabs are matched by collection id with equals. A null type never matches, so each call
        // with null adds another model. Example: calling findTab("x") twice returns the same
        // model, which was added on the first call.
        for (BookModel model : (Iterable<BookModel>) this) {
            if (type != null && type.equals(model.getCollectionId())) {
                return model;
            }
        }
        BookModel model = new BookModel();
        model.setLabel(label);
        model.setCollectionId(type);
        add(model);
        return model;
    }
}
