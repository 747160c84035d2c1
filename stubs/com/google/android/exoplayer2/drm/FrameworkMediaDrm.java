// Stand-in for ExoPlayer 2.8's FrameworkMediaDrm (com.google.android.exoplayer2.drm), which no
// registry serves: the platform's DRM system for one scheme. The stand-in decrypts nothing; it
// refuses only a missing scheme.
package com.google.android.exoplayer2.drm;

import java.util.UUID;

public final class FrameworkMediaDrm implements ExoMediaDrm<FrameworkMediaCrypto> {

    private FrameworkMediaDrm() {
    }

    public static FrameworkMediaDrm newInstance(UUID uuid) throws UnsupportedDrmException {
        if (uuid == null) {
            throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
        }
        return new FrameworkMediaDrm();
    }

    /**
     * Does nothing here; ExoPlayer's releases the platform MediaDrm it opened.
     */
    @Override
    public void release() {
    }
}
