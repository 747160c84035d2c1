/*
 * Exercises the home tab of MainActivity under Robolectric: each test signs in against the server
 * from StandInTestSupport, waits for the movie and channel rows to fill, reads every cell as text
 * and clicks cells to check the activity or intent that follows. Tests may repoint the server URL
 * or patch its data before sign-in, and they undo the patch in a finally block once the rows are
 * captured, so later assertions and tests see the seeded data. freshState and stateBack reset
 * static caches that would otherwise carry over from one sign-in to the next. The helpers lay each
 * RecyclerView out at a fixed width so holders exist before they are looked up by adapter
 * position.
 */
package com.ua.obvalin.rnet.account;

import static com.ua.obvalin.rnet.StandInTestSupport.nextStartedActivity;
import static com.ua.obvalin.rnet.StandInTestSupport.server;
import static com.ua.obvalin.rnet.StandInTestSupport.signIn;
import static com.ua.obvalin.rnet.StandInTestSupport.waitForActivity;
import static com.ua.obvalin.rnet.StandInTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.ua.obvalin.rnet.AppUtils;
import com.ua.obvalin.rnet.StandInTestSupport;
import com.ua.obvalin.rnet.activities.SearchActivity;
import com.ua.obvalin.rnet.activities.common.MainActivity;
import com.ua.obvalin.rnet.activities.mariupol.MariupolMovieActivity;
import com.ua.obvalin.rnet.activities.mariupol.MariupolTvPlayerActivity;
import com.ua.obvalin.rnet.activities.ott.OTTMovieActivity;
import com.ua.obvalin.rnet.activities.ott.TvPlayerActivity;
import com.ua.obvalin.rnet.adapters.MoviePosterAdapter;
import com.ua.obvalin.rnet.api2.ChannelApi;
import com.ua.obvalin.rnetmplayer.R;
import com.ua.obvalin.tv_client.proto.BillingServer;
import com.ua.obvalin.tv_client.proto.ChannelProto;
import com.ua.obvalin.tv_client.proto.MovieServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import server.StandInData;

/**
 * The home tab as a user meets it: signed in through the launcher against the backend stand-in,
 * its two rows read off the screen and tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * Alternative server URLs a test can select with server().setServerUrl; stateBack puts back
     * whatever URL was active before the test.
     */
    private static final String BACKEND_A = "http://backend-a.example/";
    private static final String BACKEND_B = "http://backend-b.example/";
    /**
     * Device id passed to signIn by most tests; one test signs in with a second id to reach a
     * different account.
     */
    private static final String DEVICE = "standin-device-1";

    /**
     * Server URL captured before each test so stateBack can restore it even when the test changed
     * it or failed.
     */
    private String serverUrl;

    @Before
    public void freshState() throws Exception {
        serverUrl = server().getServerUrl();
        // what earlier sign-ins left behind in the app's statics
        TvPlayerActivity.channelCache = new SparseArray<>();
        // Cleared so the later size assertion on subscriptions reflects only the current sign-in.
        HomeFragment.subscriptions = null;
    }

    /**
     * Runs after every test, failing ones too; channelIds is reset because the billing test seeds
     * it with 99.
     */
    @After
    public void stateBack() throws Exception {
        server().setServerUrl(serverUrl);
        TvPlayerActivity.channelCache = new SparseArray<>();
        MainActivity.channelIds = new ArrayList<>();
    }

    @Test
    public void movieServerRowFollowsConfigurationOpensMoviesAndEndsInWatchAllTile() throws Exception {
        server().setServerUrl(BACKEND_A);
        // Genre 55 is put at index 0 of the server's genres so the test can check that the
        // fragment leaves it out of HomeFragment.genres.
        StandInData.Genre hidden = new StandInData.Genre();
        hidden.id = 55;
        hidden.title = "прихований";
        server().getData().movieServer.genres.add(0, hidden);
        // Movie 201 loses its poster URL so its cell has to fall back to the placeholder image.
        StandInData.Movie noPoster = movieServerMovie(201);
        String poster = noPoster.posterUrl;
        noPoster.posterUrl = null;
        MainActivity main;
        List<RecyclerView.ViewHolder> row;
        // The finally block restores the genre list and the poster URL as soon as the rows are
        // captured, even when sign-in or the wait fails.
        try {
            main = signIn(DEVICE);
            RecyclerView movies = homeView(main).findViewById(R.id.movies);
            // Polls until the adapter is a MoviePosterAdapter, the adapter type that the
            // movie-server branch of the home tab produces.
            waitUntil("movie row", () -> movies.getAdapter() instanceof MoviePosterAdapter);
            row = holders(movies);
        } finally {
            server().getData().movieServer.genres.remove(hidden);
            noPoster.posterUrl = poster;
        }
        // configuration first: its genres (without 55) and the subscriptions are kept
        List<String> genres = new ArrayList<>();
        for (MovieServer.Genre genre : HomeFragment.genres) {
            genres.add(genre.getTitle());
        }
        assertEquals(Arrays.asList("комедія", "драма", "фантастика", "серіали"), genres);
        assertEquals(3, HomeFragment.subscriptions.size());

        // recommended order, then the tile
        assertEquals(4, row.size());
        assertEquals(Arrays.asList("Хутір", "Серіали, Драма", "Рейтинг 8.00"), texts(row.get(0)));
        assertEquals(Arrays.asList("Місто світла", "Драма", "Рейтинг 7.40"), texts(row.get(1)));
        assertEquals("Космічна пошта", texts(row.get(2)).get(0));
        assertEquals(Collections.singletonList(main.getString(R.string.watch_all)), texts(row.get(3)));
        // 202 belongs to an owner the account's tariff lacks
        assertEquals(View.GONE, row.get(0).itemView.findViewById(R.id.not_available_movie_Layout).getVisibility());
        assertEquals(View.VISIBLE, row.get(2).itemView.findViewById(R.id.not_available_movie_Layout).getVisibility());
        // the image loader fills a poster; a movie without one gets the placeholder
        ImageView loaded = row.get(0).itemView.findViewById(R.id.iv_poster);
        // The loader works asynchronously, so this polls; any drawable whose bitmap is not the
        // placeholder's ends the wait, including one that is not a BitmapDrawable, since bitmap()
        // then yields null.
        waitUntil("poster", () -> loaded.getDrawable() != null && bitmap(loaded.getDrawable()) != placeholder(main));
        // Identity comparison against the placeholder bitmap, which shows that the poster-less
        // movie kept the no_poster drawable.
        assertSame(placeholder(main), bitmap(((ImageView) row.get(1).itemView.findViewById(R.id.iv_poster)).getDrawable()));

        // scrolled one cell at a time back from the tile, the tile's cell is reused for a movie
        RecyclerView movies = homeView(main).findViewById(R.id.movies);
        // One cell's width, taken from the tile after holders() laid the row out at full width.
        int cell = row.get(3).itemView.getWidth();
        // With the view cache at zero, a holder that scrolls off goes straight to the recycled
        // pool, so it can be rebound to another position.
        movies.setItemViewCacheSize(0);
        movies.scrollToPosition(3);
        // Laying the row out one cell wide keeps only one item on screen, so each scroll step
        // below swaps exactly one holder.
        layOut(movies, cell);
        RecyclerView.ViewHolder tile = movies.findViewHolderForAdapterPosition(3);
        movies.scrollBy(-cell, 0);
        movies.scrollBy(-cell, 0);
        // Two steps back from position 3 land on position 1, and by then the tile's holder has
        // been rebound to that movie; the text check shows no tile content remains in it.
        assertSame(tile, movies.findViewHolderForAdapterPosition(1));
        assertEquals(Arrays.asList("Місто світла", "Драма", "Рейтинг 7.40"), texts(tile));
        movies.scrollToPosition(0);
        // The holders from before the scroll may have been rebound, so the row is laid out again
        // at full width and read afresh.
        row = holders(movies);

        row.get(1).itemView.performClick();
        OTTMovieActivity page = waitForActivity(OTTMovieActivity.class);
        // The clicked cell hands its MovieServer.Movie to the page as the serializable "movie"
        // extra; id 201 is the cell at position 1.
        assertEquals(201, ((MovieServer.Movie) page.getIntent().getSerializableExtra("movie")).getId());
        assertTrue(StandInTestSupport.texts(page.getWindow().getDecorView()).contains("Місто світла"));

        row.get(3).itemView.performClick();
        // The tile switches the view pager to page 2 and sets the action bar title to the media
        // portal string instead of starting an activity.
        assertEquals(2, main.viewPager.getCurrentItem());
        assertEquals(main.getString(R.string.mediaportal), main.getSupportActionBar().getTitle().toString());
        waitUntil("media portal page", () -> fragment(main, MovieListFragment.class) != null);
    }

    @Test
    public void mediaServerRowKeepsRecommendedOrderAndMovieOpensItsPage() throws Exception {
        server().setServerUrl(BACKEND_B);
        // Movie 103 loses its poster URL; it is the cell at position 1, checked for the
        // placeholder below.
        StandInData.MediaMovie noPoster = mediaMovie(103);
        String poster = noPoster.posterUrl;
        noPoster.posterUrl = null;
        MainActivity main;
        List<RecyclerView.ViewHolder> row;
        try {
            main = signIn(DEVICE);
            RecyclerView movies = homeView(main).findViewById(R.id.movies);
            // Any adapter will do here, since this URL's row is filled by a different adapter type
            // from MoviePosterAdapter.
            waitUntil("movie row", () -> movies.getAdapter() != null);
            row = holders(movies);
        } finally {
            noPoster.posterUrl = poster;
        }
        assertEquals(3, row.size());
        assertEquals("Дорога додому", texts(row.get(0)).get(0));
        assertEquals("Зоряний кіт", texts(row.get(1)).get(0));
        assertEquals("Літо в селі", texts(row.get(2)).get(0));
        assertSame(placeholder(main), bitmap(((ImageView) row.get(1).itemView.findViewById(R.id.iv_poster)).getDrawable()));

        row.get(2).itemView.performClick();
        // Reading the started intent directly checks every extra the cell passes, before any page
        // is needed.
        Intent intent = nextStartedActivity();
        assertEquals(MariupolMovieActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(101, intent.getIntExtra("id", 0));
        assertTrue(intent.getBooleanExtra("available", false));
        assertEquals(Collections.singletonList(3), intent.getSerializableExtra("owners"));
        assertTrue(intent.getBooleanExtra("is_serial", false));
        assertEquals(Arrays.asList(1, 2), intent.getIntegerArrayListExtra("link_id_list"));
        assertEquals(Arrays.asList("SD", "HD"), intent.getStringArrayListExtra("link_title_list"));
        assertEquals("http://img.example/media/101.png", intent.getStringExtra("poster"));
        assertEquals(2015, intent.getIntExtra("year", 0));
        assertEquals("Україна", intent.getStringExtra("countries"));
        assertEquals("Комедія", intent.getStringExtra("genre"));
        assertEquals("1:35", intent.getStringExtra("duration"));
        assertEquals("Олена Бондар", intent.getStringExtra("director"));
        assertEquals("Іван Ткач\nОльга Мороз", intent.getStringExtra("actors"));
        // Float extras are compared with a tolerance of 0.001.
        assertEquals(7.2f, intent.getFloatExtra("rating", 0f), 0.001f);
        assertFalse(intent.getBooleanExtra("is_favorite", true));

        // one link in the first release: not a serial; no actors: no actors extra
        row.get(1).itemView.performClick();
        intent = nextStartedActivity();
        assertFalse(intent.getBooleanExtra("is_serial", true));
        assertEquals("Комедія Мультфільм", intent.getStringExtra("genre"));
        assertEquals("", intent.getStringExtra("poster"));
        assertFalse(intent.hasExtra("actors"));

        // This time the page is allowed to start, and its view must show the clicked title.
        row.get(0).itemView.performClick();
        MariupolMovieActivity page = waitForActivity(MariupolMovieActivity.class);
        assertTrue(StandInTestSupport.texts(page.getWindow().getDecorView()).contains("Дорога додому"));
    }

    @Test
    public void channelRowOpensStreamsAndBlockedChannels() throws Exception {
        // No setServerUrl call, so this test runs against the URL the server had before the test.
        MainActivity main = signIn(DEVICE);
        View home = homeView(main);
        RecyclerView channels = home.findViewById(R.id.channels);
        waitUntil("channel row", () -> channels.getAdapter().getItemCount() > 0);
        // no movie server on this flavour: the movie row stays empty and stops loading
        assertNull(((RecyclerView) home.findViewById(R.id.movies)).getAdapter());
        assertEquals(View.GONE, home.findViewById(R.id.movies_loader).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.channels_loader).getVisibility());

        // Four channels followed by the watch-all tile.
        List<RecyclerView.ViewHolder> row = holders(channels);
        List<String> names = new ArrayList<>();
        for (RecyclerView.ViewHolder holder : row) {
            names.add(texts(holder).get(0));
        }
        assertEquals(Arrays.asList("Перший", "Кіноклуб", "Спорт 1", "Прем'єра HD", main.getString(R.string.watch_all)), names);

        row.get(1).itemView.performClick();
        // The stream comes from the server asynchronously, so waitForStart polls for an intent
        // addressed to the player.
        Intent player = waitForStart(MariupolTvPlayerActivity.class);
        assertEquals("http://live.streaming.example:80/live/3/index.m3u8", player.getStringExtra("mediaUrl"));
        assertTrue(player.getIntExtra("streamId", 0) > 0);
        // selectedChannel is the cell's position in the row: the second cell gives 1.
        assertEquals(1, player.getIntExtra("selectedChannel", -1));
        // The player's static channel list holds the four channels and not the tile.
        assertEquals(4, TvPlayerActivity.channels.size());

        // channel 8 is in no package of the account's tariff
        row.get(3).itemView.performClick();
        // The blocked channel's intent is read straight away, with no waiting for a stream.
        player = nextStartedActivity();
        assertEquals(MariupolTvPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("blocked", player.getStringExtra("mediaUrl"));
        assertEquals(-128, player.getIntExtra("streamId", 0));
        assertEquals(3, player.getIntExtra("selectedChannel", -1));

        // "watch all" plays the first channel
        row.get(4).itemView.performClick();
        player = waitForStart(MariupolTvPlayerActivity.class);
        assertEquals("http://live.streaming.example:80/live/1/index.m3u8", player.getStringExtra("mediaUrl"));
        assertTrue(player.getIntExtra("streamId", 0) > 0);
        assertEquals(0, player.getIntExtra("selectedChannel", -1));
    }

    @Test
    public void otherPartnerOnBackendAGetsMediaRowAndChannelsFromTheCache() throws Exception {
        server().setServerUrl(BACKEND_A);
        // The channel cache is seeded with a single channel before sign-in; the row then shows
        // that cached name and not a name from the server.
        TvPlayerActivity.channelCache = ChannelApi.toChannelSparseArray(Collections.singletonList(
                ChannelProto.Channel.newBuilder().setId(3).setName("Кіноклуб з кешу").setAvailable(true).build()));
        // partner 3: no configuration first, the movie row comes from the media server
        MainActivity main = signIn("standin-device-2");
        RecyclerView movies = homeView(main).findViewById(R.id.movies);
        RecyclerView channels = homeView(main).findViewById(R.id.channels);
        waitUntil("rows", () -> movies.getAdapter() != null && channels.getAdapter().getItemCount() > 0);
        // An adapter that is not a MoviePosterAdapter marks the media-server branch; no
        // configuration was loaded, so HomeFragment.genres stays empty.
        assertFalse(movies.getAdapter() instanceof MoviePosterAdapter);
        assertEquals("Дорога додому", texts(holders(movies).get(0)).get(0));
        assertTrue(HomeFragment.genres.isEmpty());

        List<RecyclerView.ViewHolder> row = holders(channels);
        // The cached channel plus the watch-all tile.
        assertEquals(2, row.size());
        assertEquals("Кіноклуб з кешу", texts(row.get(0)).get(0));

        row.get(0).itemView.performClick();
        // The cached channel opens TvPlayerActivity, not the Mariupol player used by the first
        // sign-in's channels.
        Intent player = waitForStart(TvPlayerActivity.class);
        assertTrue(player.getIntExtra("streamId", 0) > 0);
        assertEquals(0, player.getIntExtra("selectedChannel", -1));
    }

    @Test
    public void tariffLimitsCountCatvAndDvbcOnlyWhereATariffHasThem() {
        // Worked example: iptv is max(50, 120) = 120 and movies is max(7, 3) = 7; only the first
        // tariff sets catv, to 0, and neither sets dvbc, so both stay 0.
        HomeFragment.updateTariffLimits(Arrays.asList(
                BillingServer.Tariff.newBuilder().setIptvChannelsCount(50).setMoviesCount(7).setCatvChannelsCount(0).build(),
                BillingServer.Tariff.newBuilder().setIptvChannelsCount(120).setMoviesCount(3).build()));
        assertEquals(120, MainActivity.tariffLimits.getIptvChannels());
        assertEquals(7, MainActivity.tariffLimits.getMovieCount());
        assertEquals(0, MainActivity.tariffLimits.getCatvChannels());
        assertEquals(0, MainActivity.tariffLimits.getDvbcChannels());
        // An empty list brings iptv back to 0, so each call rebuilds the limits rather than
        // merging them with the previous ones.
        HomeFragment.updateTariffLimits(Collections.<BillingServer.Tariff>emptyList());
        assertEquals(0, MainActivity.tariffLimits.getIptvChannels());
    }

    @Test
    @Config(shadows = RecordingSearchManager.class)
    public void billingPrefetchFillsEmptyCachesSearchOpensAndRotationKeepsRows() throws Exception {
        server().setServerUrl(BACKEND_B);
        // Empty tariff and package lists make sign-in fetch billing data, while the non-empty
        // channelIds holding 99 must be left alone, which the later check on channelIds confirms.
        MainActivity.tariffs = new ArrayList<>();
        MainActivity.channelPackages = new ArrayList<>();
        MainActivity.channelIds = new ArrayList<>(Collections.singletonList(99));
        // Fresh limits, so the values checked below come only from this sign-in's tariffs.
        MainActivity.tariffLimits = new HomeFragment.TariffLimits();
        MainActivity main = signIn(DEVICE);
        View home = homeView(main);
        RecyclerView movies = home.findViewById(R.id.movies);
        RecyclerView channels = home.findViewById(R.id.channels);
        // Billing data and both rows arrive asynchronously and independently, so all four
        // conditions are polled together.
        waitUntil("billing and rows", () -> !MainActivity.tariffs.isEmpty() && !MainActivity.channelPackages.isEmpty()
                && movies.getAdapter() != null && channels.getAdapter().getItemCount() > 0);

        assertEquals(4, MainActivity.tariffs.size());
        assertEquals(3, MainActivity.channelPackages.size());
        // the tariff offers were there already, so they were not asked for again
        assertEquals(Collections.singletonList(99), MainActivity.channelIds);
        // the limits are the largest over the tariffs
        assertEquals(8, MainActivity.tariffLimits.getIptvChannels());
        assertEquals(4, MainActivity.tariffLimits.getMovieCount());
        assertEquals(60, MainActivity.tariffLimits.getCatvChannels());
        assertEquals(90, MainActivity.tariffLimits.getDvbcChannels());

        // search from the menu: the platform's search starts for this screen, whose default
        // searchable is the search screen
        assertNotNull(((Toolbar) main.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.search));
        // Clicking the toolbar item goes through the activity's options-menu handling, and the
        // shadow records the component the search was started for.
        shadowOf(main).clickMenuItem(R.id.search);
        assertEquals(main.getComponentName(), RecordingSearchManager.startedFor);
        // The manifest's default_searchable meta-data is what routes the platform search to
        // SearchActivity.
        assertEquals(SearchActivity.class.getName(), main.getPackageManager().getApplicationInfo(main.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable"));

        // a phone in portrait shows compact cells without genres; turned, the same rows show them
        RecyclerView.Adapter<?> movieAdapter = movies.getAdapter();
        int channelCount = channels.getAdapter().getItemCount();
        assertEquals(View.GONE, holders(movies).get(0).itemView.findViewById(R.id.tv_movie_genre).getVisibility());
        // Adds the landscape qualifier to the current ones; calling onConfigurationChanged
        // directly lets the test check that the rows survive without the activity being recreated.
        RuntimeEnvironment.setQualifiers("+land");
        main.onConfigurationChanged(main.getResources().getConfiguration());
        assertTrue(movies.getLayoutManager() instanceof GridLayoutManager);
        // The same adapter instance stays attached, so the rows are not reloaded when the screen
        // turns.
        assertSame(movieAdapter, movies.getAdapter());
        assertEquals(channelCount, channels.getAdapter().getItemCount());
        List<RecyclerView.ViewHolder> row = holders(movies);
        // In landscape the genre line is shown, here with a trailing space after the genre.
        assertEquals(Arrays.asList("Дорога додому", "Драма ", "Рейтинг 8.10"), texts(row.get(0)));
    }

    /** Records the search the app starts; the platform's search UI has no place under Robolectric. */
    @Implements(SearchManager.class)
    public static class RecordingSearchManager extends ShadowSearchManager {
        /**
         * Static, so it keeps the last value across tests; it is written only by startSearch
         * below.
         */
        static ComponentName startedFor;

        @Implementation
        protected void startSearch(String initialQuery, boolean selectInitialQuery, ComponentName launchActivity,
                Bundle appSearchData, boolean globalSearch) {
            // Only the target component is recorded; the query, app data and global flag are
            // ignored.
            startedFor = launchActivity;
        }
    }

    // ---------------------------------------------------------------- helpers

    private static View homeView(MainActivity main) {
        // fragment() returns the first attached fragment of the class, or null when none is
        // attached.
        return fragment(main, HomeFragment.class).getView();
    }

    private static <F extends Fragment> F fragment(MainActivity main, Class<F> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** Lays the row out wide enough for every item and returns their holders in order. */
    private static List<RecyclerView.ViewHolder> holders(RecyclerView row) {
        // A width of 20000 pixels leaves room for every cell of a horizontal row;
        // findViewHolderForAdapterPosition yields null for a position that was not laid out.
        layOut(row, 20000);
        List<RecyclerView.ViewHolder> holders = new ArrayList<>();
        for (int i = 0; i < row.getAdapter().getItemCount(); i++) {
            holders.add(row.findViewHolderForAdapterPosition(i));
        }
        return holders;
    }

    private static void layOut(RecyclerView row, int width) {
        // EXACTLY fixes the width, while AT_MOST with 2000 lets the height follow the content up
        // to that bound.
        row.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        row.layout(0, 0, width, row.getMeasuredHeight());
    }

    private static List<String> texts(RecyclerView.ViewHolder holder) {
        return StandInTestSupport.texts(holder.itemView);
    }

    private static Bitmap placeholder(MainActivity main) {
        // Bitmap of the no_poster drawable, used as the reference for identity checks against cell
        // posters.
        return ((BitmapDrawable) AppUtils.getDrawableCompat(main, R.drawable.no_poster)).getBitmap();
    }

    private static Bitmap bitmap(Drawable drawable) {
        // Non-bitmap drawables give null, which never equals the placeholder bitmap.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private static Intent waitForStart(Class<?> type) throws InterruptedException {
        // A one-element array, because the lambda can only capture effectively final locals.
        final Intent[] started = new Intent[1];
        waitUntil(type.getSimpleName(), () -> {
            Intent next = nextStartedActivity();
            // Intents for other activities are consumed and dropped while waiting, so a later
            // nextStartedActivity call will not see them.
            if (next != null && type.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    private static StandInData.Movie movieServerMovie(int id) throws Exception {
        // Looks the movie up in the server's movie-server data so the test can change it in place
        // and restore it later.
        for (StandInData.Movie movie : server().getData().movieServer.movies) {
            if (movie.id == id) {
                return movie;
            }
        }
        // Fails the test with the missing id when the seeded data has no such movie.
        throw new AssertionError(id);
    }

    private static StandInData.MediaMovie mediaMovie(int id) throws Exception {
        for (StandInData.MediaMovie movie : server().getData().media.movies) {
            if (movie.id == id) {
                return movie;
            }
        }
        throw new AssertionError(id);
    }
}
