/*
 * Builds a settings screen as a vertical layout that holds a single web view, and turns links
 * opened in that page into preference clicks for subclasses. onCreateView creates the container
 * and web view, sets the link handler and only then calls loadScreen, so a subclass builds its
 * page once the view exists. The inner SettingsAdapter works on the session's settings-screen
 * items: reset and notifyItemChanged read stored values into the items, and refresh copies those
 * item values into the user preferences.
 */
package app.media;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import app.pages.WebViewHost;

import app.preferences.SettingItem;
import app.preferences.SettingType;

import config.UserPreferences;

/**
 * Base of a settings screen shown as an HTML page in a web view. A link the page opens ("I-4")
 * is handed to onPreferenceClicked; the adapter keeps the values of the settings items in step
 * with the stored preferences.
 */
public abstract class BaseSettingsFragment extends FragmentIds {

    private LinearLayout contentLayout;
    private WebViewHost webView;
    /**
     * There is one adapter per fragment, created with it. Because it is an inner class, it reads
     * this fragment's session and preferences.
     */
    private final SettingsAdapter adapter = new SettingsAdapter();

    /**
     * Keeps the values of the settings-screen items in step with the app's shared preferences,
     * where the screens store them.
     */
    public class SettingsAdapter {

        /**
         * Reads the stored value of every item (its default when none is stored) into the item,
         * so the page built next shows the current values.
         */
        public void reset() {
            for (SettingItem item : getSession().getSettingsScreen()) {
                readValue(item);
            }
        }

        /**
         * Passes the stored values on to the app definition's user preferences, where the rest of
         * the app reads them. Items with no stored value are left out.
         */
        public void refresh() {
            SharedPreferences prefs = getPreferences();
            UserPreferences userPrefs = getSession().getContext().getPreferences();
            for (SettingItem item : getSession().getSettingsScreen()) {
                // Only keys that are present in the stored preferences are passed on, so an item
                // still at its default leaves any user preference already set for it untouched.
                if (prefs.contains(item.getKey())) {
                    // The value comes from the item, not from prefs, so it is what reset or
                    // notifyItemChanged last read. A check box is passed as the text true or
                    // false.
                    String value = item.getType() == SettingType.CHECKBOX ?
                            Boolean.toString(item.isChecked()) : item.getValue();
                    userPrefs.putString(item.getKey(), value);
                }
            }
        }

        /**
         * Reads the stored value of one item again, after a settings dialog changed it.
         */
        public void notifyItemChanged(SettingItem item) {
            readValue(item);
        }

        private void readValue(SettingItem item) {
            SharedPreferences prefs = getPreferences();
            if (item.getType() == SettingType.CHECKBOX) {
                // Check boxes are read as booleans and everything else as strings.
                // SharedPreferences throws ClassCastException if a key holds the other type.
                item.setChecked(prefs.getBoolean(item.getKey(), item.isDefaultChecked()));
            } else {
                item.setValue(prefs.getString(item.getKey(), item.getDefaultValue()));
            }
        }
    }

    /**
     * Builds the page and shows it in the web view.
     */
    protected abstract void loadScreen();

    /**
     * Handles a link opened by the page; the key is the link without its base, such as "I-4".
     */
    protected abstract void onPreferenceClicked(String key);

    /**
     * The style rule whose colours the web view takes.
     */
    protected String getBodyClass() {
        return "body";
    }

    protected WebViewHost getWebView() {
        return webView;
    }

    protected SettingsAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected LinearLayout getContainer() {
        return contentLayout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A new container is made on every call, so a recreated view never reuses an earlier one.
        contentLayout = new LinearLayout(getActivity());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        webView = getPageSpec(getTabId());
        WebView view = webView.getWebView();
        // WebView has JavaScript off by default, so it is turned on here, before loadScreen loads
        // any page.
        view.getSettings().setJavaScriptEnabled(true);
        // The view's own background takes the body rule's background-color, or white when that
        // rule has none.
        view.setBackgroundColor(getStyleIntOrDefault(getBodyClass(), "background-color",
                Color.WHITE));
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // Links are relative to the page's base, so only the last part is the key
                onPreferenceClicked(decodeUrl(url.substring(url.lastIndexOf('/') + 1)));
                // Returning true stops the web view from loading the link itself, so the settings
                // page stays shown.
                return true;
            }
        });
        contentLayout.addView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Called last, after the web view is attached and its link handler is set.
        loadScreen();
        return contentLayout;
    }
}
