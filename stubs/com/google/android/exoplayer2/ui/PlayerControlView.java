// Stand-in for ExoPlayer 2.8's PlayerControlView (com.google.android.exoplayer2.ui), which no
// registry serves: the playback controls of a player. It keeps its time bar (the first TimeBar
// among its children, else the window's view with the id exo_progress) in step with the player's position once a second while it is shown, seeks the player
// where the user lets go of a scrub, and hides itself 5 s after show() (its visibility listener is
// told of each change).
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;

public class PlayerControlView extends FrameLayout {

    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }

    public static final int DEFAULT_SHOW_TIMEOUT_MS = 5000;

    private final ComponentListener componentListener = new ComponentListener();
    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };
    private final Runnable hideAction = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private Player player;
    private PlaybackPreparer playbackPreparer;
    private VisibilityListener visibilityListener;
    private TimeBar timeBar;
    private int showTimeoutMs = DEFAULT_SHOW_TIMEOUT_MS;
    private boolean attachedToWindow;

    public PlayerControlView(Context context) {
        this(context, null);
    }

    public PlayerControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(Player player) {
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            this.player.removeListener(componentListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(componentListener);
        }
        updateProgress();
    }

    /**
     * Only stored here; ExoPlayer's control view calls its preparePlayback() when play is pressed
     * while the player is idle.
     */
    public void setPlaybackPreparer(PlaybackPreparer playbackPreparer) {
        this.playbackPreparer = playbackPreparer;
    }

    public void setVisibilityListener(VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    public void show() {
        if (!isVisible()) {
            setVisibility(VISIBLE);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChange(getVisibility());
            }
            updateProgress();
        }
        hideAfterTimeout();
    }

    public void hide() {
        if (isVisible()) {
            setVisibility(GONE);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChange(getVisibility());
            }
            removeCallbacks(updateProgressAction);
            removeCallbacks(hideAction);
        }
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    private void hideAfterTimeout() {
        removeCallbacks(hideAction);
        if (showTimeoutMs > 0 && attachedToWindow) {
            postDelayed(hideAction, showTimeoutMs);
        }
    }

    private TimeBar findTimeBar(View view) {
        if (view instanceof TimeBar) {
            return (TimeBar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TimeBar found = findTimeBar(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void updateProgress() {
        removeCallbacks(updateProgressAction);
        if (!isVisible() || !attachedToWindow) {
            return;
        }
        if (timeBar == null) {
            timeBar = findTimeBar(this);
            int id = getResources().getIdentifier("exo_progress", "id", getContext().getPackageName());
            if (timeBar == null && id != 0 && getRootView().findViewById(id) instanceof TimeBar) {
                timeBar = (TimeBar) getRootView().findViewById(id);
            }
            if (timeBar != null) {
                timeBar.addListener(componentListener);
            }
        }
        if (timeBar != null) {
            timeBar.setEnabled(player != null);
            timeBar.setDuration(player == null ? 0 : player.getDuration());
            timeBar.setPosition(player == null ? 0 : player.getCurrentPosition());
            timeBar.setBufferedPosition(player == null ? 0 : player.getBufferedPosition());
        }
        int state = player == null ? Player.STATE_IDLE : player.getPlaybackState();
        if (state != Player.STATE_IDLE && state != Player.STATE_ENDED) {
            // Always one second; while playing, ExoPlayer's aims the next update at the next whole
            // second of media time.
            postDelayed(updateProgressAction, 1000);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedToWindow = true;
        // No hide timeout is rescheduled here, so show() called while detached, or a timeout cut
        // short by detaching, never hides the view, whereas ExoPlayer's posts the remaining time
        // again.
        updateProgress();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attachedToWindow = false;
        removeCallbacks(updateProgressAction);
        removeCallbacks(hideAction);
    }

    private final class ComponentListener implements Player.EventListener, TimeBar.OnScrubListener {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            updateProgress();
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            updateProgress();
        }

        @Override
        public void onScrubStart(TimeBar timeBar, long position) {
            removeCallbacks(hideAction);
        }

        @Override
        public void onScrubMove(TimeBar timeBar, long position) {
        }

        @Override
        public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
            if (!canceled && player != null) {
                // Seeks within the current window only, whereas ExoPlayer's maps the bar position
                // to a window when its time bar spans several windows.
                player.seekTo(position);
            }
            hideAfterTimeout();
        }
    }
}
