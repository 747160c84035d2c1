// Stand-in for ExoPlayer 2.8's TrackSelectionArray (com.google.android.exoplayer2.trackselection),
// which no registry serves: the selections made, one (or null) per renderer. The stand-in player
// renders nothing, so nothing reads them back.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {

    /**
     * Discards its arguments; ExoPlayer's keeps them for get(index).
     */
    public TrackSelectionArray(TrackSelection... trackSelections) {
    }
}
