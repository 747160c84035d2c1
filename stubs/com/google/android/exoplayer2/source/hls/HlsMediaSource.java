// Stand-in for ExoPlayer 2.8's HlsMediaSource (com.google.android.exoplayer2.source.hls), which no
// registry serves: an HLS stream at a playlist URI. Prepared, it reads its playlist once through a
// data source of its factory, on a thread of its own, and reports the timeline the playlist gives:
// the segments' total length, seekable, and still growing (dynamic) until the playlist has its end
// tag. A playlist it cannot load or parse gives a timeline of unknown length.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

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
    /** Counts preparations and releases, so a load that finishes late reports nothing. */
    private volatile int generation;

    private HlsMediaSource(Uri playlistUri, DataSource.Factory dataSourceFactory,
                           ParsingLoadable.Parser<HlsPlaylist> playlistParser) {
        this.playlistUri = playlistUri;
        this.dataSourceFactory = dataSourceFactory;
        this.playlistParser = playlistParser != null ? playlistParser : new HlsPlaylistParser();
    }

    @Override
    public void prepareSource(ExoPlayer player, boolean isTopLevelSource, final SourceInfoRefreshListener listener) {
        final int prepared = ++generation;
        final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        // The playlist is read once, on a new thread for each preparation. ExoPlayer's playlist
        // tracker reloads a live playlist as it grows, and reports a failed load as an error
        // rather than as a timeline of unknown length.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HlsPlaylist playlist = null;
                try {
                    playlist = playlistParser.parse(playlistUri, new ByteArrayInputStream(load()));
                } catch (IOException | RuntimeException e) {
                    // reported below as a timeline of unknown length
                }
                final SinglePeriodTimeline timeline = playlist instanceof HlsMediaPlaylist
                        ? new SinglePeriodTimeline(((HlsMediaPlaylist) playlist).durationUs, true,
                                !((HlsMediaPlaylist) playlist).hasEndTag)
                        : new SinglePeriodTimeline(C.TIME_UNSET, true, false);
                final HlsPlaylist manifest = playlist;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (prepared == generation) {
                            listener.onSourceInfoRefreshed(HlsMediaSource.this, timeline, manifest);
                        }
                    }
                });
            }
        }, "HlsMediaSource playlist").start();
    }

    private byte[] load() throws IOException {
        DataSource dataSource = dataSourceFactory.createDataSource();
        try {
            dataSource.open(new DataSpec(playlistUri));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = dataSource.read(buffer, 0, buffer.length)) != -1) {
                bytes.write(buffer, 0, read);
            }
            return bytes.toByteArray();
        } finally {
            dataSource.close();
        }
    }

    @Override
    public void releaseSource() {
        // Only advances the generation, so that a pending load's result is dropped; the loading
        // thread runs on. ExoPlayer's source stops its loads and its playlist tracker.
        generation++;
    }
}
