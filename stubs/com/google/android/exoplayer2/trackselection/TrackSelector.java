// Stand-in for ExoPlayer 2.8's TrackSelector (com.google.android.exoplayer2.trackselection), which
// no registry serves: chooses what each renderer of a player plays, and tells the player when a
// new choice is due (for example after new parameters).
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class TrackSelector {

    public interface InvalidationListener {
        void onTrackSelectionsInvalidated();
    }

    private InvalidationListener listener;

    /** Called by the player that uses this selector (with null when it is released). */
    public final void init(InvalidationListener listener) {
        this.listener = listener;
    }

    /** Chooses tracks for renderers of the given track types (C.TRACK_TYPE_*), one per entry. */
    public abstract TrackSelectionArray selectTracks(int[] rendererTypes, TrackGroupArray trackGroups);

    protected final void invalidate() {
        if (listener != null) {
            listener.onTrackSelectionsInvalidated();
        }
    }
}
