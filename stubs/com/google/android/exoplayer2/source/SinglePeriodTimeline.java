// Stand-in for ExoPlayer 2.8's SinglePeriodTimeline (com.google.android.exoplayer2.source), which
// no registry serves: a timeline of one window and one period.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Timeline;

public final class SinglePeriodTimeline extends Timeline {

    private final long durationUs;
    private final boolean isSeekable;
    private final boolean isDynamic;

    public SinglePeriodTimeline(long durationUs, boolean isSeekable, boolean isDynamic) {
        this.durationUs = durationUs;
        this.isSeekable = isSeekable;
        this.isDynamic = isDynamic;
    }

    @Override
    public int getWindowCount() {
        return 1;
    }

    @Override
    public int getPeriodCount() {
        return 1;
    }

    /**
     * Accessors that ExoPlayer's class does not have; there these values are read through the
     * Window that getWindow fills.
     */
    public long getDurationUs() {
        return durationUs;
    }

    public boolean isSeekable() {
        return isSeekable;
    }

    public boolean isDynamic() {
        return isDynamic;
    }
}
