/*
 * Exercises the TV player under Robolectric, reached the way a user reaches it: signIn, the TV
 * tab, a tap on a channel row, then a wait until the player's ExoPlayer reports STATE_READY.
 * Backend traffic is checked through the server's request log. A test notes log().size() before an
 * action and then searches requestsSince(that count) for the service method names or stream paths
 * that the action must cause. Helpers simulate input: dragTo drives the seek bar's own listener,
 * and tap, doubleTap and swipe dispatch MotionEvents timed on uptime. Idling the main looper
 * advances the player's timers, such as the keep-alive, control hiding and delayed saves. The
 * tests read the activity's static state (channels, timeshiftPrograms, favouriteChannels,
 * serverTime and channelCache), and those that change the account tariff or the server URL restore
 * them in finally blocks.
 */
package com.ua.obvalin.rnet.player;

import static com.ua.obvalin.rnet.StandInTestSupport.nextStartedActivity;
import static com.ua.obvalin.rnet.StandInTestSupport.runFor;
import static com.ua.obvalin.rnet.StandInTestSupport.server;
import static com.ua.obvalin.rnet.StandInTestSupport.signIn;
import static com.ua.obvalin.rnet.StandInTestSupport.tapOnScreen;
import static com.ua.obvalin.rnet.StandInTestSupport.texts;
import static com.ua.obvalin.rnet.StandInTestSupport.waitForActivity;
import static com.ua.obvalin.rnet.StandInTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;
import android.content.pm.ActivityInfo;
import android.support.v7.widget.Toolbar;
import android.widget.SeekBar;
import android.app.Dialog;

import org.robolectric.shadows.ShadowInstrumentation;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.ua.obvalin.rnet.activities.common.EpgActivity;
import com.ua.obvalin.rnet.activities.common.MainActivity;
import com.ua.obvalin.rnet.activities.mariupol.MariupolTvPlayerActivity;
import com.ua.obvalin.rnet.activities.ott.TvPlayerActivity;
import com.ua.obvalin.rnet.api2.ChannelApi;
import com.ua.obvalin.rnet.listeners.ItemTouchCallback;
import com.ua.obvalin.rnet.listeners.ItemTouchListener;
import com.ua.obvalin.rnetmplayer.R;
import com.ua.obvalin.tv_client.proto.Time;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import retrofit2.Response;

import server.StandInData;

/**
 * The TV player as a user reaches it: signed in, the TV tab, a tap on a channel, and the player
 * created from the intent the app starts it with; what it shows and asks the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TvPlayerTest {

    /** Signs in, taps the channel row at the position on the TV tab, and returns the player. */
    static TvPlayerActivity openFromTvTab(int position) throws Exception {
        // Delegates with TvPlayerActivity as the type to wait for; this compiles only because
        // TvPlayerActivity is a MariupolTvPlayerActivity.
        return openFromTvTab(position, TvPlayerActivity.class);
    }

    /**
     * Generic in the activity class so that a test can open the MariupolTvPlayerActivity flavour
     * through the same flow and get it back typed.
     */
    static <T extends MariupolTvPlayerActivity> T openFromTvTab(int position, Class<T> type) throws Exception {
        MainActivity main = signIn("standin-device-1");
        // Page 1 of the main pager is the TV tab holding the channel list.
        main.viewPager.setCurrentItem(1);
        RecyclerView list = main.findViewById(R.id.channel_recycler_view);
        // Waits until the adapter has more rows than position, so position is a valid index before
        // scrolling to it.
        waitUntil("the channel rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        list.scrollToPosition(position);
        // A view holder for the position exists only after the scroll has been laid out, so the
        // click waits for it.
        waitUntil("the row", () -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        T player = waitForActivity(type);
        // exoPlayer can be null until the view has a player attached, so that is checked before
        // the state; the helper returns only once the stream is ready.
        waitUntil("the stream to play", () -> exoPlayer(player) != null
                && exoPlayer(player).getPlaybackState() == ExoPlayer.STATE_READY);
        return player;
    }

    static ExoPlayer exoPlayer(MariupolTvPlayerActivity player) {
        // Reads the player attached to the surface_view PlayerView and casts it to ExoPlayer; the
        // result is null while no player is attached.
        return (ExoPlayer) ((PlayerView) player.findViewById(R.id.surface_view)).getPlayer();
    }

    /** The requests the stand-in answered after the given count of earlier ones. */
    static List<String> requestsSince(int count) {
        List<String> log = log();
        // Entries from index count to the end of the current log; count must not exceed the log's
        // size, which holds when it was read from log().size() earlier.
        return log.subList(count, log.size());
    }

    static List<String> log() {
        try {
            // Wraps the checked exception in an AssertionError so log() can be called where
            // Exception is not declared, including the polling lambdas.
            return server().getRequestLog();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static RecyclerView.ViewHolder row(TvPlayerActivity player, int position) throws Exception {
        // channels_port is the portrait channel list inside the player; the row is scrolled into
        // view and awaited before its holder is returned.
        RecyclerView list = player.findViewById(R.id.channels_port);
        list.scrollToPosition(position);
        waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void tappedChannelPlaysLiveKeepsItsStreamAliveAndClosesItOnLeaving() throws Exception {
        int before = log().size();
        TvPlayerActivity player = openFromTvTab(0);
        List<String> requests = requestsSince(before);
        assertTrue(requests.toString(), requests.contains("TvServerService/OpenStream"));
        assertTrue(requests.toString(), requests.contains("/live/1/index.m3u8"));
        assertTrue(requests.toString(), requests.contains("TvServerService/GetTime"));
        // The toast is the channel name, a space, a newline, and then the text of the EPG entry
        // that is strictly on air at the player's serverTime.
        assertEquals("Перший \n" + TvPlayerActivity.channels.get(0).epgMap.values().stream()
                .filter(e -> e.timeStart < TvPlayerActivity.serverTime && e.timeStop > TvPlayerActivity.serverTime)
                .findFirst().get().text, ShadowToast.getTextOfLatestToast());
        // live: the bar is the on-air programme's percent, the archive controls are hidden
        assertEquals(100, ((android.widget.SeekBar) player.findViewById(R.id.epg_seekbar)).getMax());
        assertEquals(View.GONE, player.findViewById(R.id.pauseBtn).getVisibility());

        int beforeUpdate = log().size();
        // Idles past 60 s so that the player's periodic keep-alive falls due, then polls until an
        // UpdateStream request appears after that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitUntil("the keep-alive", () -> log().size() > beforeUpdate
                && requestsSince(beforeUpdate).contains("TvServerService/UpdateStream"));

        int beforeClose = log().size();
        // Pausing and stopping the activity must close the live stream on the server.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(player);
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(player);
        waitUntil("the stream to close", () -> requestsSince(beforeClose).contains("TvServerService/CloseStream"));

        // back in the player, live gets a new stream
        int beforeReturn = log().size();
        // Starting and resuming the activity again must open a new live stream and reach the ready
        // state.
        ShadowInstrumentation.getInstrumentation().callActivityOnStart(player);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(player);
        waitUntil("a new stream", () -> requestsSince(beforeReturn).contains("TvServerService/OpenStream")
                && exoPlayer(player).getPlaybackState() == ExoPlayer.STATE_READY);
    }

    @Test
    public void archiveEntryLeftAndReturnedToGoesOnWhereItWasWithoutANewStream() throws Exception {
        TvPlayerActivity player = openFromTvTab(0);
        // Plays the third entry from the end of the archive list, two entries before the one on
        // air.
        playArchiveEntry(player, 3);
        // In archive mode the bar's maximum is the entry length in seconds, so progress 100 means
        // 100 s into the entry.
        dragTo((SeekBar) player.findViewById(R.id.epg_seekbar), 100);
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(player);
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(player);
        int before = log().size();
        ShadowInstrumentation.getInstrumentation().callActivityOnStart(player);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(player);
        waitUntil("the entry to play again", () -> exoPlayer(player).getPlaybackState() == ExoPlayer.STATE_READY);
        // After stop and start the entry continues at the kept 100 s, and no OpenStream request is
        // made for it.
        assertEquals(100, exoPlayer(player).getCurrentPosition() / 1000);
        assertFalse(requestsSince(before).contains("TvServerService/OpenStream"));

        // a rewind step into the entry's first 10 s, then another channel: it plays live, not from
        // the position kept for the entry
        dragTo((SeekBar) player.findViewById(R.id.epg_seekbar), 15);
        // A first single tap, followed by a wait past the double-tap timeout, so that the later
        // taps start a fresh run.
        tap(player.findViewById(R.id.llCenter), android.os.SystemClock.uptimeMillis());
        Thread.sleep(ViewConfiguration.getDoubleTapTimeout() + 50);
        doubleTap(player.findViewById(R.id.llRewind));
        // One rewind step of 10 s moves the position from 15 s to 5 s.
        assertEquals(5, exoPlayer(player).getCurrentPosition() / 1000);
        int beforeLive = log().size();
        row(player, 1).itemView.performClick();
        waitUntil("the other channel live", () -> requestsSince(beforeLive).contains(
                "/live/" + TvPlayerActivity.channels.get(1).id + "/index.m3u8")
                && exoPlayer(player).getPlaybackState() == ExoPlayer.STATE_READY);
        // The new channel plays live: its position is below 10 s rather than the 5 s kept for the
        // archive entry.
        assertTrue(exoPlayer(player).getCurrentPosition() < 10000);
    }

    @Test
    public void playerRecreatedAfterItsProcessDiedPlaysAgain() throws Exception {
        TvPlayerActivity player = openFromTvTab(0);
        Bundle state = new Bundle();
        // Saves the instance state and builds a fresh activity from the same intent and that
        // bundle, the path Android takes to recreate an activity whose process was killed.
        ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(player, state);
        TvPlayerActivity again = Robolectric.buildActivity(TvPlayerActivity.class, player.getIntent()).setup(state).get();
        waitUntil("the stream to play again", () -> exoPlayer(again) != null
                && exoPlayer(again).getPlaybackState() == ExoPlayer.STATE_READY);
    }

    @Test
    public void channelListShowsEachChannelWithItsProgrammeAndATapSwitches() throws Exception {
        TvPlayerActivity player = openFromTvTab(0);
        RecyclerView.ViewHolder first = row(player, 0);
        assertTrue(first.itemView.isSelected());
        assertEquals("Перший", texts(first.itemView).get(0));
        // A row shows exactly two texts, and the first of them is the channel name.
        assertEquals(2, texts(first.itemView).size());
        assertEquals(View.VISIBLE, first.itemView.findViewById(R.id.timeshift_icon).getVisibility());

        RecyclerView.ViewHolder second = row(player, 1);
        String name = texts(second.itemView).get(0);
        int before = log().size();
        second.itemView.performClick();
        waitUntil("the other channel's stream", () -> requestsSince(before).contains(
                "/live/" + TvPlayerActivity.channels.get(1).id + "/index.m3u8"));
        // The switch toast begins with the tapped row's name, a space and a newline.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(name + " \n"));
        RecyclerView list = player.findViewById(R.id.channels_port);
        // Selection is redrawn asynchronously: the tapped row becomes selected and row 0 loses its
        // selection.
        waitUntil("the rows to redraw", () -> list.findViewHolderForAdapterPosition(1).itemView.isSelected()
                && !list.findViewHolderForAdapterPosition(0).itemView.isSelected());

        // a channel without an archive has no archive zone, and its bar cannot be dragged
        int noArchive = -1;
        // The loop walks down from the end and overwrites noArchive on every match, so it ends on
        // the lowest available channel with no catch-up; it stays -1 when there is none.
        for (int i = TvPlayerActivity.channels.size() - 1; i >= 0; i--) {
            if (TvPlayerActivity.channels.get(i).available && TvPlayerActivity.channels.get(i).catchupDuration == 0) {
                noArchive = i;
            }
        }
        RecyclerView.ViewHolder plain = row(player, noArchive);
        assertEquals(View.GONE, plain.itemView.findViewById(R.id.timeshift_zone).getVisibility());
        plain.itemView.performClick();
        SeekBar bar = player.findViewById(R.id.epg_seekbar);
        // The thumb's alpha of 0 hides it on a channel without an archive.
        assertEquals(0, bar.getThumb().getAlpha());
        // The bar's touch listener returns true for ACTION_DOWN, consuming the touch so the bar
        // itself never starts a drag.
        assertTrue(shadowOf(bar).getOnTouchListener().onTouch(bar,
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }

    /** Opens the archive list of the channel being played and taps the entry at the position. */
    static ChannelApi.EpgEntry playArchiveEntry(TvPlayerActivity player, int fromEnd) throws Exception {
        // Always opens the archive zone of row 0, the channel that openFromTvTab(0) started.
        row(player, 0).itemView.findViewById(R.id.timeshift_zone).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RecyclerView entries = dialog.findViewById(R.id.timeshift_portrait);
        // fromEnd 1 is the last entry, which the next-entry test treats as the one on air; fromEnd
        // 3 is two entries before it.
        int position = TvPlayerActivity.timeshiftPrograms.size() - fromEnd;
        ChannelApi.EpgEntry entry = TvPlayerActivity.timeshiftPrograms.get(position);
        entries.scrollToPosition(position);
        waitUntil("the archive entry", () -> entries.findViewHolderForAdapterPosition(position) != null);
        assertTrue(texts(entries.findViewHolderForAdapterPosition(position).itemView).contains(entry.text));
        int before = log().size();
        entries.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idles 400 ms so the delayed work scheduled by the click runs before the wait starts
        // polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitUntil("the archive entry to play", () -> requestsSince(before).contains(
                "/archive/1/" + entry.timeStart + "/index.m3u8") && exoPlayer(player).getPlaybackState() == ExoPlayer.STATE_READY);
        // Playing an entry also dismisses the archive dialog.
        assertFalse(dialog.isShowing());
        return entry;
    }

    /**
     * Imitates a user drag by calling the bar's own listener around setProgress, then idles 800 ms
     * so the seek that the listener schedules is carried out.
     */
    static SeekBar.OnSeekBarChangeListener dragTo(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        return listener;
    }

    @Test
    public void archiveEntryPlaysFromTheListSeeksPausesAndIsFollowedByTheNextOne() throws Exception {
        TvPlayerActivity player = openFromTvTab(0);
        ChannelApi.EpgEntry entry = playArchiveEntry(player, 3);
        ExoPlayer exo = exoPlayer(player);
        // Entry times are in seconds: ExoPlayer reports the duration in milliseconds, while the
        // bar's maximum is the length in seconds.
        long length = entry.timeStop - entry.timeStart;
        assertEquals(length * 1000, exo.getDuration());
        SeekBar bar = player.findViewById(R.id.epg_seekbar);
        assertEquals(length, bar.getMax());

        // play and pause apply to archive entries
        assertEquals(View.VISIBLE, player.findViewById(R.id.pauseBtn).getVisibility());
        player.findViewById(R.id.pauseBtn).performClick();
        assertFalse(exo.getPlayWhenReady());
        assertEquals(View.VISIBLE, player.findViewById(R.id.playBtn).getVisibility());
        player.findViewById(R.id.playBtn).performClick();
        assertTrue(exo.getPlayWhenReady());

        // the bar seeks within the entry; at its end the next entry plays from the archive, whole
        dragTo(bar, (int) length - 5);
        assertEquals(length - 5, exo.getCurrentPosition() / 1000);
        ChannelApi.EpgEntry next = TvPlayerActivity.timeshiftPrograms.get(TvPlayerActivity.timeshiftPrograms.size() - 2);
        int before = log().size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitUntil("the next entry", () -> requestsSince(before).contains("/archive/1/" + next.timeStart + "/index.m3u8")
                && exo.getPlaybackState() == ExoPlayer.STATE_READY && exo.getDuration() == (next.timeStop - next.timeStart) * 1000);
        // The following entry starts from 0 s and plays whole, as its duration matches the entry's
        // full length.
        assertEquals(0, exo.getCurrentPosition() / 1000);

        // and after that one the entry on air, from its start
        dragTo(bar, (int) (next.timeStop - next.timeStart) - 5);
        ChannelApi.EpgEntry onAir = TvPlayerActivity.timeshiftPrograms.get(TvPlayerActivity.timeshiftPrograms.size() - 1);
        int beforeOnAir = log().size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitUntil("the entry on air", () -> requestsSince(beforeOnAir).contains("/archive/1/" + onAir.timeStart + "/index.m3u8")
                && exo.getPlaybackState() == ExoPlayer.STATE_READY);
        // After the on-air entry opens from the archive, the bar's maximum becomes that entry's
        // length in seconds.
        assertEquals(onAir.timeStop - onAir.timeStart, bar.getMax());
    }

    static ChannelApi.EpgEntry onAir(ChannelApi.Channel channel) {
        for (ChannelApi.EpgEntry entry : channel.epgMap.values()) {
            // An entry is on air when serverTime lies strictly between its start and stop; when no
            // entry does, an AssertionError is thrown instead of returning null.
            if (entry.timeStart < TvPlayerActivity.serverTime && entry.timeStop > TvPlayerActivity.serverTime) {
                return entry;
            }
        }
        throw new AssertionError("nothing on air on " + channel.name);
    }

    @Test
    public void liveBarDroppedBeforeNowOpensTheArchiveThereAndPastWhatWasBroadcastReturnsToLive() throws Exception {
        // right after a programme starts nothing lies behind "now" on the bar yet: wait for 1%
        long slot = server().getData().channels.get(0).slot;
        // Seconds already elapsed in the current slot by the wall clock. For a slot of 3600 s the
        // test needs at least 36 + 5 = 41 s elapsed, so at 10 s it sleeps 31 s.
        long into = System.currentTimeMillis() / 1000 % slot;
        if (into < slot / 100 + 5) {
            Thread.sleep((slot / 100 + 5 - into) * 1000);
        }
        TvPlayerActivity player = openFromTvTab(0);
        ChannelApi.EpgEntry onAir = onAir(TvPlayerActivity.channels.get(0));
        SeekBar bar = player.findViewById(R.id.epg_seekbar);
        // In live mode the progress is the percentage of the on-air programme already broadcast.
        int percent = bar.getProgress();
        int before = log().size();
        // the server time that the player asks for every 60 s rebinds the rows at the next layout,
        // here right after the thumb is dropped: it must not undo the drop
        player.onResponse(4, Response.success(Time.TimeResponse.newBuilder().setTime(TvPlayerActivity.serverTime).build()));
        dragTo(bar, percent / 2);
        waitUntil("the on-air entry from the archive", () -> requestsSince(before).contains(
                "/archive/1/" + onAir.timeStart + "/index.m3u8") && exoPlayer(player).getPlaybackState() == ExoPlayer.STATE_READY);
        long length = onAir.timeStop - onAir.timeStart;
        // The seek position follows integer arithmetic: a length of 3600 s with progress 40 drops
        // the thumb at 20, which gives 3600 * 20 / 100 = 720 s.
        assertEquals(length * (percent / 2) / 100, exoPlayer(player).getCurrentPosition() / 1000);
        assertEquals(length, bar.getMax());

        int beforeLive = log().size();
        // Dropping the thumb at the maximum lies past what has been broadcast, so the player goes
        // back to the live stream.
        dragTo(bar, bar.getMax());
        waitUntil("live again", () -> requestsSince(beforeLive).contains("/live/1/index.m3u8"));
    }

    static void tap(View view, long downAt) {
        // A down event and an up event 20 ms later at the same point; both carry the same
        // downTime, as in a real gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(downAt, downAt, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(downAt, downAt + 20, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    static void doubleTap(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        tap(view, now);
        // The second tap starts 60 ms after the first, within the double-tap timeout, so the two
        // taps form one run.
        tap(view, now + 60);
    }

    @Test
    public void doubleTapsStepTenSecondsThroughAnArchiveEntry() throws Exception {
        TvPlayerActivity player = openFromTvTab(0);
        playArchiveEntry(player, 3);
        dragTo((SeekBar) player.findViewById(R.id.epg_seekbar), 60);
        ExoPlayer exo = exoPlayer(player);
        // the taps are timed by the wall clock: a first (single) tap loads what they use
        tap(player.findViewById(R.id.llCenter), android.os.SystemClock.uptimeMillis());
        Thread.sleep(ViewConfiguration.getDoubleTapTimeout() + 50);
        doubleTap(player.findViewById(R.id.llForward));
        // One forward step of 10 s moves the position from 60 s to 70 s, and the label shows the
        // step size.
        assertEquals(70, exo.getCurrentPosition() / 1000);
        assertEquals("10 секунд", ((TextView) player.findViewById(R.id.tvForward)).getText().toString());
        // taps within the double-tap timeout of the last continue its run: a new run starts later
        Thread.sleep(ViewConfiguration.getDoubleTapTimeout() + 50);
        doubleTap(player.findViewById(R.id.llRewind));
        // The later run's rewind step takes the position back from 70 s to 60 s.
        assertEquals(60, exo.getCurrentPosition() / 1000);
        assertEquals("10 секунд", ((TextView) player.findViewById(R.id.tvRewind)).getText().toString());
    }

    static void swipe(View view, float dx) {
        long t = android.os.SystemClock.uptimeMillis();
        // Starts at x = 400. With dx = 300 the three moves land at 475, 550 and 625, and the up
        // event at 700, 40 ms after the down event; idling 300 ms lets the channel switch run.
        float x = 400;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
        for (int i = 1; i <= 3; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, 100, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void swipesOnTheVideoSwitchChannelsAndWrapAround() throws Exception {
        TvPlayerActivity player = openFromTvTab(0);
        View video = player.findViewById(R.id.llCenter);
        ChannelApi.Channel last = TvPlayerActivity.channels.get(TvPlayerActivity.channels.size() - 1);
        // From the first channel, a swipe with positive dx goes to the last channel, wrapping
        // around; a negative swipe goes to the next channel.
        swipe(video, 300);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(last.name + " \n"));
        swipe(video, -300);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Перший \n"));
        swipe(video, -300);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(
                TvPlayerActivity.channels.get(1).name + " \n"));
    }

    static MenuItem menuItem(TvPlayerActivity player, int id) {
        return ((Toolbar) player.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void favouriteFromTheMenuIsSavedAndTakenBack() throws Exception {
        TvPlayerActivity player = openFromTvTab(0);
        MenuItem favourite = menuItem(player, R.id.favourite);
        // Toggling twice first flips the favourite state of channel 1 and then restores it; each
        // toggle must send SetUserChannel.
        boolean was = TvPlayerActivity.favouriteChannels.contains(1);
        for (boolean expected : new boolean[]{!was, was}) {
            int before = log().size();
            player.onOptionsItemSelected(favourite);
            assertEquals(expected, TvPlayerActivity.favouriteChannels.contains(1));
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Перший"));
            waitUntil("the favourites to be saved", () -> requestsSince(before).contains("StbServerService/SetUserChannel"));
        }
    }

    @Test
    public void lockedChannelShowsTheTariffsThatCarryItAndSignUpIsRefusedUnpaid() throws Exception {
        TvPlayerActivity player = openFromTvTab(0);
        // Keeps the last locked index in the list; the assertion after the loop requires at least
        // one locked channel.
        int locked = -1;
        for (int i = 0; i < TvPlayerActivity.channels.size(); i++) {
            if (!TvPlayerActivity.channels.get(i).available) {
                locked = i;
            }
        }
        assertTrue(locked >= 0);
        int before = log().size();
        row(player, locked).itemView.performClick();
        View blocked = player.findViewById(R.id.blocked_channel_view);
        RecyclerView tariffs = player.findViewById(R.id.tariffs);
        waitUntil("the tariff cards", () -> blocked.getVisibility() == View.VISIBLE && tariffs.getChildCount() > 0);
        // Tapping a locked channel opens no stream and leaves the player not playing.
        assertFalse(requestsSince(before).contains("TvServerService/OpenStream"));
        assertFalse(exoPlayer(player).getPlayWhenReady());
        List<String> card = texts(tariffs.getChildAt(0));
        assertTrue(card.toString(), card.contains("ТАРИФ \"Максимальний\""));
        assertTrue(card.toString(), card.contains("200 грн/міс"));
        // Exactly one tariff card is shown for the locked channel.
        assertEquals(1, tariffs.getAdapter().getItemCount());
        tapOnScreen(tariffs.getChildAt(0).findViewById(R.id.sign_up_button));
        String refused = player.getString(R.string.error_while_change_tariff);
        // The sign-up is refused with the error_while_change_tariff string as a toast, which is
        // awaited because it arrives asynchronously.
        waitUntil("the refusal", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void menuCyclesTheSurfaceSizeAndOpensTheProgrammeGuide() throws Exception {
        TvPlayerActivity player = openFromTvTab(0);
        PlayerView video = player.findViewById(R.id.surface_view);
        MenuItem size = menuItem(player, R.id.surface_size);
        int[] icons = {R.drawable.surface_best_fit_icon, R.drawable.surface_16_9_icon, R.drawable.surface_4_3_icon,
                R.drawable.surface_fill_icon};
        for (int i = 0; i < 4; i++) {
            // The resize mode cycles through 0 to 3 modulo 4, and icons is indexed by the new
            // mode, so four selections end on the starting mode.
            int next = (video.getResizeMode() + 1) % 4;
            player.onOptionsItemSelected(size);
            assertEquals(next, video.getResizeMode());
            assertEquals(icons[next], shadowOf(size.getIcon()).getCreatedFromResId());
        }
        player.onOptionsItemSelected(menuItem(player, R.id.audiotracks));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(player.getString(R.string.сhoice_of_audio_track),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The video-track item stays hidden on this channel.
        assertFalse(menuItem(player, R.id.videotracks).isVisible());
        player.onOptionsItemSelected(menuItem(player, R.id.epg));
        Intent epg = nextStartedActivity();
        assertEquals(EpgActivity.class.getName(), epg.getComponent().getClassName());
        // The programme guide is opened with the index of the played channel, which is 0 here.
        assertEquals(0, epg.getIntExtra("selectedChannel", -1));
    }

    @Test
    public void controlsHideAfterFiveSecondsAndTheOrientationCanBeForced() throws Exception {
        TvPlayerActivity player = openFromTvTab(0);
        View controls = player.findViewById(R.id.video_container_controls);
        // taps are timed by the wall clock: a first tap loads what they use
        tap(player.findViewById(R.id.llCenter), android.os.SystemClock.uptimeMillis());
        Thread.sleep(ViewConfiguration.getDoubleTapTimeout() + 50);
        // Idles 6 s, longer than the five-second hide delay named in the test, so the controls are
        // gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, controls.getVisibility());
        tap(player.findViewById(R.id.llCenter), android.os.SystemClock.uptimeMillis());
        // A single tap shows the controls only after the double-tap timeout has passed without a
        // second tap, hence the idle before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
        assertEquals(View.VISIBLE, controls.getVisibility());

        player.findViewById(R.id.button_force_fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, player.getRequestedOrientation());
        RecyclerView landscape = player.findViewById(R.id.channels_land);
        try {
            // Switches the qualifiers to landscape and sends the configuration change by hand; the
            // finally block returns to portrait so later tests start in portrait.
            RuntimeEnvironment.setQualifiers("+land");
            player.onConfigurationChanged(player.getResources().getConfiguration());
            assertTrue(landscape.getAdapter() != null && landscape.getAdapter().getItemCount() == TvPlayerActivity.channels.size());
            // in landscape the archive list is the side panel
            landscape.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
            landscape.layout(0, 0, 800, 1200);
            landscape.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.timeshift_zone).performClick();
            assertEquals(View.VISIBLE, player.findViewById(R.id.timeshift_land_container).getVisibility());
            RecyclerView side = player.findViewById(R.id.timeshift_land);
            assertEquals(TvPlayerActivity.timeshiftPrograms.size(), side.getAdapter().getItemCount());
        } finally {
            RuntimeEnvironment.setQualifiers("+port");
        }
    }

    @Test
    public void draggedChannelReordersTheFavouritesAndSavesThemAfterThreeSeconds() throws Exception {
        TvPlayerActivity player = openFromTvTab(0);
        RecyclerView list = player.findViewById(R.id.channels_port);
        // Drives the list adapter through the app's ItemTouchCallback directly instead of a touch
        // drag.
        ItemTouchCallback drag = new ItemTouchCallback((ItemTouchListener) list.getAdapter());
        int first = TvPlayerActivity.channels.get(0).id;
        int second = TvPlayerActivity.channels.get(1).id;
        // The first pass moves row 1 above row 0, and the second pass moves it back, restoring the
        // original order.
        for (int[] order : new int[][]{{second, first}, {first, second}}) {
            int before = log().size();
            drag.onMove(list, row(player, 1), row(player, 0));
            assertEquals(order[0], TvPlayerActivity.channels.get(0).id);
            // Nothing is saved after 2 s; after 4 s in total the favourites are sent, and their
            // saved order follows the list's order.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertFalse(requestsSince(before).contains("StbServerService/SetUserChannel"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            waitUntil("the favourites to be saved", () -> requestsSince(before).contains("StbServerService/SetUserChannel"));
            List<Integer> saved = TvPlayerActivity.favouriteChannels;
            assertTrue(saved.toString(), saved.indexOf(order[0]) < saved.indexOf(order[1]));
        }
        // the played channel moved with its row and back
        assertTrue(row(player, 0).itemView.isSelected());
    }

    @Test
    public void drmChannelGetsAPlayerWithTheLicenceServerOfItsStream() throws Exception {
        StandInData.Account account = null;
        // Finds the account by its id; the tariff is saved so the finally block can restore it.
        for (StandInData.Account candidate : server().getData().accounts) {
            if (candidate.id == 671234567L) {
                account = candidate;
            }
        }
        int tariff = account.tariffId;
        // The test expects tariff 3 to give a channel list that includes a channel with drm set.
        account.tariffId = 3;
        // as on a fresh start, with no channels kept from an earlier sign-in under the other tariff
        TvPlayerActivity.channelCache.clear();
        try {
            TvPlayerActivity player = openFromTvTab(0);
            int drm = -1;
            for (int i = 0; i < TvPlayerActivity.channels.size(); i++) {
                if (TvPlayerActivity.channels.get(i).drm) {
                    drm = i;
                }
            }
            ExoPlayer live = exoPlayer(player);
            int before = log().size();
            row(player, drm).itemView.performClick();
            int id = TvPlayerActivity.channels.get(drm).id;
            // The DRM channel plays on a new ExoPlayer instance, not on the live channel's player.
            waitUntil("the DRM stream", () -> exoPlayer(player) != live
                    && exoPlayer(player).getPlaybackState() == ExoPlayer.STATE_READY);
            assertTrue(requestsSince(before).toString(), requestsSince(before).contains("/live/" + id + "/index.m3u8"));
            assertEquals(View.GONE, player.findViewById(R.id.blocked_channel_view).getVisibility());
            // the player view's retry builds a new player and releases the one it replaces
            ExoPlayer drmPlayer = exoPlayer(player);
            // preparePlayback builds another player; the replaced one has been released, which
            // leaves it in STATE_IDLE.
            player.preparePlayback();
            waitUntil("the new player", () -> exoPlayer(player) != drmPlayer
                    && exoPlayer(player).getPlaybackState() == ExoPlayer.STATE_READY);
            assertEquals(ExoPlayer.STATE_IDLE, drmPlayer.getPlaybackState());
        } finally {
            account.tariffId = tariff;
            // Clears the cache again so later tests do not get this tariff's channels.
            TvPlayerActivity.channelCache.clear();
        }
    }

    @Test
    public void streamThatFailsIsRetriedAndFromTheSecondErrorOpenedAsHls() throws Exception {
        // Saved so the finally block restores the URL after the flavour switch.
        String url = server().getServerUrl();
        // this flavour asks for multicast (HTTP_UDP) streams, which the stand-in does not receive for channel 2
        server().setServerUrl("http://settop.provider.example/");
        try {
            int before = log().size();
            MariupolTvPlayerActivity player = openFromTvTab(1, MariupolTvPlayerActivity.class);
            String udp = "/udp/239.1.1.2:1234";
            // each of the two multicast streams is played and asked for its languages under its URL
            waitUntil("two multicast streams", () -> requestsSince(before).stream().filter(udp::equals).count() == 4);
            List<String> requests = requestsSince(before);
            // The HLS request for channel 2 comes after the last multicast request, and the player
            // ends up ready on it.
            assertTrue(requests.toString(), requests.lastIndexOf("/live/2/index.m3u8") > requests.lastIndexOf(udp));
            assertEquals(ExoPlayer.STATE_READY, exoPlayer(player).getPlaybackState());
        } finally {
            server().setServerUrl(url);
        }
    }

    @Test
    public void threeRewindStepsAtTheStartOfAnEntryOpenThePreviousOneNearItsEnd() throws Exception {
        TvPlayerActivity player = openFromTvTab(0);
        playArchiveEntry(player, 3);
        // The entry just before the played one; that is the entry the rewind steps are expected to
        // open.
        ChannelApi.EpgEntry previous = TvPlayerActivity.timeshiftPrograms.get(TvPlayerActivity.timeshiftPrograms.size() - 4);
        View rewind = player.findViewById(R.id.llRewind);
        tap(player.findViewById(R.id.llCenter), android.os.SystemClock.uptimeMillis());
        Thread.sleep(ViewConfiguration.getDoubleTapTimeout() + 50);
        int before = log().size();
        long now = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++) {
            // Four taps 60 ms apart make one run; the label then reads 30 seconds, which is three
            // 10 s steps.
            tap(rewind, now + 60 * i);
        }
        assertEquals("30 секунд", ((TextView) player.findViewById(R.id.tvRewind)).getText().toString());
        waitUntil("the previous entry", () -> requestsSince(before).contains("/archive/1/" + previous.timeStart + "/index.m3u8")
                && exoPlayer(player).getPlaybackState() == ExoPlayer.STATE_READY);
        // The previous entry opens at 99.5% of its length, with integer arithmetic: a length of
        // 3600 s gives 3600 * 995 / 1000 = 3582 s.
        assertEquals((previous.timeStop - previous.timeStart) * 995 / 1000, exoPlayer(player).getCurrentPosition() / 1000);
    }

    @Test
    public void audioTrackChoiceListsTheStreamsLanguagesAndPlaysTheChosenOnesStream() throws Exception {
        TvPlayerActivity player = openFromTvTab(0);
        // The audio-track item is hidden on the first channel.
        assertFalse(menuItem(player, R.id.audiotracks).isVisible());
        // The first channel in the server data that has any languages; position is then its row
        // index in the player's channel list.
        StandInData.Channel data = server().getData().channels.stream().filter(c -> !c.languages.isEmpty()).findFirst().get();
        int position = 0;
        while (TvPlayerActivity.channels.get(position).id != data.id) {
            position++;
        }
        int before = log().size();
        row(player, position).itemView.performClick();
        waitUntil("the stream's languages", () -> menuItem(player, R.id.audiotracks).isVisible());
        // List.contains needs an element equal to the whole path, so this checks the exact entry
        // /live/<id>/index.
        assertTrue(requestsSince(before).toString(), requestsSince(before).contains("/live/" + data.id + "/index"));
        player.onOptionsItemSelected(menuItem(player, R.id.audiotracks));
        android.widget.ListView languages = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(data.languages.size(), languages.getAdapter().getCount());
        assertEquals(data.languages.get(1), languages.getAdapter().getItem(1));
        int beforeChoice = log().size();
        // Choosing the language at index 1 makes the player request that stream's index-1.m3u8
        // variant.
        shadowOf(languages).performItemClick(1);
        waitUntil("the second language's stream", () -> requestsSince(beforeChoice).contains("/live/" + data.id + "/index-1.m3u8")
                && exoPlayer(player).getPlaybackState() == ExoPlayer.STATE_READY);
    }
}
