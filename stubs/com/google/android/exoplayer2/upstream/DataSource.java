// Stand-in for ExoPlayer 2.8's DataSource (com.google.android.exoplayer2.upstream), which no
// registry serves: a source of media bytes. The stand-in player reads no media, so data sources
// and their factories only carry their settings to the media sources they are given to.
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {
        DataSource createDataSource();
    }
}
