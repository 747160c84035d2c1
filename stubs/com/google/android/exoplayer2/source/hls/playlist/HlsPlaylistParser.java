// Stand-in for ExoPlayer 2.8's HlsPlaylistParser (com.google.android.exoplayer2.source.hls.playlist),
// which no registry serves: the parser HlsMediaSource is given for its playlists. The stand-in
// player loads nothing, so it is only handed on.
package com.google.android.exoplayer2.source.hls.playlist;

import com.google.android.exoplayer2.upstream.ParsingLoadable;

public final class HlsPlaylistParser implements ParsingLoadable.Parser<HlsPlaylist> {

    public HlsPlaylistParser() {
    }
}
