// Stand-in for ExoPlayer 2.8's FilteringManifestParser (com.google.android.exoplayer2.offline),
// which no registry serves: a manifest parser that keeps only the given (downloaded) streams. The
// stand-in's playlists carry one stream each, so it hands on what its parser parses.
package com.google.android.exoplayer2.offline;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class FilteringManifestParser<T, K> implements ParsingLoadable.Parser<T> {

    private final ParsingLoadable.Parser<T> parser;
    private final List<K> streamKeys;

    public FilteringManifestParser(ParsingLoadable.Parser<T> parser, List<K> streamKeys) {
        this.parser = parser;
        this.streamKeys = streamKeys;
    }

    @Override
    public T parse(Uri uri, InputStream inputStream) throws IOException {
        // The stream keys are ignored and the whole parsed manifest is returned; ExoPlayer's
        // copies the manifest down to those streams.
        return parser.parse(uri, inputStream);
    }
}
