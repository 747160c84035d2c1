// Stand-in for ExoPlayer 2.8's DefaultRenderersFactory (com.google.android.exoplayer2), which no
// registry serves: one video, one audio, one text and one metadata renderer, in that order. There
// are no extension decoders, so the extension renderer mode changes nothing.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory implements RenderersFactory {

    public static final int EXTENSION_RENDERER_MODE_OFF = 0;
    public static final int EXTENSION_RENDERER_MODE_ON = 1;
    public static final int EXTENSION_RENDERER_MODE_PREFER = 2;

    public DefaultRenderersFactory(Context context) {
    }

    /**
     * extensionRendererMode is ignored here; ExoPlayer uses it to add extension renderers.
     */
    public DefaultRenderersFactory(Context context, int extensionRendererMode) {
    }

    @Override
    public int[] getRendererTypes() {
        return new int[]{C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT, C.TRACK_TYPE_METADATA};
    }
}
