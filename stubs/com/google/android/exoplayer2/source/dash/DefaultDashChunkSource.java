// Stand-in for ExoPlayer 2.8's DefaultDashChunkSource (com.google.android.exoplayer2.source.dash),
// which no registry serves: only its Factory, which DashMediaSource.Factory is given, is used.
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DataSource;

public final class DefaultDashChunkSource implements DashChunkSource {

    public static final class Factory implements DashChunkSource.Factory {

        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }
    }

    private DefaultDashChunkSource() {
    }
}
