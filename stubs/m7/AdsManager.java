// Stand-in for the ads service (an outside service): it shows no ads.
package m7;

import android.app.Activity;

import app.settings2.AppHost;

public class AdsManager {

	public void init (Activity activity, AppHost host) {
	}

	public void start () {
	}
}
