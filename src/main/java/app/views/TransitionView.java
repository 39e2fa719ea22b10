/*
 * A ViewPager page transformer that sets each page's alpha and horizontal offset from its position
 * relative to the centre, where 0 is the page in view and ±1 are its neighbours. The stored
 * transition selects the effect; SLIDE keeps the pager's normal movement.
 */
package app.views;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.config.PageTransition;

/**
 * The page transformer of the reader pager: SLIDE moves pages side by side, FADE cross-fades
 * them, SLIDE_OVER slides the next page over the one in place.
 */
public class TransitionView implements ViewPager.PageTransformer {

    private PageTransition transition = PageTransition.SLIDE;

    public void setTransition(PageTransition transition) {
        this.transition = transition;
    }

    @Override
    public void transformPage(View page, float position) {
        // Pages are reused and can switch transitions, so alpha and offset are reset first;
        // otherwise values left by a previous FADE would remain.
        page.setAlpha(1f);
        page.setTranslationX(0f);
        // Pages at or past one full page away are off screen and keep their reset values.
        if (position <= -1f || position >= 1f) {
            return;
        }
        switch (transition) {
            case FADE:
                // The offset cancels the pager's own slide so the page stays in place while it
                // fades. At position 0.25 the alpha is 0.75, and at -0.5 it is 0.5.
                page.setTranslationX(-position * page.getWidth());
                page.setAlpha(1f - Math.abs(position));
                break;
            case SLIDE_OVER:
                // Only the page moving out (negative position) is held in place; the incoming page
                // moves normally across it.
                if (position < 0f) {
                    page.setTranslationX(-position * page.getWidth());
                }
                break;
            // SLIDE and any other value leave the pager's default side-by-side movement.
            default:
                break;
        }
    }
}
