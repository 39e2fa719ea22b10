// Stand-in for the analytics library's event (org.sil.app.lib.common.analytics.AnalyticsEventAudioDuration).
package org.sil.app.lib.common.analytics;

/**
 * How long audio played.
 */
public class AnalyticsEventAudioDuration extends AnalyticsEvent {

	public AnalyticsEventAudioDuration() {
		super("audio_duration");
	}
}
