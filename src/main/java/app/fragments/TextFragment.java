/*
 * Base for text screens that caches the host's navigator in session on the first successful
 * lookup, trying again while no host is attached, and reaches the host's app services, giving null
 * when there is no host.
 */
package app.fragments;

import app.bible.navigation.BibleNavigator;
import app.main.AppServices;
import app.main.MainHost;
import base.BaseContentFragment;

public abstract class TextFragment extends BaseContentFragment {

    protected BibleNavigator session;

    protected BibleNavigator getSession() {
        BibleNavigator ans = this.session;
        if (ans == null) {
            MainHost host = getMainHost();
            this.session = ans = (host != null) ? host.getBibleNavigator() : null;
        }
        return ans;
    }

    protected MainHost getMainHost() {
        return (MainHost)this.getHostActivity();
    }

    protected AppServices getAppServices() {
        MainHost host = getMainHost();
        return (host != null) ? host.getAppServices() : null;
    }

}
