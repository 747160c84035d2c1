// Stand-in for ExoPlayer 2.8's ExoMediaCrypto (com.google.android.exoplayer2.drm), which no
// registry serves: the crypto object a DRM session gives a decoder.
package com.google.android.exoplayer2.drm;

public interface ExoMediaCrypto {
}
