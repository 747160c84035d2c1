// Stand-in for ExoPlayer 2.8's AspectRatioFrameLayout (com.google.android.exoplayer2.ui), which no
// registry serves: the FrameLayout that holds the video surface and keeps the resize mode (fit,
// fixed width, fixed height, fill, zoom). No video gives it an aspect ratio, so it measures like a
// FrameLayout.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Measures as a plain FrameLayout in every resize mode, whereas ExoPlayer's sizes its content to
 * the video's aspect ratio.
 */
public final class AspectRatioFrameLayout extends FrameLayout {

    public static final int RESIZE_MODE_FIT = 0;
    public static final int RESIZE_MODE_FIXED_WIDTH = 1;
    public static final int RESIZE_MODE_FIXED_HEIGHT = 2;
    public static final int RESIZE_MODE_FILL = 3;

    private int resizeMode;

    public AspectRatioFrameLayout(Context context) {
        super(context);
    }

    public int getResizeMode() {
        return resizeMode;
    }

    public void setResizeMode(int resizeMode) {
        if (this.resizeMode != resizeMode) {
            this.resizeMode = resizeMode;
            requestLayout();
        }
    }
}
