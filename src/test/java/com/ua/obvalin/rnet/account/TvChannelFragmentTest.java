/*
 * Exercises TvChannelFragment, the TV tab of MainActivity, under Robolectric against the
 * in-process server: category order, channel rows with the programme on air, tariff colouring and
 * icons, the user's own reorderable list, the catch-up dialog, the menu and the players each tap
 * opens, plus a few pure rules of ChannelApi and TimeApi. Each screen test signs in and calls
 * openTvTab, which turns the pager to page 1 and polls the main looper until the list, the server
 * time and the category bar are ready. State kept in static fields of TvPlayerActivity (channel
 * cache, server time, channels, favourites, catch-up programmes) outlives a test, so freshProcess
 * resets the cache and time first. The tall screen lays out every row, so rows are read by
 * position without scrolling, and RecordingSearchManager replaces SearchManager to record the
 * search started.
 */
package com.ua.obvalin.rnet.account;

import static com.ua.obvalin.rnet.StandInTestSupport.nextStartedActivity;
import static com.ua.obvalin.rnet.StandInTestSupport.runFor;
import static com.ua.obvalin.rnet.StandInTestSupport.server;
import static com.ua.obvalin.rnet.StandInTestSupport.signIn;
import static com.ua.obvalin.rnet.StandInTestSupport.texts;
import static com.ua.obvalin.rnet.StandInTestSupport.waitForActivity;
import static com.ua.obvalin.rnet.StandInTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ua.obvalin.rnet.MainApplication;
import com.ua.obvalin.rnet.activities.SearchActivity;
import com.ua.obvalin.rnet.activities.common.EpgActivity;
import com.ua.obvalin.rnet.activities.common.MainActivity;
import com.ua.obvalin.rnet.activities.mariupol.MariupolTvPlayerActivity;
import com.ua.obvalin.rnet.activities.ott.TvPlayerActivity;
import com.ua.obvalin.rnet.api2.ChannelApi;
import com.ua.obvalin.rnet.api2.TimeApi;
import com.ua.obvalin.rnetmplayer.R;
import com.ua.obvalin.tv_client.proto.ChannelProto;
import com.ua.obvalin.tv_client.proto.UserChannels;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSearchManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import server.StandInData;

/**
 * The TV tab as a user reaches it: signed in, the main screen's pager turned to page 1, against
 * the backend stand-in. The screen is tall enough for every channel row to be laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1000dp-port", shadows = TvChannelFragmentTest.RecordingSearchManager.class)
public class TvChannelFragmentTest {

    /**
     * Without this reset a test would find the previous test's cache, and openTvTab's wait on
     * serverTime > 0 would pass at once.
     */
    @Before
    public void freshProcess() {
        // A new process starts without the channel cache and the server time.
        TvPlayerActivity.channelCache = new SparseArray<>();
        TvPlayerActivity.serverTime = 0;
    }

    @Test
    public void tvTabShowsCategoriesInOrderAndChannelRowsWithTheProgrammeOnAir() throws Exception {
        MainActivity main = signIn("standin-device-1");
        TvChannelFragment tv = openTvTab(main);

        assertEquals(Arrays.asList("Загальні", "Новини", "Кіно", "Дитячі", "Мої канали"), rowTexts(categoryBar(tv)));
        // The fetched server time has to be within a minute of the wall clock.
        long time = TvPlayerActivity.serverTime;
        assertTrue(Math.abs(time - System.currentTimeMillis() / 1000) < 60);
        RecyclerView list = channelList(tv);
        List<String> expected = new ArrayList<>();
        for (StandInData.Channel channel : server().getData().channels) {
            // The programme on air is the time's slot number modulo the programme count; with a
            // 1800 s slot, 4 programmes and time 9000, 9000 / 1800 = 5 and 5 % 4 = 1, the second
            // programme.
            expected.add(channel.name + "|" + channel.programmes.get((int) (time / channel.slot % channel.programmes.size())));
        }
        assertEquals(expected, rowTexts(list));

        // Blue marks a channel in the tariff and light gray one outside it.
        int blue = ContextCompat.getColor(main, R.color.blue);
        int lightGray = ContextCompat.getColor(main, R.color.lightGray);
        // Перший: available, with catch-up; Кіноклуб: available, no catch-up; Прем'єра HD: not in the tariff
        assertEquals(blue, name(list, 0).getCurrentTextColor());
        assertEquals(View.VISIBLE, timeshiftIcon(list, 0).getVisibility());
        // Compares the resource the drawable was created from, which tells the catch-up icon apart
        // from the lock icon.
        assertEquals(R.drawable.timeshift_icon_black, shadowOf(timeshiftIcon(list, 0).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.timeshift_zone).getVisibility());
        assertEquals(blue, name(list, 2).getCurrentTextColor());
        assertEquals(View.GONE, timeshiftIcon(list, 2).getVisibility());
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.timeshift_zone).getVisibility());
        assertEquals(lightGray, name(list, 7).getCurrentTextColor());
        // on this flavour, with partner 0, it shows the icon of the tariff that has it
        waitUntil("the tariff icon", () -> timeshiftIcon(list, 7).getVisibility() == View.VISIBLE);

        // Leaving and coming back fetches the server time again at once.
        TvPlayerActivity.serverTime = 0;
        // Instrumentation runs the pause and resume callbacks directly on the activity.
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(main);
        // While paused for 300 ms the time stays 0, so nothing is fetched in the background.
        runFor(300);
        assertEquals(0, TvPlayerActivity.serverTime);
        instrumentation.callActivityOnResume(main);
        // Resuming fetches the time again without waiting for a periodic refresh.
        waitUntil("the server time", () -> TvPlayerActivity.serverTime > 0);
    }

    @Test
    public void tappingACategoryShowsItsChannelsAlsoWhenTheTabOpensAgainFromTheCache() throws Exception {
        // The first sign-in builds the channel cache that the second one below reuses.
        List<String> firstNames = names(channelList(openTvTab(signIn("standin-device-1"))));
        // signed in again in the same process: the channel cache is built, the lighter list is asked for,
        // and a category tapped while that list is on its way is not taken
        server().alterReplies("TvServerService/GetChannels", reply -> reply.setHeadersDelay(5, TimeUnit.SECONDS));
        MainActivity main;
        try {
            main = signIn("standin-device-1");
            // Found directly, not through openTvTab, whose wait would block on the channel list
            // that is delayed 5 seconds.
            TvChannelFragment early = (TvChannelFragment) main.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof TvChannelFragment).findFirst().get();
            waitUntil("the categories", () -> categoryBar(early).getChildCount() > 0);
            // Tapped while the delayed GetChannels reply is still on its way.
            tapCategory(early, "Новини");
        } finally {
            // Only the override is cleared; the delayed reply still arrives later.
            server().alterReplies(null, null);
        }
        TvChannelFragment tv = openTvTab(main);
        // The tap before the list arrived was not taken, so the full list of the first sign-in is
        // shown.
        assertEquals(firstNames, names(channelList(tv)));
        // the lighter list has no guide: the programmes on air come from the cache
        for (String row : rowTexts(channelList(tv))) {
            // Every row has exactly two fields, the name and the programme from the cache.
            assertEquals(row, 2, row.split("\\|").length);
        }

        tapCategory(tv, "Кіно");
        waitUntil("the category's channels", () -> names(channelList(tv)).equals(Arrays.asList("Кіноклуб", "Історія", "Прем'єра HD")));
        assertTrue(categoryRow(tv, "Кіно").isSelected());
        assertFalse(categoryRow(tv, "Загальні").isSelected());
        // Only the user's own list gets an item decoration, the ItemTouchHelper that touchCallback
        // reads.
        assertEquals(0, channelList(tv).getItemDecorationCount());

        // the cells of the categories with an icon are used again: a category without one shows none
        tapCategory(tv, "Мої канали");
        idle(Duration.ofMillis(500));
        assertTrue(categoryRow(tv, "Мої канали").isSelected());
        // A reused cell drops the image of the category it showed before.
        assertNull(((ImageView) categoryRow(tv, "Мої канали").findViewById(R.id.category_image)).getDrawable());
    }

    @Test
    public void ownListLoadsInTheUsersOrderAndSavesDragsAndSwipesThreeSecondsAfterTheLast() throws Exception {
        MainActivity main = signIn("standin-device-1");
        TvChannelFragment tv = openTvTab(main);
        String token = ((MainApplication) main.getApplicationContext()).getAuthToken();
        // Read first so finally can put the user's saved order back.
        List<Integer> before = savedOrder(token);
        try {
            // Ids 6, 1, 2, 5 are shown as Історія, Перший, Новини 24, Спорт 1, as the wait below
            // expects.
            saveOrder(token, Arrays.asList(6, 1, 2, 5));

            tapCategory(tv, "Мої канали");
            RecyclerView list = channelList(tv);
            waitUntil("the user's list", () -> names(list).equals(Arrays.asList("Історія", "Перший", "Новини 24", "Спорт 1")));

            // The callback is what a drag or swipe calls, so moves are driven without touch
            // events.
            ItemTouchHelper.Callback callback = touchCallback(list);
            // Moving row 0 to 2 gives Перший, Новини 24, Історія, Спорт 1.
            callback.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(2));
            // Two seconds is under the three-second delay, so nothing is saved yet.
            idle(Duration.ofSeconds(2));
            // the moved row, and the row it moved up, open the channels they show now
            drainStartedActivities();
            row(list, 2).performClick();
            // Row 2 now shows Історія, and its selectedChannel index points at Історія in
            // TvPlayerActivity.channels.
            assertEquals("Історія", TvPlayerActivity.channels.get(nextStartedActivity().getIntExtra("selectedChannel", -1)).name);
            row(list, 1).findViewById(R.id.timeshift_zone).performClick();
            // Catch-up entry ids carry the channel id times 100000, so 2 means row 1 now opens
            // Новини 24.
            assertEquals(2, TvPlayerActivity.timeshiftPrograms.get(0).id / 100000);
            ShadowDialog.getLatestDialog().dismiss();
            // Swiping row 3 away removes Спорт 1 (id 5).
            callback.onSwiped(list.findViewHolderForAdapterPosition(3), ItemTouchHelper.START);
            idle(Duration.ofSeconds(2));
            assertEquals(Arrays.asList("Перший", "Новини 24", "Історія"), names(list));
            // Two seconds after the swipe the old order is still saved: each change restarts the
            // three-second delay.
            assertEquals(Arrays.asList(6, 1, 2, 5), savedOrder(token));

            // Now past three seconds since the swipe, so the save goes out.
            idle(Duration.ofMillis(1100));
            waitUntil("the new order at the stand-in", () -> savedOrder(token).equals(Arrays.asList(1, 2, 6)));
            // The saved order is also kept in TvPlayerActivity.favouriteChannels.
            assertEquals(Arrays.asList(1, 2, 6), TvPlayerActivity.favouriteChannels);
        } finally {
            saveOrder(token, before);
        }
    }

    @Test
    public void tappingAChannelOpensTheTvPlayerAtThatChannel() throws Exception {
        MainActivity main = signIn("standin-device-1");
        TvChannelFragment tv = openTvTab(main);
        // Drains the activities started during sign-in so nextStartedActivity returns this tap's.
        drainStartedActivities();

        row(channelList(tv), 4).performClick();

        Intent intent = nextStartedActivity();
        assertEquals(TvPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // Row 4 is Спорт 1, and epgId 0 opens it live rather than at an archive entry.
        assertEquals(4, intent.getIntExtra("selectedChannel", -1));
        assertEquals(0, intent.getIntExtra("epgId", -1));
        assertEquals("Спорт 1", TvPlayerActivity.channels.get(4).name);
    }

    @Test
    public void otherFlavourOpensItsOwnPlayerAndLocksChannelsOutsideTheTariff() throws Exception {
        // setServerUrl persists across tests, hence the reset in finally.
        server().setServerUrl("http://backend-a.example/");
        try {
            MainActivity main = signIn("standin-device-1");
            TvChannelFragment tv = openTvTab(main);
            drainStartedActivities();
            RecyclerView list = channelList(tv);

            assertEquals(View.VISIBLE, timeshiftIcon(list, 7).getVisibility());
            // On this flavour a channel outside the tariff shows a lock instead of a tariff icon.
            assertEquals(R.drawable.channel_lock_black, shadowOf(timeshiftIcon(list, 7).getDrawable()).getCreatedFromResId());

            row(list, 0).performClick();
            Intent intent = nextStartedActivity();
            assertEquals(MariupolTvPlayerActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(0, intent.getIntExtra("selectedChannel", -1));
        } finally {
            server().setServerUrl("http://tv-server.example/");
        }
    }

    @Test
    public void catchUpDialogListsTheArchiveWithinTheWindowAndOpensThePlayerAtTheChosenEntry() throws Exception {
        MainActivity main = signIn("standin-device-1");
        TvChannelFragment tv = openTvTab(main);
        drainStartedActivities();
        RecyclerView list = channelList(tv);
        long time = TvPlayerActivity.serverTime;

        // Новини 24: half-hour programmes, three days of catch-up
        row(list, 1).findViewById(R.id.timeshift_zone).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RecyclerView archive = dialog.findViewById(R.id.timeshift_portrait);
        idle(Duration.ofMillis(100));
        int inWindow = 0;
        // Counts half-hour slots starting after the window opens and ending before now; for time =
        // 260100, slots 1 to 143 qualify, slot 0 starting at 0 does not, slot 144 ending at 261000
        // does not: 143 entries.
        for (long slot = (time - 3 * 86400) / 1800 - 1; slot <= time / 1800; slot++) {
            if (slot * 1800 > time - 3 * 86400 && (slot + 1) * 1800 < time) {
                inWindow++;
            }
        }
        assertEquals(inWindow, archive.getAdapter().getItemCount());
        // Start of the last complete slot; for time = 260100 that is 143 * 1800 = 257400.
        long last = (time / 1800 - 1) * 1800;
        View lastRow = archive.getLayoutManager().findViewByPosition(inWindow - 1);
        // The row shows the formatted start and the programme at slot % 4, since this channel has
        // four programmes.
        assertEquals(Arrays.asList(TimeApi.formatWeekdayDateTime(last),
                server().getData().channels.get(1).programmes.get((int) (last / 1800 % 4))), texts(lastRow));

        lastRow.performClick();
        // Lets the posted work run that closes the dialog and starts the player.
        idle(Duration.ofMillis(400));
        Intent intent = nextStartedActivity();
        assertEquals(TvPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("selectedChannel", -1));
        // epgId is channel id 2 times 100000 plus the slot number modulo 100000; slot 143 gives
        // 200143.
        assertEquals(2 * 100000 + (int) (last / 1800 % 100000), intent.getIntExtra("epgId", -1));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void menuOpensTheProgrammeGuideAndSearch() throws Exception {
        MainActivity main = signIn("standin-device-1");
        openTvTab(main);
        drainStartedActivities();

        Menu menu = ((Toolbar) main.findViewById(R.id.tool_bar)).getMenu();
        assertTrue(menu.findItem(R.id.epg).isVisible());
        menu.performIdentifierAction(R.id.epg, 0);
        EpgActivity epg = waitForActivity(EpgActivity.class);
        List<String> rows = texts(epg.getWindow().getDecorView());
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Перший", "Новини 24", "Прем'єра HD")));
        ListView channels = (ListView) ((ViewGroup) epg.findViewById(android.R.id.content)).getChildAt(0);
        // Taps the second row of the guide's channel list, Новини 24.
        channels.performItemClick(channels.getChildAt(1), 1, 1);
        EpgActivity guide = waitForActivity(EpgActivity.class);
        assertEquals("Новини 24", guide.getTitle().toString());
        // the guide starts with the first record the stand-in sends: three days back, half-hour slots
        long first = (TvPlayerActivity.serverTime - 3 * 86400) / 1800;
        ListView programmes = (ListView) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
        // The guide line is the time of day, two spaces and the programme text.
        assertEquals(TimeApi.formatTimeOfDay(first * 1800) + "  " + server().getData().channels.get(1).programmes.get((int) (first % 4)),
                programmes.getItemAtPosition(0));

        // pinned to the action bar on a screen smaller than xlarge in portrait
        assertTrue(((MenuItemImpl) menu.findItem(R.id.search)).requiresActionButton());
        // Cleared so the assertion below sees only this start.
        RecordingSearchManager.started = null;
        menu.performIdentifierAction(R.id.search, 0);
        // The search is started with the activity's own component.
        assertEquals(main.getComponentName(), RecordingSearchManager.started);
        // the system's search dialog then hands the query to the app's searchable activity
        Bundle metaData = main.getPackageManager().getApplicationInfo(main.getPackageName(), PackageManager.GET_META_DATA).metaData;
        assertEquals(SearchActivity.class.getName(), metaData.getString("android.app.default_searchable"));
    }

    /** Records the search the activity starts; the system's search dialog is not part of Robolectric. */
    @Implements(SearchManager.class)
    public static class RecordingSearchManager extends ShadowSearchManager {
        /**
         * Static so the test can read it after the menu action; tests reset it before use.
         */
        static ComponentName started;

        @Implementation
        protected void startSearch(String initialQuery, boolean selectInitialQuery, ComponentName launchActivity,
                Bundle appSearchData, boolean globalSearch) {
            started = launchActivity;
        }
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void catchUpWindowHoldsOnlyProgrammesEndedWithinIt() {
        // With server time 1000 and a 300 s window: 800–900 lies inside, 600–900 starts before
        // 700, 950–1100 has not ended, and a zero window holds nothing.
        TvPlayerActivity.serverTime = 1000;
        assertTrue(ChannelApi.isWithinCatchup(new ChannelApi.EpgEntry(1, "a", 800, 900), 300));
        assertFalse(ChannelApi.isWithinCatchup(new ChannelApi.EpgEntry(2, "b", 600, 900), 300));
        assertFalse(ChannelApi.isWithinCatchup(new ChannelApi.EpgEntry(3, "c", 950, 1100), 300));
        assertFalse(ChannelApi.isWithinCatchup(new ChannelApi.EpgEntry(4, "d", 800, 900), 0));
    }

    @Test
    public void everyProgrammeOfTheGuideReachesTheChannel() {
        ChannelProto.Channel channel = ChannelProto.Channel.newBuilder().setId(7).setName("Музика")
                .addEpg(ChannelProto.EpgRecord.newBuilder().setId(71).setText("Хіт-парад").setTimeStart(0).setTimeStop(3600))
                .addEpg(ChannelProto.EpgRecord.newBuilder().setId(72).setText("Концерт").setTimeStart(3600).setTimeStop(7200))
                .build();
        // Both conversions keep every guide record of the channel, keyed by record id in the order
        // given.
        assertEquals(Arrays.asList(71, 72), new ArrayList<>(ChannelApi.toChannelSparseArray(Collections.singletonList(channel)).get(7).epgMap.keySet()));
        assertEquals(Arrays.asList(71, 72), new ArrayList<>(ChannelApi.toChannelList(Collections.singletonList(channel)).get(0).epgMap.keySet()));
    }

    @Test
    public void weekdayIsCapitalisedOnlyAtTheStart() {
        // Tuesday 2 January 2024, noon UTC: "вівторок" has a second "в"
        long tuesday = 1704196800L;
        // The actual string is the assertion message, so a failure shows what was formatted.
        assertTrue(TimeApi.formatWeekdayDateTime(tuesday), TimeApi.formatWeekdayDateTime(tuesday).startsWith("Вівторок, 02.01.24 - "));
        assertEquals("Вівторок, 02.01", TimeApi.formatWeekdayDate(tuesday));
    }

    // ---------------------------------------------------------------- the screen

    private static TvChannelFragment openTvTab(MainActivity main) throws Exception {
        // The pager is turned through the activity's viewPager field.
        main.viewPager.setCurrentItem(1);
        TvChannelFragment tv = null;
        // The last TvChannelFragment in the manager is taken.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TvChannelFragment) {
                tv = (TvChannelFragment) fragment;
            }
        }
        final TvChannelFragment fragment = tv;
        waitUntil("the channel list and the server time", () -> {
            // Idling inside the poll lets the main looper run the posted loads; ready means rows
            // laid out, time fetched and the bar enabled.
            idle(Duration.ofMillis(20));
            return channelList(fragment).getChildCount() > 0 && TvPlayerActivity.serverTime > 0
                    && categoryBar(fragment).isEnabled();
        });
        // A further 100 ms lets the rows finish binding before the test reads them.
        idle(Duration.ofMillis(100));
        return fragment;
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static void drainStartedActivities() {
        // Empties the queue of started activities; the loop has no body.
        while (nextStartedActivity() != null) {
            // only what the tab starts from here on counts
        }
    }

    private static RecyclerView channelList(TvChannelFragment tv) {
        return tv.getView().findViewById(R.id.channel_recycler_view);
    }

    private static RecyclerView categoryBar(TvChannelFragment tv) {
        return tv.getView().findViewById(R.id.category_recycler_view);
    }

    private static View row(RecyclerView list, int position) {
        // No scrolling: this relies on the tall screen having laid out the row, and returns null
        // otherwise.
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static TextView name(RecyclerView list, int position) {
        return row(list, position).findViewById(R.id.channel_name);
    }

    private static ImageView timeshiftIcon(RecyclerView list, int position) {
        return row(list, position).findViewById(R.id.timeshift_icon);
    }

    private static List<String> rowTexts(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(String.join("|", texts(row(list, i))));
        }
        return rows;
    }

    private static List<String> names(RecyclerView list) {
        // Idles first so pending changes are laid out; a row not laid out gives null, so a
        // comparison fails instead of crashing.
        idle(Duration.ofMillis(20));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            names.add(row == null ? null : ((TextView) row.findViewById(R.id.channel_name)).getText().toString());
        }
        return names;
    }

    private static View categoryRow(TvChannelFragment tv, String caption) {
        RecyclerView bar = categoryBar(tv);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Searches the laid-out children by their caption text.
            if (texts(bar.getChildAt(i)).contains(caption)) {
                return bar.getChildAt(i);
            }
        }
        throw new AssertionError("no category " + caption);
    }

    private static void tapCategory(TvChannelFragment tv, String caption) {
        categoryRow(tv, caption).performClick();
        idle(Duration.ofMillis(20));
    }

    private static ItemTouchHelper.Callback touchCallback(RecyclerView list) throws Exception {
        // The ItemTouchHelper is expected as the first decoration; its callback is in the private
        // field mCallback.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        return (ItemTouchHelper.Callback) callback.get(helper);
    }

    // ---------------------------------------------------------------- the user's list at the stand-in

    private static List<Integer> savedOrder(String token) {
        try {
            // Reads the order saved on the server, not the one shown on screen.
            return ChannelApi.getUserChannelService().getUserChannel(ChannelApi.buildUserChannelRequest(token, false))
                    .execute().body().getData().getChannelIdList();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void saveOrder(String token, List<Integer> ids) throws Exception {
        // Replaces the saved list with these ids in this order.
        UserChannels.SetUserChannelRequest request = ChannelApi.buildSetUserChannelRequest(token, ChannelApi.buildUserChannelData(ids), false);
        ChannelApi.getSetUserChannelService().setUserChannel(request).execute();
    }
}
