/*
 * The view's touch events go to a GestureDetector whose listener turns a fling into one call of
 * onSwipeLeft, onSwipeRight, onSwipeUp or onSwipeDown, which do nothing here. The larger of the
 * horizontal and vertical travel picks the axis. The fling must then pass both a distance
 * threshold and a speed threshold on that axis.
 */
package com.ua.obvalin.rnet;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A touch listener that recognises flings and reports them as swipes in one of four directions.
 * Subclasses override the onSwipe methods they need and may call super.onTouch from their own
 * onTouch.
 */
public class GestureTouchListener implements View.OnTouchListener {

    /**
     * The minimum travel in pixels and the minimum fling speed in pixels per second along the
     * chosen axis.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    public GestureTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event makes onTouch return true for it. The view then keeps
            // getting the rest of the gesture, so a fling can be seen.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null) {
                return false;
            }
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // Equal travel counts as vertical. A move of 150 right and 40 down at 500 px/s
            // sideways is a right swipe, while 80 right is too short for any swipe.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    return true;
                }
            } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffY > 0) {
                    onSwipeDown();
                } else {
                    onSwipeUp();
                }
                return true;
            }
            // No swipe matched, so the event is not claimed.
            return false;
        }
    }
}
