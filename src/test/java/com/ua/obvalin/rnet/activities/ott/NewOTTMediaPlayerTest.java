/*
 * Tests the movie-server player. playerIntent opens the OTT movie page through
 * MariupolMovieTest.tileIntent with this flavour's URL, waits for play, taps it (and an episode in
 * the dialog) and captures the player intent. play(Intent) then builds the player and waits until
 * it is ready. Tests act on the activity's menu, panels, tap zones and episode list, and some read
 * the server's request log to see which stream path was requested. Settings are cleared where a
 * remembered quality would change the outcome, and the static media duration and server URL are
 * reset after each test.
 */
package com.ua.obvalin.rnet.activities.ott;

import static com.ua.obvalin.rnet.StandInTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.ua.obvalin.rnet.activities.mariupol.MariupolMovieTest;
import com.ua.obvalin.rnetmplayer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The movie-server movie player, started from the movie page's play button as a user starts it.
 * "Місто світла" is owner 1's (bitrates and audio tracks); "Хутір" is a serial of owner 3, whose
 * episode links are played as they are.
 */
@RunWith(RobolectricTestRunner.class)
public class NewOTTMediaPlayerTest {

    @After
    public void restore() throws Exception {
        // The episode test sets the duration statically; resetting it keeps playback lengths from
        // leaking into later tests.
        SimpleExoPlayer.setMediaDuration(C.TIME_UNSET);
        // tileIntent moved the app to this flavour's server, so the default URL is restored.
        server().setServerUrl(server().getData().serverUrl);
    }

    /** Opens the movie page from the home tab, taps play (and the episode of the first season) and starts the player. */
    private static ActivityController<NewOTTMediaPlayerActivity> play(String title, int episode) throws Exception {
        return play(playerIntent(title, episode));
    }

    /** The intent the movie page starts the player with. */
    private static Intent playerIntent(String title, int episode) throws Exception {
        Intent pageIntent = MariupolMovieTest.tileIntent("http://backend-a.example/", title);
        // The page is built from the tile's intent and needs its details loaded before play
        // appears, hence the wait.
        OTTMovieActivity page = Robolectric.buildActivity(OTTMovieActivity.class, pageIntent).setup().get();
        waitUntil("the play button", () -> page.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.play).performClick();
        if (episode >= 0) {
            ListView episodes = ShadowDialog.getLatestDialog().findViewById(R.id.serie_listview);
            // Episodes load after the dialog opens, so the adapter must hold more rows than the
            // requested index before the click.
            waitUntil("the episodes", () -> episodes.getAdapter() != null && episodes.getAdapter().getCount() > episode);
            shadowOf(episodes).performItemClick(episode);
        }
        final Intent[] started = new Intent[1];
        // Other activities may be started first, so polling continues until the started intent is
        // the player's.
        waitUntil("the player to start", () -> (started[0] = nextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(NewOTTMediaPlayerActivity.class.getName()));
        return started[0];
    }

    private static ActivityController<NewOTTMediaPlayerActivity> play(Intent intent) throws Exception {
        ActivityController<NewOTTMediaPlayerActivity> controller =
                Robolectric.buildActivity(NewOTTMediaPlayerActivity.class, intent).setup();
        // Both an attached player and the ready state are needed, and null is checked first
        // because the view has no player until it is prepared.
        waitUntil("the player to be ready", () -> player(controller.get()) != null
                && player(controller.get()).getPlaybackState() == Player.STATE_READY);
        return controller;
    }

    private static Player player(NewOTTMediaPlayerActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.surface_view_media)).getPlayer();
    }

    private static String text(NewOTTMediaPlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void select(NewOTTMediaPlayerActivity activity, int itemId) {
        // Calls the handler directly with the item from the created options menu, as a menu tap
        // would.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(itemId));
    }

    @Test
    public void episodesWithPreviousNextAndAutoNext() throws Exception {
        // A 60 s length lets the Looper run an episode to its end within the test.
        SimpleExoPlayer.setMediaDuration(60000);
        NewOTTMediaPlayerActivity activity = play("Хутір", 0).get();
        ListView series = activity.findViewById(R.id.series);
        assertEquals("Серія 1", text(activity, R.id.movie_subtitle_v));
        // Three episodes, one row each, with the subtitle naming the first.
        assertEquals(3, series.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nextBtn).getVisibility());

        activity.findViewById(R.id.nextBtn).performClick();
        assertEquals("Серія 2", text(activity, R.id.movie_subtitle_v));
        waitUntil("episode 2 to play", () -> series.isItemChecked(1));
        activity.findViewById(R.id.previousBtn).performClick();
        waitUntil("episode 1 to play", () -> series.isItemChecked(0));

        // the episode ends: the next one plays by itself
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("Серія 2", text(activity, R.id.movie_subtitle_v));
        waitUntil("episode 2 to play", () -> series.isItemChecked(1)
                && player(activity).getPlaybackState() == Player.STATE_READY);

        // past the last episode the player is left
        shadowOf(series).performItemClick(2);
        waitUntil("episode 3 to play", () -> series.isItemChecked(2)
                && player(activity).getPlaybackState() == Player.STATE_READY);
        activity.findViewById(R.id.nextBtn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anOwner1EpisodeWithoutTheSavedQualityPlaysItsOwnStream() throws Exception {
        // nothing saved: the default 360 is not among the bitrates, so each episode plays its last one
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().clear().commit();
        // an owner-1 serial of two episodes (the owner-1 assets 5001 and 5003), with the serial extras the movie page gives
        Intent intent = playerIntent("Місто світла", -1).putExtra("is_serial", true).putExtra("serie_title", "Серія 1")
                .putStringArrayListExtra("title_list", new ArrayList<>(Arrays.asList("Серія 1", "Серія 2")))
                .putIntegerArrayListExtra("id_list", new ArrayList<>(Arrays.asList(5001, 5003)))
                .putIntegerArrayListExtra("catchup_id_list", new ArrayList<>(Arrays.asList(1, 2)));
        NewOTTMediaPlayerActivity activity = play(intent).get();
        // Remembers the log length so that only requests made after next are searched.
        int before = server().getRequestLog().size();
        activity.findViewById(R.id.nextBtn).performClick();
        waitUntil("episode 2's stream", () -> {
            try {
                List<String> log = server().getRequestLog();
                // A path for asset 5003 at 1080 shows that episode 2 played its own last bitrate.
                return log.subList(before, log.size()).stream().anyMatch(path -> path.contains("/ott/1/5003/a/0/1080"));
            } catch (Exception e) {
                // A failed log read ends the test at once.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aRecreatedPlayerResumesWhereItWas() throws Exception {
        ActivityController<NewOTTMediaPlayerActivity> controller = play("Місто світла", -1);
        // The position must survive recreate, which replaces the activity and its player.
        player(controller.get()).seekTo(60000);
        controller.recreate();
        waitUntil("the player to be ready again", () -> player(controller.get()) != null
                && player(controller.get()).getPlaybackState() == Player.STATE_READY);
        // The new player must resume within one second of 60 s.
        assertEquals(60000, player(controller.get()).getCurrentPosition(), 1000);
    }

    @Test
    public void qualityPanelPlaysTheChosenBitrateAndRemembersIt() throws Exception {
        // Cleared so the panel starts with no remembered quality.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().clear().commit();
        NewOTTMediaPlayerActivity activity = play("Місто світла", -1).get();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.bitrates).isVisible());
        View panel = activity.findViewById(R.id.ql);
        // Seeks first so the stream switch happens during playback.
        player(activity).seekTo(30000);

        select(activity, R.id.bitrates);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ListView qualities = panel.findViewById(R.id.quality_listview);
        assertEquals(3, qualities.getAdapter().getCount());
        // Three qualities, and position 2 is 1080p.
        assertEquals("1080p", qualities.getAdapter().getItem(2));

        shadowOf(qualities).performItemClick(1);
        // Picking position 1 saves 720 under the settings key "deafault_bitrate", spelled as the
        // app writes it, and loads that stream.
        assertEquals(720, activity.getSharedPreferences("settings", 0).getInt("deafault_bitrate", 0));
        waitUntil("the new stream", () -> player(activity).getPlaybackState() == Player.STATE_READY);
        // Closing hides the panel, and the same panel then serves the audio tracks.
        tapOnScreen(panel.findViewById(R.id.close_quality));
        assertEquals(View.GONE, panel.getVisibility());

        select(activity, R.id.audiotracks);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The same list view now holds the audio tracks.
        ListView tracks = panel.findViewById(R.id.quality_listview);
        assertEquals("Українська", tracks.getAdapter().getItem(0));
        shadowOf(tracks).performItemClick(0);
        waitUntil("the stream with that track", () -> player(activity).getPlaybackState() == Player.STATE_READY);
        tapOnScreen(panel.findViewById(R.id.close_quality));
        assertEquals(View.GONE, panel.getVisibility());

        // a new player starts with the remembered quality
        activity.finish();
        NewOTTMediaPlayerActivity next = play("Місто світла", -1).get();
        select(next, R.id.bitrates);
        assertTrue(((ListView) next.findViewById(R.id.quality_listview)).isItemChecked(1));
    }

    @Test
    public void tapZonesSurfaceSizeAndFullscreen() throws Exception {
        ActivityController<NewOTTMediaPlayerActivity> controller = play("Місто світла", -1);
        NewOTTMediaPlayerActivity activity = controller.get();
        Player player = player(activity);
        player.seekTo(60000);
        // The same tap rule as the media-server player applies: three taps on the forward zone add
        // 20 s, taking 60000 to 80000.
        View forward = activity.findViewById(R.id.llForward);
        for (int i = 0; i < 3; i++) {
            long now = SystemClock.uptimeMillis();
            forward.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            forward.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        assertEquals(80000, player.getCurrentPosition(), 200);
        assertEquals("20 секунд", text(activity, R.id.tvForward));

        PlayerView playerView = activity.findViewById(R.id.surface_view_media);
        int mode = playerView.getResizeMode();
        select(activity, R.id.surface_size);
        // One press of the size item moves the resize mode one step, modulo 4.
        assertEquals((mode + 1) % 4, playerView.getResizeMode());

        activity.findViewById(R.id.button_fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());
        // The qualifiers and configurationChange act out the turn after the button asks for
        // landscape; the description hides there and returns in portrait.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        assertEquals(View.GONE, activity.findViewById(R.id.desription).getVisibility());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.desription).getVisibility());
    }

    @Test
    public void audioPanelListsTheStreamsTracksAndPlaysTheChosenTracksStream() throws Exception {
        NewOTTMediaPlayerActivity activity = play("Місто світла", -1).get();
        server.StandInServer standIn = server();
        java.util.List<String> log = standIn.getRequestLog();
        // The last requested path with audio track 0 is the stream now playing.
        String played = log.stream().filter(path -> path.contains("/a/0/")).reduce((first, last) -> last).get();
        select(activity, R.id.audiotracks);
        ListView tracks = activity.findViewById(R.id.ql).findViewById(R.id.quality_listview);
        // The panel lists exactly the server's VOD audio tracks, in the same order.
        assertEquals(standIn.getData().vodAudioTracks.size(), tracks.getAdapter().getCount());
        assertEquals(standIn.getData().vodAudioTracks.get(1), tracks.getAdapter().getItem(1));
        shadowOf(tracks).performItemClick(1);
        // Only requests after those already logged are searched for the same path with track 1 in
        // place of track 0, and the player must be ready again.
        waitUntil("the stream of that track", () -> standIn.getRequestLog().subList(log.size(), standIn.getRequestLog().size())
                .contains(played.replace("/a/0/", "/a/1/")) && player(activity).getPlaybackState() == Player.STATE_READY);
    }
}
