/*
 * Builds a vertical list of text rows, one per menu item with its icon at the start edge, in a
 * focusable popup anchored to the bar. Background and text colours come from the "ui.bar.action"
 * style values in the navigator's config, with white and black passed to parseColorOr as
 * fallbacks. Font and size are applied only when both setStyleProvider and setTextProvider were
 * called before show. A tap closes the popup, then passes the item id to every resumed
 * AudioFragment of the activity.
 */
package app.popup;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.access.BaseAccessActivity;
import app.access.TextStyler;
import app.bible.navigation.BibleNavigator;
import app.fragments.AudioFragment;
import app.menu.MenuItemList;
import app.settings2.AppSettings;
import app.util.ColorUtils;

/**
 * The popup menu of the reader's action bar: the items (icon and title) in a list above the bar,
 * in the action bar's style ("ui.bar.action"). Choosing an item closes the popup and hands the
 * item's id to the reader shown.
 */
public class ActionMenuPopup {

    /**
     * The selector that the background, the text colour and the title font are all looked up
     * under.
     */
    private static final String SELECTOR = "ui.bar.action";

    private final BaseAccessActivity activity;
    private final BibleNavigator session;
    private TextStyler styler;
    private AppSettings textSettings;

    public ActionMenuPopup(BaseAccessActivity activity, BibleNavigator session) {
        this.activity = activity;
        this.session = session;
    }

    /**
     * What applies the font and size of the items' titles.
     */
    public void setStyleProvider(TextStyler styler) {
        this.styler = styler;
    }

    /**
     * The settings whose style rules give the items' font and size.
     */
    public void setTextProvider(AppSettings settings) {
        this.textSettings = settings;
    }

    /**
     * Shows the items at the anchor (the bar), against its end edge moved by xOffset pixels;
     * the list opens above the bar when there is no room below it.
     */
    public void show(MenuItemList items, int xOffset, View anchor) {
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(ColorUtils.parseColorOr(
                session.getConfig().getStyleValue(SELECTOR, "background-color"), Color.WHITE));
        // The last argument makes the popup focusable, so it takes key input such as back while it
        // is shown.
        final PopupWindow popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // 12 density-independent pixels converted to screen pixels; at density 2.0 this gives 24
        // px, used for the icon gap and the row padding, doubled at the end edge.
        int padding = Math.round(12 * activity.getResources().getDisplayMetrics().density);
        for (final MenuItemList.Item item : items) {
            TextView row = new TextView(activity);
            row.setText(item.title);
            // A relative start drawable, so the icon moves to the right side in right-to-left
            // layouts.
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(item.iconId, 0, 0, 0);
            row.setCompoundDrawablePadding(padding);
            row.setPadding(padding, padding, padding * 2, padding);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setTextColor(ColorUtils.parseColorOr(session.getConfig().getStyleValue(SELECTOR, "color"), Color.BLACK));
            // Both providers must be set; if either is missing, the rows keep the TextView's
            // default font.
            if (styler != null && textSettings != null) {
                styler.applyTextStyle(textSettings, row, SELECTOR, styler.getTypeface(textSettings, SELECTOR, activity));
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The popup is closed before dispatch, so the handler runs with the popup
                    // already gone.
                    popup.dismiss();
                    onItemSelected(item.id);
                }
            });
            list.addView(row);
        }
        // Touches outside the popup close it.
        popup.setOutsideTouchable(true);
        // Gravity.END lines up the popup's end edge with the anchor's end edge, and xOffset then
        // shifts it sideways.
        popup.showAsDropDown(anchor, xOffset, 0, Gravity.END);
    }

    private void onItemSelected(int itemId) {
        // Every resumed AudioFragment gets the id; when none is resumed, the choice is dropped.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AudioFragment && fragment.isResumed()) {
                ((AudioFragment) fragment).onMenuItemSelected(itemId);
            }
        }
    }
}
