/*
 * Feeds one book's chapter pages to a ViewPager as ChapterFragments, for one of the reader's
 * panes. The constructor loads the book's model and its page list once. Each page becomes a
 * fragment made from the collection id, book label, position and pane index. Live fragments are
 * tracked by position so that release can remove them, and getItemPosition uses the changed and
 * locked flags to decide whether notifyDataSetChanged rebuilds them.
 */
package app.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import app.access.AccessApp;
import app.bible.navigation.BibleNavigator;
import app.bible.navigation.Book;
import app.bible.navigation.BookModel;
import app.fragments.ChapterFragment;

import java.util.List;

/**
 * The pages of one book of a collection for a pager of the reader: one ChapterFragment for each
 * page the navigator shows for the book. The book's text is loaded when the adapter is made.
 */
public class PageAdapter extends FragmentStatePagerAdapter {

    private final FragmentManager fragmentManager;
    private final Book collection;
    private final BookModel book;
    private final int paneIndex;
    private final List pages;
    /**
     * Maps positions to the fragments now attached; instantiateItem fills it, and destroyItem and
     * release empty it.
     */
    private final SparseArray<ChapterFragment> fragments = new SparseArray<>();
    private ChapterFragment currentFragment;
    private boolean locked;
    private boolean changed;

    /**
     * The pages of the book at bookIndex in the collection, for the pane (0 the first, 1 the
     * second).
     */
    public PageAdapter(Context context, FragmentManager fragmentManager, BibleNavigator library, Book collection,
                       int bookIndex, int paneIndex) {
        // Only the fragment on screen reaches the resumed state; its neighbours stay started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragmentManager = fragmentManager;
        this.collection = collection;
        this.book = collection.getBookModels().get(bookIndex);
        this.paneIndex = paneIndex;
        ((AccessApp) context.getApplicationContext()).getServices().ensureModelLoaded(collection, book);
        // Runs after the services have ensured the book's model is loaded, so the pages are not
        // asked for before the model exists.
        this.pages = library.loadChapterPages(book);
    }

    @Override
    public int getCount() {
        // A null page list gives an empty pager rather than a crash.
        return pages != null ? pages.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        // Fragments are built from ids and indexes only, so the pager can create them again for
        // any position.
        return ChapterFragment.newInstance(collection.getId(), book.getLabel(), position, paneIndex);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ChapterFragment fragment = (ChapterFragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Updated whenever the pager changes its primary page, so getCurrentFragment follows
        // swipes.
        currentFragment = (ChapterFragment) object;
    }

    /**
     * Pages are made again on notifyDataSetChanged only when their content changed and the
     * adapter is not locked.
     */
    @Override
    public int getItemPosition(Object object) {
        // With changed true and locked false, every page reports POSITION_NONE and is rebuilt; any
        // other combination keeps all pages.
        return (changed && !locked) ? POSITION_NONE : POSITION_UNCHANGED;
    }

    /**
     * The page the pager shows.
     */
    public ChapterFragment getCurrentFragment() {
        return currentFragment;
    }

    public Book getCollection() {
        return collection;
    }

    /**
     * A locked adapter keeps the pages it made while its pane has no page of the book shown in
     * the other pane.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Whether the content of the pages changed since they were made.
     */
    public void onStateChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * Removes the pages it made; done before the pager is taken down.
     */
    public void release() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            transaction.remove(fragments.valueAt(i));
        }
        // Allowing state loss lets the removal go through even after the activity has saved its
        // state.
        transaction.commitAllowingStateLoss();
        fragments.clear();
        // Clearing the map and the current page leaves the adapter holding no fragment.
        currentFragment = null;
    }
}
