// Stand-in for ExoPlayer 2.8's BandwidthMeter (com.google.android.exoplayer2.upstream), which no
// registry serves: the estimated bandwidth adaptive track selection works from.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {

    long NO_ESTIMATE = -1;

    /** Bits per second, or NO_ESTIMATE. */
    long getBitrateEstimate();
}
