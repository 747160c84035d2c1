// Stand-in for ExoPlayer 2.8's RenderersFactory (com.google.android.exoplayer2), which no
// registry serves. The stand-in player renders nothing, so a factory only names the renderers a
// player has, by track type.
package com.google.android.exoplayer2;

public interface RenderersFactory {

    /** The track type (C.TRACK_TYPE_*) of each renderer, in renderer-index order. */
    int[] getRendererTypes();
}
