// Stand-in for ExoPlayer 2.8's ParsingLoadable (com.google.android.exoplayer2.upstream), which no
// registry serves: only its Parser type is used, to hand playlist and manifest parsers to the
// media sources (the stand-in player loads and parses nothing).
package com.google.android.exoplayer2.upstream;

public final class ParsingLoadable<T> {

    public interface Parser<T> {
    }

    private ParsingLoadable() {
    }
}
