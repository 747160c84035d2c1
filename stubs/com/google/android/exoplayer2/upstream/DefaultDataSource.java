// Stand-in for ExoPlayer 2.8's DefaultDataSource (com.google.android.exoplayer2.upstream), which no
// registry serves: the data source for any URI, over a base (network) data source it wraps, which
// does the reading.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

public final class DefaultDataSource implements DataSource {

    private final DataSource baseDataSource;

    public DefaultDataSource(Context context, TransferListener<? super DataSource> listener,
                             DataSource baseDataSource) {
        this.baseDataSource = baseDataSource;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // All URIs go to the base source here; ExoPlayer's DefaultDataSource opens file, asset and
        // content URIs with their own sources.
        return baseDataSource.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return baseDataSource.read(buffer, offset, readLength);
    }

    @Override
    public Uri getUri() {
        return baseDataSource.getUri();
    }

    @Override
    public void close() throws IOException {
        baseDataSource.close();
    }
}
