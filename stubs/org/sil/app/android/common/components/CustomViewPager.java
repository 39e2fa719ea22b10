package org.sil.app.android.common.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Stands in for the common components library's view pager: a ViewPager whose swiping can be
 * turned off and which tells a listener when it has been laid out.
 */
public class CustomViewPager extends ViewPager {

    public interface PagerLayoutListener {
        void onPagerLayout(int l, int t, int r, int b);
    }

    private boolean swipeable = true;
    private PagerLayoutListener sizeChangedListener;

    public CustomViewPager(Context context) {
        super(context);
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    public void setSizeChangedListener(PagerLayoutListener listener) {
        this.sizeChangedListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed && sizeChangedListener != null) {
            sizeChangedListener.onPagerLayout(l, t, r, b);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return swipeable && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeable && super.onTouchEvent(event);
    }
}
