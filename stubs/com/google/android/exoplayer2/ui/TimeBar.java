// Stand-in for ExoPlayer 2.8's TimeBar (com.google.android.exoplayer2.ui), which no registry
// serves: a bar showing position, buffered position and duration, which the user can scrub.
package com.google.android.exoplayer2.ui;

public interface TimeBar {

    interface OnScrubListener {
        void onScrubStart(TimeBar timeBar, long position);

        void onScrubMove(TimeBar timeBar, long position);

        void onScrubStop(TimeBar timeBar, long position, boolean canceled);
    }

    void addListener(OnScrubListener listener);

    void removeListener(OnScrubListener listener);

    void setEnabled(boolean enabled);

    void setPosition(long position);

    void setBufferedPosition(long bufferedPosition);

    void setDuration(long duration);
}
