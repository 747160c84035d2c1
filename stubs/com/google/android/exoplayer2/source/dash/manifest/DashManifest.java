// Stand-in for ExoPlayer 2.8's DashManifest (com.google.android.exoplayer2.source.dash.manifest),
// which no registry serves: a parsed DASH manifest (the stand-in parses none).
package com.google.android.exoplayer2.source.dash.manifest;

public class DashManifest {

    public final boolean dynamic;

    public DashManifest(boolean dynamic) {
        this.dynamic = dynamic;
    }
}
