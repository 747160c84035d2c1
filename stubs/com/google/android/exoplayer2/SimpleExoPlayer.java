// Stand-in for ExoPlayer 2.8's SimpleExoPlayer (com.google.android.exoplayer2), which no registry
// serves. It decodes and renders nothing. It keeps the state a player reports (the prepared
// source, playWhenReady, playback state, position, tracks, error) and tells its listeners of each
// change on the thread that built it: prepare() goes to STATE_BUFFERING at once, prepares the
// source, and goes to STATE_READY on the turn of that thread's looper after the source has told
// its timeline; while READY and playWhenReady the position follows the clock. The duration is the
// timeline's (C.TIME_UNSET where the source does not know it); a timeline of known length that is
// not growing (an archive or VOD playlist with its end tag) ends: the position stops there and the
// player goes to STATE_ENDED. A media duration set with setMediaDuration (what a real player reads
// from the media) stands for the length of whatever is prepared from then on. A source that fails to prepare stops it (STATE_IDLE) with the error,
// which its listeners are told of.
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
    private final Handler handler;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<AnalyticsListener> analyticsListeners = new CopyOnWriteArraySet<>();
    private final Runnable becomeReady = new Runnable() {
        @Override
        public void run() {
            onSourcePrepared();
        }
    };

    /** The length of the media the stand-in prepares, in ms; C.TIME_UNSET: the source's timeline. */
    private static long mediaDurationMs = C.TIME_UNSET;
    private final Runnable reachEnd = new Runnable() {
        @Override
        public void run() {
            if (playbackState == STATE_READY && getDuration() != C.TIME_UNSET && getCurrentPosition() >= getDuration()) {
                positionMs = getDuration();
                positionClockMs = SystemClock.elapsedRealtime();
                setPlaybackState(STATE_ENDED);
            } else {
                scheduleEnd();
            }
        }
    };
    private final MediaSource.SourceInfoRefreshListener sourceInfoRefreshListener = new MediaSource.SourceInfoRefreshListener() {
        @Override
        public void onSourceInfoRefreshed(MediaSource source, Timeline timeline, Object manifest) {
            if (source != mediaSource) {
                return;
            }
            if (timeline == null) {
                try {
                    source.maybeThrowSourceInfoRefreshError();
                } catch (java.io.IOException e) {
                    onSourceError(ExoPlaybackException.createForSource(e));
                }
                return;
            }
            sourceTimeline = timeline;
            handler.post(becomeReady);
        }
    };

    private MediaSource mediaSource;
    private Timeline sourceTimeline;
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

    /**
     * drmSessionManager is ignored here; ExoPlayer hands it to the video and audio renderers it
     * builds through renderersFactory.
     */
    protected SimpleExoPlayer(RenderersFactory renderersFactory, TrackSelector trackSelector,
                              DrmSessionManager<FrameworkMediaCrypto> drmSessionManager) {
        this.rendererTypes = renderersFactory.getRendererTypes();
        this.trackSelector = trackSelector;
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
        // Not in ExoPlayer. Being static, it reaches every player whose source finishes preparing
        // afterwards; onSourcePrepared multiplies it by 1000, so 5000 ms becomes a 5000000 us
        // timeline whose getDuration reads 5000.
        mediaDurationMs = durationMs;
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        analyticsListeners.add(listener);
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
        handler.removeCallbacks(reachEnd);
        if (this.mediaSource != null) {
            this.mediaSource.releaseSource();
        }
        this.mediaSource = mediaSource;
        sourceTimeline = null;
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
        if (mediaSource != null) {
            mediaSource.prepareSource(this, true, sourceInfoRefreshListener);
        }
    }

    /** As a real player does with a source that fails: it stops, keeps the error and reports it. */
    private void onSourceError(ExoPlaybackException error) {
        playbackError = error;
        setLoading(false);
        setPlaybackState(STATE_IDLE);
        // Only EventListeners hear of the error here; ExoPlayer's SimpleExoPlayer also reports it
        // to analytics listeners through onPlayerError.
        for (EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
    }

    /** What a real player learns when the source has loaded: its timeline and tracks. */
    private void onSourcePrepared() {
        MediaSource prepared = mediaSource;
        if (prepared == null) {
            return;
        }
        timeline = sourceTimeline != null ? sourceTimeline : new SinglePeriodTimeline(C.TIME_UNSET, true, false);
        if (mediaDurationMs != C.TIME_UNSET) {
            timeline = new SinglePeriodTimeline(mediaDurationMs * 1000, true, false);
        }
        for (EventListener listener : listeners) {
            // The manifest is always null here, while ExoPlayer passes on whatever manifest the
            // source reported with its timeline.
            listener.onTimelineChanged(timeline, null, TIMELINE_CHANGE_REASON_PREPARED);
        }
        if (prepared != mediaSource) {
            return;
        }
        selectTracks();
        if (prepared != mediaSource) {
            return;
        }
        // isLoading goes false once prepared and stays false, whereas ExoPlayer's flag follows the
        // media loader, which keeps loading ahead while playing.
        setLoading(false);
        if (prepared != mediaSource) {
            return;
        }
        positionClockMs = SystemClock.elapsedRealtime();
        setPlaybackState(STATE_READY);
        scheduleEnd();
    }

    /** While a timeline of known, fixed length plays, the end comes when the position reaches it. */
    private void scheduleEnd() {
        handler.removeCallbacks(reachEnd);
        if (playbackState == STATE_READY && playWhenReady && getDuration() != C.TIME_UNSET
                && !((SinglePeriodTimeline) timeline).isDynamic()) {
            handler.postDelayed(reachEnd, Math.max(0, getDuration() - getCurrentPosition()));
        }
    }

    private void selectTracks() {
        // trackGroups stays TrackGroupArray.EMPTY in this stub since nothing reads tracks from the
        // media, whereas ExoPlayer selects among the groups its prepared media periods expose.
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
        notifyPlayerStateChanged();
        scheduleEnd();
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
        // No bounds check on windowIndex here; ExoPlayer throws IllegalSeekPositionException for
        // an index outside a non-empty timeline.
        this.windowIndex = windowIndex;
        this.positionMs = positionMs == C.TIME_UNSET ? 0 : Math.max(0, positionMs);
        positionClockMs = SystemClock.elapsedRealtime();
        if (playbackState == STATE_IDLE) {
            return;
        }
        if (playbackState == STATE_ENDED && getCurrentPosition() < getDuration()) {
            setPlaybackState(STATE_READY);
        }
        scheduleEnd();
        // Seek events go out at once, within this call; ExoPlayer reports onSeekProcessed only
        // after its playback thread has handled the seek.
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
        handler.removeCallbacks(reachEnd);
        positionMs = getCurrentPosition();
        positionClockMs = SystemClock.elapsedRealtime();
        playbackError = null;
        if (mediaSource != null) {
            mediaSource.releaseSource();
        }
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
        if (mediaSource != null) {
            mediaSource.releaseSource();
        }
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
        if (timeline instanceof SinglePeriodTimeline && ((SinglePeriodTimeline) timeline).getDurationUs() != C.TIME_UNSET) {
            return ((SinglePeriodTimeline) timeline).getDurationUs() / 1000;
        }
        return C.TIME_UNSET;
    }

    @Override
    public long getCurrentPosition() {
        long position = positionMs;
        if (playbackState == STATE_READY && playWhenReady) {
            position = positionMs + (SystemClock.elapsedRealtime() - positionClockMs);
        }
        if (getDuration() != C.TIME_UNSET && !((SinglePeriodTimeline) timeline).isDynamic()) {
            return Math.min(position, getDuration());
        }
        return position;
    }

    @Override
    public long getBufferedPosition() {
        // Nothing is buffered ahead here, so this equals the playing position; ExoPlayer returns
        // how far the loaded media reaches.
        return getCurrentPosition();
    }

    @Override
    public long getContentPosition() {
        return getCurrentPosition();
    }
}
