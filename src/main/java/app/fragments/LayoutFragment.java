/*
 * Builds the layout chooser as a scrolling column of WebView pages, one for each layout mode the
 * session's pane configurations turn on. Each page has its own WebViewClient that intercepts the
 * page's links and keeps a small piece of state: the pane being edited. Choices are written back
 * into the layout's PaneConfig attributes by selectPaneBook, and then the session switches to that
 * layout. showLayout renders a page's overview, both at creation and after every completed choice.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

import app.bible.navigation.BibleNavigator;
import app.bible.navigation.Book;
import app.media.FragmentIds;
import app.pages.WebViewHost;
import app.render.LayoutMode;
import app.render.LayoutPageRenderer;
import app.settings.AttributeList;
import app.settings.PaneConfig;
import app.settings.PaneConfigList;

import html.OutputFormat;

import util.StringUtils;

/**
 * The layout chooser: one HTML page (LayoutPageRenderer) for each layout the definition turns on.
 * On the single pane page a tapped book ("I-<index>") becomes the one book shown. On the two pane
 * and verse by verse pages a tapped pane ("I-<pane>") lists the books for that pane, and a tapped
 * book there is put in the pane and the layout is applied.
 */
public class LayoutFragment extends FragmentIds {

    /**
     * Set in onCreateView before any page is created; rendering and link handling all read the
     * session through it.
     */
    private BibleNavigator navigator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        navigator = getApp().getAppHost();
        LinearLayout pages = new LinearLayout(getActivity());
        pages.setOrientation(LinearLayout.VERTICAL);
        PaneConfigList configs = navigator.getSession().getPaneConfigs();
        for (LayoutMode mode : LayoutMode.values()) {
            // Pages appear in the order of LayoutMode.values(), and inactive modes get no page.
            if (configs.isActiveLayout(mode)) {
                pages.addView(createPage(mode).getWebView());
            }
        }
        ScrollView view = new ScrollView(getActivity());
        view.addView(pages);
        return view;
    }

    private WebViewHost createPage(final LayoutMode mode) {
        final WebViewHost page = getPageSpec(getTabId());
        WebView view = page.getWebView();
        view.getSettings().setJavaScriptEnabled(true);
        view.setTag(mode);
        view.setWebViewClient(new WebViewClient() {
            // The pane whose books the page lists; -1 while it shows the layout itself.
            private int pane = -1;

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // The key is the decoded last path segment of the link, for example ".../I-2"
                // gives "I-2".
                String key = decodeUrl(url.substring(url.lastIndexOf('/') + 1));
                if (key.startsWith("I-")) {
                    // What the index means depends on the state: a book index on the single pane
                    // page, a pane number on the first tap elsewhere, and a book index in that
                    // pane's list on the second tap.
                    int index = StringUtils.toInt(key.substring(2));
                    if (mode == LayoutMode.SINGLE_PANE) {
                        Book book = (Book) navigator.getPanesFor(mode).get(index);
                        navigator.selectSinglePaneBook(book);
                        // Closes the chooser right after the single pane choice.
                        getActivity().getSupportFragmentManager().popBackStack();
                    } else if (pane < 0) {
                        pane = index;
                        // The pane stays set until a book is chosen, so the next tap's index is
                        // read against this same list.
                        List books = navigator.getPanesForLayout(mode, pane);
                        page.loadContent(createRenderer().renderMultiPane(books, getPaneBook(mode, pane)));
                    } else {
                        selectPaneBook(mode, pane, (Book) navigator.getPanesForLayout(mode, pane).get(index));
                        // Reset before redrawing, so the next tap on the redrawn page selects a
                        // pane again.
                        pane = -1;
                        showLayout(page, mode);
                    }
                }
                // Returning true for every URL, including keys without "I-", stops the WebView
                // from navigating away.
                return true;
            }
        });
        showLayout(page, mode);
        return page;
    }

    private LayoutPageRenderer createRenderer() {
        return new LayoutPageRenderer(navigator, OutputFormat.APP);
    }

    private void showLayout(WebViewHost page, LayoutMode mode) {
        LayoutPageRenderer renderer = createRenderer();
        String html;
        if (mode == LayoutMode.SINGLE_PANE) {
            html = renderer.renderSinglePane();
        } else if (mode == LayoutMode.TWO_PANE) {
            html = renderer.renderTwoPane(getPaneBook(mode, 0), getPaneBook(mode, 1));
        } else {
            html = renderer.renderInterlinear(getPaneBook(mode, 0), getPaneBook(mode, 1), getPaneBook(mode, 2));
        }
        page.loadContent(html);
    }

    /**
     * The book that the layout's configuration puts in the pane; null when it names none.
     */
    private Book getPaneBook(LayoutMode mode, int pane) {
        AttributeList attributes = navigator.getSession().getPaneConfigs().findConfig(mode).getAttributes();
        // A pane past the end of the attributes has no book; with two attributes, pane 2 gives
        // null.
        return pane < attributes.size() ? navigator.findBook(attributes.get(pane).getValue()) : null;
    }

    /**
     * Puts the book in the pane of the layout's configuration (the empty choice of a third pane
     * removes it), then makes the layout the one in use and applies its selection.
     */
    private void selectPaneBook(LayoutMode mode, int pane, Book book) {
        PaneConfig config = navigator.getSession().getPaneConfigs().findConfig(mode);
        AttributeList attributes = config.getAttributes();
        if (book == null) {
            // Removes the pane and every pane after it; with three attributes and pane 1, index 1
            // is removed twice, leaving one.
            while (attributes.size() > pane) {
                attributes.remove(pane);
            }
        } else {
            // Pads with the chosen book's id until the pane exists; with one attribute and pane 2,
            // two are added and pane 1 also gets the book.
            while (attributes.size() <= pane) {
                attributes.addBookId(book.getId());
            }
            attributes.get(pane).setValue(book.getId());
        }
        // The layout is made current before its configuration is applied.
        navigator.getSession().setLayout(mode);
        navigator.applySelection(config);
    }
}
