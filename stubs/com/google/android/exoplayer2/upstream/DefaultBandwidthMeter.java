// Stand-in for ExoPlayer 2.8's DefaultBandwidthMeter (com.google.android.exoplayer2.upstream),
// which no registry serves. It estimates from the transfers it is told of; the stand-in data
// sources transfer nothing, so it has no estimate.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener<Object> {

    public DefaultBandwidthMeter() {
    }

    @Override
    public long getBitrateEstimate() {
        return NO_ESTIMATE;
    }
}
