// Stand-in for ExoPlayer 2.8's HlsMediaPlaylist (com.google.android.exoplayer2.source.hls.playlist),
// which no registry serves: a media playlist, reduced to its length and its end tag.
package com.google.android.exoplayer2.source.hls.playlist;

public final class HlsMediaPlaylist extends HlsPlaylist {

    public final long durationUs;
    public final boolean hasEndTag;

    public HlsMediaPlaylist(String baseUri, long durationUs, boolean hasEndTag) {
        super(baseUri);
        this.durationUs = durationUs;
        this.hasEndTag = hasEndTag;
    }
}
