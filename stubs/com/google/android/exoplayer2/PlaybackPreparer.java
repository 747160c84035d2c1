// Stand-in for ExoPlayer 2.8's PlaybackPreparer (com.google.android.exoplayer2), which no
// registry serves: called to (re)prepare playback.
package com.google.android.exoplayer2;

public interface PlaybackPreparer {

    void preparePlayback();
}
