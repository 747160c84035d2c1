/*
 * Builds a home screen with two horizontal rows, recommended movies and recommended channels, by
 * chaining asynchronous requests whose replies all return to onResponse under an integer code.
 * Movies take two steps: a recommendations call gives ordered ids, then an info call fetches the
 * movies, which are put back into id order and handed to a new adapter. Channels resolve their
 * recommended ids either from TvPlayerActivity's channel cache or through a channel list request.
 * On backend-a with partner id 0 a configuration reply must arrive first; its handler fills the
 * static genre, category, country, owner and role lists and only then starts both rows. Tapping an
 * available channel opens a stream and then a player activity, while onCreate fills MainActivity's
 * billing statics (tariff offers, channel packages, tariffs) when they are empty.
 */
package com.ua.obvalin.rnet.account;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.protobuf.GeneratedMessage;
import com.ua.obvalin.rnet.AppUtils;
import com.ua.obvalin.rnet.MainApplication;
import com.ua.obvalin.rnet.ServerConfig;
import com.ua.obvalin.rnet.activities.common.MainActivity;
import com.ua.obvalin.rnet.activities.mariupol.MariupolMovieActivity;
import com.ua.obvalin.rnet.activities.mariupol.MariupolTvPlayerActivity;
import com.ua.obvalin.rnet.activities.ott.TvPlayerActivity;
import com.ua.obvalin.rnet.adapters.MoviePosterAdapter;
import com.ua.obvalin.rnet.api2.ChannelApi;
import com.ua.obvalin.rnet.api2.MediaServerApi;
import com.ua.obvalin.rnet.api2.MovieServerApi;
import com.ua.obvalin.rnet.api2.StreamApi;
import com.ua.obvalin.rnet.api2.TariffManager;
import com.ua.obvalin.rnet.listeners.ResponseListener;
import com.ua.obvalin.rnetmplayer.R;
import com.ua.obvalin.tv_client.proto.BillingServer;
import com.ua.obvalin.tv_client.proto.ChannelProto;
import com.ua.obvalin.tv_client.proto.MediaServer;
import com.ua.obvalin.tv_client.proto.MovieServer;
import com.ua.obvalin.tv_client.proto.StreamOperations;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Home screen showing a row of recommended movies and a row of recommended channels. Every network
 * reply comes back through onResponse and is routed by its request code. Rows are filled only
 * after their replies arrive.
 */
public class HomeFragment extends Fragment implements ResponseListener {

    /**
     * onResponse routes each reply by these codes. The configuration request and its case use 11
     * directly instead of a field.
     */
    private final int REQUEST_MEDIA_RECOMMENDED_MOVIES = 0;
    private final int REQUEST_RECOMMENDED_CHANNELS = 1;
    private final int requestCode2 = 2;
    private final int REQUEST_MEDIA_MOVIE_INFO = 3;
    private final int REQUEST_CHANNEL_LIST = 4;
    private final int REQUEST_OPEN_STREAM = 5;
    private final int REQUEST_CHANNEL_PACKAGES = 6;
    private final int REQUEST_TARIFFS = 7;
    private final int REQUEST_TARIFF_OFFERS = 8;
    private final int REQUEST_RECOMMENDED_MOVIES = 9;
    private final int REQUEST_MOVIE_INFO = 10;
    private final int REQUEST_SUBSCRIPTIONS = 14;

    /**
     * Public static, so the values outlive this fragment; onCreate resets each to an empty list
     * and handleConfiguration later replaces them with the server's lists.
     */
    public static List<MovieServer.Genre> genres;
    public static List<MovieServer.Category> categories;
    public static List<MovieServer.Country> countries;
    public static List<MovieServer.Owner> owners;
    public static List<MovieServer.Role> roles;

    private boolean isTablet;
    private ProgressBar moviesLoader;
    private ProgressBar channelsLoader;
    private RecyclerView moviesList;
    private RecyclerView channelsList;
    /**
     * Backs ChannelAdapter, which reads this field through the outer instance. Both channel
     * handlers replace the reference rather than mutating the list, so each must call
     * notifyDataSetChanged afterwards. startPlayer also publishes it as TvPlayerActivity.channels.
     */
    private ArrayList<ChannelApi.Channel> channels = new ArrayList<>();
    /**
     * Read from the application in onCreate and again in onResume, so requests built after a
     * resume carry the current token.
     */
    private String token;
    /**
     * Recommended ids in server order, set by either recommended-movies handler and read by the
     * matching info handler to order its results; it must be set before an info reply arrives.
     */
    private List<Integer> movieIds;
    /**
     * Filled only on the backend-a, partner id 0 path, by handleSubscriptions.
     */
    public static List<BillingServer.Subscription> subscriptions;
    private List<MediaServer.MediaMovie> mediaMovies;
    private ArrayList<MovieServer.Movie> movies;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without this call onCreateOptionsMenu is never invoked and the search item does not
        // appear.
        setHasOptionsMenu(true);

        View root = inflater.inflate(R.layout.home, container, false);
        // Read once here; both movie adapters use it to choose between resource-driven poster
        // sizes and the phone portrait/landscape sizes.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        System.out.println(" NE UDALYAI MENYA PETRO ");
        // Must run before any request below, because the requests show the spinners and the
        // handlers write into moviesList and channelsList.
        bindViews(root);

        // On backend-a with partner id 0, the row requests wait for handleConfiguration and the
        // subscriptions request runs alongside it. On any other combination both rows are
        // requested immediately.
        if (ServerConfig.getBaseUrl().equals("http://backend-a.example/") && TariffManager.userInfo.getPartnerId() == 0) {
            try {
                requestConfiguration();
                requestSubscriptions();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            requestRecommendedMovies();
            requestRecommendedChannels();
        }
        return root;
    }

    @Override
    public <T extends GeneratedMessage> void onRequestFailed(int requestCode, int errorCode) {
        // Whatever the request code, a failure hides both spinners, since passing a null loader
        // makes setLoaderVisible hide both.
        switch (requestCode) {
            default:
                setLoaderVisible(null, false);
        }
    }
    @Override
    public <T extends GeneratedMessage> void onResponse(int requestCode, retrofit2.Response<T> response) {
        // Each case needs a non-null response with HTTP 200 before casting the body. The cast
        // holds only while each code is sent with exactly one request type. Movie cases hide the
        // movies spinner on a non-200 status, but a null response changes nothing and leaves any
        // spinner showing.
        switch (requestCode) {
            case REQUEST_MEDIA_RECOMMENDED_MOVIES: // getMediaRecommendedMovies
                if (response != null) {
                    if (response.code() == 200) {
                        MediaServer.GetRecommendedMoviesResponse res =
                                (MediaServer.GetRecommendedMoviesResponse) response.body();
                        handleMediaRecommendedMovies(res);
                    } else {
                        setLoaderVisible(moviesLoader, false);
                    }
                }
                break;
            case REQUEST_RECOMMENDED_CHANNELS: // getRecommendedChannels

                if (response != null) {
                    if (response.code() == 200) {
                        ChannelProto.GetRecommendedChannelsResponse res = (ChannelProto.GetRecommendedChannelsResponse) response.body();
                        handleRecommendedChannels(res);
                    }
                }
                // Hidden in every outcome, even when handleRecommendedChannels has just sent a
                // follow-up channel list request that is still in flight.
                setLoaderVisible(channelsLoader, false);
                break;
            case REQUEST_MEDIA_MOVIE_INFO: // getMediaMovieInfo
                if (response != null) {
                    if (response.code() == 200) {
                        MediaServer.GetMovieInfoResponse res = (MediaServer.GetMovieInfoResponse) response.body();
                handleMediaMovieInfo(res);
                    } else {
                        setLoaderVisible(moviesLoader, false);
                    }
                }
                break;
            case REQUEST_CHANNEL_LIST: // getChannelList
                if (response != null) {
                    if (response.code() == 200) {
                        ChannelProto.ChannelListResponse res = (ChannelProto.ChannelListResponse) response.body();
                handleChannelList(res);
                    }
                }
                break;
            case REQUEST_OPEN_STREAM: // openStream
                if (response != null) {
                    if (response.code() == 200) {
                        StreamOperations.OpenStreamResponse res = (StreamOperations.OpenStreamResponse) response.body();
                handleOpenStream(res);
                    }
                }
                break;
            case REQUEST_CHANNEL_PACKAGES: // getChannelPackages
                if (response != null) {
                    if (response.code() == 200) {
                        BillingServer.GetChannelPackagesResponse res = (BillingServer.GetChannelPackagesResponse) response.body();
                handleChannelPackages(res);
                    }
                }
                break;
            case REQUEST_TARIFFS: // getTariffs
                if (response != null) {
                    if (response.code() == 200) {
                        BillingServer.GetTariffsResponse res = (BillingServer.GetTariffsResponse) response.body();
                handleTariffs(res);
                    }
                }
                break;
            case REQUEST_TARIFF_OFFERS: // getTariffOffers
                if (response != null) {
                    if (response.code() == 200) {
                        BillingServer.GetTariffsOffersResponse res = (BillingServer.GetTariffsOffersResponse) response.body();
                handleTariffOffers(res);
                    }
                }
                break;
            case REQUEST_RECOMMENDED_MOVIES: // getRecommendedMovies
                if (response != null) {
                    if (response.code() == 200) {
                        MovieServer.GetRecommendedMoviesResponse res = (MovieServer.GetRecommendedMoviesResponse) response.body();
                        handleRecommendedMovies(res);
                    } else {
                        setLoaderVisible(moviesLoader, false);
                    }
                }
                break;
            case REQUEST_MOVIE_INFO: // getMovieInfo
                if (response != null) {
                    if (response.code() == 200) {
                        MovieServer.GetMovieInfoResponse res = (MovieServer.GetMovieInfoResponse) response.body();
                handleMovieInfo(res);
                    } else {
                        setLoaderVisible(moviesLoader, false);
                    }
                }
                break;
            case 11: // getConfiguration
                if (response != null) {
                    if (response.code() == 200) {
                        MovieServer.GetConfigurationResponse res = (MovieServer.GetConfigurationResponse) response.body();
                handleConfiguration(res);
                    }
                }
                break;
            case REQUEST_SUBSCRIPTIONS: // getSubscriptions
                if (response != null) {
                    // Only this case also checks for a null body before looking at the status
                    // code.
                    if (response.body() != null) {
                        if (response.code() == 200) {
                            BillingServer.GetSubscriptionsResponse res = (BillingServer.GetSubscriptionsResponse) response.body();
                            handleSubscriptions(res);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Gives readers of these statics empty lists, not null or a previous instance's values,
        // until the configuration reply replaces them.
        categories = new ArrayList<>();
        countries = new ArrayList<>();
        genres = new ArrayList<>();
        owners = new ArrayList<>();
        roles = new ArrayList<>();

        token = ((MainApplication) getActivity().getApplicationContext()).getAuthToken();

        // Each billing fetch runs only when its MainActivity static is null or empty, so a later
        // HomeFragment reuses whatever an earlier one stored. Tariff offers end up in
        // MainActivity.channelIds.
        if (MainActivity.channelIds == null || MainActivity.channelIds.size() == 0) {
            requestTariffOffers();
        }
        if (MainActivity.channelPackages == null || MainActivity.channelPackages.size() == 0) {
            requestChannelPackages();
        }
        if (MainActivity.tariffs == null || MainActivity.tariffs.size() == 0) {
            requestTariffs();
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_home, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item is passed to the activity's onSearchRequested; the super result is
        // returned for every item, including search.
        if (item.getItemId() == R.id.search) {
            getActivity().onSearchRequested();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Positions are read before the layout manager is swapped, because a new manager starts
        // from the beginning. A horizontal GridLayoutManager with span count 1 still lays out a
        // single row, and it extends LinearLayoutManager, so the casts above keep working after
        // the swap. Only the movie list gets a new manager; the channel list keeps its own and is
        // only scrolled back.
        int moviePosition = ((LinearLayoutManager) moviesList.getLayoutManager()).findFirstVisibleItemPosition();
        int channelPosition = ((LinearLayoutManager) channelsList.getLayoutManager()).findFirstVisibleItemPosition();
        LinearLayoutManager newLayoutManager = new GridLayoutManager(getActivity(), 1, LinearLayoutManager.HORIZONTAL, false);
        moviesList.setLayoutManager(newLayoutManager);
        moviesList.scrollToPosition(moviePosition);
        channelsList.scrollToPosition(channelPosition);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up a token that may have changed while the fragment was paused; later requests and
        // player intents use it.
        token = ((MainApplication) getActivity().getApplicationContext()).getAuthToken();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Shows every channel plus one trailing "watch all" cell. selectedPosition stays -1 until a
     * tap and then holds the tapped index, which startPlayer passes on as selectedChannel.
     */
    class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {

        int selectedPosition = -1;

        @Override
        public ChannelAdapter.ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createChannelViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ChannelAdapter.ChannelViewHolder holder, int position) {
            bindChannel(holder, position);
        }

        public void bindChannel(ChannelViewHolder holder, int position) {

            // The data index comes from getAdapterPosition, while the last-cell test uses the
            // position argument. For example, with 3 channels getItemCount is 4: positions 0 to 2
            // show channels and position 3 is the watch-all cell, bound to channels.get(0).
            int currentPosition = holder.getAdapterPosition();
            final ChannelApi.Channel channel;

            if (position != getItemCount() - 1) {
                channel = channels.get(currentPosition);
                holder.nameView.setText(channel.name);
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(channel.iconUrl, holder.iconView);
                holder.iconView.setVisibility(View.VISIBLE);
                holder.watchAllView.setVisibility(View.GONE);
            } else {
                // the trailing "watch all" item opens the first channel
                holder.nameView.setText("");
                holder.iconView.setImageBitmap(null);
                holder.iconView.setVisibility(View.INVISIBLE);
                holder.watchAllView.setVisibility(View.VISIBLE);
                currentPosition = 0;
                channel = channels.get(0);
            }

            // A final copy is needed so the anonymous listener can capture it; for the watch-all
            // cell it is 0.
            final int clickedPosition = currentPosition;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = clickedPosition;
                    // An available channel sends an open-stream request, and the player starts
                    // only when that reply arrives. An unavailable one starts the player at once
                    // with the URI "blocked" and stream id -128, with no request.
                    if (channel.available) { // if channel available for you
                        requestOpenStream(token, channel.id);
                    }
                    else {
                        startPlayer(Uri.parse("blocked"), -128);
                    }

                }
            });
        }

        @Override
        public int getItemCount() {
            // Returns 0 for an empty list, so the watch-all cell, which reads channels.get(0), is
            // never bound without a channel; otherwise one extra slot is added for that cell.
            if (channels.isEmpty()) {
                return 0;
            }
            else {
                return channels.size() + 1;
            }
        }

        public ChannelViewHolder createChannelViewHolder(ViewGroup parent, int viewType) {
            View v =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_channel_item, parent, false);
            return new ChannelAdapter.ChannelViewHolder(v);
        }

        class ChannelViewHolder extends RecyclerView.ViewHolder {
            final TextView nameView;
            final ImageView iconView;
            private final TextView watchAllView;
            ChannelViewHolder(View v) {
                super(v);
                nameView = (TextView) v.findViewById(R.id.channel_name);
                iconView = (ImageView) v.findViewById(R.id.channel_icon);
                watchAllView = (TextView) v.findViewById(R.id.watch_all_text);
            }
        }

    }

    /**
     * backend-a launches TvPlayerActivity and any other base URL launches
     * MariupolTvPlayerActivity. Both receive the media URL, token, stream id and selected index as
     * extras. The channel list travels through the static TvPlayerActivity.channels instead of the
     * intent, and it is set even when the other activity is started.
     */
    private void startPlayer(Uri videoUri, int streamId) {

        Intent playerIntent;

        if (ServerConfig.getBaseUrl().equals("http://backend-a.example/")) {
            playerIntent = new Intent(getActivity(), TvPlayerActivity.class);
        } else {
            playerIntent = new Intent(getActivity(), MariupolTvPlayerActivity.class);
        }
        playerIntent.putExtra("mediaUrl", videoUri.toString());
        playerIntent.putExtra("token", token);
        playerIntent.putExtra("streamId",streamId);
        // This cast requires the ChannelAdapter that bindViews installs.
        playerIntent.putExtra("selectedChannel", ((ChannelAdapter) channelsList.getAdapter()).selectedPosition);
        TvPlayerActivity.channels = channels;
        startActivity(playerIntent);

    }
    /**
     * A null loader hides both spinners and ignores toBeVisible; a non-null one is shown or set to
     * GONE.
     */
    private void setLoaderVisible(View loader, boolean toBeVisible) {
        if (loader != null) {
            loader.setVisibility(toBeVisible ? View.VISIBLE : View.GONE);
        } else {
            moviesLoader.setVisibility(View.GONE);
            channelsLoader.setVisibility(View.GONE);
        }
    }

    /**
     * Both lists scroll horizontally. Only the channel list gets an adapter here; moviesList has
     * none until an info handler installs one.
     */
    private void bindViews(View root) {
        moviesLoader = (ProgressBar) root.findViewById(R.id.movies_loader);
        channelsLoader = (ProgressBar) root.findViewById(R.id.channels_loader);
        moviesList = (RecyclerView) root.findViewById(R.id.movies);
        moviesList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        channelsList = (RecyclerView) root.findViewById(R.id.channels);
        channelsList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        channelsList.setAdapter(new ChannelAdapter());
    }

    /**
     * Converts dp to pixels by display density, truncating toward zero. For example, 120 x 172 dp
     * at density 2.0 gives 240 x 344 px, and at 1.5 it gives 180 x 258 px. The new params replace
     * any margins or weights the poster had from its layout.
     */
    private void setPosterSize(MovieViewHolder holder, int width, int height) {
        float scale = getResources().getDisplayMetrics().density;
        int widthPx = (int) (width * scale);
        int heightPx = (int) (height * scale);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(widthPx, heightPx);
        holder.posterView.setLayoutParams(layoutParams);
    }
    private void handleChannelPackages(BillingServer.GetChannelPackagesResponse response) {
        // An empty reply leaves the static unchanged, so the next onCreate asks again.
        if (response.getPackagesCount() > 0) {
            MainActivity.channelPackages = response.getPackagesList();
        }
    }
    private void handleSubscriptions(BillingServer.GetSubscriptionsResponse response) {
        if (response != null) {
            subscriptions = response.getSubscriptionsList();
        }
    }
    private void handleTariffOffers(BillingServer.GetTariffsOffersResponse response) {
        // Tariff ids from the offers reply are what MainActivity.channelIds holds; an empty reply
        // leaves it unchanged.
        if (response.getTariffIdCount() > 0) {
            log("TARIFF OFFERS is " + response.getTariffIdList());
            MainActivity.channelIds = response.getTariffIdList();
        }

    }
    private void handleTariffs(BillingServer.GetTariffsResponse response) {
        // A non-empty reply stores the tariffs, caches their images and recomputes the shared
        // limits from the stored list. An empty reply changes nothing.
        if (response.getTariffsCount() > 0) {
            MainActivity.tariffs = response.getTariffsList();
            TariffManager.cacheTariffImages();
            updateTariffLimits(MainActivity.tariffs);
        }
    }
    private void handleChannelList(ChannelProto.ChannelListResponse response) {
        // Converts the proto list into channel objects and replaces the backing list, then
        // refreshes the adapter so it picks up the new reference.
        channels = ChannelApi.toChannelList(response.getListList());
        channelsList.getAdapter().notifyDataSetChanged();
    }
    private void handleRecommendedChannels(ChannelProto.GetRecommendedChannelsResponse response) {
        if (response.getChannelsCount() > 0) {

            // With an empty or missing cache, the recommended ids are sent to the server as a
            // channel list request (code 4), answered in handleChannelList. Otherwise the channels
            // are taken from the cache by id with no request. Zero recommended channels leaves the
            // row as it was.
            if (TvPlayerActivity.channelCache == null || TvPlayerActivity.channelCache.size() <= 0) {

                ChannelProto.ChannelListRequest channelListRequest = ChannelApi.buildChannelIdsRequest(token, response.getChannelsList());
                AppUtils.sendRequestAsync(ChannelApi.getChannelListService().getChannels(channelListRequest), this, REQUEST_CHANNEL_LIST, 2);
            }
            else {

                channels = ChannelApi.getCachedChannelsByIds(response.getChannelsList());
                channelsList.getAdapter().notifyDataSetChanged();
            }
        }
    }
    private void handleMediaMovieInfo(MediaServer.GetMovieInfoResponse response) {
        // Reorders the reply to match movieIds: the outer loop walks the ids and the inner loop
        // takes the first reply movie with that id. For example, ids [7, 3, 9] with a reply of [3,
        // 9, 7] give [7, 3, 9]. An id missing from the reply is dropped, and an id repeated in
        // movieIds is added twice.
        mediaMovies = new ArrayList<>();

        for (int id : movieIds) {
            for (int i = 0; i < response.getMoviesCount(); i++) {
                MediaServer.MediaMovie movie = response.getMoviesList().get(i);
                if (movie.getId() == id) {
                    mediaMovies.add(movie);
                    break;
                }
            }
        }

        // A new adapter is created for each reply instead of updating an existing one.
        MovieAdapter movieAdapter =
                new MovieAdapter(mediaMovies);
        moviesList.setAdapter(movieAdapter);

        setLoaderVisible(moviesLoader, false);

    }
    private void handleMediaRecommendedMovies(MediaServer.GetRecommendedMoviesResponse response) {
        // A non-empty reply keeps the ids and asks the media server for their details (code 3); an
        // empty reply only hides the spinner.
        if (response.getMoviesCount() > 0) {
            movieIds = response.getMoviesList();
            MediaServer.GetMovieInfoRequest request = MediaServerApi.buildMovieInfoRequest(token, movieIds);
            AppUtils.sendRequestAsync(MediaServerApi.getMovieInfoService().getMovieInfo(request), this, REQUEST_MEDIA_MOVIE_INFO, 2);
        } else {
            setLoaderVisible(moviesLoader, false);
        }
    }
    private void handleConfiguration(MovieServer.GetConfigurationResponse response) {
        if (response != null) {
            log("- Configuration list loaded");

            // Copied into an ArrayList because protobuf list getters return unmodifiable lists.
            // Only the first genre with id 55 is removed, and the break right after the removal
            // means the shifted indexes are never walked.
            List<MovieServer.Genre> docGenres = new ArrayList<>(response.getGenresList());
            for (int i = 0; i < docGenres.size(); i++) {
                if (docGenres.get(i).getId() == 55) {
                    docGenres.remove(i); // убираю жанр с id - 55
                    break;
                }
            }

            genres = docGenres;

            // These four are assigned straight from the reply and keep the protobuf lists as
            // returned.
            categories = response.getCategoriesList();
            countries = response.getCountriesList();
            owners = response.getOwnersList();
            roles = response.getRolesList();

            // On the configuration path the rows start only here, so the genre and other lists are
            // already filled when the movie replies arrive.
            requestRecommendedMovies();
            requestRecommendedChannels();

        }
    }
    private void handleMovieInfo(MovieServer.GetMovieInfoResponse response) {
        // Uses the same id-ordered matching as handleMediaMovieInfo, working on movie-server
        // types.
        movies = new ArrayList<>();

        for (int id : movieIds) {
            for (int i = 0; i < response.getMoviesCount(); i++) {
                MovieServer.Movie movie = response.getMoviesList().get(i);
                if (movie.getId() == id) {
                    movies.add(movie);
                    break;
                }
            }
        }
        // One extra entry, a copy of the last movie, is appended, so the adapter gets one more
        // item than the matched movies. With no matched movie the row stays empty.
        if (!movies.isEmpty()) movies.add(movies.get(movies.size() - 1));
        // Unlike the media path, the poster adapter is a separate class that receives the activity
        // and isTablet directly.
        MoviePosterAdapter posterAdapter = new MoviePosterAdapter(getActivity(), movies, isTablet);
        moviesList.setAdapter(posterAdapter);

        setLoaderVisible(moviesLoader, false);

    }
    private void handleRecommendedMovies(MovieServer.GetRecommendedMoviesResponse response) {
        // Same two-step flow as handleMediaRecommendedMovies, using the movie server: code 9
        // replies lead to a code 10 info request.
        if (response.getMoviesCount() > 0) {
            movieIds = response.getMoviesList();
            MovieServer.GetMovieInfoRequest request = MovieServerApi.buildMovieInfoRequest(token, movieIds);
            AppUtils.sendRequestAsync(MovieServerApi.getMovieInfoService().getMovieInfo(request), this, REQUEST_MOVIE_INFO, 2);
        } else {
            setLoaderVisible(moviesLoader, false);
        }
    }
    private void handleOpenStream(StreamOperations.OpenStreamResponse response) {
        // Builds the playable URI from the reply, with false as the second argument of
        // ChannelApi.buildStreamUri, and starts the player with the stream id the server assigned.
        Uri mediaUrl = ChannelApi.buildStreamUri(response, false);
        startPlayer(mediaUrl, response.getStreamId());
    }

    /**
     * Holds four maxima across all tariffs. updateTariffLimits writes them into the instance held
     * by MainActivity.tariffLimits.
     */
    public static class TariffLimits {

        int movieCount;
        int iptvChannels;
        int catvChannels;
        int dvbcChannels;

        public int getIptvChannels() {
            return iptvChannels;
        }

        public void setIptvChannels(int iptvChannels) {
            this.iptvChannels = iptvChannels;
        }

        public int getMovieCount() {
            return movieCount;
        }

        public void setMovieCount(int movieCount) {
            this.movieCount = movieCount;
        }

        public int getCatvChannels() {
            return catvChannels;
        }

        public void setCatvChannels(int catvChannels) {
            this.catvChannels = catvChannels;
        }

        public int getDvbcChannels() {
            return dvbcChannels;
        }

        public void setDvbcChannels(int dvbcChannels) {
            this.dvbcChannels = dvbcChannels;
        }
    }
    /**
     * Used by MovieAdapter for the media-server row; setPosterSize resizes its posterView.
     */
    private class MovieViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final TextView genreView;
        private final TextView ratingView;
        private final ImageView posterView;
        private final RelativeLayout unavailableLayout;
        private final TextView watchAllView;

        MovieViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.tv_movie_title);
            genreView = (TextView) itemView.findViewById(R.id.tv_movie_genre);
            ratingView = (TextView) itemView.findViewById(R.id.tv_movie_rate);
            posterView = (ImageView) itemView.findViewById(R.id.iv_poster);
            unavailableLayout = (RelativeLayout) itemView.findViewById(R.id.not_available_movie_Layout);
            watchAllView = (TextView) itemView.findViewById(R.id.watch_all_text);

        }
    }
    /**
     * Adapter for the media-server row. getItemViewType always returns 0, so every cell is a
     * MovieViewHolder and the cast in onBindViewHolder holds.
     */
    private class MovieAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final List<MediaServer.MediaMovie> movies;

        public MovieAdapter(List<MediaServer.MediaMovie> movies) {
            this.movies = movies;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.movie_item, parent, false);

            return new MovieViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int
                position) {

            final MediaServer.MediaMovie movie = movies.get(position);
            MovieViewHolder movieHolder = (MovieViewHolder) holder;

            // Set on every bind, because recycled holders would otherwise keep the previous
            // movie's overlay state.
            movieHolder.unavailableLayout.setVisibility(movie.getAvailable() ? View.GONE : View.VISIBLE);

            // Phones in portrait get a small poster with a centered title only; phones in
            // landscape get a larger poster with genre and rating shown. Tablets take sizes from
            // integer resources and leave genre and rating visibility as inflated.
            Configuration config = getResources().getConfiguration();

            if (!isTablet) {
                if (!AppUtils.isLandscape(config)) {
                    setPosterSize(movieHolder, 120, 172); // dp units
                    movieHolder.titleView.setTextSize(14);
                    movieHolder.titleView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    movieHolder.genreView.setVisibility(View.GONE);
                    movieHolder.ratingView.setVisibility(View.GONE);
                } else {
                    setPosterSize(movieHolder, 160, 229); // dp units
                    movieHolder.titleView.setTextSize(16);
                    movieHolder.titleView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                    movieHolder.genreView.setVisibility(View.VISIBLE);
                    movieHolder.ratingView.setVisibility(View.VISIBLE);
                }
            } else {
                setPosterSize(movieHolder, getResources().getInteger(R.integer.movie_poster_home_and_search_width), getResources().getInteger(R.integer.movie_poster_home_and_search_height));
                movieHolder.titleView.setTextSize(getResources().getInteger(R.integer.portrait_movie_text_size));
            }

            movieHolder.titleView.setText(movie.getTitle());
            StringBuilder sbuild = new StringBuilder();
            for (int i = 0; i < movie.getGenresCount(); i++) {
                String genre = movie.getGenres(i).getTitle();
                // Each title needs at least one character for substring(0, 1). For example,
                // "drama" becomes "Drama " here; the trailing space is kept in this label.
                sbuild.append(genre.substring(0, 1).toUpperCase() + genre.substring(1)).append(" ");
            }
            movieHolder.genreView.setText(sbuild);
            // Formats with the default locale and two decimals, so 7.456 shows as 7.46, or 7,46 in
            // locales that use a decimal comma.
            movieHolder.ratingView.setText("Рейтинг " + String.format("%.2f", movie.getRating()));

            if (movie.hasPosterUrl()) {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(movie.getPosterUrl(), movieHolder.posterView);
            } else {
                // Without a poster URL the bundled placeholder is shown instead; the cast assumes
                // that drawable is a BitmapDrawable.
                Bitmap posterPlug =
                        ((BitmapDrawable) AppUtils.getDrawableCompat(getActivity(), R.drawable.no_poster)).getBitmap();
                movieHolder.posterView.setImageBitmap(posterPlug);
            }

            movieHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The intent is built at tap time from the movie captured at bind time.
                    startActivity(buildMovieIntent(movie));
                }
            });

        }

        @Override
        public int getItemCount() {
            return movies.size();
        }
        /**
         * Packs the movie's fields as extras for MariupolMovieActivity. getReleases(0) requires at
         * least one release, and the movie counts as a serial when that first release has more
         * than one link. The lists are cast to Serializable to select that putExtra overload,
         * which ArrayList satisfies.
         */
        private Intent buildMovieIntent(MediaServer.MediaMovie movie) {
            Intent intent = new Intent(getActivity(), MariupolMovieActivity.class);
            intent.putExtra("token", token);
            intent.putExtra("id", movie.getId());
            intent.putExtra("available", movie.getAvailable());
            intent.putExtra("owners", new ArrayList<>(movie.getOwnersList()));

            List<MediaServer.MediaMovie.Release.Link> linksList = movie.getReleases(0).getLinksList();
            boolean isSerial = linksList.size() > 1;

            intent.putExtra("is_serial", isSerial);

            List<Integer> linkIds = new ArrayList<>();
            List<String> linkTitles = new ArrayList<>();
            for (int i = 0; i < linksList.size(); i++) {
                linkIds.add(linksList.get(i).getId());
                linkTitles.add(linksList.get(i).getText());
            }

            intent.putExtra("link_id_list", (Serializable) linkIds);
            intent.putExtra("link_title_list", (Serializable) linkTitles);

            // An empty string is stored when there is no poster URL, so the extra is always
            // present.
            intent.putExtra("poster", movie.hasPosterUrl() ? movie.getPosterUrl() : "");
            intent.putExtra("title", movie.getTitle());
            intent.putExtra("year", movie.getYear());

            List<MediaServer.MediaCountry> countries = movie.getCountriesList();
            List<String> countryList = new ArrayList<>();
            for (int i = 0; i < countries.size(); i++) {
                countryList.add(countries.get(i).getName());
            }

            StringBuilder sbc = new StringBuilder();
            for (int i = 0; i < countryList.size(); i++) {
                String country = countryList.get(i);
                sbc.append(country.substring(0, 1).toUpperCase() + country.substring(1)).append(" ");
            }
            // Drops the single trailing space. For example, countries "ukraine" and "france"
            // become "Ukraine France".
            if (sbc.length() > 0) {
                sbc.setLength(sbc.length() - 1);
            }
            intent.putExtra("countries", sbc.toString());

            List<MediaServer.MediaGenre> genres = movie.getGenresList();

            StringBuilder sbg = new StringBuilder();
            for (int i = 0; i < genres.size(); i++) {
                String genre = genres.get(i).getTitle();
                sbg.append(genre.substring(0, 1).toUpperCase() + genre.substring(1)).append(" ");
            }
            if (sbg.length() > 0) {
                sbg.setLength(sbg.length() - 1);
            }
            intent.putExtra("genre", sbg.toString());

            intent.putExtra("duration", movie.getRuntime());
            // getDirector is read unconditionally; when the field is absent, protobuf returns a
            // default person.
            intent.putExtra("director", movie.getDirector().getName());

            List<MediaServer.MediaPerson> actors = movie.getActorsList();
            List<String> actorList = new ArrayList<>();
            for (int i = 0; i < actors.size(); i++) {
                actorList.add(actors.get(i).getName());
            }

            // The "actors" extra is added only when there is at least one actor, joined by
            // newlines. For example, two actors A and B give "A\nB".
            if (actorList.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < actorList.size(); i++) {
                    sb.append(actorList.get(i)).append("\n");
                }
                sb.setLength(sb.length() - 1); // убираю символ перехода на другую строку в конце
                intent.putExtra("actors", sb.toString());
            }
            intent.putExtra("about", movie.getAbout());
            intent.putExtra("rating", movie.getRating());
            intent.putExtra("is_favorite", movie.getIsFavorite());
            return intent;
        }

    }
    /**
     * This request and the other two billing requests pass 0 as the last argument of
     * sendRequestAsync, while every other request here passes 2.
     */
    private void requestChannelPackages() {
        BillingServer.GetChannelPackagesRequest request = TariffManager.buildChannelPackagesRequest(token);
        AppUtils.sendRequestAsync(TariffManager.getChannelPackagesService().getChannelPackages(request), this, REQUEST_CHANNEL_PACKAGES, 0);
    }
    private void requestTariffs() {
        BillingServer.GetTariffsRequest request = TariffManager.buildTariffsRequest(token);
        AppUtils.sendRequestAsync(TariffManager.getTariffsService().getTariffs(request), this, REQUEST_TARIFFS, 0);
    }
    /**
     * Shows the movies spinner first. Every branch then either hides it or sends a request whose
     * handler hides it.
     */
    private void requestRecommendedMovies() {
        setLoaderVisible(moviesLoader, true);
        MediaServer.GetRecommendedMoviesRequest mediaServerRequest;
        MovieServer.GetRecommendedMoviesRequest movieServerRequest;

        // backend-a with partner id 0 uses the movie server (code 9, then 10). Any other partner
        // on backend-a falls through to the media server, the same as backend-b (code 0, then 3).
        // Any other base URL sends nothing and hides the movies spinner.
        switch (ServerConfig.getBaseUrl()) {
            case "http://backend-a.example/":
                if (TariffManager.userInfo.getPartnerId() == 0) {
                    movieServerRequest = MovieServerApi.buildRecommendedMoviesRequest(token);
                    AppUtils.sendRequestAsync(MovieServerApi.getRecommendedMoviesService().getRecommendedMovies(movieServerRequest), this, REQUEST_RECOMMENDED_MOVIES, 2);
                    break;
                }
                // otherwise falls through to the media server request
            case "http://backend-b.example/":
                mediaServerRequest = MediaServerApi.buildRecommendedMoviesRequest(token);
                AppUtils.sendRequestAsync(MediaServerApi.getRecommendedMoviesService().getRecommendedMovies(mediaServerRequest), this, REQUEST_MEDIA_RECOMMENDED_MOVIES, 2);
                break;
            default:
                setLoaderVisible(moviesLoader, false);
                break;
        }

    }
    /**
     * The reply comes back under code 1, and onResponse hides the channels spinner whatever the
     * outcome.
     */
    private void requestRecommendedChannels() {
        setLoaderVisible(channelsLoader, true);
        ChannelProto.GetRecommendedChannelsRequest request = ChannelApi.buildRecommendedChannelsRequest(token);
        AppUtils.sendRequestAsync(ChannelApi.getRecommendedChannelService().getRecommendedChannels(request), this, REQUEST_RECOMMENDED_CHANNELS, 2);
    }
    /**
     * Sent with the literal code 11, which must stay in step with case 11 in onResponse.
     */
    private void requestConfiguration() throws IOException {
        log("--- getConfiguration task ---");
        MovieServer.GetConfigurationRequest request = MovieServerApi.buildConfigurationRequest(token);
        AppUtils.sendRequestAsync(MovieServerApi.getConfigurationService().getConfiguration(request), this, 11, 2);
    }
    private void requestTariffOffers() {
        BillingServer.GetTariffsOffersRequest request = TariffManager.buildTariffsOffersRequest(token);
        AppUtils.sendRequestAsync(TariffManager.getTariffsOffersService().getTariffsOffers(request), this, REQUEST_TARIFF_OFFERS, 0);
    }
    private void requestSubscriptions() throws IOException {
        log("--- getSubscriptions task ---");
        BillingServer.GetSubscriptionsRequest request = TariffManager.buildSubscriptionsRequest(token);
        AppUtils.sendRequestAsync(TariffManager.getSubscriptionsService().getSubscriptions(request), this, REQUEST_SUBSCRIPTIONS, 2);
    }
    /**
     * Takes the token as a parameter; ChannelAdapter passes the fragment's current field.
     */
    private void requestOpenStream(String token, int channelId) {
        StreamOperations.OpenStreamRequest request = StreamApi.buildOpenStreamRequest(token, channelId);
        AppUtils.sendRequestAsync(StreamApi.getOpenStreamService().openStream(request), this, REQUEST_OPEN_STREAM, 2);
    }

    private void log(String msg) {
    }

    /**
     * Static, so it can be called without an instance. Each limit is the maximum over all tariffs
     * starting from 0, so negative values and an empty list both give 0. Cable counts are compared
     * only when the tariff has that field. For example, tariffs (iptv 50, movies 100, no catv) and
     * (iptv 120, movies 20, catv 30) give iptv 120, movies 100, catv 30 and dvbc 0.
     */
    public static void updateTariffLimits(List<BillingServer.Tariff> list) {
        int iptvChans = 0;
        int movieCount = 0;
        int catvChans = 0;
        int dvbcChans = 0;

        for (BillingServer.Tariff tariff : list) {
            if (iptvChans < tariff.getIptvChannelsCount())  {
                iptvChans = tariff.getIptvChannelsCount();
            }
            if (movieCount < tariff.getMoviesCount()) {
                movieCount = tariff.getMoviesCount();
            }
            if (tariff.hasCatvChannelsCount()) {
                if (catvChans < tariff.getCatvChannelsCount()) {
                    catvChans = tariff.getCatvChannelsCount();
                }
            }
            if (tariff.hasDvbcChannelsCount()) {
                if (dvbcChans < tariff.getDvbcChannelsCount()) {
                    dvbcChans = tariff.getDvbcChannelsCount();
                }
            }
        }

        // MainActivity.tariffLimits must already exist, since all four setters write into it.
        MainActivity.tariffLimits.setIptvChannels(iptvChans);
        MainActivity.tariffLimits.setMovieCount(movieCount);
        MainActivity.tariffLimits.setCatvChannels(catvChans);
        MainActivity.tariffLimits.setDvbcChannels(dvbcChans);
    }

}
