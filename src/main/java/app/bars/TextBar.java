/*
 * Wraps an existing vertical layout that holds a divider and a row of buttons. The getters give
 * each view its role: the outer layout is the view, the layout and the content; the divider is the
 * top bar; the button row is both the container and the bottom bar.
 */
package app.bars;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A bar of text buttons over or under the reader pages: a divider line on top of a row of
 * buttons, both in one vertical layout. The name is the bar's style in the book configuration,
 * which the caller has applied.
 */
public class TextBar {

    private final LinearLayout layout;
    private final View divider;
    private final LinearLayout buttonLayout;

    /**
     * The name argument is not stored.
     */
    public TextBar(LinearLayout layout, View divider, LinearLayout buttonLayout, String name) {
        this.layout = layout;
        this.divider = divider;
        this.buttonLayout = buttonLayout;
    }

    public View getView() {
        return layout;
    }

    public LinearLayout getLayout() {
        return layout;
    }

    public ViewGroup getButtonContainer() {
        return buttonLayout;
    }

    public View getTopBar() {
        return divider;
    }

    /**
     * Returns the same view as getButtonContainer.
     */
    public View getBottomBar() {
        return buttonLayout;
    }

    /**
     * Returns the same layout as getView and getLayout.
     */
    public View getContent() {
        return layout;
    }
}
