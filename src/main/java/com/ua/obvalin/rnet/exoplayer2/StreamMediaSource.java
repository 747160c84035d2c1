/*
 * Checks that a plain stream at a URI answers before the player treats it as a live source.
 * prepareSource bumps a generation counter and clears any old error. A new thread then opens the
 * URI through a fresh data source and reads 188 bytes, and posts the outcome to the looper that
 * called it. On success the listener gets a dynamic timeline of unknown duration. On failure the
 * IOException is kept for maybeThrowSourceInfoRefreshError and the listener gets a null timeline.
 * The post is dropped when another prepare or a release has moved the generation on, so only the
 * newest probe reaches the listener.
 */
package com.ua.obvalin.rnet.exoplayer2;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

/**
 * A media source for a stream that is neither DASH, SmoothStreaming nor HLS: a plain media stream
 * at a URI, read through the data sources of the given factory. Prepared, it opens the stream and
 * reads its first bytes; a stream that answers is live, of unknown length, and one that does not
 * gives no timeline and keeps the error for the player to ask for.
 */
public final class StreamMediaSource implements MediaSource {

    /**
     * Holds one data source factory, so every source it creates reads through that same factory
     * and differs only in its URI.
     */
    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public StreamMediaSource createMediaSource(Uri uri) {
            return new StreamMediaSource(uri, dataSourceFactory);
        }
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    /**
     * Bumped by every prepare and release. Each probe keeps the value it started with and reports
     * only while the two still match.
     */
    private volatile int generation;
    /**
     * Written by the probe thread and read on the player's thread, hence volatile. It is cleared
     * at each prepare, so an old failure is not rethrown after a new start.
     */
    private volatile IOException error;

    private StreamMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public void prepareSource(ExoPlayer player, boolean isTopLevelSource, final SourceInfoRefreshListener listener) {
        // For example, the first prepare captures 1. If releaseSource runs before the probe ends,
        // generation becomes 2, so the probe's post sees 1 != 2 and stays silent.
        final int prepared = ++generation;
        error = null;
        // Uses the calling thread's looper when it has one, otherwise the main looper, so the
        // listener runs on that thread and never on the probe thread.
        final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataSource dataSource = dataSourceFactory.createDataSource();
                SinglePeriodTimeline timeline = null;
                try {
                    dataSource.open(new DataSpec(uri));
                    // The byte count read is ignored. Only whether open or read throws decides
                    // between a timeline and an error.
                    dataSource.read(new byte[188], 0, 188);
                    dataSource.close();
                    // The arguments give a duration of C.TIME_UNSET, no seeking and a dynamic
                    // window: a live stream of unknown length.
                    timeline = new SinglePeriodTimeline(C.TIME_UNSET, false, true);
                } catch (IOException e) {
                    error = e;
                }
                // Stays null when the probe failed, so the listener then gets no timeline and the
                // kept error explains why.
                final SinglePeriodTimeline live = timeline;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (prepared == generation) {
                            listener.onSourceInfoRefreshed(StreamMediaSource.this, live, null);
                        }
                    }
                });
            }
        }, "StreamMediaSource").start();
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        if (error != null) {
            throw error;
        }
    }

    @Override
    public void releaseSource() {
        // Stops no thread. A running probe still finishes, but the changed generation keeps its
        // result from the listener.
        generation++;
    }
}
