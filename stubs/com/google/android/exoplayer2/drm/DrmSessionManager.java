// Stand-in for ExoPlayer 2.8's DrmSessionManager (com.google.android.exoplayer2.drm), which no
// registry serves: opens DRM sessions for a player.
package com.google.android.exoplayer2.drm;

/**
 * Declares no methods here, unlike ExoPlayer's, which acquires and releases DRM sessions.
 */
public interface DrmSessionManager<T extends ExoMediaCrypto> {
}
