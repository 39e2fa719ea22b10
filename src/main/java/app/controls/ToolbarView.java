/*
 * Wraps a single View given at construction and returns it; the reference never changes.
 */
package app.controls;

import android.view.View;

/**
 * A tool bar of the reader.
 */
public class ToolbarView {

    private final View view;

    public ToolbarView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
