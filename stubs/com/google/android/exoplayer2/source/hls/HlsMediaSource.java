// Stand-in for ExoPlayer 2.8's HlsMediaSource (com.google.android.exoplayer2.source.hls), which no
// registry serves: an HLS stream at a playlist URI.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

public final class HlsMediaSource implements MediaSource {

    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;
        private ParsingLoadable.Parser<HlsPlaylist> playlistParser;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public Factory setPlaylistParser(ParsingLoadable.Parser<HlsPlaylist> playlistParser) {
            this.playlistParser = playlistParser;
            return this;
        }

        public HlsMediaSource createMediaSource(Uri playlistUri) {
            return new HlsMediaSource(playlistUri, dataSourceFactory, playlistParser);
        }
    }

    private final Uri playlistUri;
    private final DataSource.Factory dataSourceFactory;
    private final ParsingLoadable.Parser<HlsPlaylist> playlistParser;

    private HlsMediaSource(Uri playlistUri, DataSource.Factory dataSourceFactory,
                           ParsingLoadable.Parser<HlsPlaylist> playlistParser) {
        this.playlistUri = playlistUri;
        this.dataSourceFactory = dataSourceFactory;
        this.playlistParser = playlistParser;
    }
}
