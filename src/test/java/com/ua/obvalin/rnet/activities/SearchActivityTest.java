/*
 * Robolectric tests drive SearchActivity with an ACTION_SEARCH intent after a sign-in through the
 * shared test helpers, then read the movie, channel and EPG rows off the inflated views.
 * signInWithChannels fills the static TvPlayerActivity.channelCache that search results are built
 * from. search builds and sets up the activity, then waits until the rows are filled. The EPG
 * helpers unwrap the sticky-header view to its inner ListView, so entries can be read and tapped
 * by adapter position. The tests share static state (channelCache, channels, serverTime) and the
 * answers configured through server(), so each test resets what it relies on.
 */
package com.ua.obvalin.rnet.activities;

import static com.ua.obvalin.rnet.StandInTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ua.obvalin.rnet.activities.mariupol.MariupolMovieActivity;
import com.ua.obvalin.rnet.activities.mariupol.MariupolTvPlayerActivity;
import com.ua.obvalin.rnet.activities.ott.OTTMovieActivity;
import com.ua.obvalin.rnet.activities.ott.TvPlayerActivity;
import com.ua.obvalin.rnet.api2.ChannelApi;
import com.ua.obvalin.rnet.api2.TimeApi;
import com.ua.obvalin.rnetmplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.WrapperView;

/**
 * The search screen as a user runs it: the search action delivers ACTION_SEARCH with the query to
 * SearchActivity after sign-in, against the backend stand-in (the "tv-server" flavour it answers
 * by default).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /** Signs in and waits for the channel cache the TV tab builds, as a user would see it. */
    private static void signInWithChannels(String device) throws Exception {
        // The cache is static and outlives each test; without clearing it, the wait below could
        // pass on channels loaded by an earlier sign-in.
        TvPlayerActivity.channelCache.clear(); // the last test's
        signIn(device);
        // Polls until the TV tab opened by the sign-in has stored at least one channel, since the
        // channel and EPG hits are looked up in this cache.
        waitUntil("the channel cache", () -> TvPlayerActivity.channelCache.size() > 0);
    }

    /** What onSearchRequested delivers: ACTION_SEARCH with the query. */
    private static SearchActivity search(String query) throws Exception {
        // Built the way the system search delivers it: an explicit component plus the query under
        // SearchManager.QUERY.
        Intent intent = new Intent(Intent.ACTION_SEARCH)
                .setClass(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra(SearchManager.QUERY, query);
        // setup() runs the activity through create, start and resume, so the query has already
        // been handled when the waits below begin.
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // The wait is skipped for an empty query, which the history test expects to start no
        // lookup.
        if (!query.isEmpty()) {
            // All three conditions must hold together, so the assertions only run once both
            // loaders are gone and the EPG channel strip has been given its adapter.
            waitUntil("the search rows", () -> activity.findViewById(R.id.movies_loader).getVisibility() != View.VISIBLE
                    && activity.findViewById(R.id.channels_loader).getVisibility() != View.VISIBLE
                    && ((RecyclerView) activity.findViewById(R.id.channels_for_epg)).getAdapter() != null);
        }
        return activity;
    }

    private static String text(SearchActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static RecyclerView row(SearchActivity activity, int id) {
        return (RecyclerView) activity.findViewById(id);
    }

    private static ListView epgList(SearchActivity activity) {
        // The sticky-header view wraps a plain ListView; adapter positions, child rows and item
        // clicks all go through that inner list.
        return ((ExpandableStickyListHeadersListView) activity.findViewById(R.id.epg)).getWrappedList();
    }

    private static List<ChannelApi.EpgEntry> epgEntries(SearchActivity activity) {
        List<ChannelApi.EpgEntry> entries = new ArrayList<>();
        // The wrapped adapter's getItem yields EpgEntry objects in display order, so an index in
        // this list is also the click position used by tapEpgEntry.
        ListAdapter adapter = epgList(activity).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            entries.add((ChannelApi.EpgEntry) adapter.getItem(i));
        }
        return entries;
    }

    /** Taps the EPG row of the entry and answers the dialog it may open with OK. */
    private static Intent tapEpgEntry(SearchActivity activity, ChannelApi.EpgEntry entry, boolean confirm) {
        ListView list = epgList(activity);
        // indexOf relies on EpgEntry equality with the objects the adapter holds.
        int position = epgEntries(activity).indexOf(entry);
        // The row view is built fresh from the adapter rather than taken from the visible
        // children, so entries scrolled off screen can still be tapped.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        if (confirm) {
            // Only the most recent dialog is checked, so the tap must be what opened it.
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Draining the main looper lets the positive button's handler start the next activity
            // before it is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // For a future programme no activity starts, and the test below expects null here.
        return nextStartedActivity();
    }

    @Test
    public void aQueryFillsTheChannelAndEpgRowsGroupedByChannelAndDay() throws Exception {
        signInWithChannels("standin-device-1");
        SearchActivity activity = search("Новини");

        assertEquals(activity.getString(R.string.search_on_query) + " \"Новини\"", text(activity, R.id.query));
        // no movie matches: the row shows its empty text under a header without a count
        assertEquals(activity.getString(R.string.mediaportal), text(activity, R.id.movie_header_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_movies_search).getVisibility());
        // the channel comes from the cache
        assertEquals(activity.getString(R.string.tv) + " ( 1 )", text(activity, R.id.channel_header_text));
        assertEquals(1, row(activity, R.id.channels).getAdapter().getItemCount());
        assertTrue(texts(row(activity, R.id.channels)).contains("Новини 24"));
        // EPG hits: one strip entry per channel, the list of the first one, days as headers
        List<String> strip = texts(row(activity, R.id.channels_for_epg));
        assertTrue(strip.toString(), strip.containsAll(List.of("Перший", "Новини 24")) && strip.size() == 2);
        List<ChannelApi.EpgEntry> entries = epgEntries(activity);
        assertFalse(entries.isEmpty());
        // the header counts every hit found in the cache: the programmes of the last day and to come
        int hits = 0;
        for (int i = 0; i < TvPlayerActivity.channelCache.size(); i++) {
            ChannelApi.Channel channel = TvPlayerActivity.channelCache.valueAt(i);
            // Channels without an EPG map add nothing to the count.
            for (ChannelApi.EpgEntry entry : channel.epgMap == null ? List.<ChannelApi.EpgEntry>of() : channel.epgMap.values()) {
                hits += entry.text.toLowerCase().contains("новини") && entry.timeStop > TvPlayerActivity.serverTime - 86400 ? 1 : 0;
            }
        }
        assertEquals(activity.getString(R.string.epg) + " ( " + hits + " )", text(activity, R.id.epg_header_text));
        List<String> shown = texts(activity.findViewById(R.id.epg));
        for (ChannelApi.EpgEntry entry : entries) {
            assertTrue(entry.text, entry.text.toLowerCase().contains("новини"));
            // Each entry's weekday-date text must appear among the texts shown, which proves the
            // day headers are rendered.
            assertTrue(shown.contains(TimeApi.formatWeekdayDate(entry.timeStart)));
        }
        // At least two distinct day labels show that the hits span more than one day.
        assertTrue(entries.stream().map(e -> TimeApi.formatWeekdayDate(e.timeStart)).distinct().count() >= 2);

        // a day's header collapses its entries and expands them again
        ExpandableStickyListHeadersListView list = (ExpandableStickyListHeadersListView) activity.findViewById(R.id.epg);
        // Child 0 is a WrapperView that pairs the first day header with its first item.
        WrapperView first = (WrapperView) epgList(activity).getChildAt(0);
        // The header id of position 0 is the key isHeaderCollapsed takes for that day.
        long day = ((StickyListHeadersAdapter) list.getAdapter()).getHeaderId(0);
        first.getHeader().performClick();
        // The clock is advanced 500 ms so any delayed work from the header click has run before
        // the visibility checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(list.isHeaderCollapsed(day));
        assertEquals(View.GONE, first.getItem().getVisibility());
        first.getHeader().performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(list.isHeaderCollapsed(day));
        assertEquals(View.VISIBLE, first.getItem().getVisibility());
    }

    @Test
    public void moviesComeFromTheMovieServerForPartnerZeroWithoutOwnerTwoAndOpenTheirPage() throws Exception {
        signInWithChannels("standin-device-1");
        // "на" finds "Космічна пошта" (owner 2, dropped) and "Смішна історія"
        SearchActivity activity = search("на");

        // With a count, the movie header ends in " ) " with a trailing space.
        assertEquals(activity.getString(R.string.mediaportal) + " ( 1 ) ", text(activity, R.id.movie_header_text));
        RecyclerView movies = row(activity, R.id.movies);
        assertEquals(1, movies.getAdapter().getItemCount());
        assertTrue(texts(movies).contains("Смішна історія"));

        // Child 0 is the only movie left after filtering, so this opens "Смішна історія".
        movies.getChildAt(0).performClick();
        OTTMovieActivity page = waitForActivity(OTTMovieActivity.class);
        assertEquals("Смішна історія", ((TextView) page.findViewById(R.id.movie_title)).getText().toString());
    }

    @Test
    public void moviesComeFromTheMediaServerForOtherPartnersAndOpenTheirPage() throws Exception {
        // A different device id selects an account that the movie lookup takes down the
        // media-server path.
        signInWithChannels("standin-device-2");
        SearchActivity activity = search("до");

        assertEquals(activity.getString(R.string.mediaportal) + " ( 1 ) ", text(activity, R.id.movie_header_text));
        RecyclerView movies = row(activity, R.id.movies);
        assertTrue(texts(movies).contains("Дорога додому"));

        movies.getChildAt(0).performClick();
        Intent intent = nextStartedActivity();
        assertEquals(MariupolMovieActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent carries the movie id and its owners list, which the movie page reads.
        assertEquals(102, intent.getIntExtra("id", 0));
        assertEquals(List.of(1), intent.getSerializableExtra("owners"));
    }

    @Test
    public void inTheMovieServerFlavourChannelsComeFromAChannelListRequestWithoutACacheAndOpenTheTvPlayer() throws Exception {
        // The changed URL is only in effect while signing in; finally restores the default from
        // the server data even if the sign-in throws, so later requests in this test and other
        // tests are unaffected.
        server().setServerUrl("http://backend-a.example/");
        try {
            signInWithChannels("standin-device-1");
        } finally {
            server().setServerUrl(server().getData().serverUrl);
        }
        // Clearing after the sign-in forces the search to fetch channels by request and leaves no
        // cached EPG to match.
        TvPlayerActivity.channelCache.clear();
        SearchActivity activity = search("Новини");

        // this flavour has no movie lookup in search: the row's loader goes, no movie shows
        assertEquals(View.GONE, activity.findViewById(R.id.movies_loader).getVisibility());
        assertNull(row(activity, R.id.movies).getAdapter());
        RecyclerView channels = row(activity, R.id.channels);
        assertTrue(texts(channels).contains("Новини 24"));
        // without the cache no EPG hit can be placed
        assertEquals(activity.getString(R.string.epg), text(activity, R.id.epg_header_text));

        channels.getChildAt(0).performClick();
        Intent intent = nextStartedActivity();
        assertEquals(MariupolTvPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // epgId 0 with index 0 means the first entry of the static channels list plays live.
        assertEquals(0, intent.getIntExtra("epgId", -1));
        assertEquals(0, intent.getIntExtra("selectedChannel", -1));
        // The search rewrites TvPlayerActivity.channels so that the found channel is at index 0.
        assertEquals("Новини 24", TvPlayerActivity.channels.get(0).name);
    }

    @Test
    public void epgEntriesOpenTheArchiveOrLiveOrTellWhenTheyAreOn() throws Exception {
        signInWithChannels("standin-device-1");
        // every programme of "Перший" (seven days of catch-up) has an "о"
        SearchActivity activity = search("о");
        RecyclerView strip = row(activity, R.id.channels_for_epg);
        // Tapping the strip entry for "Перший" switches the EPG list to that channel's hits.
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (texts(strip.getChildAt(i)).contains("Перший")) {
                strip.getChildAt(i).performClick();
            }
        }
        // Draining the main looper applies the strip click before the entries are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<ChannelApi.EpgEntry> entries = epgEntries(activity);
        // Channel key 1 in the cache must hold every entry shown, so the list is a filtered view
        // of the cached EPG.
        assertTrue(TvPlayerActivity.channelCache.get(1).epgMap.values().containsAll(entries));
        long now = TvPlayerActivity.serverTime;
        // Entries are split by server time: ended before now, spanning now, and starting after
        // now. Each get() fails the test if that kind is missing.
        ChannelApi.EpgEntry past = entries.stream().filter(e -> e.timeStop < now).findFirst().get();
        ChannelApi.EpgEntry current = entries.stream().filter(e -> e.timeStart <= now && e.timeStop > now).findFirst().get();
        ChannelApi.EpgEntry future = entries.stream().filter(e -> e.timeStart > now).findFirst().get();

        // A past programme asks for confirmation, then opens the player on the archive with its
        // own EPG id.
        Intent archive = tapEpgEntry(activity, past, true);
        assertEquals(TvPlayerActivity.class.getName(), archive.getComponent().getClassName());
        assertEquals(past.id, archive.getIntExtra("epgId", -1));
        assertEquals("Перший", TvPlayerActivity.channels.get(archive.getIntExtra("selectedChannel", -1)).name);

        Intent live = tapEpgEntry(activity, current, true);
        // A current programme also confirms, but opens live with epgId 0.
        assertEquals(0, live.getIntExtra("epgId", -1));
        assertEquals("Перший", TvPlayerActivity.channels.get(live.getIntExtra("selectedChannel", -1)).name);
        // After the tap, the cache still maps this id to the same current entry.
        assertEquals(current, TvPlayerActivity.channelCache.get(1).epgMap.get(current.id));

        // A future programme opens no dialog and no activity and only shows a toast that names it.
        assertNull(tapEpgEntry(activity, future, false));
        String toast = ShadowToast.getTextOfLatestToast();
        assertNotNull(toast);
        assertTrue(toast, toast.contains(future.text) && toast.contains(activity.getString(R.string.tv_show)));
    }

    @Test
    public void recentQueriesAreSavedAndClearedAfterAskingAndAnEmptyQueryDoesNothing() throws Exception {
        signInWithChannels("standin-device-1");
        SearchActivity activity = search("Спорт");
        Uri suggestions = Uri.parse("content://SuggestionProvider/suggestions");
        // Saving goes through the content provider asynchronously, so the test polls until exactly
        // one row holds the query.
        waitUntil("the saved query", () -> count(suggestions, "Спорт") == 1);

        SearchActivity empty = search("");
        // Time is given for any pending work to run, so the checks below would see a lookup or a
        // saved row if either happened.
        runFor(500);
        assertEquals("", text(empty, R.id.query));
        assertEquals(empty.getString(R.string.tv), text(empty, R.id.channel_header_text));
        // An empty-string selection counts rows saved for the empty query; zero means it was not
        // stored.
        assertEquals(0, count(suggestions, ""));

        shadowOf(activity).clickMenuItem(R.id.clear_search_history);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button only closes the dialog and leaves the history intact.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, count(suggestions, "Спорт"));
        shadowOf(activity).clickMenuItem(R.id.clear_search_history);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A null query counts every row, so zero means the whole history was cleared.
        assertEquals(0, count(suggestions, null));
    }

    /**
     * Counts the provider's rows for one query, or all rows when query is null. A null cursor
     * yields -1, and try-with-resources closes the cursor otherwise.
     */
    private static int count(Uri uri, String query) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null,
                query == null ? null : "query = ?", query == null ? null : new String[]{query}, null)) {
            return cursor == null ? -1 : cursor.getCount();
        }
    }
}
