/*
 * Shows one chapter page of a book in a web view and drives everything done on it. refresh looks
 * up the collection and book from the arguments, loads the page list, attaches the stored
 * highlights and renders HTML into the host. onPageFinished then marks the page loaded, applies
 * the layout and restores the scroll. Every script waits for that loaded flag, so commands sent
 * before the page finishes are dropped. Taps come back through onLinkClicked, which keeps
 * selectedIds and passes other links to the parent AudioFragment's listener.
 */
package app.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import app.access.AccessApp;
import app.bible.navigation.BibleNavigator;
import app.bible.navigation.Book;
import app.bible.navigation.BookContent;
import app.bible.navigation.BookModel;
import app.bible.navigation.ChapterRequest;
import app.bible.navigation.Page;
import app.bible.navigation.VerseRange;
import app.bookmark.AnnotationStore;
import app.bookmark.Bookmark;
import app.main.AppServices;
import app.pages.WebViewHost;
import app.playback.ActivityState;
import app.render.ReaderSettings;
import app.selection.SelectionList;

import html.OutputFormat;
import reference.SelectedElement;
import navigation.ScrollTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the reader: a page (chapter) of a book, rendered by ReaderSettings and shown in a
 * web view. The page's links come back here: footnotes, endnotes and cross references open in a
 * popup, taps on verse text select it ("SELECT-id", "DESELECT-id"), and every other link (books,
 * notes, verse numbers, pictures, glossary words, references) goes to the reader's listener.
 */
public class ChapterFragment extends BaseFragment {

    /**
     * Hears the links opened and the text selected on a page; the reader's activity.
     */
    public interface OnSelectedTextListener {

        /**
         * A link of the page that the page does not open itself, without the page's base, such
         * as "B-2", "N-0", "V-5", "I-3", "R-1" or "G-0-15".
         */
        void onLinkClicked(ChapterFragment page, String link);

        /**
         * The verses selected on the page changed.
         */
        void onSelectionChanged(ChapterFragment page);
    }

    /**
     * Where the page stood when it was left: its scroll position.
     */
    public static class ViewState {
        /**
         * Saved vertical offset in pixels; restoreScrollPosition scrolls back to it after a reload
         * or when the page is shown again.
         */
        final int scrollY;

        ViewState(int scrollY) {
            this.scrollY = scrollY;
        }
    }

    /**
     * Argument keys written by newInstance and read back by refresh on every render.
     */
    private static final String ARG_COLLECTION = "collection";
    private static final String ARG_BOOK = "book";
    private static final String ARG_POSITION = "position";
    private static final String ARG_PANE = "pane";

    /** Seconds that rewind and skip move the page's media. */
    private static final int STEP_SECONDS = 10;

    /** The page's media elements (videos) in its scripts. */
    private static final String MEDIA = "document.querySelectorAll('video, audio')";

    /**
     * Null while there is no view: set in onCreateView and cleared in onDestroyView, which makes
     * refresh and the scroll methods do nothing.
     */
    private WebViewHost host;
    private Book collection;
    private BookModel model;
    private Page page;
    private ReaderSettings renderer;
    /**
     * True only between onPageFinished and the next render or view destruction; runScript and
     * updateLayout check it.
     */
    private boolean loaded;
    private ViewState viewState;
    /**
     * Verse ids in the order they were tapped; getSelectionSource sorts a copy into text order.
     */
    private final List<String> selectedIds = new ArrayList<>();
    private int bottomPadding;
    private int fontSize;
    private int lineHeight;
    /**
     * Id of the highlighted phrase, kept with its colour and duration so onAudioResumed can draw
     * it again; null when there is none.
     */
    private String phraseId;
    private String phraseColor;
    private int phraseDuration;
    /**
     * While true, highlightPhrase draws a steady colour instead of a fade.
     */
    private boolean audioPaused;

    /**
     * The page at the position in the pages the navigator shows for the book, in a pane (0 the
     * first, 1 the second).
     */
    public static ChapterFragment newInstance(String collectionId, String bookId, int position, int paneIndex) {
        // Everything needed to rebuild the page goes into the arguments, which Android keeps when
        // it recreates the fragment.
        ChapterFragment fragment = new ChapterFragment();
        Bundle args = new Bundle();
        args.putString(ARG_COLLECTION, collectionId);
        args.putString(ARG_BOOK, bookId);
        args.putInt(ARG_POSITION, position);
        args.putInt(ARG_PANE, paneIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        host = new WebViewHost(requireActivity());
        WebView view = host.getWebView();
        // Scripts carry selection, highlighting, layout and media commands sent through runScript.
        view.getSettings().setJavaScriptEnabled(true);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // Keeps only the text after the last slash, so a URL ending in "/F-2" becomes
                // "F-2"; returning true stops the web view from loading it.
                onLinkClicked(url.substring(url.lastIndexOf('/') + 1));
                return true;
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                // loaded must be set first, because updateLayout and runScript do nothing while it
                // is false.
                loaded = true;
                updateLayout();
                restoreScrollPosition();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Renders as soon as the view exists; refresh needs host, which onCreateView has just set.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (host != null) {
            // Saves the scroll offset so the page returns there when it is shown again.
            viewState = new ViewState(host.getWebView().getScrollY());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing host and loaded makes later calls skip the web view until a new view is made.
        host = null;
        loaded = false;
    }

    //------------------
    // content
    //------------------

    /**
     * Renders the page again from the book's text (loading the text when the book has none yet)
     * and shows it.
     */
    @Override
    public void refresh() {
        // Without a view there is nothing to render into.
        if (host == null) {
            return;
        }
        AppServices services = getServices();
        BibleNavigator navigator = services.getNavigator();
        // The collection and book are looked up again on every render; when either is missing
        // nothing is loaded and the old content stays.
        collection = findCollection(navigator, requireArguments().getString(ARG_COLLECTION));
        model = collection != null ? collection.findBookModel(requireArguments().getString(ARG_BOOK)) : null;
        if (model != null) {
            // Makes sure the book's text is loaded before its pages are asked for.
            services.ensureModelLoaded(collection, model);
            List pages = navigator.loadChapterPages(model);
            int position = requireArguments().getInt(ARG_POSITION);
            // A missing page list, or a position at or past its end, leaves page null.
            page = (pages != null && position < pages.size()) ? (Page) pages.get(position) : null;
            if (page != null) {
                // Replaces the page's bookmarks with those stored for this collection, book and
                // page number, so highlights kept by applyHighlight appear in the render.
                page.getBookmarks().clear();
                page.getBookmarks().addAll(((AccessApp) requireActivity().getApplication()).getAnnotations()
                        .load(collection.getId(), model.getLabel(), page.getNumber()));
            }
            renderer = new ReaderSettings(navigator, OutputFormat.APP);
            // The page counts as not loaded until the new HTML finishes, so scripts sent meanwhile
            // are dropped; the selection is cleared because the new render shows none.
            loaded = false;
            selectedIds.clear();
            host.loadContent(renderer.renderSection(collection, model, page));
        }
    }

    /**
     * Reads the book's text again and shows the page, at the same place.
     */
    public void reload() {
        if (model != null) {
            // Reads the text again first. The scroll offset is then saved before refresh, whose
            // onPageFinished scrolls back to it.
            getServices().loadChapter(collection, model);
        }
        if (host != null) {
            viewState = new ViewState(host.getWebView().getScrollY());
        }
        refresh();
    }

    public void refreshContent() {
        refresh();
    }

    public void refreshImages() {
        refresh();
    }

    /**
     * The colours of the theme come with the page's styles, so the page is drawn again.
     */
    public void applyTheme() {
        refresh();
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The page is the one the pager shows now: it is shown when it has not been yet.
     */
    public void onShown() {
        // A page never loaded, or loaded and then destroyed, is rendered; a loaded one only
        // returns to its saved place.
        if (!loaded) {
            refresh();
        } else {
            restoreScrollPosition();
        }
    }

    //------------------
    // layout and scrolling
    //------------------

    /**
     * Applies the page's padding, font size and line height to the page shown.
     */
    public void updateLayout() {
        if (host == null || !loaded) {
            return;
        }
        // Converts the padding from device pixels to CSS pixels; for example, 96 at density 2.0
        // gives 48px.
        float density = getResources().getDisplayMetrics().density;
        runScript("document.body.style.paddingBottom='" + Math.round(bottomPadding / density) + "px';");
        // Zero, the initial value, leaves the page's own font size; line height follows the same
        // rule.
        if (fontSize > 0) {
            runScript("document.body.style.fontSize='" + fontSize + "px';");
        }
        if (lineHeight > 0) {
            // Written as a percentage, so 150 gives line-height 150%.
            runScript("document.body.style.lineHeight='" + lineHeight + "%';");
        }
    }

    /**
     * Room, in pixels, below the text, so that the end of the page is not hidden by a bar.
     */
    public void setBottomPadding(int padding) {
        bottomPadding = padding;
        // Takes effect at once if the page is loaded; otherwise onPageFinished applies it through
        // updateLayout.
        updateLayout();
    }

    public void setFontSize(int size) {
        fontSize = size;
        updateLayout();
    }

    /**
     * Line height as a percentage of the font size.
     */
    public void setLineHeightAt(int percent) {
        lineHeight = percent;
        updateLayout();
    }

    /**
     * Goes back to where the page stood when it was left.
     */
    public void restoreScrollPosition() {
        if (host != null && viewState != null) {
            // Only the vertical offset is kept, so the page always goes back to x 0.
            host.getWebView().scrollTo(0, viewState.scrollY);
        }
    }

    public void refreshScroll() {
        // Before loading, nothing is done, because onPageFinished restores the position then.
        if (loaded) {
            restoreScrollPosition();
        }
    }

    /**
     * Forgets the stored position; the page goes back to its top.
     */
    public void resetScroll() {
        // Clearing the state stops later restores from moving the page away from its top.
        viewState = null;
        if (host != null) {
            host.getWebView().scrollTo(0, 0);
        }
    }

    /**
     * Moves the page down by one screen.
     */
    public void advancePage() {
        if (host != null) {
            // false scrolls by a page step rather than jumping to the bottom.
            host.getWebView().pageDown(false);
        }
    }

    //------------------
    // phrase highlighting
    //------------------

    /**
     * Highlights the phrase (the element with the id) in the colour; a flashing highlight first
     * fades from the colour to white over the duration (ms). The phrase highlighted before is
     * cleared.
     */
    public void highlightPhrase(String id, String color, int duration, boolean flashing) {
        // The old phrase is cleared before its id is replaced, since clearHighlighting uses
        // phraseId.
        clearHighlighting();
        phraseId = id;
        phraseColor = color;
        phraseDuration = duration;
        // Audio that is paused gets a steady highlight even when flashing is asked for.
        if (flashing && !audioPaused) {
            // Splits the colour into red, green and blue for the page's fade function; for
            // example, "#FF8000" gives [255,128,0], fading to [255,255,255]. A colour
            // Color.parseColor cannot read throws IllegalArgumentException.
            int c = Color.parseColor(color);
            runScript("fade(document.getElementById('" + id + "'), [" + Color.red(c) + "," + Color.green(c)
                    + "," + Color.blue(c) + "], [255,255,255], '" + color + "', " + duration + ");");
        } else {
            runScript("document.getElementById('" + id + "').style.backgroundColor='" + color + "';");
        }
    }

    public void clearHighlighting() {
        // phraseId stays set, so the phrase can still be redrawn; resetPosition is what forgets
        // it.
        if (phraseId != null) {
            runScript("document.getElementById('" + phraseId + "').style.backgroundColor='';");
        }
    }

    /**
     * Forgets the phrase highlighted.
     */
    public void resetPosition() {
        clearHighlighting();
        // With phraseId null, getState reports OFF and getVisibleRange returns null.
        phraseId = null;
    }

    public void setAudioPaused(boolean paused) {
        audioPaused = paused;
    }

    public void onAudioEnded() {
        resetPosition();
    }

    /**
     * Highlights again the phrase that was highlighted when the audio stopped.
     */
    public void onAudioResumed() {
        audioPaused = false;
        if (phraseId != null) {
            // Redrawn as a steady highlight, without the fade.
            highlightPhrase(phraseId, phraseColor, phraseDuration, false);
        }
    }

    //------------------
    // the page's media
    //------------------

    /**
     * Plays a video in the element with the id: a file of the app, or else a stream from its URL,
     * from the position (seconds).
     */
    public void playVideo(String source, String id, int position, boolean isFile) {
        // The script is picked by the kind of source, and the seek follows; a position of 0 skips
        // it.
        runScript((isFile ? "playVideoFile('" : "playOnlineVideo('") + id + "', '" + source + "');");
        if (position > 0) {
            seekTo(position);
        }
    }

    /**
     * Moves the page's media to the position (seconds).
     */
    public void seekTo(int position) {
        // Applies to every video and audio element on the page, not only the one just played.
        runScript(MEDIA + ".forEach(function(m) { m.currentTime = " + position + "; });");
    }

    public void rewind() {
        // Clamps at 0, so rewinding from 4 seconds lands at 0 rather than -6.
        runScript(MEDIA + ".forEach(function(m) { m.currentTime = Math.max(0, m.currentTime - " + STEP_SECONDS + "); });");
    }

    public void skip() {
        runScript(MEDIA + ".forEach(function(m) { m.currentTime = m.currentTime + " + STEP_SECONDS + "; });");
    }

    /**
     * Moves the page's media to their end.
     */
    public void fastForward() {
        runScript(MEDIA + ".forEach(function(m) { m.currentTime = m.duration; });");
    }

    /**
     * Speed of the page's media as a percentage of the normal speed.
     */
    public void setPlaybackSpeed(int percent) {
        // Converts the percentage to a rate, so 150 gives 1.5 and 100 gives normal speed.
        runScript(MEDIA + ".forEach(function(m) { m.playbackRate = " + (percent / 100.0) + "; });");
    }

    public void stopRecording() {
        runScript(MEDIA + ".forEach(function(m) { m.pause(); });");
    }

    /**
     * Stops the page's media and puts them back to their start.
     */
    public void clearAudioQueue() {
        // Pausing and setting currentTime to 0 leaves each element stopped at its start.
        runScript(MEDIA + ".forEach(function(m) { m.pause(); m.currentTime = 0; });");
    }

    /**
     * Shows the page's own play/pause controls on its media.
     */
    public void setPlayPauseVisibility() {
        runScript(MEDIA + ".forEach(function(m) { m.controls = true; });");
    }

    //------------------
    // selection
    //------------------

    public boolean hasSelection() {
        return !selectedIds.isEmpty();
    }

    public void clearSelection() {
        // With nothing selected, neither the script nor the listener runs, so callers can clear at
        // any time.
        if (!selectedIds.isEmpty()) {
            selectedIds.clear();
            runScript("deselectAllElements();");
            OnSelectedTextListener listener = getListener();
            if (listener != null) {
                listener.onSelectionChanged(this);
            }
        }
    }

    /**
     * The selected verses of the page, in the order they were selected, as a reference
     * (for example verses "1-3, 5").
     */
    public ChapterRequest getSelectedReference() {
        // Joins the ids in tap order, so tapping 5 then 1 gives "5, 1"; getSelectedRange gives
        // text order. It needs model and page from a successful refresh.
        return new ChapterRequest(model.getLabel(), page.getNumber(), String.join(", ", selectedIds));
    }

    /**
     * The selected verses' plain text, in the order of the text, as sharing them gives it.
     */
    public String getSelectedText() {
        // Goes through getSelectionSource, which sorts the ids by the start of each verse.
        return renderer.renderParagraphs(collection, model, page, getSelectionSource());
    }

    /**
     * The selected verses as ranges in the order of the text (for example "1-3, 5"), as sharing
     * them gives them.
     */
    public ChapterRequest getSelectedRange() {
        return renderer.buildPageRef(collection, model, page, getSelectionSource());
    }

    /**
     * Shares the selected verses' reference and text; without a selection, the page's reference.
     */
    public void shareSelectedText() {
        // Without a selection, the text is the book label, a space and the page number.
        String text = model.getLabel() + " " + page.getNumber();
        if (hasSelection()) {
            text = renderer.bodyWithReference(collection, model, page, getSelectionSource());
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, null));
    }

    public void shareText() {
        shareSelectedText();
    }

    //------------------
    // links
    //------------------

    /**
     * Opens a link of the page: "F-n" (footnote), "E-n" (endnote) and "X-n" (cross reference) in
     * a popup, "SELECT-id" and "DESELECT-id" toggle the selection of a verse, the others go to
     * the listener, "R-n" (a reference) as the reference it stands for.
     */
    void onLinkClicked(String link) {
        // Selection links are checked first and work even before page is set. The id is whatever
        // follows the prefix, so "SELECT-5" selects "5".
        if (link.startsWith("SELECT-")) {
            String id = link.substring("SELECT-".length());
            // The id is added without checking whether it is already there; DESELECT removes one
            // occurrence.
            selectedIds.add(id);
            runScript("selectElements('" + id + "');");
            notifySelection();
        } else if (link.startsWith("DESELECT-")) {
            String id = link.substring("DESELECT-".length());
            selectedIds.remove(id);
            runScript("deselectElements('" + id + "');");
            notifySelection();
        } else if (page != null && (link.startsWith("F-") || link.startsWith("E-") || link.startsWith("X-"))) {
            // The text after the two-character prefix is the note index, so "F-2" gives 2; an
            // index that is not a number throws NumberFormatException.
            int index = Integer.parseInt(link.substring(2));
            BookContent notes = page.getNotes();
            String html;
            if (link.startsWith("F-")) {
                // Footnotes and cross references come from lists by index, and endnotes from
                // getEndnote.
                html = renderer.renderFootnote(collection, notes.getFootnotes().get(index), notes);
            } else if (link.startsWith("E-")) {
                html = renderer.renderFootnote(collection, notes.getEndnote(index), notes);
            } else {
                html = renderer.renderCrossRef(collection, notes.getCrossReferences().get(index), notes);
            }
            showPopup(html);
        } else {
            OnSelectedTextListener listener = getListener();
            if (listener != null) {
                // An R link is turned into its reference text before the listener hears it, but
                // only when page is set; other links pass unchanged.
                listener.onLinkClicked(this, page != null && link.startsWith("R-") ? referenceOf(link) : link);
            }
        }
    }

    /**
     * The reference that an "R-n" link of the page or of its notes stands for, as links write it
     * ("JON.1.3").
     */
    private String referenceOf(String link) {
        ChapterRequest ref = page.getNotes().getReference(Integer.parseInt(link.substring(2)));
        // Joins book, chapter and verses with dots, so book JON, chapter 1 and verses 3 give
        // "JON.1.3".
        return ref.getBookId() + "." + ref.getChapter() + "." + ref.getVerses();
    }

    /**
     * Shows a note in a popup; the links in the note are opened like those of the page.
     */
    private void showPopup(String html) {
        // A separate web view for the note, whose links close the dialog and then follow the same
        // rules as the page's links.
        WebViewHost popup = new WebViewHost(requireActivity());
        final AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setView(popup.getWebView())
                .create();
        popup.getWebView().setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // Dismissing first means a note link that opens another popup replaces this one
                // instead of stacking on it.
                dialog.dismiss();
                onLinkClicked(url.substring(url.lastIndexOf('/') + 1));
                return true;
            }
        });
        popup.loadContent(html);
        dialog.show();
    }

    private void notifySelection() {
        OnSelectedTextListener listener = getListener();
        if (listener != null) {
            listener.onSelectionChanged(this);
        }
    }

    /**
     * The listener of the reader the page is in.
     */
    private OnSelectedTextListener getListener() {
        Fragment parent = getParentFragment();
        // Only a parent AudioFragment supplies a listener; any other parent, or none, gives null
        // and the notifications are skipped.
        return parent instanceof AudioFragment ? AudioFragment.getAudioBookListener((AudioFragment) parent) : null;
    }

    //------------------
    // helper methods
    //------------------

    private AppServices getServices() {
        return ((AccessApp) requireActivity().getApplication()).getServices();
    }

    private static Book findCollection(BibleNavigator navigator, String id) {
        // Linear search over the navigator's books by id; null when none matches.
        for (Object item : navigator.getBooks()) {
            Book book = (Book) item;
            if (book.getId().equals(id)) {
                return book;
            }
        }
        return null;
    }

    private void runScript(String script) {
        // Scripts sent without a view or before the page has loaded are dropped, not queued.
        if (host != null && loaded) {
            host.runScript(script);
        }
    }

    /**
     * Pauses the page's media.
     */
    public void stopPlayback() {
        stopRecording();
    }

    /**
     * Loads the page's media again.
     */
    public void refreshAudio() {
        runScript(MEDIA + ".forEach(function(m) { m.load(); });");
    }

    /**
     * Playing while a phrase is highlighted and the audio is not paused.
     */
    public ActivityState getState() {
        if (phraseId == null) {
            return ActivityState.OFF;
        }
        // OFF with no phrase; otherwise PAUSED or PLAYING, following audioPaused.
        return audioPaused ? ActivityState.PAUSED : ActivityState.PLAYING;
    }

    /**
     * The verses selected on the page, in the order of the text.
     */
    public SelectionList getSelectionSource() {
        // Sorts a copy, so selectedIds keeps its tap order; taps "5" then "1-3" come out as "1-3",
        // "5" by their start verses.
        List<String> verses = new ArrayList<>(selectedIds);
        verses.sort((a, b) -> Integer.compare(new VerseRange(a).getStart(), new VerseRange(b).getStart()));
        SelectionList source = new SelectionList();
        for (String verse : verses) {
            source.add(new SelectedElement(verse));
        }
        return source;
    }

    /**
     * The verse the page is known to show: the verse of the highlighted phrase, which the reader
     * keeps in view; null when no phrase is highlighted.
     */
    public VerseRange getVisibleRange() {
        // Only ids that VerseRange accepts as range text give a range; any other phrase id gives
        // null.
        return phraseId != null && VerseRange.isRangeText(phraseId) ? new VerseRange(phraseId) : null;
    }

    /**
     * Scrolls to the element with the id: to the top of the page, or, without atTop, only as far
     * as needed to show it.
     */
    public void scrollToElement(String id, boolean atTop) {
        runScript("var el = document.getElementById('" + id + "'); if (el) { el.scrollIntoView("
                + (atTop ? "true" : "{block: 'nearest'}") + "); }");
    }

    /**
     * Marks the selected verses with the highlight colour (pen) and keeps the marks; the
     * selection is cleared.
     */
    public void applyHighlight(int colorIndex) {
        AnnotationStore marks = ((AccessApp) requireActivity().getApplication()).getAnnotations();
        for (String verse : selectedIds) {
            // Each verse is stored for this collection, book and page, so refresh adds it back as
            // a bookmark on the next render.
            marks.add(collection.getId(), model.getLabel(), page.getNumber(), new Bookmark(verse, colorIndex));
            // Any earlier colour is removed before the new one is drawn, so a verse shows one
            // highlight.
            runScript("removeHighlightingFromElements('" + verse + "'); highlightElements('" + verse + "', " + colorIndex + ");");
        }
        // If any verse was selected, clearing the selection also tells the listener.
        clearSelection();
    }

    /**
     * Takes the highlight off the selected verses; the selection is cleared.
     */
    public void removeHighlight() {
        AnnotationStore marks = ((AccessApp) requireActivity().getApplication()).getAnnotations();
        for (String verse : selectedIds) {
            // Removed from the stored marks by verse id, so the next render leaves the verse
            // unmarked.
            marks.remove(collection.getId(), model.getLabel(), page.getNumber(), verse);
            runScript("removeHighlightingFromElements('" + verse + "');");
        }
        clearSelection();
    }

    /**
     * Scrolls the page to the element the target names.
     */
    public void scrollTo(ScrollTarget target) {
        if (host != null && target != null && target.getId() != null) {
            // Goes through the host, unlike scrollToElement, and does not wait for the page to
            // load.
            host.scrollTo(target.getId());
        }
    }
}
