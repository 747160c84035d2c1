// Stand-in for ExoPlayer 2.8's ParsingLoadable (com.google.android.exoplayer2.upstream), which no
// registry serves: only its Parser type is used, to hand playlist and manifest parsers to the
// media sources. Of the stand-in parsers only HlsPlaylistParser parses; the others refuse.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public final class ParsingLoadable<T> {

    public interface Parser<T> {
        /**
         * Throws by default here; in ExoPlayer, parse is abstract.
         */
        default T parse(Uri uri, InputStream inputStream) throws IOException {
            throw new IOException("Not parsed by the stand-in: " + uri);
        }
    }

    private ParsingLoadable() {
    }
}
