/*
 * Base page that registers itself with the application as the current page each time it resumes,
 * so app-wide updates reach the page the user sees. refresh and updateChapter do nothing here and
 * are meant to be overridden.
 */
package app.fragments;

import androidx.fragment.app.Fragment;

import app.access.AccessApp;
import app.bible.navigation.Book;
import app.bible.navigation.BookModel;

/**
 * The base of the app's pages. The page shown is the app's current page, which hears when the
 * file of a chapter changes.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Registration happens on every resume, so returning to a page makes it current again.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((AccessApp) requireActivity().getApplication()).setCurrentFragment(this);
    }

    /**
     * Redraws the page; pages that show chapter files override it.
     */
    public void refresh() {
    }

    /**
     * The file of a chapter has a new name; pages that show chapter files override it.
     */
    public void updateChapter(Book book, BookModel model, int chapter, String fileName) {
    }
}
