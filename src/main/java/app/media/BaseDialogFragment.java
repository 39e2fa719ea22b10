/*
 * Supplies dialog fragments with shared access to the host activity, the application object, the
 * cached app session, translations, style lookups and screen helpers. The activity reference is
 * set on attach and dropped on detach, so the helpers that depend on it return null or do nothing
 * while detached.
 */
package app.media;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.DialogFragment;

import app.access.AccessApp;
import app.access.BaseAccessActivity;
import app.access.TextStyler;
import app.settings2.AppHost;

import app.pages.ActionCallback;
import app.pages.WebViewHost;

import app.util.ColorUtils;

import util.Translator;

public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Set in onAttach only when the context is an Activity, and cleared in onDetach. getApp and
     * toDp read it, while getHostActivity uses getActivity instead.
     */
    private Activity hostActivity = null;
    private AppHost session = null;

    /**
     * Only stored here and exposed through isKeepOpen; nothing in this class acts on it.
     */
    private boolean keepOpen = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            hostActivity = (Activity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        hostActivity = null;
    }

    protected void showMessageDialog(String header, String message,
                                     ActionCallback listener) {
        BaseAccessActivity activity = getHostActivity();
        if (activity != null) {
            activity.showMessage(header, message, listener, false);
        }
    }

    protected WebViewHost getPageSpec(int pageId) {
        AccessApp app = getApp();
        return app.getWebViewHost(getActivity(), pageId);
    }

    protected int toDp(int dpSize) {
        return ColorUtils.toPixels(hostActivity, dpSize);
    }

    protected AccessApp getApp() {
        return hostActivity != null ? (AccessApp) hostActivity.getApplicationContext() : null;
    }

    /**
     * Caches the first AppHost it gets. getApp must be non-null on that first call, and later
     * calls return the cached object even after detach.
     */
    protected AppHost getSession() {
        if (session == null) {
            session = getApp().getAppHost();
        }
        return session;
    }

    protected BaseAccessActivity getHostActivity() {
        return (BaseAccessActivity) getActivity();
    }

    protected TextStyler getViewHelper() {
        return TextStyler.INSTANCE;
    }

    protected String translate(String labelId) {
        Translator strings = Translator.INSTANCE;
        return strings.translate(labelId);
    }

    /**
     * A missing or unparseable style value falls back to 0, which as an ARGB color is fully
     * transparent.
     */
    protected int getStyleInt(String selector, String field) {
        String colorValue = getSession().getContext().getStyleValue(selector, field);
        return ColorUtils.parseColorOr(colorValue, 0);
    }

    public boolean isKeepOpen() {
        return keepOpen;
    }

    /**
     * A square screen counts as portrait, because equal width and height is not landscape.
     */
    protected boolean isLandscape() {
        int width = ColorUtils.screenWidth(getActivity());
        int height = ColorUtils.screenHeight(getActivity());
        return width > height;
    }

    public void setKeepOpen(boolean keepOpen) {
        this.keepOpen = keepOpen;
    }

}
