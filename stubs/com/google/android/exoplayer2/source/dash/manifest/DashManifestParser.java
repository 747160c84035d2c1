// Stand-in for ExoPlayer 2.8's DashManifestParser (com.google.android.exoplayer2.source.dash.manifest),
// which no registry serves: the parser DashMediaSource is given for its manifests. The stand-in
// player loads nothing, so it is only handed on.
package com.google.android.exoplayer2.source.dash.manifest;

import com.google.android.exoplayer2.upstream.ParsingLoadable;

public class DashManifestParser implements ParsingLoadable.Parser<DashManifest> {

    public DashManifestParser() {
    }
}
