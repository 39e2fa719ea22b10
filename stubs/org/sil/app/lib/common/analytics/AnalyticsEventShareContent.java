// Stand-in for the analytics library's share event (org.sil.app.lib.common.analytics.AnalyticsEventShareContent).
package org.sil.app.lib.common.analytics;

/**
 * The user shared content (text, image or audio of a reference).
 */
public class AnalyticsEventShareContent extends AnalyticsEvent {

	public AnalyticsEventShareContent() {
		super("share_content");
	}
}
