// Stand-in for ExoPlayer 2.8's HttpDataSource (com.google.android.exoplayer2.upstream), which no
// registry serves: a DataSource over HTTP, and its factory.
package com.google.android.exoplayer2.upstream;

public interface HttpDataSource extends DataSource {

    interface Factory extends DataSource.Factory {
        @Override
        HttpDataSource createDataSource();
    }
}
