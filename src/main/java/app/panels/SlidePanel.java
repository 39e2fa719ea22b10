/*
 * Lays child views out in one vertical column and toggles the panel's visibility. open makes the
 * panel visible and animates it upward from one full panel height below its place, over SLIDE_MS.
 * close hides the panel at once with no animation.
 */
package app.panels;

import android.content.Context;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

/**
 * A panel that slides in over the reader pages: a column of views that opens and closes.
 */
public class SlidePanel extends LinearLayout {

    private static final long SLIDE_MS = 250L;

    public SlidePanel(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public boolean hasContent() {
        return getChildCount() > 0;
    }

    /**
     * Slides the panel in from below.
     */
    public void open() {
        // Opening a panel that is already visible does nothing, so repeated calls do not restart
        // the slide.
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
            // The Y offset runs from 1 times the panel's own height down to 0, so the panel rises
            // from just below its resting place while X stays fixed.
            TranslateAnimation slide = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 1f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
            slide.setDuration(SLIDE_MS);
            startAnimation(slide);
        }
    }

    public void close() {
        // Stops a slide that is still running, so the panel does not keep animating after it is
        // gone.
        clearAnimation();
        setVisibility(View.GONE);
    }
}
