// Stand-in for ExoPlayer 2.8's DefaultBandwidthMeter (com.google.android.exoplayer2.upstream),
// which no registry serves. The data sources get it as their transfer listener but tell it of no
// transfer, so it makes no estimate.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener<Object> {

    public DefaultBandwidthMeter() {
    }

    @Override
    public long getBitrateEstimate() {
        return NO_ESTIMATE;
    }
}
