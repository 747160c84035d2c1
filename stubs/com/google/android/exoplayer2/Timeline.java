// Stand-in for ExoPlayer 2.8's Timeline (com.google.android.exoplayer2.Timeline), which no
// registry serves: the windows and periods of what is prepared (reduced to their counts).
package com.google.android.exoplayer2;

public abstract class Timeline {

    public static final Timeline EMPTY = new Timeline() {
        @Override
        public int getWindowCount() {
            return 0;
        }

        @Override
        public int getPeriodCount() {
            return 0;
        }
    };

    public final boolean isEmpty() {
        return getWindowCount() == 0;
    }

    public abstract int getWindowCount();

    public abstract int getPeriodCount();
}
