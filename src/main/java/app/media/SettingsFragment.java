/*
 * Shows the settings screen as generated HTML in a web view and keeps it in step with the
 * session's settings items. A click arrives as a key naming an item index and opens a list or time
 * picker or toggles a checkbox. Changed items are patched into the page by script calls, but
 * language and layout direction changes rebuild the whole screen.
 */
package app.media;

import android.content.SharedPreferences;
import android.os.Bundle;

import app.access.BaseAccessActivity;

import app.preferences.SettingItem;
import app.preferences.SettingsSink;

import util.StringUtils;

import app.html.SettingsBuilder;

public class SettingsFragment extends BaseSettingsFragment {

    @Override
    public int getTabId() {
        // Fixed tab id reported to the host; the base default is 0.
        return 3;
    }

    // Generate HTML

    @Override
    protected void loadScreen() {
        // prepareScreen runs before the builder reads the items, so a subclass can adjust them
        // first. The adapter and web view are then cleared before the new HTML loads.
        prepareScreen();
        SettingsBuilder builder = new SettingsBuilder(getSession(), getItems());
        getAdapter().reset();
        getWebView().clear();
        String html = builder.buildScreen();
        getWebView().loadContent(html);
    }

    protected void prepareScreen() {
        // Hook for subclasses, called before the screen is built
    }

    @Override
    protected String getBodyClass() {
        return "body.settings";
    }

    // Settings

    @Override
    protected void onPreferenceClicked(String key) {
        // Keys of the form "I-" plus an index address an item: for "I-3", substring(2) yields "3"
        // and thus item 3 of the list. Other keys are ignored.
        key = StringUtils.normalize(key);
        if (key.startsWith("I-")) {
            int id = StringUtils.toInt(key.substring(2));
            SettingItem item = getItems().get(id);
            BaseAccessActivity activity = (BaseAccessActivity) getActivity();
            if (activity != null) {
                switch (item.getType()) {

                    case LIST:
                        activity.showSettingsList(item, activity);
                        break;
                    case CHECKBOX:
                        // Toggle checkbox
                        boolean flag = !item.isChecked();
                        // commit writes the preference synchronously before the adapter refresh.
                        // The page is then updated with a call such as changeCheckbox(3, true).
                        item.setChecked(flag);
                        SharedPreferences prefs = getApp().getPreferences();
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(item.getKey(), item.isChecked());
                        editor.commit();
                        getAdapter().refresh();
                        // Update screen state
                        String scrpt = "changeCheckbox(" +
                                "" + id + ", " +
                                Boolean.toString(item.isChecked()) + ")";
                        getWebView().runScript(scrpt);
                        break;
                    case TIME:
                        activity.showTimeSettings(item, activity);
                        break;
                }
            }
        }
    }

    protected SettingsSink getItems() {
        return getSession().getSettingsScreen();
    }

    public void updateItemSummary(SettingItem item) {
        // Interface language and layout direction changes reload the whole screen. For other
        // items, a list shows its translated value, a checkbox its translated checked label if it
        // has one (else an empty text), and a time item its time text.
        getAdapter().notifyItemChanged(item);
        String key = item.getKey();
        if (key.equals("interface-language") ||
                key.equals("app-layout-direction")) {
            loadScreen();
        } else {
            int id = getItems().indexOf(item);
            String summary = "";
            switch (item.getType()) {

                case LIST:
                    String key2 = item.getValueKey();
                    summary = translate(key2);
                    break;
                case CHECKBOX:
                    if (item.hasCheckedLabel()) {
                        key2 = item.getCheckedLabelKey();
                        summary = translate(key2);
                    }
                    break;
                case TIME:
                    summary = item.getTimeText();
                    break;
            }
            // Escape the text for the single-quoted script argument
            if (summary != null) {
                // Backslashes are doubled before quotes are escaped; in the other order the
                // backslash added for a quote would itself be doubled. Example: it's becomes
                // it\'s.
                summary = summary.replace("\\", "\\\\").replace("'", "\\'");
            }
            // The id is the item's position in the list, the same number its "I-" key carries.
            String scrpt = "changeSummary(" +
                    "" + id + ", '" + summary + "')";
            getWebView().runScript(scrpt);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
