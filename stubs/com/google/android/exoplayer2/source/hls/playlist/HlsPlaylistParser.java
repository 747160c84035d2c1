// Stand-in for ExoPlayer 2.8's HlsPlaylistParser (com.google.android.exoplayer2.source.hls.playlist),
// which no registry serves: the parser HlsMediaSource is given for its playlists. It reads a media
// playlist's segment durations (#EXTINF) and end tag (#EXT-X-ENDLIST), which is all the stand-in
// player uses (the length of what plays and whether it is still growing).
package com.google.android.exoplayer2.source.hls.playlist;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class HlsPlaylistParser implements ParsingLoadable.Parser<HlsPlaylist> {

    public HlsPlaylistParser() {
    }

    @Override
    public HlsPlaylist parse(Uri uri, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String line = reader.readLine();
        if (line == null || !line.trim().startsWith("#EXTM3U")) {
            throw new IOException("Input does not start with the #EXTM3U header: " + uri);
        }
        long durationUs = 0;
        boolean hasEndTag = false;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                String seconds = line.substring("#EXTINF:".length());
                int comma = seconds.indexOf(',');
                durationUs += (long) (Double.parseDouble(comma < 0 ? seconds : seconds.substring(0, comma)) * 1000000);
            } else if (line.equals("#EXT-X-ENDLIST")) {
                hasEndTag = true;
            }
        }
        // A master playlist also comes back here as a media playlist, with zero duration and no
        // end tag; ExoPlayer's parser returns a master playlist of its variants.
        return new HlsMediaPlaylist(uri.toString(), durationUs, hasEndTag);
    }
}
