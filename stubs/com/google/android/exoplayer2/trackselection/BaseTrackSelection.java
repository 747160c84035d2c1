// Stand-in for ExoPlayer 2.8's BaseTrackSelection (com.google.android.exoplayer2.trackselection),
// which no registry serves: the selected tracks of a group, highest bitrate first.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;

import java.util.Arrays;
import java.util.Comparator;

public abstract class BaseTrackSelection implements TrackSelection {

    protected final TrackGroup group;
    protected final int length;
    protected final int[] tracks;
    private final Format[] formats;

    public BaseTrackSelection(TrackGroup group, int... tracks) {
        this.group = group;
        // An empty tracks array is accepted here, while ExoPlayer's constructor fails its length
        // check.
        this.length = tracks.length;
        formats = new Format[length];
        for (int i = 0; i < length; i++) {
            formats[i] = group.getFormat(tracks[i]);
        }
        Arrays.sort(formats, new Comparator<Format>() {
            @Override
            public int compare(Format a, Format b) {
                return b.bitrate - a.bitrate;
            }
        });
        this.tracks = new int[length];
        for (int i = 0; i < length; i++) {
            this.tracks[i] = group.indexOf(formats[i]);
        }
    }

    @Override
    public final TrackGroup getTrackGroup() {
        return group;
    }

    @Override
    public final int length() {
        return tracks.length;
    }

    @Override
    public final Format getFormat(int index) {
        return formats[index];
    }

    @Override
    public final int getIndexInTrackGroup(int index) {
        return tracks[index];
    }

    @Override
    public final Format getSelectedFormat() {
        return formats[getSelectedIndex()];
    }

    @Override
    public final int getSelectedIndexInTrackGroup() {
        return tracks[getSelectedIndex()];
    }
}
