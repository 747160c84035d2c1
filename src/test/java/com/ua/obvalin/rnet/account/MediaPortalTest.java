/*
 * Drives the media portal page of MainActivity under Robolectric against the in-process server,
 * checking what the genre strip and movie grid show, how paging, sorting, rotation and refused
 * requests behave, and which activity a tap opens. Each test first calls openPortal, which points
 * the server at one of two flavours, signs in, turns the pager and waits for a MediaFragment or
 * MovieListFragment with a view. The helpers then find the two RecyclerViews by id in that
 * fragment's view and scroll a row into view before reading it. The server's StandInData is shared
 * by the whole run, so addGenres changes it in place and queues undo actions that restoreServer
 * runs after each test, together with resetting the server URL. All waiting polls a condition with
 * waitUntil instead of sleeping.
 */
package com.ua.obvalin.rnet.account;

import static com.ua.obvalin.rnet.StandInTestSupport.nextStartedActivity;
import static com.ua.obvalin.rnet.StandInTestSupport.server;
import static com.ua.obvalin.rnet.StandInTestSupport.signIn;
import static com.ua.obvalin.rnet.StandInTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ua.obvalin.rnet.MainApplication;
import com.ua.obvalin.rnet.activities.common.MainActivity;
import com.ua.obvalin.rnet.activities.mariupol.MariupolMovieActivity;
import com.ua.obvalin.rnet.activities.ott.OTTMovieActivity;
import com.ua.obvalin.rnet.api2.MediaServerApi;
import com.ua.obvalin.rnetmplayer.R;
import com.ua.obvalin.tv_client.proto.MovieServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import server.StandInData;

/**
 * The media portal tab (issue 12), reached as a user reaches it: sign in, swipe the main pager to
 * page 2, then tap genres, movies and the tab's menu items. The media server's catalogue
 * (MediaFragment) is what tv-server shows; the movie server's (MovieListFragment) is what backend-a
 * shows to a partner-0 account.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPortalTest {

    /**
     * Handed to server().setServerUrl to pick the flavour; with this one the portal is a
     * MediaFragment.
     */
    private static final String MEDIA_SERVER = "http://tv-server.example/";
    /**
     * With this flavour the portal is a MovieListFragment, whose catalogue comes from
     * data.movieServer.
     */
    private static final String MOVIE_SERVER = "http://backend-a.example/";

    /**
     * Set by openPortal from signIn; the toolbar, menu and search helpers read it.
     */
    private MainActivity main;
    /**
     * Set by openPortal; grid(), strip() and every view lookup go through its view, so no helper
     * works before openPortal has returned.
     */
    private Fragment portal;

    /**
     * Undo actions run by restoreServer, needed because the lists edited in setup belong to data
     * every later test reads.
     */
    private final List<Runnable> restore = new ArrayList<>();

    /**
     * Both catalogues get a genre of 55 movies (two pages) and the media server an empty genre;
     * the movie server's configuration gets genre 55. Taken out again after each test.
     */
    @Before
    public void addGenres() throws Exception {
        // Edited in place, not copied, so the app sees the added genres and movies on its next
        // request.
        StandInData data = server().getData();
        // Genre 4 gets all 55 media movies below and genre 5 gets none, which is what
        // aGenreWithoutMoviesShowsTheEmptyView relies on.
        List<StandInData.Genre> mediaGenres = Arrays.asList(genre(4, "Хроніка"), genre(5, "Документальне"));
        List<StandInData.MediaMovie> mediaMovies = new ArrayList<>();
        // The movies below go into genre 5 ("архів"); genre 55 gets no movies and is only there so
        // the strip test can show it is left out.
        List<StandInData.Genre> movieGenres = Arrays.asList(genre(55, "партнерське"), genre(5, "архів"));
        List<StandInData.Movie> movies = new ArrayList<>();
        // 55 movies make one full page of 50 plus a short page of 5, so the paging tests see the
        // count go 50 then 55 and stop.
        for (int i = 1; i <= 55; i++) {
            StandInData.MediaMovie mediaMovie = new StandInData.MediaMovie();
            // Ids run 301–355 and 401–455; movie i = 51 gets id 451, the id the movie-server
            // paging test expects at grid position 50.
            mediaMovie.id = 300 + i;
            // The two-digit number keeps the titles in numeric order, "Хроніка 01" to "Хроніка
            // 55", and is what titleAt compares against.
            mediaMovie.title = String.format("Хроніка %02d", i);
            mediaMovie.year = 1960 + i;
            mediaMovie.genres.add(4);
            mediaMovies.add(mediaMovie);
            StandInData.Movie movie = new StandInData.Movie();
            movie.id = 400 + i;
            movie.title = String.format("Архів %02d", i);
            movie.year = 1960 + i;
            movie.genres.add(5);
            movies.add(movie);
        }
        // Inserted at index 3, so the genres already at indices 0 to 2 keep their positions in the
        // strip.
        data.media.genres.addAll(3, mediaGenres);
        data.media.movies.addAll(mediaMovies);
        // Put first in the movie server's genre list; the strip test still expects "комедія"
        // first, which shows the portal skips genre 55.
        data.movieServer.genres.add(0, movieGenres.get(0));
        data.movieServer.genres.add(movieGenres.get(1));
        data.movieServer.movies.addAll(movies);
        // Removes the very objects added above, so what the server held before the test stays in
        // place.
        restore.add(() -> {
            data.media.genres.removeAll(mediaGenres);
            data.media.movies.removeAll(mediaMovies);
            data.movieServer.genres.removeAll(movieGenres);
            data.movieServer.movies.removeAll(movies);
        });
    }

    @After
    public void restoreServer() throws Exception {
        // Runs before the data undo so a test that switched to MOVIE_SERVER leaves the next test
        // on the media flavour.
        server().setServerUrl(MEDIA_SERVER);
        for (Runnable r : restore) {
            r.run();
        }
    }

    private static StandInData.Genre genre(int id, String title) {
        StandInData.Genre genre = new StandInData.Genre();
        genre.id = id;
        genre.title = title;
        return genre;
    }

    // ------------------------------------------------------------------ media server

    @Test
    public void mediaTabShowsGenreStripWithIconsAndTheSecondGenresMoviesInTwoColumns() throws Exception {
        openPortal(MEDIA_SERVER);
        assertTrue(portal instanceof MediaFragment);
        // The grid's first two movies are those of the genre at strip index 1, which the portal
        // selects by default.
        waitForMovies(2);

        // The count includes the two genres addGenres inserted.
        assertEquals(8, strip().getAdapter().getItemCount());
        View drama = itemAt(strip(), 1);
        assertEquals("Драма", ((TextView) drama.findViewById(R.id.genreName)).getText().toString());
        assertTrue(drama.isSelected());
        assertFalse(itemAt(strip(), 0).isSelected());
        assertNotNull(((ImageView) drama.findViewById(R.id.likeGenre)).getDrawable());

        // Compared after sorting because this test is not about order; the sort-menu test checks
        // order.
        assertEquals(Arrays.asList("Дорога додому", "Осінній вальс"), sorted(titles()));
        View card = itemAt(grid(), 0);
        // The card's genre text ends in a space after the single genre name, unlike the "genre"
        // extra checked later.
        assertEquals("Драма ", ((TextView) card.findViewById(R.id.tv_movie_genre)).getText().toString());
        GridLayoutManager layout = (GridLayoutManager) grid().getLayoutManager();
        assertEquals(2, layout.getSpanCount());
        assertEquals(RecyclerView.VERTICAL, layout.getOrientation());
        assertEquals(View.GONE, portal.getView().findViewById(R.id.list_empty).getVisibility());
    }

    @Test
    public void tappingAMovieOpensItsMariupolMoviePage() throws Exception {
        openPortal(MEDIA_SERVER);
        tapGenre("Драма");
        waitForMovies(2);
        movieTitled("Осінній вальс").performClick();
        Intent intent = nextStartedActivity();
        assertEquals(MariupolMovieActivity.class.getName(), intent.getComponent().getClassName());
        // The extras below mirror movie 104 in the server data, so each one tests a separate field
        // of the intent.
        assertEquals(104, intent.getIntExtra("id", 0));
        assertEquals("Осінній вальс", intent.getStringExtra("title"));
        // Sent as a Serializable list, not as an int array extra.
        assertEquals(Arrays.asList(3), intent.getSerializableExtra("owners"));
        assertFalse(intent.getBooleanExtra("is_serial", true));
        assertEquals(Arrays.asList(6), intent.getIntegerArrayListExtra("link_id_list"));
        assertEquals(Arrays.asList("SD"), intent.getStringArrayListExtra("link_title_list"));
        assertEquals("http://img.example/media/104.png", intent.getStringExtra("poster"));
        assertEquals(2008, intent.getIntExtra("year", 0));
        assertEquals("Україна", intent.getStringExtra("countries"));
        assertEquals("Драма", intent.getStringExtra("genre"));
        assertEquals("1:50", intent.getStringExtra("duration"));
        assertEquals("Віктор Гнатюк", intent.getStringExtra("director"));
        assertEquals("Софія Романюк\nПетро Оліфер", intent.getStringExtra("actors"));
        assertEquals("Музикант шукає свою мелодію.", intent.getStringExtra("about"));
        assertEquals(7.7f, intent.getFloatExtra("rating", 0), 0.001f);

        // several links in the first release make a serial; a movie without actors sends no actors
        tapGenre("Комедія");
        waitForMovies(2);
        movieTitled("Літо в селі").performClick();
        intent = nextStartedActivity();
        assertTrue(intent.getBooleanExtra("is_serial", false));
        assertEquals(Arrays.asList("SD", "HD"), intent.getStringArrayListExtra("link_title_list"));
        movieTitled("Зоряний кіт").performClick();
        intent = nextStartedActivity();
        // With two genres the extra joins them with one space and has no trailing space.
        assertEquals("Комедія Мультфільм", intent.getStringExtra("genre"));
        // A movie without actors leaves the extra out entirely, rather than sending an empty
        // string.
        assertFalse(intent.hasExtra("actors"));
    }

    @Test
    public void genreMoviesArePagedInFiftiesAsTheGridScrolls() throws Exception {
        openPortal(MEDIA_SERVER);
        waitForMovies(2);
        tapGenre("Хроніка");
        // Only the first page of 50 arrives when the genre is tapped.
        waitForMovies(50);
        // Scrolling to the last loaded row makes the grid ask for the next page; the wait below
        // sees the 5 left.
        itemAt(grid(), 49);
        waitForMovies(55);
        // the last page was short: scrolling on asks for nothing more
        itemAt(grid(), 54);
        waitForMovies(55);
        // The load-more spinner is hidden once the short page has arrived.
        assertEquals(View.GONE, portal.getView().findViewById(R.id.on_load_more_progress_bar).getVisibility());
    }

    @Test
    public void aGenreWithoutMoviesShowsTheEmptyView() throws Exception {
        openPortal(MEDIA_SERVER);
        waitForMovies(2);
        tapGenre("Документальне");
        // waitForMovies also requires the spinner to be hidden, so zero here is the finished
        // result, not a load in progress.
        waitForMovies(0);
        assertEquals(View.VISIBLE, portal.getView().findViewById(R.id.list_empty).getVisibility());
        // With no movies the grid itself is hidden and list_empty is shown in its place.
        assertEquals(View.GONE, grid().getVisibility());
    }

    @Test
    public void withASingleGenreNoneIsChosenAndTheGridStaysEmpty() throws Exception {
        // Edited in place and restored in finally, since later tests expect every genre back.
        List<StandInData.Genre> genres = server().getData().media.genres;
        List<StandInData.Genre> saved = new ArrayList<>(genres);
        // Clearing the subList leaves only the first genre in the server's list.
        genres.subList(1, genres.size()).clear();
        try {
            openPortal(MEDIA_SERVER);
            // The strip's adapter is set only after the genres arrive, so its count is not read
            // before that.
            waitUntil("the genre strip", () -> strip().getAdapter() != null);
            waitForMovies(0);
            assertEquals(1, strip().getAdapter().getItemCount());
            // Unlike the default of selecting index 1, a single genre is left unselected and so no
            // movies are asked for.
            assertFalse(itemAt(strip(), 0).isSelected());
            assertEquals(View.VISIBLE, portal.getView().findViewById(R.id.list_empty).getVisibility());
            // with no genre chosen, a sort asks for nothing
            tapMenu(R.id.menuSortRating);
            waitForMovies(0);
        } finally {
            genres.clear();
            genres.addAll(saved);
        }
    }

    @Test
    public void aGenreTheMediaServerRefusesEndsTheLoad() throws Exception {
        // The empty list is what "Документальне" shows, since setup gives that genre no movies.
        refusedGenreEndsTheLoad(MEDIA_SERVER, "MediaServerService", "Хроніка", "Документальне", Arrays.asList());
    }

    @Test
    public void sortMenuReordersTheGenreAndTogglesItsIcons() throws Exception {
        openPortal(MEDIA_SERVER);
        waitForMovies(2);
        // menuItem waits until the search item is present and visible.
        assertNotNull(menuItem(R.id.search));

        // Each sort item reverses its direction on a second tap, and its icon switches between the
        // plain and the _rev drawable.
        tapMenu(R.id.menuSortName);
        assertEquals(Arrays.asList("Осінній вальс", "Дорога додому"), titlesAfterReload());
        assertIcon(R.drawable.ic_action_sort_2_rev, R.id.menuSortName);
        tapMenu(R.id.menuSortName);
        assertEquals(Arrays.asList("Дорога додому", "Осінній вальс"), titlesAfterReload());
        assertIcon(R.drawable.ic_action_sort_2, R.id.menuSortName);

        tapMenu(R.id.menuSortYear);
        assertEquals(Arrays.asList("Дорога додому", "Осінній вальс"), titlesAfterReload());
        assertIcon(R.drawable.ic_action_sort_1, R.id.menuSortYear);
        tapMenu(R.id.menuSortYear);
        assertEquals(Arrays.asList("Осінній вальс", "Дорога додому"), titlesAfterReload());
        assertIcon(R.drawable.ic_action_sort_1_rev, R.id.menuSortYear);

        tapMenu(R.id.menuSortRating);
        assertEquals(Arrays.asList("Дорога додому", "Осінній вальс"), titlesAfterReload());
        // back to the order the movies were added: newest first
        tapMenu(R.id.menuSortDate);
        assertEquals(Arrays.asList("Осінній вальс", "Дорога додому"), titlesAfterReload());
    }

    @Test
    public void specialSectionsListFavouritesLastWatchedAndNewlyAddedAndRefuseToBeSorted() throws Exception {
        openPortal(MEDIA_SERVER);
        waitForMovies(2);
        // Writes a watch record for movie 104 ("Осінній вальс") so it appears in "Просмотренное".
        watched(104);

        tapGenre("Избранное");
        List<String> favourites = new ArrayList<>();
        // Expected titles follow the order of the account's favourite ids in the server data.
        for (int id : account().favourites) {
            favourites.add(mediaMovie(id).title);
        }
        waitForMovies(favourites.size());
        assertEquals(favourites, titles());
        tapMenu(R.id.menuSortName);
        // A sort in a special section is refused with a toast and the sort icon is left unchanged.
        assertEquals("Фильмы в разделе Избранное отсортированы по дате добавления", ShadowToast.getTextOfLatestToast());
        assertIcon(R.drawable.ic_action_sort_2, R.id.menuSortName);

        tapGenre("Просмотренное");
        // Polled because the last-watched list loads asynchronously; titlesQuietly can be called
        // inside the condition.
        waitUntil("last watched", () -> grid().getAdapter().getItemCount() > 0 && titlesQuietly().get(0).equals("Осінній вальс"));
        tapMenu(R.id.menuSortYear);
        assertEquals("Фильмы в разделе Просмотренное отсортированы по дате просмотра", ShadowToast.getTextOfLatestToast());

        tapGenre("Добавленное");
        // "Добавленное" shows its first page of 50, newest first, so the last movie in the
        // server's list leads.
        waitForMovies(50);
        List<StandInData.MediaMovie> all = server().getData().media.movies;
        assertEquals(all.get(all.size() - 1).title, titleAt(0));
        tapMenu(R.id.menuSortRating);
        assertEquals("Фильмы в разделе Добавленное отсортированы по дате добавления", ShadowToast.getTextOfLatestToast());
        // The refused sort leaves the newest movie first.
        assertEquals(all.get(all.size() - 1).title, titleAt(0));
    }

    @Test
    public void rotationKeepsTheGridItsPositionAndItsPaging() throws Exception {
        openPortal(MEDIA_SERVER);
        waitForMovies(2);
        tapGenre("Хроніка");
        waitForMovies(50);
        // Scrolling to 30 gives the grid a non-zero first visible position to keep across
        // rotation.
        itemAt(grid(), 30);
        // GridLayoutManager extends LinearLayoutManager, so this cast holds for every layout the
        // grid uses.
        int first = ((LinearLayoutManager) grid().getLayoutManager()).findFirstVisibleItemPosition();

        // On a landscape phone the grid becomes one horizontal row.
        rotate("+land");
        GridLayoutManager layout = (GridLayoutManager) grid().getLayoutManager();
        assertEquals(1, layout.getSpanCount());
        assertEquals(RecyclerView.HORIZONTAL, layout.getOrientation());
        // The 50 loaded movies are kept through rotation rather than loaded again.
        assertEquals(50, grid().getAdapter().getItemCount());
        waitUntil("the same position", () -> layout.findFirstVisibleItemPosition() == first);
        // Paging still works after rotation: reaching row 49 loads the last 5.
        itemAt(grid(), 49);
        waitForMovies(55);

        rotate("+port");
        // Back in portrait the grid has two columns again and still all 55 movies.
        assertEquals(2, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());
        assertEquals(55, grid().getAdapter().getItemCount());
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp-port")
    public void onATabletTheGridHasThreeColumnsUprightAndFiveLying() throws Exception {
        openPortal(MEDIA_SERVER);
        waitForMovies(2);
        assertEquals(3, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());
        rotate("+land");
        GridLayoutManager layout = (GridLayoutManager) grid().getLayoutManager();
        // On a tablet in landscape the grid stays vertical with five columns, unlike the phone's
        // single row.
        assertEquals(5, layout.getSpanCount());
        assertEquals(RecyclerView.VERTICAL, layout.getOrientation());
        assertEquals(2, grid().getAdapter().getItemCount());
    }

    @Test
    public void searchInTheMenuStartsTheSearch() throws Exception {
        openPortal(MEDIA_SERVER);
        waitForMovies(2);
        tapMenu(R.id.search);
        // mSearchDialog is a private field of SearchManager; it is non-null only once the search
        // has been started.
        assertNotNull(ReflectionHelpers.getField(main.getSystemService(Context.SEARCH_SERVICE), "mSearchDialog"));
    }

    // ------------------------------------------------------------------ movie server

    @Test
    public void movieServerTabShowsConfigurationGenresWithoutGenre55AndTheFirstGenresMovies() throws Exception {
        openPortal(MOVIE_SERVER);
        // With the movie server the portal is the other fragment class.
        assertTrue(portal instanceof MovieListFragment);
        waitForMovies(2);

        List<String> genres = new ArrayList<>();
        for (int i = 0; i < strip().getAdapter().getItemCount(); i++) {
            genres.add(((TextView) itemAt(strip(), i).findViewById(R.id.genreName)).getText().toString());
        }
        // Configuration genres in order, with genre 55 absent and "архів" last as setup added it.
        assertEquals(Arrays.asList("комедія", "драма", "фантастика", "серіали", "архів"), genres);
        assertTrue(itemAt(strip(), 0).isSelected());
        // HomeFragment.genres holds the same number of genres as the strip shows.
        assertEquals(genres.size(), HomeFragment.genres.size());
        assertEquals(Arrays.asList("Космічна пошта", "Смішна історія"), titles());
        View footer = portal.getView().findViewById(R.id.amedia_footer);
        // On this flavour the footer is collapsed to zero height and made invisible.
        assertEquals(0, footer.getLayoutParams().height);
        assertEquals(View.INVISIBLE, footer.getVisibility());

        tapGenre("драма");
        // Polled because the drama movies replace the previous genre's asynchronously.
        waitUntil("drama", () -> titlesQuietly().equals(Arrays.asList("Місто світла", "Хутір")));
        assertNotNull(menuItem(R.id.search));
    }

    @Test
    public void movieServerPagesByOffsetAndATapOpensTheOttMoviePage() throws Exception {
        openPortal(MOVIE_SERVER);
        waitForMovies(2);
        tapGenre("архів");
        waitForMovies(50);
        // Paging by offset: position 0 holds "Архів 01" and position 50 "Архів 51", so the second
        // page starts right after the first.
        assertEquals("Архів 01", titleAt(0));
        itemAt(grid(), 49);
        waitForMovies(55);
        assertEquals("Архів 51", titleAt(50));
        itemAt(grid(), 54);
        waitForMovies(55);

        // Position 50 is movie id 451, which the OTT movie page receives whole as a serialized
        // MovieServer.Movie.
        itemAt(grid(), 50).performClick();
        Intent intent = nextStartedActivity();
        assertEquals(OTTMovieActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(451, ((MovieServer.Movie) intent.getSerializableExtra("movie")).getId());
    }

    @Test
    public void aGenreTheMovieServerRefusesEndsTheLoad() throws Exception {
        // After the refused "архів" load, tapping "драма" must still show drama's two movies.
        refusedGenreEndsTheLoad(MOVIE_SERVER, "MovieServerService", "архів", "драма", Arrays.asList("Місто світла", "Хутір"));
    }

    @Test
    public void aGenreTappedWhileTheNextPageLoadsShowsOnlyItsOwnMovies() throws Exception {
        openPortal(MOVIE_SERVER);
        waitForMovies(2);
        tapGenre("архів");
        waitForMovies(50);
        // Delays the next-page reply by a second so the genre tap below lands while that page is
        // still on its way.
        server().alterReplies("MovieServerService/GetMovieInfo", reply -> reply.setHeadersDelay(1, TimeUnit.SECONDS));
        try {
            itemAt(grid(), 49);
            tapGenre("драма");
            // The late archive page must not be added to the drama list.
            waitUntil("drama alone", () -> titlesQuietly().equals(Arrays.asList("Місто світла", "Хутір")));
        } finally {
            // Cleared in finally so a failure here leaves later tests with normal replies.
            server().alterReplies(null, null);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** The server answers a genre's movies with an error: the spinner ends and the next genre is taken. */
    private void refusedGenreEndsTheLoad(String serverUrl, String service, String refused, String next,
            List<String> nextTitles) throws Exception {
        openPortal(serverUrl);
        waitForMovies(2);
        // Every GetGenreMovies call of the given service is answered with status 500 until the
        // override is cleared.
        server().alterReplies(service + "/GetGenreMovies", reply -> reply.setResponseCode(500));
        try {
            tapGenre(refused);
            // Count 2 with the spinner hidden means the load ended and the grid still holds the
            // previous genre's two movies.
            waitForMovies(2);
        } finally {
            // Cleared before tapping the next genre, so only the refused genre's request fails.
            server().alterReplies(null, null);
        }
        tapGenre(next);
        waitUntil(next, () -> titlesQuietly().equals(nextTitles));
    }

    /** Signs in on the given flavour and swipes the pager to the media portal page. */
    private void openPortal(String serverUrl) throws Exception {
        // Set before signIn so signing in and everything after it go to the chosen flavour.
        server().setServerUrl(serverUrl);
        main = signIn("standin-device-1");
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        waitUntil("the media portal page", () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // A fragment without a view may still be in the manager, so only one with a view
                // counts; when several match, the last one wins.
                if ((f instanceof MediaFragment || f instanceof MovieListFragment) && f.getView() != null) {
                    portal = f;
                }
            }
            return portal != null;
        });
    }

    private RecyclerView grid() {
        return portal.getView().findViewById(R.id.movie_recycler_view);
    }

    private RecyclerView strip() {
        return portal.getView().findViewById(R.id.genre_recycler_view);
    }

    private void waitForMovies(int count) throws InterruptedException {
        // Both conditions are needed: a count alone could match the previous genre's movies while
        // a new load is still running.
        waitUntil(count + " movies", () -> grid().getAdapter() != null && grid().getAdapter().getItemCount() == count
                && portal.getView().findViewById(R.id.movies_progress_bar).getVisibility() != View.VISIBLE);
    }

    private static View itemAt(RecyclerView list, int position) throws InterruptedException {
        // RecyclerView only lays out rows in view, so findViewByPosition returns null until the
        // row has been scrolled to and laid out.
        list.scrollToPosition(position);
        waitUntil("item " + position, () -> list.getLayoutManager().findViewByPosition(position) != null);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The titles the grid shows, in order. */
    private List<String> titles() throws InterruptedException {
        List<String> titles = new ArrayList<>();
        // Every row is scrolled into view in turn, so reading a full page also reaches its last
        // row.
        for (int i = 0; i < grid().getAdapter().getItemCount(); i++) {
            titles.add(((TextView) itemAt(grid(), i).findViewById(R.id.tv_movie_title)).getText().toString());
        }
        return titles;
    }

    private String titleAt(int position) throws InterruptedException {
        return ((TextView) itemAt(grid(), position).findViewById(R.id.tv_movie_title)).getText().toString();
    }

    /**
     * Turns InterruptedException into an AssertionError so it can be used inside waitUntil
     * conditions.
     */
    private List<String> titlesQuietly() {
        try {
            return titles();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private List<String> titlesAfterReload() throws InterruptedException {
        // Every reload this is used for ends on the two-movie genre.
        waitForMovies(2);
        return titles();
    }

    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        // A null comparator sorts the strings by their natural order.
        copy.sort(null);
        return copy;
    }

    private View movieTitled(String title) throws InterruptedException {
        for (int i = 0; i < grid().getAdapter().getItemCount(); i++) {
            View item = itemAt(grid(), i);
            if (((TextView) item.findViewById(R.id.tv_movie_title)).getText().toString().equals(title)) {
                return item;
            }
        }
        // Fails the test with the title when no row shows it.
        throw new AssertionError("no movie " + title);
    }

    private void tapGenre(String title) throws InterruptedException {
        // The strip has no adapter until the genres have arrived.
        waitUntil("genres", () -> strip().getAdapter() != null);
        for (int i = 0; i < strip().getAdapter().getItemCount(); i++) {
            View item = itemAt(strip(), i);
            if (((TextView) item.findViewById(R.id.genreName)).getText().toString().equals(title)) {
                item.performClick();
                return;
            }
        }
        // Reached only when no strip row has this caption.
        fail("no genre " + title);
    }

    /** An item of the options menu the toolbar shows for the portal page. */
    private MenuItem menuItem(int id) throws InterruptedException {
        Toolbar toolbar = main.findViewById(R.id.tool_bar);
        // The toolbar menu is filled after the fragment attaches, so the item is waited for, and
        // it must also be visible.
        waitUntil("menu item", () -> toolbar.getMenu().findItem(id) != null && toolbar.getMenu().findItem(id).isVisible());
        return toolbar.getMenu().findItem(id);
    }

    private void tapMenu(int id) throws InterruptedException {
        // Called only for its wait, so the item exists before the action is performed.
        menuItem(id);
        // the fragment handles its items and hands them on (returning false), as the code does
        ((Toolbar) main.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(id, 0);
    }

    private void assertIcon(int drawable, int item) throws InterruptedException {
        // Compares the resource id the menu icon was created from, not the drawable object.
        assertEquals(drawable, shadowOf(menuItem(item).getIcon()).getCreatedFromResId());
    }

    /** The configuration change the system hands an activity that declares it handles rotation. */
    private void rotate(String qualifiers) throws InterruptedException {
        // The activity is not recreated: the new qualifiers are applied and onConfigurationChanged
        // is called directly, then the grid is waited on until it has no pending layout.
        RuntimeEnvironment.setQualifiers(qualifiers);
        main.onConfigurationChanged(main.getResources().getConfiguration());
        waitUntil("layout", () -> !grid().isLayoutRequested());
    }

    /** Records a watched position the way the players do, so the movie is in the last-watched list. */
    private void watched(int movieId) throws Exception {
        String token = ((MainApplication) main.getApplication()).getAuthToken();
        // The blocking execute() runs on its own thread, which is joined so the watch record
        // exists before the test goes on.
        Thread thread = new Thread(() -> {
            try {
                MediaServerApi.getUpdateWatchInfoService().updateMovieWatchInfo(MediaServerApi.buildUpdateMovieWatchInfoRequest(
                        token, movieId, 1, 1, System.currentTimeMillis() / 1000, 60)).execute();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        thread.start();
        thread.join();
    }

    private static StandInData.Account account() throws Exception {
        for (StandInData.Account account : server().getData().accounts) {
            // The favourites of the account with this id drive the "Избранное" expectation.
            if (account.id == 671234567L) {
                return account;
            }
        }
        throw new AssertionError("no account");
    }

    private static StandInData.MediaMovie mediaMovie(int id) throws Exception {
        for (StandInData.MediaMovie movie : server().getData().media.movies) {
            if (movie.id == id) {
                return movie;
            }
        }
        // Fails the test when the account's favourites name a movie the server data lacks.
        throw new AssertionError("no movie " + id);
    }
}
