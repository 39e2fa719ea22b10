/*
 * A Scroller that applies the duration last passed to setDuration to every scroll, whatever
 * duration the pager asks for. Until setDuration is called that duration is 250 ms.
 */
package app.views;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import app.common.ScrollController;

/**
 * The scroller of the reader pager: every scroll takes the duration the reader set.
 */
public class PagerScroller extends Scroller implements ScrollController {

    private int duration = 250;

    public PagerScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int ignored) {
        // The caller's duration argument is dropped and the stored duration is used instead.
        super.startScroll(startX, startY, dx, dy, duration);
    }
}
