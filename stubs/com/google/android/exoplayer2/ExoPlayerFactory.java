// Stand-in for ExoPlayer 2.8's ExoPlayerFactory (com.google.android.exoplayer2), which no registry
// serves: builds the stand-in SimpleExoPlayer.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(RenderersFactory renderersFactory, TrackSelector trackSelector,
                                                    DrmSessionManager<FrameworkMediaCrypto> drmSessionManager) {
        // drmSessionManager goes to a player that ignores it, whereas ExoPlayer hands it to the
        // renderers it builds.
        return new SimpleExoPlayer(renderersFactory, trackSelector, drmSessionManager);
    }

    public static SimpleExoPlayer newSimpleInstance(RenderersFactory renderersFactory, TrackSelector trackSelector) {
        return newSimpleInstance(renderersFactory, trackSelector, null);
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector) {
        return newSimpleInstance(new DefaultRenderersFactory(context), trackSelector, null);
    }
}
