// Stand-in for ExoPlayer 2.8's AdsMediaSource (com.google.android.exoplayer2.source.ads), which no
// registry serves: content with ads from an AdsLoader inserted; it plays the content.
package com.google.android.exoplayer2.source.ads;

import android.net.Uri;
import android.view.ViewGroup;

import com.google.android.exoplayer2.source.MediaSource;

public final class AdsMediaSource implements MediaSource {

    /** Builds the sources of the ads themselves. */
    public interface MediaSourceFactory {
        MediaSource createMediaSource(Uri uri);

        /** The content types (C.TYPE_*) the factory can build. */
        int[] getSupportedTypes();
    }

    /**
     * The content source is never prepared here: the default prepareSource reports an
     * unknown-length timeline, while ExoPlayer's prepares the content and inserts ads.
     */
    private final MediaSource contentMediaSource;
    private final MediaSourceFactory adMediaSourceFactory;
    private final AdsLoader adsLoader;
    private final ViewGroup adUiViewGroup;

    public AdsMediaSource(MediaSource contentMediaSource, MediaSourceFactory adMediaSourceFactory,
                          AdsLoader adsLoader, ViewGroup adUiViewGroup) {
        this.contentMediaSource = contentMediaSource;
        this.adMediaSourceFactory = adMediaSourceFactory;
        this.adsLoader = adsLoader;
        this.adUiViewGroup = adUiViewGroup;
    }
}
