// Stand-in for ExoPlayer 2.8's ExoMediaDrm (com.google.android.exoplayer2.drm), which no registry
// serves: a DRM system.
package com.google.android.exoplayer2.drm;

public interface ExoMediaDrm<T extends ExoMediaCrypto> {

    void release();
}
