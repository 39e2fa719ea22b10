// Stand-in for the analytics library's event (org.sil.app.lib.common.analytics.AnalyticsEventAudioPlay).
package org.sil.app.lib.common.analytics;

/**
 * Audio playback started.
 */
public class AnalyticsEventAudioPlay extends AnalyticsEvent {

	public AnalyticsEventAudioPlay() {
		super("audio_play");
	}
}
