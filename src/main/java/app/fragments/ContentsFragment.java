/*
 * Shows one contents screen as HTML in a web view and acts on its links. The screen id comes from
 * the "screen-id" argument in onCreateView; setupContentsView builds the view, and each refresh
 * renders the screen found under that id in the session's contents config. Links "I-n" open item n
 * by its link type, either moving to another screen in place or passing the item to the host's
 * listener, while "A-n" streams item n's audio. onAttach requires the host to implement
 * OnContentsMenuListener, and onDestroyView releases the web view.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.main.LayoutIds;
import app.main.ViewIds;
import contents.ContentsItem;
import contents.ContentsModel;
import contents.ContentsRenderer;
import app.util.ColorUtils;
import media.ActionListener;
import h8.Menu;
import h8.MenuItemType;
import util.StringUtils;
import views.WebViewCallbacks;
import views.WebViewHost;

public class ContentsFragment extends BaseReaderFragment {

    private OnContentsMenuListener listener = null;
    /**
     * The screen last looked up; it is null when the id is not found, and the page then loads as
     * empty text.
     */
    private ContentsModel contents;

    public interface OnContentsMenuListener{
        void onContentsPageLoaded();
        void onContentsOpened();
        void onContentsItemSelected(ContentsItem item);
    }

    private LinearLayout rootLayout;
    private WebViewHost contentsView;
    /**
     * Id of the screen being shown; navigateToScreen changes it without creating a new fragment.
     */
    private String screenId;

    public void refreshContents() {
        updateContentsView();
    }

    /**
     * Recolours the root and the bottom navigation, then renders the page again so that it uses
     * the new colour.
     */
    public void refreshBackground() {
        int backColor = getBackgroundColor();
        rootLayout.setBackgroundColor(backColor);
        applyBottomNavColors();
        refreshContents();
    }

    public ContentsModel getContents() {
        return contents;
    }

    private void updateContentsView()
    {
        String text = loadContentText();
        WebViewHost view = getContentsView();
        if (view != null) {
            view.loadContent(text);
        }
    }

    private int getBackgroundColor() {
        String backColor = this.getConfig().getBackgroundColor();
        // Falls back to white when the configured colour cannot be used.
        return ColorUtils.parseColorOr(backColor, Color.WHITE);
    }

    /**
     * Returns an empty string when the screen id is not found. Otherwise the host's page builder
     * is reset before rendering, and each link goes through MainActivity.canOpenLink during
     * rendering.
     */
    private String loadContentText()
    {
        String ans = "";
        contents = getSession().getContentsConfig().getScreens().findScreen(screenId);

        if (contents != null) {
            ContentsRenderer renderer = getAppServices().getContentsRenderer();
            getMainHost().getPageBuilder().reset();
            renderer.setLinkFilter(new ContentsRenderer.LinkFilter() {
                @Override
                public boolean accept(String s) {
                    return ContentsFragment.this.getBaseActivity().canOpenLink(s);
                }
            });

            ans = renderer.render(contents);
        }
        return ans;
    }

    private WebViewHost getContentsView() {
        return contentsView;
    }

    /**
     * "I-12" opens item 12 by its link type, "A-3" streams item 3's audio, and any other target is
     * ignored; the number is an index into the screen's items.
     */
    private void handleLinkTarget(String url) {
        String txt = StringUtils.trim(url);
        if (txt.startsWith("I-")) {
            navigateToItem(StringUtils.toInt(txt.substring(2)));
        }
        else if (txt.startsWith("A-")) {
            openExternalItem(StringUtils.toInt(txt.substring(2)));
        }
    }

    private void setupContentsView(LinearLayout layout)
    {
        contentsView = createContentsView(getBackgroundColor());
        // Inserted at index 0 of the layout, ahead of its other children.
        layout.addView((View)contentsView, 0);
        contentsView.initialize();
        contentsView.applySettings();
        WebViewCallbacks callbacks = new WebViewCallbacks() {
            @Override
            public void onLinkClicked(String url) {
                dispatchLinkClick(ContentsFragment.this, url);
            }

            @Override
            public void onPageLoaded() {
                getListener(ContentsFragment.this).onContentsPageLoaded();
            }
        };
        contentsView.setCallbacks(callbacks);

        String screenId = this.screenId;
        Menu settings = getSession().getContext().getBottomMenu();
        // The bottom navigation marks this screen only when the bottom menu has a CONTENTS entry
        // for its id; otherwise it gets null.
        buildBottomNavigationItems(MenuItemType.CONTENTS, (settings.contains(MenuItemType.CONTENTS, screenId)) ? screenId : null);

        refreshContents();
    }

    /**
     * Static accessors let the anonymous web view callbacks reach the private listener and link
     * handler.
     */
    static OnContentsMenuListener getListener(ContentsFragment fragment) {
        return fragment.listener;
    }

    static void dispatchLinkClick(ContentsFragment fragment, String url) {
        fragment.handleLinkTarget(url);
    }

    /**
     * Releases currentList; nextList is not passed on.
     */
    public static void handlePlaylistChanged(ActionListener currentList, ActionListener nextList) {
        finishPlaylist(currentList, nextList);
    }

    private static void finishPlaylist(ActionListener currentList, ActionListener nextList) {
        currentList.release();
    }

    @Override
    public int getFragmentId() {
        return 51;
    }

    /**
     * The screen id is stored under "screen-id", which onCreateView reads back.
     */
    public static ContentsFragment newInstance(String theScreen) {
        ContentsFragment fragment = new ContentsFragment();
        Bundle args = new Bundle();
        args.putString("screen-id", theScreen);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof Activity){
            Activity act=(Activity) activity;

            // This makes sure that the container activity has implemented
            // the callback interface. If not, it throws an exception
            try {
                this.listener = (ContentsFragment.OnContentsMenuListener) act;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity
                        + " must implement OnContentsMenuListener");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host is told the contents were opened before any reload request or view is built.
        if (listener != null) {
            listener.onContentsOpened();
        }
        requestReload();
        Bundle args = getArguments();
        if (args != null) {
            screenId = args.getString("screen-id");
        }

        rootLayout = (LinearLayout)inflater.inflate(LayoutIds.contents_fragment, container, false);
        setupContentsView((LinearLayout)rootLayout.findViewById(ViewIds.contents_layout));

        return rootLayout;
    }

    @Override
    public void onDestroyView() {
        // The field is nulled so that later refreshes find no view and skip loading.
        if (contentsView != null) {
            contentsView.release();
            contentsView = null;
        }
        super.onDestroyView();
    }

    @Override
    protected LinearLayout getContainer() {
        return rootLayout.findViewById(ViewIds.bottom_navigation_layout);
    }

    /**
     * Reference and other links are handed to the host's listener, screen links change the screen
     * in place, and a null item is ignored.
     */
    private void navigateToItem(int index) {
        ContentsItem item = (ContentsItem) contents.getItems().get(index);
        if (item != null) {
            switch (item.getLinkType()) {
                case LINK_TO_REFERENCE: {
                    notifyReferenceLink(item);
                    break;
                }
                case LINK_TO_SCREEN: {
                    navigateToScreen(item.getLinkTarget());
                    break;
                }
                case LINK_TO_OTHER: {
                    notifyOtherLink(item);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void navigateToScreen(String screenId) {
        this.screenId = screenId;
        // Records the move in history under id 51 before the new screen is rendered.
        getNavigationHistory().add(51, screenId);
        refreshContents();
    }

    private void notifyOtherLink(ContentsItem item) {
        listener.onContentsItemSelected(item);
    }

    /**
     * Picks the audio URL for the current language code and creates a new player for each click;
     * PlaylistForwarder releases that player when it completes.
     */
    private void openExternalItem(int index) {
        ContentsItem item = (ContentsItem) contents.getItems().get(index);
        if (item != null) {
            String url = item.getAudioSource().getUrl(getSession().getContext().getCurrentLanguage().getCode());
            ActionListener audio = new ActionListener(getBaseActivity());
            audio.openStream(url);

            audio.setCompletionListener(new PlaylistForwarder(audio));
            audio.play();
        }
    }

    private void notifyReferenceLink(ContentsItem item) {
        listener.onContentsItemSelected(item);
    }
}
