// Stand-in for ExoPlayer 2.8's AdsLoader (com.google.android.exoplayer2.source.ads), which no
// registry serves: loads the ads an AdsMediaSource inserts. No implementation is present (the
// players load the IMA one by name and go on without ads when it is missing).
package com.google.android.exoplayer2.source.ads;

public interface AdsLoader {

    /**
     * Keeps only release; ExoPlayer's loader is also attached to a player and told the supported
     * content types.
     */
    void release();
}
