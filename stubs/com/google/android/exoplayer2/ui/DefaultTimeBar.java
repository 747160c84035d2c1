// Stand-in for ExoPlayer 2.8's DefaultTimeBar (com.google.android.exoplayer2.ui), which no registry
// serves: draws the played and buffered parts of the duration and a scrubber, and reports drags
// along it to its scrub listeners as positions.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.exoplayer2.C;

import java.util.concurrent.CopyOnWriteArraySet;

public class DefaultTimeBar extends View implements TimeBar {

    private static final int PLAYED_COLOR = 0xFFFFFFFF;
    private static final int BUFFERED_COLOR = 0xCCFFFFFF;
    private static final int UNPLAYED_COLOR = 0x33FFFFFF;

    private final CopyOnWriteArraySet<OnScrubListener> listeners = new CopyOnWriteArraySet<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long position;
    private long bufferedPosition;
    private long duration = C.TIME_UNSET;
    private boolean scrubbing;
    private long scrubPosition;

    public DefaultTimeBar(Context context) {
        this(context, null);
    }

    public DefaultTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Focusable, but it has no key handling, whereas ExoPlayer's bar moves the scrubber on
        // D-pad left and right.
        setFocusable(true);
    }

    @Override
    public void addListener(OnScrubListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(OnScrubListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setPosition(long position) {
        this.position = position;
        invalidate();
    }

    @Override
    public void setBufferedPosition(long bufferedPosition) {
        this.bufferedPosition = bufferedPosition;
        invalidate();
    }

    @Override
    public void setDuration(long duration) {
        this.duration = duration;
        if (scrubbing && duration == C.TIME_UNSET) {
            stopScrubbing(true);
        }
        invalidate();
    }

    private boolean hasDuration() {
        return duration != C.TIME_UNSET && duration > 0;
    }

    private float fraction(long value) {
        return hasDuration() ? Math.max(0f, Math.min(1f, (float) value / duration)) : 0f;
    }

    private long positionAt(float x) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        float f = width <= 0 ? 0f : Math.max(0f, Math.min(1f, (x - getPaddingLeft()) / width));
        return (long) (f * duration);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // setEnabled is not overridden, so disabling the bar mid-drag only makes later events
        // return false here and leaves the scrub open, whereas ExoPlayer's cancels it at once.
        if (!isEnabled() || !hasDuration()) {
            return false;
        }
        switch (event.getAction()) {
            // Starts a scrub wherever the view is touched, padding included (positionAt clamps to
            // 0 or the duration), whereas ExoPlayer's starts only on touches near the bar.
            case MotionEvent.ACTION_DOWN:
                scrubbing = true;
                scrubPosition = positionAt(event.getX());
                getParent().requestDisallowInterceptTouchEvent(true);
                for (OnScrubListener listener : listeners) {
                    listener.onScrubStart(this, scrubPosition);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (scrubbing) {
                    scrubPosition = positionAt(event.getX());
                    for (OnScrubListener listener : listeners) {
                        listener.onScrubMove(this, scrubPosition);
                    }
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrubbing) {
                    scrubPosition = positionAt(event.getX());
                    stopScrubbing(event.getAction() == MotionEvent.ACTION_CANCEL);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void stopScrubbing(boolean canceled) {
        scrubbing = false;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        for (OnScrubListener listener : listeners) {
            listener.onScrubStop(this, scrubPosition, canceled);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int width = getWidth() - left - getPaddingRight();
        float centerY = getHeight() / 2f;
        float barHeight = Math.max(2f, getHeight() / 8f);
        float top = centerY - barHeight / 2;
        float bottom = centerY + barHeight / 2;
        paint.setColor(UNPLAYED_COLOR);
        canvas.drawRect(left, top, left + width, bottom, paint);
        if (!hasDuration()) {
            return;
        }
        paint.setColor(BUFFERED_COLOR);
        canvas.drawRect(left, top, left + width * fraction(bufferedPosition), bottom, paint);
        float playedEnd = left + width * fraction(scrubbing ? scrubPosition : position);
        paint.setColor(PLAYED_COLOR);
        canvas.drawRect(left, top, playedEnd, bottom, paint);
        canvas.drawCircle(playedEnd, centerY, barHeight * 2, paint);
    }
}
