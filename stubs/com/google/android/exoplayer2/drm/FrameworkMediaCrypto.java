// Stand-in for ExoPlayer 2.8's FrameworkMediaCrypto (com.google.android.exoplayer2.drm), which no
// registry serves: the platform's crypto object, for the DRM scheme it was made for.
package com.google.android.exoplayer2.drm;

import java.util.UUID;

public final class FrameworkMediaCrypto implements ExoMediaCrypto {

    private final UUID uuid;

    public FrameworkMediaCrypto(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }
}
