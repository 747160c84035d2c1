/*
 * Puts the bundled placeholder into the given ImageView when a poster load fails or finishes
 * without a bitmap; a successful load is left to the image loader's own display.
 */
package com.ua.obvalin.rnet;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ua.obvalin.rnetmplayer.R;

/**
 * Image loader listener for a movie poster: the bundled no_poster image is shown when the poster
 * can't be loaded.
 */
public class PosterLoadListener extends SimpleImageLoadingListener {

    private final Context context;
    /**
     * The placeholder always goes to this view; the view the loader passes to the callbacks is
     * ignored.
     */
    private final ImageView posterView;

    public PosterLoadListener(Context context, ImageView posterView) {
        this.context = context;
        this.posterView = posterView;
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        showNoPoster();
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // A completed load can still deliver no bitmap, and that case is treated the same as a
        // failure.
        if (loadedImage == null) {
            showNoPoster();
        }
    }

    private void showNoPoster() {
        posterView.setImageDrawable(AppUtils.getDrawableCompat(context, R.drawable.no_poster));
    }
}
