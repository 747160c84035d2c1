// Stand-in for ExoPlayer 2.8's DefaultDataSource (com.google.android.exoplayer2.upstream), which no
// registry serves: the data source for any URI, over a base (network) data source it wraps. Like
// every stand-in data source it reads nothing.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSource implements DataSource {

    private final Context context;
    private final TransferListener<? super DataSource> listener;
    private final DataSource baseDataSource;

    public DefaultDataSource(Context context, TransferListener<? super DataSource> listener,
                             DataSource baseDataSource) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.baseDataSource = baseDataSource;
    }

    public DataSource getBaseDataSource() {
        return baseDataSource;
    }
}
