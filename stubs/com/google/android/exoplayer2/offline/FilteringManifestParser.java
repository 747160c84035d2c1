// Stand-in for ExoPlayer 2.8's FilteringManifestParser (com.google.android.exoplayer2.offline),
// which no registry serves: a manifest parser that keeps only the given (downloaded) streams.
package com.google.android.exoplayer2.offline;

import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.util.List;

public final class FilteringManifestParser<T, K> implements ParsingLoadable.Parser<T> {

    private final ParsingLoadable.Parser<T> parser;
    private final List<K> streamKeys;

    public FilteringManifestParser(ParsingLoadable.Parser<T> parser, List<K> streamKeys) {
        this.parser = parser;
        this.streamKeys = streamKeys;
    }
}
