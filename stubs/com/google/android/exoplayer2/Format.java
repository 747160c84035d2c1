// Stand-in for ExoPlayer 2.8's Format (com.google.android.exoplayer2.Format), which no registry
// serves: the description of one track (what a track list shows).
package com.google.android.exoplayer2;

import android.os.Parcel;
import android.os.Parcelable;

public final class Format implements Parcelable {

    public static final int NO_VALUE = -1;

    public final String id;
    /** For example "video/avc" or "audio/mp4a-latm"; its prefix gives the track type. */
    public final String sampleMimeType;
    public final String codecs;
    public final int bitrate;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int channelCount;
    public final int sampleRate;
    public final String language;

    /**
     * ExoPlayer's Format has no public constructor; its formats come from static create methods.
     */
    public Format(String id, String sampleMimeType, String codecs, int bitrate, int width, int height,
                  float frameRate, int channelCount, int sampleRate, String language) {
        this.id = id;
        this.sampleMimeType = sampleMimeType;
        this.codecs = codecs;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.language = language;
    }

    /** C.TRACK_TYPE_VIDEO, _AUDIO or _TEXT from the sample MIME type, else C.TRACK_TYPE_UNKNOWN. */
    public int getTrackType() {
        if (sampleMimeType == null) {
            return C.TRACK_TYPE_UNKNOWN;
        }
        if (sampleMimeType.startsWith("video/")) {
            return C.TRACK_TYPE_VIDEO;
        }
        if (sampleMimeType.startsWith("audio/")) {
            return C.TRACK_TYPE_AUDIO;
        }
        // Only text/ and application/x-subrip count as text here, and nothing maps to metadata;
        // ExoPlayer's MimeTypes.getTrackType also counts types such as application/ttml+xml as
        // text and application/id3 as metadata.
        if (sampleMimeType.startsWith("text/") || sampleMimeType.startsWith("application/x-subrip")) {
            return C.TRACK_TYPE_TEXT;
        }
        return C.TRACK_TYPE_UNKNOWN;
    }

    @Override
    public String toString() {
        return "Format(" + id + ", " + sampleMimeType + ", " + bitrate + ", " + width + "x" + height + ", "
                + language + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(sampleMimeType);
        dest.writeString(codecs);
        dest.writeInt(bitrate);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeFloat(frameRate);
        dest.writeInt(channelCount);
        dest.writeInt(sampleRate);
        dest.writeString(language);
    }

    public static final Creator<Format> CREATOR = new Creator<Format>() {
        @Override
        public Format createFromParcel(Parcel in) {
            return new Format(in.readString(), in.readString(), in.readString(), in.readInt(), in.readInt(),
                    in.readInt(), in.readFloat(), in.readInt(), in.readInt(), in.readString());
        }

        @Override
        public Format[] newArray(int size) {
            return new Format[size];
        }
    };
}
