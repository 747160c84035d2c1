/*
 * Drives the movie page the way a user reaches it. tileIntent points the app at a server URL,
 * signs in on a device, finds the movie's tile in the home RecyclerView, clicks it and captures
 * the intent the app starts. openMovie builds the page from that intent, and playerIntent goes on
 * to tap play (and a link in the dialog for a serial) to capture the player intent, which the
 * player tests reuse. account() reads the server's data to check what favourite and tariff actions
 * changed. tileIntent switches the server URL, so every test restores it afterwards.
 */
package com.ua.obvalin.rnet.activities.mariupol;

import static com.ua.obvalin.rnet.StandInTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ua.obvalin.rnet.activities.common.MainActivity;
import com.ua.obvalin.rnetmplayer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import server.StandInData;

/**
 * The media-server movie page, opened from the home tab's movie row as a user opens it. Account
 * 671234567 (tariff 2, owners 1 and 3) may watch "Дорога додому" (one link) and "Літо в селі" (two
 * links: a serial); "Зоряний кіт" (owner 2) is only in the offered tariff 3.
 */
@RunWith(RobolectricTestRunner.class)
public class MariupolMovieTest {

    /**
     * Server URL that selects the media-server flavour; the OTT player tests pass a different URL
     * to tileIntent.
     */
    static final String MEDIA_SERVER = "http://backend-b.example/";
    /**
     * Id matched against the accounts in the server data by account(), which fails if no account
     * has it.
     */
    static final long ACCOUNT = 671234567L;

    @After
    public void restoreServer() throws Exception {
        // Puts back the URL from the server data, undoing the setServerUrl call in tileIntent so
        // the next test starts on the default flavour.
        server().setServerUrl(server().getData().serverUrl);
    }

    /** Signs in on the media-server flavour and taps the movie's tile on the home tab: the intent the app starts. */
    static Intent movieIntent(String title) throws Exception {
        Intent intent = tileIntent(MEDIA_SERVER, title);
        // Fails early if the tile opens some other screen, so openMovie never builds the page from
        // a wrong intent.
        assertEquals(MariupolMovieActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Signs in on the flavour and taps the movie's tile on the home tab: the intent the app starts. */
    public static Intent tileIntent(String serverUrl, String title) throws Exception {
        // Uses the default device for the common case; the three-argument form lets a test sign in
        // as another subscriber.
        return tileIntent(serverUrl, "standin-device-1", title);
    }

    static Intent tileIntent(String serverUrl, String device, String title) throws Exception {
        // Must run before signIn so the app talks to the chosen flavour from its first request.
        server().setServerUrl(serverUrl);
        MainActivity main = signIn(device);
        final RecyclerView movies = main.findViewById(R.id.movies);
        // One-element array lets the polling lambda hand the found view out, since captured locals
        // must be effectively final.
        final View[] tile = new View[1];
        // The adapter fills asynchronously, so the whole scan is retried until the title turns up.
        waitUntil("the tile of " + title, () -> {
            // A null adapter counts as zero items, so the lambda returns false instead of throwing
            // before the list is set.
            for (int i = 0; movies.getAdapter() != null && i < movies.getAdapter().getItemCount(); i++) {
                // Only laid-out positions have view holders, so each position is scrolled to, then
                // measured and laid out at a fixed 1080 by 600 so its holder gets bound without a
                // real window.
                movies.scrollToPosition(i);
                movies.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
                movies.layout(0, 0, 1080, 600);
                RecyclerView.ViewHolder holder = movies.findViewHolderForAdapterPosition(i);
                // Matching uses the exact visible title text, and the first tile with that title
                // wins.
                if (holder != null && title.equals(((TextView) holder.itemView.findViewById(R.id.tv_movie_title)).getText().toString())) {
                    tile[0] = holder.itemView;
                    return true;
                }
            }
            return false;
        });
        // Drains every intent queued during sign-in so the call after the click returns only what
        // the tile started.
        while (nextStartedActivity() != null) {
            // drops what sign-in started
        }
        // Clicks the matched tile's root view, as a tap on the tile would.
        tile[0].performClick();
        return nextStartedActivity();
    }

    static MariupolMovieActivity openMovie(String title) throws Exception {
        // setup() runs the page through create, start and resume, so its views and options menu
        // exist when the test reads them.
        return Robolectric.buildActivity(MariupolMovieActivity.class, movieIntent(title)).setup().get();
    }

    /** Taps play on the page of a movie and returns the player intent the page starts. */
    static Intent playerIntent(String title, int episode) throws Exception {
        MariupolMovieActivity page = openMovie(title);
        // A movie with one link starts the player at once; a serial first opens a dialog of its
        // links, so callers pass a link index, or -1 to skip the dialog.
        page.findViewById(R.id.play).performClick();
        if (episode >= 0) {
            ListView episodes = ShadowDialog.getLatestDialog().findViewById(R.id.serie_listview);
            shadowOf(episodes).performItemClick(episode);
        }
        final Intent[] started = new Intent[1];
        // The start can follow a network reply, so nextStartedActivity is polled, and the
        // assignment inside the lambda keeps the intent it found.
        waitUntil("the player to start", () -> (started[0] = nextStartedActivity()) != null);
        // Guards against some other activity being started in place of the player.
        assertEquals(NewMariupolMediaPlayerActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /**
     * Reads the server's current data on every call, so polling lambdas see changes the app has
     * made.
     */
    static StandInData.Account account() {
        StandInData data;
        try {
            data = server().getData();
        } catch (Exception e) {
            // Rethrows as an unchecked error, so callers, including polling lambdas, need no
            // throws clause.
            throw new AssertionError(e);
        }
        for (StandInData.Account account : data.accounts) {
            if (account.id == ACCOUNT) {
                return account;
            }
        }
        // A missing account is a setup error and is reported with the id rather than as a null.
        throw new AssertionError("no account " + ACCOUNT);
    }

    @Test
    public void showsTheMovieDetailsAndPoster() throws Exception {
        final MariupolMovieActivity page = openMovie("Дорога додому");
        // Each expected string must equal one collected text exactly, so a value joined with other
        // text would not match.
        List<String> shown = texts(page.findViewById(android.R.id.content));
        for (String text : new String[]{"Дорога додому", "2019", "Україна Польща", "Драма", "2:05", "Андрій Савчук",
                "Марта Лис", "Історія повернення після довгої розлуки."}) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
        // The 8.1 rating shows at half scale on the bar: 8.1 / 2 = 4.05 stars, with 0.5 of slack
        // for star steps.
        assertEquals(8.1f / 2, ((RatingBar) page.findViewById(R.id.ratingBar)).getRating(), 0.5f);
        assertEquals("Дорога додому", page.getSupportActionBar().getTitle());
        ImageView poster = page.findViewById(R.id.movie_poster);
        // The poster loads asynchronously, and it counts as loaded only when a drawable is set
        // that was not made from the no_poster resource.
        waitUntil("the poster to load", () -> poster.getDrawable() != null
                && shadowOf(poster.getDrawable()).getCreatedFromResId() != R.drawable.no_poster);
    }

    @Test
    public void favouriteToggleUpdatesTheServerTheToastAndTheIcon() throws Exception {
        MariupolMovieActivity page = openMovie("Дорога додому");
        // Movie 102 is the id the player intent carries; because it starts as a favourite, the
        // first click is a removal.
        assertTrue(account().favourites.contains(102));
        assertEquals(R.drawable.ic_movie_favorite,
                shadowOf(shadowOf(page).getOptionsMenu().findItem(777).getIcon()).getCreatedFromResId());

        // The server change and the toast both follow the reply, so the test waits on the two
        // together before checking the icon.
        shadowOf(page).clickMenuItem(777);
        waitUntil("the removal", () -> !account().favourites.contains(102)
                && "Фільм Дорога додому видалено з обраного".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.ic_movie_no_favorite,
                shadowOf(shadowOf(page).getOptionsMenu().findItem(777).getIcon()).getCreatedFromResId());

        // The second click reverses the first and leaves the account's favourites as the test
        // found them.
        shadowOf(page).clickMenuItem(777);
        waitUntil("the addition", () -> account().favourites.contains(102)
                && "Фільм Дорога додому додано до обраного".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.ic_movie_favorite,
                shadowOf(shadowOf(page).getOptionsMenu().findItem(777).getIcon()).getCreatedFromResId());
    }

    @Test
    public void playingAMovieOpensThePlayerWithItsLink() throws Exception {
        Intent player = playerIntent("Дорога додому", -1);
        // Link 3 of movie 102 appears both in the link path and as linkid, and the serial flag is
        // false because this movie has a single link.
        assertEquals("http://vod.streaming.example/media/102/1/3.m3u8", player.getStringExtra("link"));
        assertEquals(102, player.getIntExtra("id", 0));
        assertEquals(3, player.getIntExtra("linkid", 0));
        assertFalse(player.getBooleanExtra("is_serial", false));
    }

    @Test
    public void aSerialFirstShowsItsEpisodesThenPlaysThePickedOne() throws Exception {
        MariupolMovieActivity page = openMovie("Літо в селі");
        page.findViewById(R.id.play).performClick();
        // On a serial, play only opens the link dialog, so no intent exists until a link is
        // picked.
        assertNull("no link before an episode is picked", nextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView episodes = dialog.findViewById(R.id.serie_listview);
        // The dialog lists the two links by name; position 1 is "HD".
        assertEquals(2, episodes.getAdapter().getCount());
        assertEquals("HD", episodes.getAdapter().getItem(1));

        shadowOf(episodes).performItemClick(1);
        final Intent[] started = new Intent[1];
        waitUntil("the player to start", () -> (started[0] = nextStartedActivity()) != null);
        // Picking position 1 yields link id 2 and passes the whole link-id list 1, 2 plus the
        // picked index, which the player uses for previous and next.
        assertEquals("http://vod.streaming.example/media/101/1/2.m3u8", started[0].getStringExtra("link"));
        assertTrue(started[0].getBooleanExtra("is_serial", false));
        assertEquals(1, started[0].getIntExtra("selected_serie", -1));
        assertEquals(2, started[0].getIntExtra("linkid", 0));
        assertEquals("HD", started[0].getStringExtra("serie_title"));
        assertEquals(new ArrayList<>(List.of(1, 2)), started[0].getIntegerArrayListExtra("id_list"));

        // The close button dismisses the dialog even after a link was picked.
        dialog.findViewById(R.id.close_series).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anUnavailableMovieOffersTheTariffsThatUnlockIt() throws Exception {
        MariupolMovieActivity page = openMovie("Зоряний кіт");
        // Any state other than VISIBLE passes, so both GONE and INVISIBLE count as hidden.
        assertNotEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        final RecyclerView tariffs = page.findViewById(R.id.tariffs);
        // The banners arrive with a later reply, so the test waits for both the container and at
        // least one item before counting.
        waitUntil("the tariff banners", () -> page.findViewById(R.id.tariff_banners_lo).getVisibility() == View.VISIBLE
                && tariffs.getAdapter().getItemCount() > 0);
        assertEquals(1, tariffs.getAdapter().getItemCount());
        // Measured and laid out at a fixed size so position 0 has a bound view holder to read.
        tariffs.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        tariffs.layout(0, 0, 1080, 800);
        View banner = tariffs.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("ТАРИФ \"Максимальний\"", ((TextView) banner.findViewById(R.id.tariff_title)).getText().toString());
        assertEquals("200 грн/міс", ((TextView) banner.findViewById(R.id.cost)).getText().toString());

        // the billing stand-in answers unpaid: the tariff stays and the app says so
        banner.findViewById(R.id.sign_up_button).performClick();
        // The toast is the only sign of the refusal, so the test polls for it, then reads the
        // account to confirm tariff 2 is unchanged.
        waitUntil("the refusal", () -> "Не вдалося змінити тариф".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, account().tariffId);
    }

    @Test
    public void aPartnersSubscriberIsOnlyToldTheMovieIsNotInTheTariff() throws Exception {
        // standin-device-2: partner 3, tariff 1 (owner 3 only)
        MariupolMovieActivity page = Robolectric.buildActivity(MariupolMovieActivity.class,
                tileIntent(MEDIA_SERVER, "standin-device-2", "Дорога додому")).setup().get();
        // The toast is the only reaction: neither play nor the tariff banners appear for this
        // subscriber.
        assertEquals("Фільм не доступен у Вашому тарифі. Звернітсья до провайдера.", ShadowToast.getTextOfLatestToast());
        assertNotEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        assertNotEquals(View.VISIBLE, page.findViewById(R.id.tariff_banners_lo).getVisibility());
    }
}
