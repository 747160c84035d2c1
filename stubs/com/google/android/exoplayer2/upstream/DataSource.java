// Stand-in for ExoPlayer 2.8's DataSource (com.google.android.exoplayer2.upstream), which no
// registry serves: a source of media bytes. The stand-in player reads no media, so data sources
// and their factories only carry their settings to the media sources they are given to; a media
// source that needs its playlist (HlsMediaSource) reads it through one.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {

    long open(DataSpec dataSpec) throws IOException;

    int read(byte[] buffer, int offset, int readLength) throws IOException;

    Uri getUri();

    void close() throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
