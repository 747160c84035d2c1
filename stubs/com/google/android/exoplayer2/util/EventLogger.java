// Stand-in for ExoPlayer 2.8's EventLogger (com.google.android.exoplayer2.util), which no registry
// serves: writes the player's events to the log.
package com.google.android.exoplayer2.util;

import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public class EventLogger implements AnalyticsListener {

    private static final String TAG = "EventLogger";

    private final MappingTrackSelector trackSelector;

    public EventLogger(MappingTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    @Override
    public void onPlayerStateChanged(EventTime eventTime, boolean playWhenReady, int playbackState) {
        Log.d(TAG, "state [" + eventTime.currentPlaybackPositionMs + ", " + playWhenReady + ", "
                + playbackState + "]");
    }

    @Override
    public void onLoadingChanged(EventTime eventTime, boolean isLoading) {
        Log.d(TAG, "loading [" + isLoading + "]");
    }

    @Override
    public void onTracksChanged(EventTime eventTime, TrackGroupArray trackGroups,
                                TrackSelectionArray trackSelections) {
        // Logs only the group count and the mapped track info's string; ExoPlayer's logger lists
        // every track and its selection.
        Log.d(TAG, "tracks [" + trackGroups.length + " groups, "
                + (trackSelector == null ? null : trackSelector.getCurrentMappedTrackInfo()) + "]");
    }

    @Override
    public void onSeekProcessed(EventTime eventTime) {
        Log.d(TAG, "seekProcessed [" + eventTime.currentPlaybackPositionMs + "]");
    }

    @Override
    public void onPlayerError(EventTime eventTime, ExoPlaybackException error) {
        Log.e(TAG, "playerFailed", error);
    }
}
