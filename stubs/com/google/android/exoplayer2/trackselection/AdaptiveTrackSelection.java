// Stand-in for ExoPlayer 2.8's AdaptiveTrackSelection (com.google.android.exoplayer2.trackselection),
// which no registry serves: of its tracks, the highest bitrate, as the real class chooses while its
// bandwidth meter has no estimate (DefaultBandwidthMeter never has one here).
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

public class AdaptiveTrackSelection extends BaseTrackSelection {

    public static final class Factory implements TrackSelection.Factory {

        public Factory(BandwidthMeter bandwidthMeter) {
        }

        @Override
        public AdaptiveTrackSelection createTrackSelection(TrackGroup group, int... tracks) {
            return new AdaptiveTrackSelection(group, tracks);
        }
    }

    public AdaptiveTrackSelection(TrackGroup group, int[] tracks) {
        super(group, tracks);
    }

    @Override
    public int getSelectedIndex() {
        // Always the first, highest-bitrate track; ExoPlayer's switches tracks as its bandwidth
        // estimate changes.
        return 0;
    }
}
