/*
 * Gson model of a stream's payload: the source URL plus lists of audio tracks, subtitles and
 * bitrate options. Each list stays null, not empty, when the JSON omits it, so check before
 * iterating.
 */
package com.ua.obvalin.rnet.stream;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class StreamData implements Serializable {

    @SerializedName("src")
    @Expose
    private String src;
    @SerializedName("audio_tracks")
    @Expose
    private List<AudioTrack> audioTracks = null;
    @SerializedName("subtitles")
    @Expose
    private List<Subtitle> subtitles = null;
    @SerializedName("bitrates")
    @Expose
    private List<QualityOption> bitrates = null;

    public String getSrc() {
        return src;
    }

    public List<AudioTrack> getAudioTracks() {
        return audioTracks;
    }

    public List<Subtitle> getSubtitles() {
        return subtitles;
    }

    public List<QualityOption> getBitrates() {
        return bitrates;
    }
}
