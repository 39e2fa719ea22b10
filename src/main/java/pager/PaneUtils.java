/*
 * Derives how many panes the reader shows from the navigator's layout mode.
 */
package pager;

import app.bible.navigation.BibleNavigator;
import app.render.LayoutMode;

/**
 * Pane arithmetic of the reader.
 */
public class PaneUtils {

    /**
     * Two panes in the two-pane layout, one in every other layout.
     */
    public static int getPaneCount(BibleNavigator session) {
        // Any mode other than TWO_PANE, including a null mode, gives 1.
        return session.getLayoutMode() == LayoutMode.TWO_PANE ? 2 : 1;
    }
}
