// Stand-in for ExoPlayer 2.8's RandomTrackSelection (com.google.android.exoplayer2.trackselection),
// which no registry serves: one of its tracks chosen at random.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;

import java.util.Random;

public final class RandomTrackSelection extends BaseTrackSelection {

    public static final class Factory implements TrackSelection.Factory {

        private final Random random = new Random();

        public Factory() {
        }

        @Override
        public RandomTrackSelection createTrackSelection(TrackGroup group, int... tracks) {
            return new RandomTrackSelection(group, tracks, random);
        }
    }

    private final int selectedIndex;

    public RandomTrackSelection(TrackGroup group, int[] tracks, Random random) {
        super(group, tracks);
        // Drawn once here and never redrawn; ExoPlayer's picks again whenever the selection is
        // updated.
        selectedIndex = random.nextInt(tracks.length);
    }

    @Override
    public int getSelectedIndex() {
        return selectedIndex;
    }
}
