// Stand-in for ExoPlayer 2.8's TrackSelection (com.google.android.exoplayer2.trackselection), which
// no registry serves: the tracks of one group a renderer may play, and the one it plays now.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;

/**
 * Only the read side: ExoPlayer's interface also has enable, disable and update methods.
 */
public interface TrackSelection {

    interface Factory {
        TrackSelection createTrackSelection(TrackGroup group, int... tracks);
    }

    TrackGroup getTrackGroup();

    int length();

    Format getFormat(int index);

    int getIndexInTrackGroup(int index);

    Format getSelectedFormat();

    int getSelectedIndexInTrackGroup();

    int getSelectedIndex();
}
