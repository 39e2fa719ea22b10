package base;

import app.media.FragmentIds;

/**
 * Base of the pages that show content in the host activity (the text and download pages).
 */
public abstract class BaseContentFragment extends FragmentIds {
}
