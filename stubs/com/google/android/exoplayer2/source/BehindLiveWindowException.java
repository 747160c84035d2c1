// Stand-in for ExoPlayer 2.8's BehindLiveWindowException (com.google.android.exoplayer2.source),
// which no registry serves: the position fell behind what a live stream still offers.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public final class BehindLiveWindowException extends IOException {

    public BehindLiveWindowException() {
        super();
    }
}
