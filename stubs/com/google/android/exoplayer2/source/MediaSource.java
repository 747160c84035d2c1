// Stand-in for ExoPlayer 2.8's MediaSource (com.google.android.exoplayer2.source), which no
// registry serves: what a player is prepared with. The player prepares it and learns its timeline
// from it; a source that loads nothing reports at once a seekable timeline of unknown length.
package com.google.android.exoplayer2.source;

import java.io.IOException;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Timeline;

public interface MediaSource {

    interface SourceInfoRefreshListener {
        void onSourceInfoRefreshed(MediaSource source, Timeline timeline, Object manifest);
    }

    /**
     * A default body, which ExoPlayer's interface lacks: it reports at once a seekable,
     * non-dynamic timeline of unknown length with no manifest.
     */
    default void prepareSource(ExoPlayer player, boolean isTopLevelSource, SourceInfoRefreshListener listener) {
        listener.onSourceInfoRefreshed(this, new SinglePeriodTimeline(C.TIME_UNSET, true, false), null);
    }

    /**
     * Throws what kept a source from preparing. A stand-in source that fails tells its listener of
     * no timeline (null), and the player then asks this.
     */
    default void maybeThrowSourceInfoRefreshError() throws IOException {
    }

    default void releaseSource() {
    }
}
