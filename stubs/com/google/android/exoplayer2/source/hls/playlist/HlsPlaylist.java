// Stand-in for ExoPlayer 2.8's HlsPlaylist (com.google.android.exoplayer2.source.hls.playlist),
// which no registry serves: a parsed HLS playlist (the stand-in parses none).
package com.google.android.exoplayer2.source.hls.playlist;

public abstract class HlsPlaylist {

    public final String baseUri;

    protected HlsPlaylist(String baseUri) {
        this.baseUri = baseUri;
    }
}
