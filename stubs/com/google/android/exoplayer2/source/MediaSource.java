// Stand-in for ExoPlayer 2.8's MediaSource (com.google.android.exoplayer2.source), which no
// registry serves: what a player is prepared with. The stand-in player loads nothing from it.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
