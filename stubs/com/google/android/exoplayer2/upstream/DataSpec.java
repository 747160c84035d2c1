// Stand-in for ExoPlayer 2.8's DataSpec (com.google.android.exoplayer2.upstream), which no registry
// serves: what a data source is asked to open (here only the URI).
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public final class DataSpec {

    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
