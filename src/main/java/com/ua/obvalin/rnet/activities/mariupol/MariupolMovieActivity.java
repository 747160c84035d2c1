/*
 * Shows the details of one movie or series passed in by intent, lets the user play it or mark it
 * as a favourite and, when it is not available, shows banners for tariffs that include it.
 * onCreate reads the intent into fields, fills the views and sets up the play button. The button
 * requests a stream link, directly for a film or through an episode-picker dialog for a series,
 * and the link response starts the player activity. The movie-link, favourite-update and
 * tariff-list requests all report to onResponse, which dispatches on request codes 0, 1 and 7.
 * Tariff data is shared with MainActivity through its static tariffs, channelIds and tariffLimits,
 * and is filtered against the movie's owners before the banner list shows it.
 */
package com.ua.obvalin.rnet.activities.mariupol;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.protobuf.GeneratedMessage;
import com.ua.obvalin.rnet.AppUtils;
import com.ua.obvalin.rnet.MainApplication;
import com.ua.obvalin.rnet.activities.common.MainActivity;
import com.ua.obvalin.rnet.api2.MediaServerApi;
import com.ua.obvalin.rnet.api2.TariffManager;
import com.ua.obvalin.rnet.account.HomeFragment;
import com.ua.obvalin.rnet.listeners.ResponseListener;
import com.ua.obvalin.tv_client.proto.BillingServer;
import com.ua.obvalin.tv_client.proto.MediaServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MariupolMovieActivity extends AppCompatActivity implements ResponseListener {

    private final int invalidId = -1;
    /**
     * zeroValue and oneValue also serve as the request codes of the movie-link (0) and favourite
     * (1) requests, and tariffsRequestCode marks the tariff-list request, so onResponse can tell
     * the three replies apart.
     */
    private final int zeroValue = 0;
    private final int oneValue = 1;
    private final int tariffsRequestCode = 7;
    private int movieId;
    private String title;
    private String countries;
    private int year;
    private String genre;
    private String duration;
    private String director;
    private String actors;
    private String about;
    private float rating;
    private String poster;
    /**
     * Link id sent with the stream request: the first entry of linkIdList for a film, or the entry
     * picked in the dialog for a series.
     */
    private int linkId;
    private boolean isSerial;
    private boolean isFavorite;
    /**
     * Decides in setupPlayButton whether the play button is wired, or whether tariff banners or a
     * notice are shown instead.
     */
    private boolean available;



    /**
     * Read from the application in readIntent and read again on every onStart.
     */
    private String token;
    /**
     * Set only by an OK movie-link response, just before startPlayer reads it.
     */
    private String streamUrl;
    /**
     * linkIdList and linkTitleList are parallel: the same position pairs a link id with the title
     * shown in the episode picker.
     */
    private ArrayList<Integer> linkIdList;
    private ArrayList<String> linkTitleList;
    /**
     * Set when an episode is picked, and passed on to the player only for series.
     */
    private int selectedSerieIndex;
    private String serieTitle; //Title of Current Serie (Series only)
    private String seasonTitle;
    /**
     * Kept so showToast can cancel the previous toast before showing a new one.
     */
    private Toast toast;
    /**
     * Owner ids of this movie, matched in filterTariffs against each tariff's owner list.
     */
    private List<Integer> owners;
    /**
     * Filtered tariffs; the same list object is handed to TariffAdapter, so appending to it and
     * calling notifyDataSetChanged updates the banners.
     */
    private List<BillingServer.Tariff> tariffs;

    // Views
    private TextView titleView;
    private TextView yearView;
    private TextView countryView;
    private TextView genreView;
    private TextView runtimeView;
    private TextView directorView;
    private TextView actorsView;
    private TextView aboutView;
    private ImageView posterView;
    private Button playButton;
    private RatingBar ratingBar;

    /**
     * Created in onCreateOptionsMenu; handleFavoriteUpdate changes its icon after a successful
     * update.
     */
    private MenuItem favoriteMenuItem;
    /**
     * Item id given to the favourite menu item, so onOptionsItemSelected can recognise it.
     */
    private final int favoriteMenuId = 777;

    // Tariffs Views
    private TariffAdapter tariffAdapter;
    /**
     * Holds whichever banner view onCreateViewHolder inflated last.
     */
    private View bannerView;
    private RecyclerView tariffsRecycler;
    private RelativeLayout tariffBannersLayout;

    /**
     * Handles the tariff-list reply that requestTariffs asked for when MainActivity had no cached
     * tariffs.
     */
    private void handleTariffs(BillingServer.GetTariffsResponse response) {
        // An empty reply leaves the cache and the banners as they were.
        if (response.getTariffsCount() <= zeroValue) {
            return;
        }
        // Cached in MainActivity's static field, so later openings of this screen filter the
        // cached list in loadTariffs without a new request.
        MainActivity.tariffs = response.getTariffsList();
        HomeFragment.updateTariffLimits(response.getTariffsList());
        // filterTariffs appends to the list that loadTariffs created empty before sending the
        // request; nothing clears it here.
        filterTariffs();
        tariffBannersLayout.setVisibility(tariffs.size() > zeroValue ? View.VISIBLE : View.GONE);
        tariffAdapter.notifyDataSetChanged();
    }

    /**
     * Handles the reply to requestMovieLink: an OK status starts the player with the returned URL.
     */
    private void handleMovieLink(MediaServer.GetMovieLinkResponse response) {
        if (response != null) {
            // A null body and any status other than OK or NotFound do nothing.
            switch (response.getStatus()) {
                case OK: {
                    streamUrl = response.getUrl();
                    startPlayer();
                    return;
                }
                case NotFound: {
                    Toast.makeText(this, com.ua.obvalin.rnetmplayer.R.string.cannot_get_link, Toast.LENGTH_SHORT).show();
                    return;
                }

            }
        }
    }

    /**
     * Handles the reply to requestFavoriteUpdate. The message is chosen before the flip, while
     * isFavorite still holds the old state. For example, if the movie was a favourite, the request
     * asked for false, so the "deleted" text is shown, isFavorite becomes false and the icon
     * switches to the non-favourite one.
     */
    private void handleFavoriteUpdate(MediaServer.UpdateFavoriteMovieResponse response) {
        if (response != null && response.getStatus() == MediaServer.UpdateFavoriteMovieResponse.Result.OK) {
            showToast((isFavorite ? AppUtils.getLocalizedResources(this).getString(com.ua.obvalin.rnetmplayer.R.string.movie) + title
                            + AppUtils.getLocalizedResources(this).getString(com.ua.obvalin.rnetmplayer.R.string.deleted_from_favorites)
                            : AppUtils.getLocalizedResources(this).getString(com.ua.obvalin.rnetmplayer.R.string.movie) + title
                            + AppUtils.getLocalizedResources(this).getString(com.ua.obvalin.rnetmplayer.R.string.added_to_favorite)
            ));

            isFavorite = !isFavorite;
            logDebug("movie is favorite " + isFavorite);
            favoriteMenuItem.setIcon(isFavorite ? com.ua.obvalin.rnetmplayer.R.drawable.ic_movie_favorite : com.ua.obvalin.rnetmplayer.R.drawable.ic_movie_no_favorite);
        }
    }

    /**
     * Cancels any toast still on screen, so rapid actions do not queue up messages.
     */
    private void showToast(String message) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Sends the link request with request code 0, so its reply is routed to handleMovieLink.
     */
    private void requestMovieLink(String token, int movieId, int linkType, int serId) throws IOException {
        MediaServer.GetMovieLinkRequest request =
                MediaServerApi.buildMovieLinkRequest(token, movieId, linkType, serId);
        AppUtils.sendRequestAsync(MediaServerApi.getMovieLinkService().getMovieLink(request), this, 0, 2);
    }

    /**
     * isFavorite here is the state being asked for, not the current one; request code 1 routes the
     * reply to handleFavoriteUpdate.
     */
    private void requestFavoriteUpdate(String token, boolean isFavorite, int movieId) throws IOException {
        MediaServer.UpdateFavoriteMovieRequest request =
                MediaServerApi.buildUpdateFavoriteMovieRequest(token, isFavorite, movieId);
        AppUtils.sendRequestAsync(MediaServerApi.getUpdateFavoriteService().updateFavoriteMovie(request), this, 1, 1);
    }

    private void logDebug(String message) {

    }

    /**
     * Must run after setContentView. It also installs the toolbar as the action bar, which
     * fillViews then uses for the title and the up arrow.
     */
    private void bindViews() {
        Toolbar toolbar = (Toolbar) findViewById(com.ua.obvalin.rnetmplayer.R.id.tool_bar);
        setSupportActionBar(toolbar);
        titleView = (TextView) findViewById(com.ua.obvalin.rnetmplayer.R.id.movie_title);
        yearView = (TextView) findViewById(com.ua.obvalin.rnetmplayer.R.id.movie_year);
        countryView = (TextView) findViewById(com.ua.obvalin.rnetmplayer.R.id.movie_country);
        genreView = (TextView) findViewById(com.ua.obvalin.rnetmplayer.R.id.movie_genre);
        runtimeView = (TextView) findViewById(com.ua.obvalin.rnetmplayer.R.id.movie_runtime);
        directorView = (TextView) findViewById(com.ua.obvalin.rnetmplayer.R.id.movie_director);
        actorsView = (TextView) findViewById(com.ua.obvalin.rnetmplayer.R.id.movie_actors);
        aboutView = (TextView) findViewById(com.ua.obvalin.rnetmplayer.R.id.movie_about);
        ratingBar = (RatingBar) findViewById(com.ua.obvalin.rnetmplayer.R.id.ratingBar);
        posterView = (ImageView) findViewById(com.ua.obvalin.rnetmplayer.R.id.movie_poster);
        playButton = (Button) findViewById(com.ua.obvalin.rnetmplayer.R.id.play);
    }

    /**
     * Copies the intent extras into fields that fillViews, setupPlayButton, filterTariffs and
     * startPlayer read later.
     */
    private void readIntent() {
        token = ((MainApplication) getApplicationContext()).getAuthToken();
        Intent intent = getIntent();
        if (intent != null) {
            isFavorite = intent.getBooleanExtra("is_favorite", false);
            isSerial = intent.getBooleanExtra("is_serial", false);
            linkIdList = intent.getIntegerArrayListExtra("link_id_list");
            movieId = intent.getIntExtra("id", zeroValue);
            available = intent.getBooleanExtra("available", false);
            owners = (List<Integer>) intent.getSerializableExtra("owners");
            logDebug("OWNERS of movie is " + owners.toString());
            title = intent.getStringExtra("title");
            linkTitleList = intent.getStringArrayListExtra("link_title_list");
            year = intent.getIntExtra("year", 1961);
            countries = intent.getStringExtra("countries");
            genre = intent.getStringExtra("genre");
            duration = intent.getStringExtra("duration");
            director = intent.getStringExtra("director");
            actors = intent.getStringExtra("actors");
            about = intent.getStringExtra("about");
            rating = intent.getFloatExtra("rating", 0f);
            poster = intent.getStringExtra("poster");
        }
    }

    /**
     * Needs bindViews and readIntent to have run, since it only copies fields into the views.
     */
    private void fillViews() {
        titleView.setText(title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(title);
        }
        yearView.setText("" + year);
        countryView.setText(countries);
        genreView.setText(genre);
        runtimeView.setText(duration);
        directorView.setText(director);
        actorsView.setText(actors);
        aboutView.setText(about);
        // The rating bar gets half the value, so a rating of 7 shows 3.5 stars.
        ratingBar.setRating(rating / 2);
        // An empty poster string shows the bundled no-poster drawable; otherwise the image loader
        // fetches the poster into the view.
        if (!poster.equals("")) ImageLoader.getInstance().displayImage(poster, posterView);
        else {
            Bitmap bitmap = ((BitmapDrawable)AppUtils.getDrawableCompat(this,com.ua.obvalin.rnetmplayer.R.drawable.no_poster)).getBitmap();
            posterView.setImageBitmap(bitmap);
        }
    }

    /**
     * Takes one of three paths: an available movie gets a working play button, an unavailable one
     * for partner id 0 gets tariff banners, and any other partner gets a notice.
     */
    private void setupPlayButton() {
        if (available) {
            playButton.setVisibility(View.VISIBLE);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Series open a dialog listing linkTitleList; films go straight to the
                        // link request below.
                        if (isSerial) {
                            final AlertDialog dialog = new AlertDialog.Builder(MariupolMovieActivity.this, com.ua.obvalin.rnetmplayer.R.style.CustomDialog).create();
                            View serieView = getLayoutInflater().inflate(com.ua.obvalin.rnetmplayer.R.layout.serie_list, null);
                            dialog.setView(serieView);
                            android.widget.ListView listView = (android.widget.ListView) serieView.findViewById(com.ua.obvalin.rnetmplayer.R.id.serie_listview);
                            ArrayAdapter adapter = new ArrayAdapter(getApplicationContext(), com.ua.obvalin.rnetmplayer.R.layout.movie_serie_item, linkTitleList);
                            listView.setAdapter(adapter);
                            dialog.show();
                            listView.setVerticalScrollBarEnabled(false);
                            listView.setChoiceMode(android.widget.ListView.CHOICE_MODE_SINGLE);
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // The tapped position indexes both parallel lists, picking the
                                    // episode's link id and title.
                                    linkId = linkIdList.get(position);
                                    serieTitle = linkTitleList.get(position);
                                    // The season and episode titles both receive the same list
                                    // entry.
                                    seasonTitle = linkTitleList.get(position);
                                    selectedSerieIndex = position;

                                    try {
                                        // Picking an episode leaves the dialog open; only the
                                        // close button below dismisses it.
                                        requestMovieLink(token, movieId, oneValue, linkId);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            Button closeSeries = (Button) serieView.findViewById(com.ua.obvalin.rnetmplayer.R.id.close_series);
                            closeSeries.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            // A film plays the first link in the list.
                            linkId = linkIdList.get(0);
                            requestMovieLink(token, movieId, oneValue, linkId);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (TariffManager.userInfo.getPartnerId() == zeroValue) {
            setupTariffBanners();
            loadTariffs();
        } else {
            Toast.makeText(this, "Фільм не доступен у Вашому тарифі. Звернітсья до провайдера.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Must run before loadTariffs, which uses tariffBannersLayout and tariffsRecycler.
     */
    private void setupTariffBanners() {
        tariffBannersLayout = (RelativeLayout) findViewById(com.ua.obvalin.rnetmplayer.R.id.tariff_banners_lo);
        tariffsRecycler = (RecyclerView) findViewById(com.ua.obvalin.rnetmplayer.R.id.tariffs);
        // One span in horizontal orientation lays the banners out as a single row that scrolls
        // sideways.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false);
        tariffsRecycler.setLayoutManager(gridLayoutManager);
        tariffsRecycler.setHasFixedSize(true);
    }

    /**
     * Starts a fresh tariff list each time, then fills it now or after a network reply.
     */
    private void loadTariffs() {
        tariffs = new ArrayList<>();
        // With a non-empty cache the list is filtered at once; otherwise the request goes out, the
        // list is still empty, and the layout stays hidden until handleTariffs fills it.
        if (MainActivity.tariffs != null && MainActivity.tariffs.size() > zeroValue) {
            filterTariffs();
        } else {
            requestTariffs();
        }
        tariffBannersLayout.setVisibility(tariffs.size() > zeroValue ? View.VISIBLE : View.GONE);
        // The adapter wraps the same list object that handleTariffs later appends to.
        tariffAdapter = new TariffAdapter(tariffs);
        tariffsRecycler.setAdapter(tariffAdapter);
    }

    /**
     * Opens the player with the stream URL from the link reply and the movie's details.
     */
    private void startPlayer() {
        Intent intent = new Intent(this, NewMariupolMediaPlayerActivity.class);
        intent.putExtra("token", token);
        // Episode titles, the picked index and both parallel lists are added only for series.
        if (isSerial) {
            intent.putExtra("serie_title", serieTitle);
            intent.putExtra("season_title", seasonTitle);
            intent.putExtra("selected_serie", selectedSerieIndex);
            intent.putExtra("is_serial", isSerial);
            intent.putExtra("title_list", linkTitleList);
            intent.putExtra("id_list", linkIdList);
        }
        intent.putExtra("id", movieId);
        intent.putExtra("linkid", linkId);
        intent.putExtra("token", token);
        // The URL stored by handleMovieLink is passed as the "link" extra.
        intent.putExtra("link", streamUrl);
        intent.putExtra("title", title);
        intent.putExtra("about", about);
        intent.putExtra("actors", actors);
        intent.putExtra("is_favorite", isFavorite);
        intent.putExtra("poster", poster);
        startActivity(intent);
    }

    /**
     * Keeps tariffs that are not hidden, whose id is in MainActivity.channelIds and whose price is
     * above zero. It also needs at least one of the movie's owners in the tariff's owner list. A
     * tariff is appended once, at its first matching owner.
     * Results are appended to tariffs, which loadTariffs must have created first.
     */
    private void filterTariffs() {
        for (BillingServer.Tariff tariff : MainActivity.tariffs) {
            if (!tariff.getHidden() && MainActivity.channelIds.contains(tariff.getId()) && tariff.getPrice() > zeroValue) {
                // Example: owners [3, 5] and a tariff with owner ids [5, 9] add the tariff once,
                // when owner 5 is reached.
                for (int i = zeroValue; i < owners.size(); i++) {
                    int ownerId = owners.get(i);
                    if (tariff.getOwnerIdList().contains(ownerId)) {
                        logDebug("movie available in TARIFF " + tariff.getName());
                        tariffs.add(tariff);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Shows each filtered tariff as a banner with its title, price, channel and movie counts, and
     * a sign-up button.
     */
    private class TariffAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final List<BillingServer.Tariff> tariffList;

        TariffAdapter(List<BillingServer.Tariff> tariffList) {
            this.tariffList = tariffList;
        }

        @Override
        public int getItemViewType(int position) {
            // Every banner uses the same layout, so there is one view type.
            return zeroValue;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // bannerView is overwritten with each new banner.
            bannerView = LayoutInflater.from(parent.getContext()).inflate(com.ua.obvalin.rnetmplayer.R.layout.movie_banner_stbmytrinity, parent, false);
            return new TariffViewHolder(bannerView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holderBase, @SuppressLint("RecyclerView") int position) {

            final TariffViewHolder holder = (TariffViewHolder) holderBase;
            final BillingServer.Tariff tariff = tariffList.get(position);

            holder.titleView.setText("ТАРИФ \"" + tariff.getName() + "\"");
            // A TextView runs its marquee only while it is selected, so the title is marked
            // selected.
            holder.titleView.setSelected(true);
            // Tapping the banner toggles scrolling of a long tariff title
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switches MARQUEE to END and anything else to MARQUEE; the next two lines
                    // read the new mode, setting endless repeats (-1) and horizontal scrolling
                    // only while the marquee is on.
                    holder.titleView.setEllipsize(holder.titleView.getEllipsize().equals(TextUtils.TruncateAt.MARQUEE) ? TextUtils.TruncateAt.END : TextUtils.TruncateAt.MARQUEE);
                    holder.titleView.setMarqueeRepeatLimit(holder.titleView.getEllipsize().equals(TextUtils.TruncateAt.MARQUEE) ? -1 : zeroValue);
                    holder.titleView.setHorizontallyScrolling(holder.titleView.getEllipsize().equals(TextUtils.TruncateAt.MARQUEE));
                }
            });

            // Tv
            holder.channelsProgress.setMax(MainActivity.tariffLimits.getIptvChannels());
            // Each bar's maximum is the matching total from MainActivity.tariffLimits, so the bar
            // shows the tariff's share: a maximum of 200 and a count of 50 fill a quarter of it.
            if (tariff.hasIptvChannelsCount()) {
                holder.channelsCountView.setText(tariff.getIptvChannelsCount() + "");
                holder.channelsProgress.setProgress(tariff.getIptvChannelsCount());
            } else {
                // A tariff without this count shows "ні" and an empty bar.
                holder.channelsCountView.setText("ні");
                holder.channelsProgress.setProgress(zeroValue);
            }

            // Movies
            holder.moviesProgress.setMax(MainActivity.tariffLimits.getMovieCount());
            if (tariff.hasMoviesCount()) {
                holder.moviesCountView.setText(tariff.getMoviesCount() + "");
                holder.moviesProgress.setProgress(tariff.getMoviesCount());
            } else {
                holder.moviesCountView.setText("ні");
                holder.moviesProgress.setProgress(zeroValue);
            }

            // Cost
            holder.costView.setText(tariff.getPrice() + " грн/міс");

            // KTV
            holder.ktvProgress.setMax(MainActivity.tariffLimits.getCatvChannels());
            if (tariff.hasCatvChannelsCount()) {
                // Cable TV and DVB-C also show "ні" when the count is present but zero, while TV
                // and movie counts show the number 0.
                holder.ktvCountView.setText(tariff.getCatvChannelsCount() == zeroValue ? "ні" : tariff.getCatvChannelsCount() + "");
                holder.ktvProgress.setProgress(tariff.getCatvChannelsCount());
            } else {
                holder.ktvCountView.setText("ні");
                holder.ktvProgress.setProgress(zeroValue);
            }

            // DVBC
            holder.dvbcProgress.setMax(MainActivity.tariffLimits.getDvbcChannels());
            if (tariff.hasDvbcChannelsCount()) {
                holder.dvbcCountView.setText(tariff.getDvbcChannelsCount() == zeroValue ? "ні" : tariff.getDvbcChannelsCount() + "");
                holder.dvbcProgress.setProgress(tariff.getDvbcChannelsCount());
            } else {
                holder.dvbcCountView.setText("ні");
                holder.dvbcProgress.setProgress(zeroValue);
            }

            holder.signUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks TariffManager to switch the user to the tariff this banner was bound
                    // to.
                    TariffManager.sendTariffChange(MariupolMovieActivity.this, getApplicationContext(), token, tariff.getId());
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list counts as no banners.
            return tariffList == null ? zeroValue : tariffList.size();
        }

        /**
         * Looks up each banner's views once, so binding does not repeat findViewById.
         */
        private class TariffViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleView;
            private final TextView costView;
            private final TextView channelsCountView;
            private final TextView moviesCountView;
            private final TextView ktvCountView;
            private final TextView dvbcCountView;
            private final ProgressBar channelsProgress;
            private final ProgressBar moviesProgress;
            private final ProgressBar ktvProgress;
            private final ProgressBar dvbcProgress;
            private final Button signUpButton;

            TariffViewHolder(View view) {
                super(view);
                titleView = (TextView) view.findViewById(com.ua.obvalin.rnetmplayer.R.id.tariff_title);
                costView = (TextView) view.findViewById(com.ua.obvalin.rnetmplayer.R.id.cost);
                channelsCountView = (TextView) view.findViewById(com.ua.obvalin.rnetmplayer.R.id.channels_count_number);
                moviesCountView = (TextView) view.findViewById(com.ua.obvalin.rnetmplayer.R.id.movies_count_number);
                ktvCountView = (TextView) view.findViewById(com.ua.obvalin.rnetmplayer.R.id.ktv_count_number);
                dvbcCountView = (TextView) view.findViewById(com.ua.obvalin.rnetmplayer.R.id.dvbc_count_number);
                channelsProgress = (ProgressBar) view.findViewById(com.ua.obvalin.rnetmplayer.R.id.progress_bar_channels);
                moviesProgress = (ProgressBar) view.findViewById(com.ua.obvalin.rnetmplayer.R.id.progress_bar_movies);
                ktvProgress = (ProgressBar) view.findViewById(com.ua.obvalin.rnetmplayer.R.id.progress_bar_ktv);
                dvbcProgress = (ProgressBar) view.findViewById(com.ua.obvalin.rnetmplayer.R.id.progress_bar_dvbc);
                signUpButton = (Button) view.findViewById(com.ua.obvalin.rnetmplayer.R.id.sign_up_button);
            }
        }
    }

    /**
     * Request code 7 routes the reply to handleTariffs.
     */
    private void requestTariffs() {
        final BillingServer.GetTariffsRequest request = TariffManager.buildTariffsRequest(token);
        AppUtils.sendRequestAsync(TariffManager.getTariffsService().getTariffs(request), this, tariffsRequestCode, 0);
    }

    @Override
    public <T extends GeneratedMessage> void onRequestFailed(int requestCode, int errorCode) {

    }

    /**
     * Only replies with HTTP 200 reach a handler. Other codes do nothing here, and onRequestFailed
     * has no body. Each cast relies on the request code matching the request that was sent.
     */
    @Override
    public <T extends GeneratedMessage> void onResponse(int requestCode, retrofit2.Response<T> response) {
        switch (requestCode) {
            case tariffsRequestCode: {
                if (response != null && response.code() == 200)
                    handleTariffs((BillingServer.GetTariffsResponse) response.body());
                break;
            }
            case zeroValue: {
                if (response != null && response.code() == 200)
                    handleMovieLink((MediaServer.GetMovieLinkResponse) response.body());
                break;
            }
            case oneValue: {
                if (response != null && response.code() == 200)
                    handleFavoriteUpdate((MediaServer.UpdateFavoriteMovieResponse) response.body());
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        setContentView(com.ua.obvalin.rnetmplayer.R.layout.activity_movie);
        bindViews();
        fillViews();
        setupPlayButton();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(com.ua.obvalin.rnetmplayer.R.layout.activity_movie);
        bindViews();
        readIntent();
        fillViews();
        setupPlayButton();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first means a rebuilt menu holds the favourite item only once.
        menu.clear();
        // The icon reflects the current favourite state from the intent or the last successful
        // update.
        favoriteMenuItem = menu.add(zeroValue, favoriteMenuId, zeroValue, com.ua.obvalin.rnetmplayer.R.string.favorite);
        favoriteMenuItem.setIcon(isFavorite ? com.ua.obvalin.rnetmplayer.R.drawable.ic_movie_favorite : com.ua.obvalin.rnetmplayer.R.drawable.ic_movie_no_favorite);
        // SHOW_AS_ACTION_ALWAYS keeps the favourite icon in the toolbar.
        favoriteMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Sends the opposite of the current state; isFavorite itself flips only when an OK
            // reply reaches handleFavoriteUpdate.
            case favoriteMenuId: {
                try {
                    requestFavoriteUpdate(token, !isFavorite, movieId);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
            case android.R.id.home: {
                onBackPressed();
                break;
            }
        }
        // The superclass result is returned for every item, handled or not.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        token = ((MainApplication) getApplicationContext()).getAuthToken();
    }

}
