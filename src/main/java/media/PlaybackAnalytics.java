/*
 * Holds the two analytics events of a player's first play; each setter stores its event and
 * returns this object, so both can be set in one chained expression.
 */
package media;

import org.sil.app.lib.common.analytics.AnalyticsEventAudioDuration;
import org.sil.app.lib.common.analytics.AnalyticsEventAudioPlay;

/**
 * The analytics events of a player's first play: the play event and the duration event.
 */
public class PlaybackAnalytics {

    private AnalyticsEventAudioPlay playEvent;
    private AnalyticsEventAudioDuration durationEvent;

    /**
     * Replaces any event set earlier; a null argument is stored as given.
     */
    public PlaybackAnalytics setPlayEvent(AnalyticsEventAudioPlay playEvent) {
        this.playEvent = playEvent;
        return this;
    }

    public PlaybackAnalytics setDurationEvent(AnalyticsEventAudioDuration durationEvent) {
        this.durationEvent = durationEvent;
        return this;
    }
}
