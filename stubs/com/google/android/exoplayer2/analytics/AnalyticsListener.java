// Stand-in for ExoPlayer 2.8's AnalyticsListener (com.google.android.exoplayer2.analytics), which
// no registry serves: player events with the time and position they happened at.
package com.google.android.exoplayer2.analytics;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface AnalyticsListener {

    final class EventTime {
        public final long realtimeMs;
        public final Timeline timeline;
        public final int windowIndex;
        public final long currentPlaybackPositionMs;

        /**
         * ExoPlayer's EventTime also carries the media period id, the event's own playback
         * position and the total buffered duration; here only these four exist.
         */
        public EventTime(long realtimeMs, Timeline timeline, int windowIndex, long currentPlaybackPositionMs) {
            this.realtimeMs = realtimeMs;
            this.timeline = timeline;
            this.windowIndex = windowIndex;
            this.currentPlaybackPositionMs = currentPlaybackPositionMs;
        }
    }

    default void onPlayerStateChanged(EventTime eventTime, boolean playWhenReady, int playbackState) {
    }

    default void onLoadingChanged(EventTime eventTime, boolean isLoading) {
    }

    default void onTracksChanged(EventTime eventTime, TrackGroupArray trackGroups,
                                 TrackSelectionArray trackSelections) {
    }

    default void onSeekProcessed(EventTime eventTime) {
    }

    default void onPlayerError(EventTime eventTime, ExoPlaybackException error) {
    }
}
