// Stand-in for ExoPlayer 2.8's SimpleExoPlayer (com.google.android.exoplayer2), which no registry
// serves. It decodes and renders nothing. It keeps the state a player reports (the prepared
// source, playWhenReady, playback state, position, tracks, error) and tells its listeners of each
// change on the thread that built it: prepare() goes to STATE_BUFFERING at once and to
// STATE_READY on the next turn of that thread's looper; while READY and playWhenReady the
// position follows the clock. The duration of what is prepared is not known (C.TIME_UNSET), so
// playback never reaches STATE_ENDED by itself, unless a media duration is set (setMediaDuration,
// what a real player reads from the media): then the player reports it and goes to STATE_ENDED
// when the position reaches it.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;

import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements ExoPlayer {

    private final int[] rendererTypes;
    private final TrackSelector trackSelector;
    private final DrmSessionManager<FrameworkMediaCrypto> drmSessionManager;
    private final Handler handler;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<AnalyticsListener> analyticsListeners = new CopyOnWriteArraySet<>();
    /** The length of the media the stand-in prepares, in ms; C.TIME_UNSET when unknown. */
    private static long mediaDurationMs = C.TIME_UNSET;
    private final Runnable reachEnd = new Runnable() {
        @Override
        public void run() {
            if (getCurrentPosition() >= durationMs) {
                positionMs = durationMs;
                positionClockMs = SystemClock.elapsedRealtime();
                setPlaybackState(STATE_ENDED);
            } else {
                scheduleEnd();
            }
        }
    };
    private long durationMs = C.TIME_UNSET;
    private final Runnable becomeReady = new Runnable() {
        @Override
        public void run() {
            onSourcePrepared();
        }
    };

    private MediaSource mediaSource;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean isLoading;
    private ExoPlaybackException playbackError;
    private int windowIndex;
    private long positionMs;
    private long positionClockMs;
    private Timeline timeline = Timeline.EMPTY;
    private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;
    private TrackSelectionArray trackSelections = new TrackSelectionArray();
    private boolean tracksSelected;
    private float volume = 1f;

    protected SimpleExoPlayer(RenderersFactory renderersFactory, TrackSelector trackSelector,
                              DrmSessionManager<FrameworkMediaCrypto> drmSessionManager) {
        this.rendererTypes = renderersFactory.getRendererTypes();
        this.trackSelector = trackSelector;
        this.drmSessionManager = drmSessionManager;
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        this.handler = new Handler(looper);
        trackSelector.init(new TrackSelector.InvalidationListener() {
            @Override
            public void onTrackSelectionsInvalidated() {
                if (tracksSelected && mediaSource != null) {
                    selectTracks();
                }
            }
        });
    }

    /** Sets the length of the media players prepare from now on (C.TIME_UNSET: unknown, never ends). */
    public static void setMediaDuration(long durationMs) {
        mediaDurationMs = durationMs;
    }

    private void scheduleEnd() {
        handler.removeCallbacks(reachEnd);
        if (durationMs != C.TIME_UNSET && playbackState == STATE_READY && playWhenReady) {
            handler.postDelayed(reachEnd, Math.max(0, durationMs - getCurrentPosition()));
        }
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        analyticsListeners.add(listener);
    }

    public void removeAnalyticsListener(AnalyticsListener listener) {
        analyticsListeners.remove(listener);
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    @Override
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        handler.removeCallbacks(becomeReady);
        this.mediaSource = mediaSource;
        playbackError = null;
        if (resetPosition) {
            windowIndex = 0;
            positionMs = 0;
        } else {
            positionMs = getCurrentPosition();
        }
        positionClockMs = SystemClock.elapsedRealtime();
        if (resetState) {
            timeline = Timeline.EMPTY;
            trackGroups = TrackGroupArray.EMPTY;
            trackSelections = new TrackSelectionArray();
            tracksSelected = false;
        }
        setPlaybackState(STATE_BUFFERING);
        setLoading(true);
        handler.post(becomeReady);
    }

    /** What a real player learns when the source has loaded: its timeline and tracks. */
    private void onSourcePrepared() {
        MediaSource prepared = mediaSource;
        if (prepared == null) {
            return;
        }
        durationMs = mediaDurationMs;
        timeline = new SinglePeriodTimeline(durationMs == C.TIME_UNSET ? C.TIME_UNSET : durationMs * 1000, true, false);
        for (EventListener listener : listeners) {
            listener.onTimelineChanged(timeline, null, TIMELINE_CHANGE_REASON_PREPARED);
        }
        if (prepared != mediaSource) {
            return;
        }
        selectTracks();
        if (prepared != mediaSource) {
            return;
        }
        setLoading(false);
        if (prepared != mediaSource) {
            return;
        }
        positionClockMs = SystemClock.elapsedRealtime();
        setPlaybackState(STATE_READY);
    }

    private void selectTracks() {
        trackSelections = trackSelector.selectTracks(rendererTypes, trackGroups);
        tracksSelected = true;
        for (EventListener listener : listeners) {
            listener.onTracksChanged(trackGroups, trackSelections);
        }
        for (AnalyticsListener listener : analyticsListeners) {
            listener.onTracksChanged(eventTime(), trackGroups, trackSelections);
        }
    }

    private void setPlaybackState(int state) {
        if (playbackState == state) {
            return;
        }
        playbackState = state;
        scheduleEnd();
        notifyPlayerStateChanged();
    }

    private void notifyPlayerStateChanged() {
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
        for (AnalyticsListener listener : analyticsListeners) {
            listener.onPlayerStateChanged(eventTime(), playWhenReady, playbackState);
        }
    }

    private void setLoading(boolean loading) {
        if (isLoading == loading) {
            return;
        }
        isLoading = loading;
        for (EventListener listener : listeners) {
            listener.onLoadingChanged(loading);
        }
        for (AnalyticsListener listener : analyticsListeners) {
            listener.onLoadingChanged(eventTime(), loading);
        }
    }

    private AnalyticsListener.EventTime eventTime() {
        return new AnalyticsListener.EventTime(SystemClock.elapsedRealtime(), timeline, windowIndex,
                getCurrentPosition());
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public ExoPlaybackException getPlaybackError() {
        return playbackError;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        positionMs = getCurrentPosition();
        positionClockMs = SystemClock.elapsedRealtime();
        this.playWhenReady = playWhenReady;
        scheduleEnd();
        notifyPlayerStateChanged();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public boolean isLoading() {
        return isLoading;
    }

    @Override
    public void seekToDefaultPosition() {
        seekTo(windowIndex, C.TIME_UNSET);
    }

    @Override
    public void seekTo(long positionMs) {
        seekTo(windowIndex, positionMs);
    }

    @Override
    public void seekTo(int windowIndex, long positionMs) {
        this.windowIndex = windowIndex;
        this.positionMs = positionMs == C.TIME_UNSET ? 0 : Math.max(0, positionMs);
        positionClockMs = SystemClock.elapsedRealtime();
        if (playbackState == STATE_IDLE) {
            return;
        }
        scheduleEnd();
        for (EventListener listener : listeners) {
            listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
        }
        for (EventListener listener : listeners) {
            listener.onSeekProcessed();
        }
        for (AnalyticsListener listener : analyticsListeners) {
            listener.onSeekProcessed(eventTime());
        }
    }

    @Override
    public void stop() {
        stop(false);
    }

    @Override
    public void stop(boolean reset) {
        handler.removeCallbacks(becomeReady);
        positionMs = getCurrentPosition();
        positionClockMs = SystemClock.elapsedRealtime();
        playbackError = null;
        if (reset) {
            mediaSource = null;
            windowIndex = 0;
            positionMs = 0;
            timeline = Timeline.EMPTY;
            trackGroups = TrackGroupArray.EMPTY;
            trackSelections = new TrackSelectionArray();
            tracksSelected = false;
        }
        setLoading(false);
        setPlaybackState(STATE_IDLE);
    }

    @Override
    public void release() {
        handler.removeCallbacks(becomeReady);
        handler.removeCallbacks(reachEnd);
        positionMs = getCurrentPosition();
        mediaSource = null;
        playbackState = STATE_IDLE;
        isLoading = false;
        listeners.clear();
        analyticsListeners.clear();
        trackSelector.init(null);
    }

    @Override
    public int getRendererCount() {
        return rendererTypes.length;
    }

    @Override
    public int getRendererType(int index) {
        return rendererTypes[index];
    }

    @Override
    public TrackGroupArray getCurrentTrackGroups() {
        return trackGroups;
    }

    @Override
    public TrackSelectionArray getCurrentTrackSelections() {
        return trackSelections;
    }

    @Override
    public Timeline getCurrentTimeline() {
        return timeline;
    }

    @Override
    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public long getCurrentPosition() {
        if (playbackState == STATE_READY && playWhenReady) {
            long position = positionMs + (SystemClock.elapsedRealtime() - positionClockMs);
            return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
        }
        return positionMs;
    }

    @Override
    public long getBufferedPosition() {
        return getCurrentPosition();
    }

    @Override
    public long getContentPosition() {
        return getCurrentPosition();
    }
}
