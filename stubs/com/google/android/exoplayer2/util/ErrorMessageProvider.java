// Stand-in for ExoPlayer 2.8's ErrorMessageProvider (com.google.android.exoplayer2.util), which no
// registry serves: turns a playback error into the message a player view shows.
package com.google.android.exoplayer2.util;

import android.util.Pair;

public interface ErrorMessageProvider<T extends Throwable> {

    /** An error code and the message to show. */
    Pair<Integer, String> getErrorMessage(T throwable);
}
