// Stand-in for ExoPlayer 2.8's DashMediaSource (com.google.android.exoplayer2.source.dash), which
// no registry serves: a DASH stream at a manifest URI.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

public final class DashMediaSource implements MediaSource {

    public static final class Factory {

        private final DashChunkSource.Factory chunkSourceFactory;
        private final DataSource.Factory manifestDataSourceFactory;
        private ParsingLoadable.Parser<? extends DashManifest> manifestParser;

        public Factory(DashChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {
            this.chunkSourceFactory = chunkSourceFactory;
            this.manifestDataSourceFactory = manifestDataSourceFactory;
        }

        public Factory setManifestParser(ParsingLoadable.Parser<? extends DashManifest> manifestParser) {
            this.manifestParser = manifestParser;
            return this;
        }

        /**
         * The chunk source factory, the manifest data source factory and the parser are not passed
         * on, and no manifest is loaded, unlike in ExoPlayer's source.
         */
        public DashMediaSource createMediaSource(Uri manifestUri) {
            return new DashMediaSource(manifestUri);
        }
    }

    private final Uri manifestUri;

    private DashMediaSource(Uri manifestUri) {
        this.manifestUri = manifestUri;
    }
}
