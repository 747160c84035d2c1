/*
 * Drives the movie page end to end under Robolectric: each test signs in, finds a movie tile by
 * its title in a RecyclerView, taps it, and then checks the page's fields and the extras of the
 * player intent that the play button starts. The @Before switches the server URL before any
 * sign-in. The @After restores that URL from the server's own data and puts the shared account
 * back on tariff 2, so a test that changes tariffId does not affect the next one. Navigation is
 * layered: openFromHome calls tapTile, which calls waitForActivity. Playback is layered too: play
 * clicks the button and calls waitForPlayer, which polls the started activities until the OTT
 * player shows up.
 */
package com.ua.obvalin.rnet.activities.ott;

import static com.ua.obvalin.rnet.StandInTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ua.obvalin.rnet.activities.common.MainActivity;
import com.ua.obvalin.rnet.stream.StreamData;
import com.ua.obvalin.rnetmplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import server.StandInData;

/**
 * The OTT movie page as a user reaches it in the movie-server flavour (base URL backend-a, partner
 * 0): a movie tile on the home tab or in the media portal opens it; play resolves the link by the
 * owner and opens the OTT player.
 */
@RunWith(RobolectricTestRunner.class)
public class OTTMovieActivityTest {

    /**
     * Id of the account in the server data whose tariffId the tests change; account() looks it up
     * by this id on every call.
     */
    private static final long ACCOUNT = 671234567L;

    @Before
    public void movieServerFlavour() throws Exception {
        // Runs before every test, so the sign-in and every later request of the test go to this
        // base URL.
        server().setServerUrl("http://backend-a.example/");
    }

    @After
    public void back() throws Exception {
        // Restores the URL from the value kept in the server's data, and tariff 2, which the
        // unavailable-movie test relies on as the account's default; this runs even after a failed
        // test.
        server().setServerUrl(server().getData().serverUrl);
        account().tariffId = 2;
    }

    /**
     * Linear search over the server's accounts that throws an AssertionError instead of returning
     * null, so missing data fails the test at the lookup.
     */
    private static StandInData.Account account() throws Exception {
        for (StandInData.Account account : server().getData().accounts) {
            if (account.id == ACCOUNT) {
                return account;
            }
        }
        throw new AssertionError("no account " + ACCOUNT);
    }

    /** Taps the tile of the movie in the row once it shows, and opens the page the tile starts. */
    private static OTTMovieActivity tapTile(RecyclerView row, String title) throws Exception {
        // One-element array so the polling lambda can store the found view, since a lambda can
        // only capture effectively final locals.
        final View[] tile = new View[1];
        waitUntil(title + " in the row", () -> {
            // RecyclerView only has child views for positions near the visible window, so the loop
            // scrolls position by position and checks the children after each scroll. It stops as
            // soon as a tile is found. A null adapter or an empty list makes one pass find
            // nothing, and waitUntil polls again.
            for (int p = 0; row.getAdapter() != null && p < row.getAdapter().getItemCount() && tile[0] == null; p++) {
                row.scrollToPosition(p);
                // Lets the main looper run the layout that the scroll requests, so getChildAt sees
                // the rows for the new position.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                for (int i = 0; i < row.getChildCount(); i++) {
                    // A child matches when the list that texts returns for it contains an element
                    // equal to the whole title; List.contains compares with equals, so a partial
                    // title does not match.
                    if (texts(row.getChildAt(i)).contains(title)) {
                        tile[0] = row.getChildAt(i);
                    }
                }
            }
            return tile[0] != null;
        });
        // Clicked only after waitUntil has returned, so tile[0] is set here.
        tile[0].performClick();
        // The tile click is expected to start OTTMovieActivity; waitForActivity returns that
        // started page.
        return waitForActivity(OTTMovieActivity.class);
    }

    private static OTTMovieActivity openFromHome(String title) throws Exception {
        MainActivity main = signIn("standin-device-1");
        return tapTile((RecyclerView) main.findViewById(R.id.movies), title);
    }

    private static String text(OTTMovieActivity page, int id) {
        // Casts the view to TextView, so an id that belongs to another view type throws
        // ClassCastException.
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Taps play and waits for the player the page starts. */
    private static Intent play(OTTMovieActivity page) throws Exception {
        page.findViewById(R.id.play).performClick();
        return waitForPlayer();
    }

    private static Intent waitForPlayer() throws Exception {
        final Intent[] player = new Intent[1];
        waitUntil("the OTT player", () -> {
            Intent next = nextStartedActivity();
            // Takes one started intent per poll; intents for any other activity are consumed and
            // dropped, and only an intent for NewOTTMediaPlayerActivity ends the wait.
            if (next != null && next.getComponent().getClassName().equals(NewOTTMediaPlayerActivity.class.getName())) {
                player[0] = next;
            }
            return player[0] != null;
        });
        return player[0];
    }

    @Test
    public void theHomeTileOpensTheMovieAndOwnerOnePlaysThroughThePlaybackService() throws Exception {
        OTTMovieActivity page = openFromHome("Місто світла");

        assertEquals("Місто світла", text(page, R.id.movie_title));
        assertEquals("2018", text(page, R.id.movie_year));
        assertEquals("Україна", text(page, R.id.movie_country));
        assertEquals("Драма", text(page, R.id.movie_genre));
        assertEquals("1:45:00", text(page, R.id.movie_runtime));
        assertEquals("Анна Кравець", text(page, R.id.movie_director));
        assertEquals("Денис Руденко\nІрина Гай", text(page, R.id.movie_actors));
        assertEquals("Драма про нічне місто та його мешканців.", text(page, R.id.movie_about));
        // Compares with a tolerance of 0.01 because the rating is a float.
        assertEquals(3.7f, ((RatingBar) page.findViewById(R.id.ratingBar)).getRating(), 0.01f);

        Intent player = play(page);
        assertEquals(1, player.getIntExtra("ownerid", 0));
        // For owner 1 the "data" extra is a serialized StreamData whose src path ends in the owner
        // and link id. The owner 2 and owner 3 tests read a plain URL string under the same key. A
        // movie sets no "is_serial" extra at all.
        StreamData data = (StreamData) player.getSerializableExtra("data");
        assertTrue(data.getSrc(), data.getSrc().endsWith("/ott/1/5001.m3u8"));
        assertEquals("Місто світла", player.getStringExtra("title"));
        assertFalse(player.hasExtra("is_serial"));
    }

    @Test
    public void ownerTwoPlaysThroughAPartnerSessionAndTheMediaService() throws Exception {
        account().tariffId = 3; // "Максимальний" has owner 2
        OTTMovieActivity page = openFromHome("Космічна пошта");

        Intent player = play(page);
        assertEquals(2, player.getIntExtra("ownerid", 0));
        // Owner 2 hands the player a complete URL string rather than a StreamData.
        assertEquals("http://vod.streaming.example/ott/2/7002.m3u8", player.getStringExtra("data"));
    }

    @Test
    public void otherOwnersPlayTheDirectLinkFromTheMediaPortal() throws Exception {
        MainActivity main = signIn("standin-device-1");
        // Page index 2 of the main pager holds the media portal's movie list; idling lets that
        // page build its views before findViewById looks for the list.
        main.viewPager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        OTTMovieActivity page = tapTile((RecyclerView) main.findViewById(R.id.movie_recycler_view), "Смішна історія");

        Intent player = play(page);
        assertEquals(3, player.getIntExtra("ownerid", 0));
        assertEquals("http://vod.streaming.example/ott/3/9003.m3u8", player.getStringExtra("data"));
    }

    @Test
    public void aSerialPicksSeasonAndEpisodeInADialog() throws Exception {
        OTTMovieActivity page = openFromHome("Хутір");
        // For a serial, play opens a selection dialog instead of starting the player, so the test
        // idles the looper and then reads the latest dialog.
        page.findViewById(R.id.play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner seasons = dialog.findViewById(R.id.season_spinner);
        ListView episodes = dialog.findViewById(R.id.serie_listview);
        assertEquals(2, seasons.getCount());
        assertEquals(3, episodes.getCount());

        // Selecting the second season refills the episode list in the same dialog: it had 3
        // episodes for the first season and has 2 after the idle.
        seasons.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, episodes.getCount());
        assertEquals("Серія 2", episodes.getItemAtPosition(1));
        // Clicks the row at position 1 with id 1, which is the second episode of season 2, using a
        // view that the list's own adapter built.
        episodes.performItemClick(episodes.getAdapter().getView(1, null, episodes), 1, 1);

        Intent player = waitForPlayer();
        assertEquals(3, player.getIntExtra("ownerid", 0));
        // The link id 9202 and the catch-up id 5 appear in the URL. The id_list and
        // catchup_id_list extras carry the chosen season's episodes in order, and selected_serie
        // is the index 1 of the tapped episode within them.
        assertEquals("http://vod.streaming.example/ott/3/9202/5.m3u8", player.getStringExtra("data"));
        assertTrue(player.getBooleanExtra("is_serial", false));
        assertEquals("Сезон 2", player.getStringExtra("season_title"));
        assertEquals("Серія 2", player.getStringExtra("serie_title"));
        assertEquals(1, player.getIntExtra("selected_serie", -1));
        assertEquals(List.of(9201, 9202), player.getSerializableExtra("id_list"));
        assertEquals(List.of(4, 5), player.getSerializableExtra("catchup_id_list"));
        assertEquals(9202, player.getIntExtra("linkid", 0));
    }

    @Test
    public void anUnavailableMovieOffersItsTariffsSubscriptionsInsteadOfPlaying() throws Exception {
        // tariff 2 has no owner 2: the movie is not available to this account
        OTTMovieActivity page = openFromHome("Космічна пошта");

        // The tariff banner is already visible when the page opens, before anything is tapped.
        assertEquals(View.VISIBLE, page.findViewById(R.id.tariff_banners_lo).getVisibility());
        page.findViewById(R.id.play).performClick();
        // Runs the looper for 300 ms so that any delayed start would have happened; the null
        // result shows that play started nothing.
        runFor(300);
        assertNull(nextStartedActivity());

        page.findViewById(R.id.tariff_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.tariff_name)).getText().toString().contains("Максимальний"));
        // the default row and the tariff's three subscriptions
        assertEquals(4, ((ListView) dialog.findViewById(R.id.subscriptions_listview)).getCount());
        // Opening the subscriptions dialog leaves the account's tariff unchanged.
        assertEquals(2, account().tariffId);
    }
}
