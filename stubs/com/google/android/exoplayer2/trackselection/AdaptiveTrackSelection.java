// Stand-in for ExoPlayer 2.8's AdaptiveTrackSelection (com.google.android.exoplayer2.trackselection),
// which no registry serves: of its tracks, the highest bitrate the estimated bandwidth allows (the
// lowest one when none fits; the highest when there is no estimate).
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

public class AdaptiveTrackSelection extends BaseTrackSelection {

    public static final class Factory implements TrackSelection.Factory {

        private final BandwidthMeter bandwidthMeter;

        public Factory(BandwidthMeter bandwidthMeter) {
            this.bandwidthMeter = bandwidthMeter;
        }

        @Override
        public AdaptiveTrackSelection createTrackSelection(TrackGroup group, int... tracks) {
            return new AdaptiveTrackSelection(group, tracks, bandwidthMeter);
        }
    }

    private final BandwidthMeter bandwidthMeter;

    public AdaptiveTrackSelection(TrackGroup group, int[] tracks, BandwidthMeter bandwidthMeter) {
        super(group, tracks);
        this.bandwidthMeter = bandwidthMeter;
    }

    @Override
    public int getSelectedIndex() {
        long estimate = bandwidthMeter == null ? BandwidthMeter.NO_ESTIMATE : bandwidthMeter.getBitrateEstimate();
        if (estimate == BandwidthMeter.NO_ESTIMATE) {
            return 0;
        }
        for (int i = 0; i < length; i++) {
            if (getFormat(i).bitrate <= estimate) {
                return i;
            }
        }
        return length - 1;
    }
}
