// Stand-in for ExoPlayer 2.8's TransferListener (com.google.android.exoplayer2.upstream), which no
// registry serves: told of the transfers a data source makes (the stand-in makes none).
package com.google.android.exoplayer2.upstream;

/**
 * Empty here; ExoPlayer's declares transfer callbacks.
 */
public interface TransferListener<S> {
}
