/*
 * Tests the media-server player, started from the intents MariupolMovieTest.playerIntent captures.
 * start builds the activity and polls until its PlayerView holds a player in the ready state; each
 * test then acts on that player and its views. watchInfo and the update service use the app's own
 * auth token to read or seed viewing progress on the server. Idling the main Looper both passes
 * time and moves playback forward, while the double-tap timing depends on wall-clock time. The
 * static media duration and the server URL are shared across tests and are reset after each one.
 */
package com.ua.obvalin.rnet.activities.mariupol;

import static com.ua.obvalin.rnet.StandInTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.ua.obvalin.rnet.MainApplication;
import com.ua.obvalin.rnet.api2.MediaServerApi;
import com.ua.obvalin.rnetmplayer.R;
import com.ua.obvalin.tv_client.proto.MediaServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

/** The media-server movie player, started from the movie page's play button as a user starts it. */
@RunWith(RobolectricTestRunner.class)
public class NewMariupolMediaPlayerTest {

    @After
    public void restore() throws Exception {
        // Some tests set the duration statically; resetting it to C.TIME_UNSET keeps a short
        // length from ending playback in a later test.
        SimpleExoPlayer.setMediaDuration(C.TIME_UNSET);
        // playerIntent switches the server URL through tileIntent, so the default from the data is
        // put back.
        server().setServerUrl(server().getData().serverUrl);
    }

    private static ActivityController<NewMariupolMediaPlayerActivity> start(Intent intent) throws Exception {
        ActivityController<NewMariupolMediaPlayerActivity> controller =
                Robolectric.buildActivity(NewMariupolMediaPlayerActivity.class, intent).setup();
        // setup only creates the activity, while the player is attached and prepared later, so
        // both conditions are polled, with null checked first.
        waitUntil("the player to be ready", () -> player(controller.get()) != null
                && player(controller.get()).getPlaybackState() == Player.STATE_READY);
        return controller;
    }

    private static Player player(NewMariupolMediaPlayerActivity activity) {
        // Returns null until the activity has attached a player to the view.
        return ((PlayerView) activity.findViewById(R.id.surface_view_media)).getPlayer();
    }

    private static String text(NewMariupolMediaPlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static MediaServer.GetMovieWatchInfoResponse watchInfo() throws Exception {
        // Uses the token from sign-in, so the request sees the same account the player reports
        // progress for.
        String token = ((MainApplication) RuntimeEnvironment.getApplication()).getAuthToken();
        return MediaServerApi.getMovieWatchInfoService()
                .getMovieWatchInfo(MediaServerApi.buildGetMovieWatchInfoRequest(token)).execute().body();
    }

    private static void tap(View zone, int times) {
        for (int i = 0; i < times; i++) {
            // Down and up share one timestamp and the point 10,10 inside the zone, and the loop
            // sends them back to back so all taps fall within the double-tap time.
            long now = SystemClock.uptimeMillis();
            zone.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            zone.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        }
    }

    @Test
    public void playsTheLinkAndShowsTheMovie() throws Exception {
        NewMariupolMediaPlayerActivity activity = start(MariupolMovieTest.playerIntent("Дорога додому", -1)).get();
        // Play-when-ready means playback starts without a tap.
        assertTrue(player(activity).getPlayWhenReady());
        assertEquals("Дорога додому", text(activity, R.id.movie_title_v));
        assertEquals("Марта Лис", text(activity, R.id.movie_actors_v));
        // A single movie has no episode subtitle and no next button, and the progress bar is gone
        // once the player is ready.
        assertEquals(View.GONE, activity.findViewById(R.id.movie_subtitle_v).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.nextBtn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void resumeHintFromWatchInfoSeeksToTheLastPosition() throws Exception {
        Intent intent = MariupolMovieTest.playerIntent("Дорога додому", -1);
        String token = ((MainApplication) RuntimeEnvironment.getApplication()).getAuthToken();
        // Seeds progress for movie 102, link 3 at position 754 before the player starts, so the
        // player's watch-info request finds it; the timestamp is in seconds.
        MediaServerApi.getUpdateWatchInfoService().updateMovieWatchInfo(MediaServerApi.buildUpdateMovieWatchInfoRequest(
                token, 102, 1, 3, System.currentTimeMillis() / 1000, 754)).execute();
        NewMariupolMediaPlayerActivity activity = start(intent).get();
        TextView hint = activity.findViewById(R.id.get_last_position);
        waitUntil("the resume hint", () -> hint.getVisibility() == View.VISIBLE);
        // The hint formats 754 s as 12:34 (12 × 60 + 34 = 754).
        assertEquals("Начать воспроизведение с последней позиции 12:34", hint.getText().toString());

        hint.performClick();
        // Tapping the hint seeks to 754 s, which is 754000 ms, within one second, and then hides
        // the hint.
        assertEquals(754000, player(activity).getCurrentPosition(), 1000);
        assertEquals(View.GONE, hint.getVisibility());
    }

    @Test
    public void aRecreatedPlayerResumesWhereItWas() throws Exception {
        ActivityController<NewMariupolMediaPlayerActivity> controller = start(MariupolMovieTest.playerIntent("Дорога додому", -1));
        // The position must survive recreate, which destroys this activity and builds a new one
        // with fresh views.
        player(controller.get()).seekTo(60000);
        controller.recreate();
        // The new activity gets a new player, so readiness is waited for again before the position
        // is read.
        waitUntil("the player to be ready again", () -> player(controller.get()) != null
                && player(controller.get()).getPlaybackState() == Player.STATE_READY);
        assertEquals(60000, player(controller.get()).getCurrentPosition(), 1000);
    }

    @Test
    public void episodeListPreviousAndNext() throws Exception {
        NewMariupolMediaPlayerActivity activity = start(MariupolMovieTest.playerIntent("Літо в селі", 0)).get();
        ListView series = activity.findViewById(R.id.series);
        // Index 0 is the SD link; the subtitle names the link that is playing, and the list checks
        // its row.
        assertEquals("SD", text(activity, R.id.movie_subtitle_v));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nextBtn).getVisibility());
        assertTrue(series.isItemChecked(0));

        // Next switches the subtitle at once, while the list row and playback follow later, hence
        // the wait.
        activity.findViewById(R.id.nextBtn).performClick();
        assertEquals("HD", text(activity, R.id.movie_subtitle_v));
        waitUntil("episode 2 to play", () -> series.isItemChecked(1)
                && player(activity).getPlaybackState() == Player.STATE_READY);

        activity.findViewById(R.id.previousBtn).performClick();
        waitUntil("episode 1 to play", () -> series.isItemChecked(0));
        assertEquals("SD", text(activity, R.id.movie_subtitle_v));

        // Picking a row in the list jumps straight to that episode.
        shadowOf(series).performItemClick(1);
        waitUntil("the picked episode to play", () -> series.isItemChecked(1));

        // past the last episode the player is left
        activity.findViewById(R.id.nextBtn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void atTheEndTheProgressIsSentForTheEpisodeThatEndedAndTheNextOnePlays() throws Exception {
        // A 90 s length lets the main Looper run the episode to its end within the test.
        SimpleExoPlayer.setMediaDuration(90000);
        NewMariupolMediaPlayerActivity activity = start(MariupolMovieTest.playerIntent("Літо в селі", 0)).get();
        // Progress is sent only after more than 60 s of wall-clock time since playback became
        // ready, which the test can't let pass: the ready time is moved back instead.
        Field startTime = NewMariupolMediaPlayerActivity.class.getDeclaredField("startTime");
        // The field is private, so reflection must open access before reading or writing it.
        startTime.setAccessible(true);
        // Subtracts 120 from the current value instead of setting a fixed one, so the start stays
        // on whatever clock the activity recorded it with.
        startTime.setLong(activity, startTime.getLong(activity) - 120);

        // 91 s of Looper time passes the 90 s end, which triggers the progress send and the move
        // to the next episode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        // Only the first entry for movie 101 is looked at, and its link id must be 1, the episode
        // that ended rather than the one now playing.
        waitUntil("the progress of episode 1", () -> {
            try {
                for (MediaServer.MovieWatchInfo info : watchInfo().getInfoList()) {
                    if (info.getMovieId() == 101) {
                        return info.getLinkId() == 1;
                    }
                }
                return false;
            } catch (Exception e) {
                // A failed request ends the test at once instead of being retried.
                throw new AssertionError(e);
            }
        });
        // auto-next
        assertEquals("HD", text(activity, R.id.movie_subtitle_v));
        // Episode 2 gets checked, and the activity stays open because another episode followed.
        waitUntil("episode 2 to play", () -> ((ListView) activity.findViewById(R.id.series)).isItemChecked(1));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aShortWatchSendsNoProgressAndTheLastEpisodeLeavesThePlayer() throws Exception {
        // 30 s of media with the recorded start left alone is too short a watch to send progress.
        SimpleExoPlayer.setMediaDuration(30000);
        // Index 1 is the last link, so when it ends there is no next episode.
        NewMariupolMediaPlayerActivity activity = start(MariupolMovieTest.playerIntent("Літо в селі", 1)).get();
        // 31 s passes the end, and with no next episode the activity finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(activity.isFinishing());
        runFor(300);
        // No entry for movie 101 may carry link 2.
        for (MediaServer.MovieWatchInfo info : watchInfo().getInfoList()) {
            assertFalse("no progress for link 2", info.getMovieId() == 101 && info.getLinkId() == 2);
        }
    }

    @Test
    public void tapZonesSeekTenSecondsPerRepeatedTap() throws Exception {
        NewMariupolMediaPlayerActivity activity = start(MariupolMovieTest.playerIntent("Дорога додому", -1)).get();
        Player player = player(activity);
        player.seekTo(60000);

        // Three taps give 20 s, not 30, because the first tap of a sequence does not seek and each
        // further one adds 10 s: 60000 becomes 80000, and the label shows that total.
        tap(activity.findViewById(R.id.llForward), 3);
        assertEquals(80000, player.getCurrentPosition(), 200);
        assertEquals("20 секунд", text(activity, R.id.tvForward));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvForward).getVisibility());
        // Waits past the double-tap time so the rewind taps start a new sequence instead of
        // extending this one.
        Thread.sleep(400); // the taps' sequence ends after the double-tap time (wall clock)

        // Two taps rewind 10 s by the same rule, so 80000 becomes 70000.
        tap(activity.findViewById(R.id.llRewind), 2);
        assertEquals(70000, player.getCurrentPosition(), 200);
        assertEquals("10 секунд", text(activity, R.id.tvRewind));
        // Two seconds of Looper time hide the label, and the player also advances during them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tvRewind).getVisibility());

        // a single tap toggles the controls once the double-tap time has passed
        PlayerControlView controls = activity.findViewById(R.id.controlView);
        boolean shown = controls.isShown();
        tap(activity.findViewById(R.id.llCenter), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(!shown, controls.isShown());
        // 70000 plus the 2 s and 0.5 s idled gives 72500, so the tap only toggled the controls and
        // the position moved by elapsed time alone.
        assertEquals("a single tap does not seek", 72500, player.getCurrentPosition(), 200);
    }

    @Test
    public void surfaceSizeFullscreenAndControlsHiding() throws Exception {
        ActivityController<NewMariupolMediaPlayerActivity> controller = start(MariupolMovieTest.playerIntent("Літо в селі", 0));
        NewMariupolMediaPlayerActivity activity = controller.get();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // the surface size menu item cycles the resize mode and its icon
        PlayerView playerView = activity.findViewById(R.id.surface_view_media);
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.surface_size);
        int[] icons = {R.drawable.surface_best_fit_icon, R.drawable.surface_16_9_icon, R.drawable.surface_4_3_icon,
                R.drawable.surface_fill_icon};
        // Each press adds one to the mode modulo 4, so four presses from any start come back to
        // it, and the icon at the same index must match each step.
        int mode = playerView.getResizeMode();
        for (int i = 1; i <= 4; i++) {
            activity.onOptionsItemSelected(item);
            assertEquals((mode + i) % 4, playerView.getResizeMode());
            assertEquals(icons[(mode + i) % 4], shadowOf(item.getIcon()).getCreatedFromResId());
        }

        // the controls hide 5 s after the last touch (here the last menu choice); the time bar and
        // the fullscreen button stay where they are
        PlayerControlView controls = activity.findViewById(R.id.controlView);
        View bar = activity.findViewById(R.id.exo_progress);
        View fullscreen = activity.findViewById(R.id.button_fullscreen);
        int barTop = bar.getTop();
        int fullscreenTop = fullscreen.getTop();
        assertTrue(controls.isShown());
        // The hide delay is 5 s after the last touch: the controls still show at 4.8 s and are
        // hidden at 5.2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4800));
        assertTrue(controls.isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(controls.isShown());
        // Runs the pending layout after hiding so the bar and button positions can be compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(barTop, bar.getTop());
        assertEquals(fullscreenTop, fullscreen.getTop());

        // the fullscreen button turns the screen, and the layout follows the turn
        View description = activity.findViewById(R.id.desription);
        View video = activity.findViewById(R.id.video_container);
        assertEquals(View.VISIBLE, description.getVisibility());
        // In portrait the video has a positive fixed height, which the landscape layout replaces.
        int portraitHeight = video.getLayoutParams().height;
        assertTrue(portraitHeight > 0);

        tapOnScreen(fullscreen);
        // Requesting landscape only sets the requested orientation; the qualifiers and
        // configurationChange that follow act out the turn the system would then deliver.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        assertEquals(View.GONE, description.getVisibility());
        // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so in landscape the video fills its parent
        // and the description is gone.
        assertEquals(-1, video.getLayoutParams().height);

        // Leaving fullscreen asks for portrait; after the turn the series list stays gone and the
        // video gets back its earlier height.
        activity.findViewById(R.id.button_fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, activity.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        assertEquals(View.VISIBLE, description.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.series).getVisibility());
        assertEquals(portraitHeight, video.getLayoutParams().height);
    }
}
