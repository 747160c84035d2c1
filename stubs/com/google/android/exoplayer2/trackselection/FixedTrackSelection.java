// Stand-in for ExoPlayer 2.8's FixedTrackSelection (com.google.android.exoplayer2.trackselection),
// which no registry serves: exactly one track.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;

public final class FixedTrackSelection extends BaseTrackSelection {

    public FixedTrackSelection(TrackGroup group, int track) {
        super(group, track);
    }

    @Override
    public int getSelectedIndex() {
        return 0;
    }
}
