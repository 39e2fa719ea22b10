// Stand-in for the analytics library's tracker (org.sil.app.lib.common.analytics.AnalyticsTracker): sends events to the providers.
package org.sil.app.lib.common.analytics;

import android.util.Log;

/**
 * Reports events; with no provider library here, each event is written to the log.
 */
public class AnalyticsTracker {

	public void trackEvent(AnalyticsEvent event) {
		Log.i("AB-Analytics", event.getName() + " " + event.getAttributes());
	}
}
