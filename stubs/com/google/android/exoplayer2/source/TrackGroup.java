// Stand-in for ExoPlayer 2.8's TrackGroup (com.google.android.exoplayer2.source), which no
// registry serves: tracks of one kind that hold the same content (for example a video's
// qualities).
package com.google.android.exoplayer2.source;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.Format;

import java.util.Arrays;

public final class TrackGroup implements Parcelable {

    public final int length;
    private final Format[] formats;

    public TrackGroup(Format... formats) {
        // An empty array is accepted here, giving a group of length 0; ExoPlayer's constructor
        // rejects a group with no formats.
        this.formats = formats;
        this.length = formats.length;
    }

    public Format getFormat(int index) {
        return formats[index];
    }

    public int indexOf(Format format) {
        for (int i = 0; i < formats.length; i++) {
            if (format == formats[i]) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TrackGroup && Arrays.equals(formats, ((TrackGroup) obj).formats);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(formats);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedArray(formats, flags);
    }

    public static final Creator<TrackGroup> CREATOR = new Creator<TrackGroup>() {
        @Override
        public TrackGroup createFromParcel(Parcel in) {
            return new TrackGroup(in.createTypedArray(Format.CREATOR));
        }

        @Override
        public TrackGroup[] newArray(int size) {
            return new TrackGroup[size];
        }
    };
}
