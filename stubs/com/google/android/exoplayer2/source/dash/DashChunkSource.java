// Stand-in for ExoPlayer 2.8's DashChunkSource (com.google.android.exoplayer2.source.dash), which
// no registry serves: only its Factory type is used.
package com.google.android.exoplayer2.source.dash;

public interface DashChunkSource {

    interface Factory {
    }
}
