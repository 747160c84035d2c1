// Stand-in for ExoPlayer 2.8's HttpMediaDrmCallback (com.google.android.exoplayer2.drm), which no
// registry serves: takes the licence server URL and the key request properties; the stand-in
// player decrypts nothing, so it fetches no licence.
package com.google.android.exoplayer2.drm;

import com.google.android.exoplayer2.upstream.HttpDataSource;

public final class HttpMediaDrmCallback implements MediaDrmCallback {

    /**
     * Both arguments are ignored here; ExoPlayer's posts key requests to this URL.
     */
    public HttpMediaDrmCallback(String defaultLicenseUrl, HttpDataSource.Factory dataSourceFactory) {
    }

    public void setKeyRequestProperty(String name, String value) {
    }
}
