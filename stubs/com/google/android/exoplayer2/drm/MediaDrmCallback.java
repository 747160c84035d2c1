// Stand-in for ExoPlayer 2.8's MediaDrmCallback (com.google.android.exoplayer2.drm), which no
// registry serves: fetches DRM licences (the stand-in DRM system asks for none).
package com.google.android.exoplayer2.drm;

public interface MediaDrmCallback {
}
