// Stand-in for ExoPlayer 2.8's ExoPlaybackException (com.google.android.exoplayer2), which no
// registry serves: a playback failure with its type and cause.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;

    /** TYPE_SOURCE or TYPE_RENDERER. */
    public final int type;

    private ExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.type = type;
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause);
    }

    /** The cause of a TYPE_SOURCE failure; IllegalStateException for any other type. */
    public IOException getSourceException() {
        if (type != TYPE_SOURCE) {
            throw new IllegalStateException();
        }
        return (IOException) getCause();
    }

    /** The cause of a TYPE_RENDERER failure; IllegalStateException for any other type. */
    public Exception getRendererException() {
        // Nothing here creates TYPE_RENDERER, so this always throws; ExoPlayer also has
        // createForRenderer.
        if (type != TYPE_RENDERER) {
            throw new IllegalStateException();
        }
        return (Exception) getCause();
    }
}
