/*
 * Shows a horizontal genre strip above a grid of movies and pages movie details in as the grid
 * scrolls. Loading is a chain of async calls that all answer through onResponse by request id:
 * configuration (0) fills the shared genre and lookup lists in HomeFragment when none are cached,
 * genre movies (1) returns the id list for the chosen genre, and movie info (6) returns details
 * for one 50-id page. Each page is appended to the list the adapter shows. The loading flag blocks
 * genre taps until the first page arrives or the request fails. Rotation rebuilds the grid and
 * scroll listener but keeps position and page state.
 */
package com.ua.obvalin.rnet.account;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.answers.CustomEvent;
import com.google.protobuf.GeneratedMessage;
import com.ua.obvalin.rnet.MainApplication;
import com.ua.obvalin.rnet.RecyclerViewEmptySupport;
import com.ua.obvalin.rnet.AppUtils;
import com.ua.obvalin.rnet.EndlessScrollListener;
import com.ua.obvalin.rnet.adapters.MovieListAdapter;
import com.ua.obvalin.rnet.api2.MovieServerApi;
import com.ua.obvalin.rnet.listeners.ResponseListener;
import com.ua.obvalin.rnetmplayer.R;
import com.ua.obvalin.tv_client.proto.MovieServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MovieListFragment extends Fragment implements ResponseListener {

    private RecyclerView genreRecyclerView;
    private RecyclerViewEmptySupport movieRecyclerView;
    private ProgressBar progressBar;
    private ProgressBar loadMoreProgressBar;
    private MovieListAdapter movieAdapter;
    /**
     * This is the same list instance handed to MovieListAdapter in initViews, so it is changed in
     * place and followed by notifyDataSetChanged; assigning a new list here would leave the
     * adapter showing the old one.
     */
    private List<MovieServer.Movie> movies;
    private String genreTitle;
    private String sessionId;
    /**
     * The current genre; a genre tap on this same id is ignored, and id 55 decides whether the
     * footer is shown.
     */
    private int genreId;

    /**
     * Set only through setLoading: true from the genre-movies request until the first page's reply
     * (or a failure), and genre taps return early while it is true.
     */
    private boolean loading;
    private EndlessScrollListener scrollListener;
    private retrofit2.Call<MovieServer.GetMovieInfoResponse> moviesCall;
    /**
     * Full id list for the current genre from the genre-movies reply; loadMoreMovies reads it in
     * slices of 50 by page.
     */
    private List<Integer> movieIds;
    /**
     * Becomes true once a page's range runs past the end of movieIds, which stops the scroll
     * listener from asking for more; a genre tap resets it.
     */
    private boolean allMoviesLoaded;
    private GridLayoutManager gridLayoutManager;
    /**
     * Hidden by setting height 0 as well as INVISIBLE, because INVISIBLE alone would still take up
     * layout space.
     */
    private TextView footerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logMessage("fragment - onCreateView - OTTMedia");
        View v = inflater.inflate(R.layout.media, container, false);
        initViews(v);
        // Read before loadGenres because every request built there needs the session id; onResume
        // reads it again later.
        sessionId = ((MainApplication) getActivity().getApplicationContext()).getAuthToken();
        logMessage(sessionId);
        loadGenres();
        return v;
    }

    private void onConfigurationLoaded(MovieServer.GetConfigurationResponse config) {
        if (config != null) {
            // Copied into an ArrayList because a protobuf repeated-field getter returns an
            // unmodifiable list, and the next loop removes from it.
            List<MovieServer.Genre> genres = new ArrayList<>(config.getGenresList());
            for (int i = 0; i < genres.size(); i++) {
                // Only the first genre with id 55 is removed; the break right after the removal
                // means the shifted indices are never read.
                if (genres.get(i).getId() == 55) {
                    genres.remove(i);
                    break;
                }
            }
            logMessage("- Configuration list loaded");
            // These static fields are what loadGenres checks, so once they are filled any later
            // loadGenres call reuses them and does not fetch the configuration again.
            HomeFragment.genres = genres;
            HomeFragment.categories = config.getCategoriesList();
            HomeFragment.countries = config.getCountriesList();
            HomeFragment.owners = config.getOwnersList();
            HomeFragment.roles = config.getRolesList();
            // If the filtered list is non-empty, loadGenres now requests movies for its first
            // genre; if empty, nothing more is asked, so the requests do not loop.
            if (!genres.isEmpty()) loadGenres();
        }
    }

    private void onGenreMoviesLoaded(MovieServer.GetGenreMoviesResponse response) {
        if (response != null) {
            // The old genre's movies are cleared and shown as gone before the first page of the
            // new genre is requested.
            movies.clear();
            movieAdapter.notifyDataSetChanged();
            movieIds = response.getMoviesList();
            logMessage("- Movies IDs loaded, count is " + response.getMoviesCount());
            // Page 0 covers ids 0 to 49; further pages come from the scroll listener.
            loadMoreMovies(movieIds, 0);
        }
    }

    private void onMovieInfoLoaded(MovieServer.GetMovieInfoResponse response) {
        if (response != null) {
            int moviesCount = response.getMoviesCount();
            movies.addAll(response.getMoviesList());
            logMessage("- Загружено фильмов " + moviesCount);
            // The footer is shown only after data for genre 55 has arrived; requestGenreMovies
            // hides it for every other genre.
            if (genreId == 55) {
                footerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                footerView.setVisibility(View.VISIBLE);
            }
        }
        // Runs even for a null body, so the main spinner and the load-more bar are hidden and
        // genre taps are allowed again.
        setLoading(false);
        movieAdapter.notifyDataSetChanged();
    }

    private void requestGenreMovies(String sessionId, int genreId) throws IOException {
        // Set before the call goes out so the spinner shows and genre taps are blocked until the
        // reply or failure clears it.
        setLoading(true);
        if (genreId != 55) {
            footerView.getLayoutParams().height = 0;
            footerView.setVisibility(View.INVISIBLE);
        }
        logMessage("--- getGenreMovies task ---");
        MovieServer.GetGenreMoviesRequest request = MovieServerApi.buildGenreMoviesRequest(sessionId, genreId);
        retrofit2.Call<MovieServer.GetGenreMoviesResponse> call = MovieServerApi.getGenreMoviesService().getGenreMovies(request);
        // Request id 1 routes the reply to the genre-movies case in onResponse.
        AppUtils.sendRequestAsync(call, this, 1, 2);
    }

    private void loadMoreMovies(List<Integer> movieIds, int page) {
        logMessage("--- loadMoreMovies task ---");
        // Page 0 relies on the main spinner that setLoading already shows; only later pages show
        // the bottom bar, which setLoading(false) hides again.
        if (page > 0) {
            loadMoreProgressBar.setVisibility(View.VISIBLE);
        }
        List<Integer> rangeIds = new ArrayList<>();
        // Example: page 2 gives offset 100. With 120 ids the loop adds ids 100 to 119, then at i =
        // 120 sets allMoviesLoaded and stops, logging a count of 20.
        int offset = page * 50;
        for (int i = offset; i < offset + 50; i++) {
            if (movieIds.size() <= i) {
                allMoviesLoaded = true;
                logMessage("all movies loaded for genre " + genreTitle + " ( count " + rangeIds.size() + " )");
                break;
            }
            rangeIds.add(movieIds.get(i));
        }
        MovieServer.GetMovieInfoRequest infoRequest = MovieServerApi.buildPagedMovieInfoRequest(sessionId, movieIds, offset);
        // Kept so that a genre tap cancels it.
        moviesCall = MovieServerApi.getMovieInfoService().getMovieInfo(infoRequest);
        // Request id 6 routes the reply to the movie-info case in onResponse.
        AppUtils.sendRequestAsync(moviesCall, this, 6, 2);
    }

    private void setLoading(boolean loading) {
        this.loading = loading;
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        movieRecyclerView.setLoading(loading);
        // The load-more bar is hidden on both true and false; loadMoreMovies shows it only for
        // pages above 0.
        loadMoreProgressBar.setVisibility(View.GONE);
    }

    /**
     * Columns: tablet 3 portrait, 5 landscape; phone 2 portrait, 1 landscape. When isAdded() returns
     * false the layout is left unchanged.
     */
    private void updateSpanCount(Configuration newConfig) {
        int spanCount;
        if (getResources().getBoolean(R.bool.isTablet)) {
            if (AppUtils.isPortrait(newConfig)) {
                if (!isAdded()) return;
                spanCount = 3;
            } else {
                if (!isAdded()) return;
                spanCount = 5;
            }
        } else {
            if (AppUtils.isPortrait(newConfig)) {
                if (!isAdded()) return;
                spanCount = 2;
            } else {
                if (!isAdded()) return;
                spanCount = 1;
            }
        }
        setSpanCount(spanCount);
    }

    private void initViews(View v) {
        genreRecyclerView = (RecyclerView) v.findViewById(R.id.genre_recycler_view);
        // The genre strip scrolls horizontally in a single row.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        genreRecyclerView.setLayoutManager(linearLayoutManager);
        movieRecyclerView = (RecyclerViewEmptySupport) v.findViewById(R.id.movie_recycler_view);
        movieRecyclerView.setEmptyView(v.findViewById(R.id.list_empty));
        progressBar = (ProgressBar) v.findViewById(R.id.movies_progress_bar);
        loadMoreProgressBar = (ProgressBar) v.findViewById(R.id.on_load_more_progress_bar);
        footerView = (TextView) v.findViewById(R.id.amedia_footer);
        // Installs the grid layout manager on the movie list before the scroll listener and
        // adapter are attached.
        updateSpanCount(getResources().getConfiguration());
        // The listener passes its page counter to loadMoreMovies; once allMoviesLoaded is true no
        // more pages are requested.
        scrollListener = new EndlessScrollListener(movieRecyclerView) {
            @Override
            public void onLoadMore(int page, final int totalItemsCount, RecyclerView view) {
                if (!allMoviesLoaded) {
                    loadMoreMovies(movieIds, page);
                }
            }
        };
        movieRecyclerView.addOnScrollListener(scrollListener);
        // Created here, before onCreateView calls loadGenres, so the list exists by the time any
        // reply reaches the handlers.
        movies = new ArrayList<>();
        movieAdapter = new MovieListAdapter(getActivity(), movies);
        movieRecyclerView.setAdapter(movieAdapter);
    }

    private void logMessage(String message) {
        System.out.println(" ----- OTTMedia fragment " + message + " ----- ");
    }

    /**
     * With cached genres this fills the strip and requests the first genre's movies. Otherwise it
     * fetches the configuration, whose handler calls back here once the cache is filled. Example:
     * on first launch the static list is null, so requestConfiguration runs; its reply fills
     * HomeFragment.genres, and this second pass takes the first branch.
     */
    private void loadGenres() {
        try {
            if (HomeFragment.genres != null && HomeFragment.genres.size() > 0) {
                GenreAdapter genreAdapter = new GenreAdapter(HomeFragment.genres);
                genreRecyclerView.setAdapter(genreAdapter);

                // запрашиваем список фильмов для первого жанра
                genreTitle = HomeFragment.genres.get(0).getTitle();
                logMessage("Выбран жанр " + genreTitle);
                genreId = HomeFragment.genres.get(0).getId();
                Log.e("Genre ID: ", "" + genreId);
                requestGenreMovies(sessionId, genreId);
            } else {
                requestConfiguration();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handlers run only when response is non-null and code() equals 200; anything else is dropped
     * and ends the load.
     */
    @Override
    public <T extends GeneratedMessage> void onResponse(int requestId, retrofit2.Response<T> response) {
        // The cases match the ids passed to sendRequestAsync: 0 for configuration, 1 for genre
        // movies, 6 for movie info; any other id is ignored.
        switch (requestId) {
            case 0: {
                if (response != null && response.code() == 200)
                    onConfigurationLoaded((MovieServer.GetConfigurationResponse) response.body());
                break;
            }
            case 1: {
                if (response != null && response.code() == 200)
                    onGenreMoviesLoaded((MovieServer.GetGenreMoviesResponse) response.body());
                break;
            }
            case 6: {
                if (response != null && response.code() == 200)
                    onMovieInfoLoaded((MovieServer.GetMovieInfoResponse) response.body());
                break;
            }
            default:
                break;
        }
        // A reply that is not a 200 must not leave the spinner on and genre taps blocked either.
        if (response == null || response.code() != 200) setLoading(false);
    }

    @Override
    public <T extends GeneratedMessage> void onRequestFailed(int requestId, int status) {
        // A failed request must not leave the spinner on and genre taps blocked.
        setLoading(false);
    }

    /**
     * A span of 1 (phone landscape) uses a horizontal grid, so the single row scrolls sideways;
     * any other count uses the default vertical grid. Each call creates a new GridLayoutManager
     * and replaces the old one.
     */
    private void setSpanCount(int spanCount) {
        if (spanCount == 1) {
            gridLayoutManager = new GridLayoutManager(getActivity().getApplicationContext(), spanCount, LinearLayoutManager.HORIZONTAL, false);
        } else {
            gridLayoutManager = new GridLayoutManager(getActivity().getApplicationContext(), spanCount);
        }
        movieRecyclerView.setLayoutManager(gridLayoutManager);
    }

    private void requestConfiguration() throws IOException {
        logMessage("--- getConfiguration task ---");
        MovieServer.GetConfigurationRequest getConfigurationRequest = MovieServerApi.buildConfigurationRequest(sessionId);
        retrofit2.Call<MovieServer.GetConfigurationResponse> call = MovieServerApi.getConfigurationService().getConfiguration(getConfigurationRequest);
        // Request id 0 routes the reply to the configuration case in onResponse.
        AppUtils.sendRequestAsync(call, this, 0, 2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this the fragment's onCreateOptionsMenu is never called and the search item
        // would not appear.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    // Shows the search item that onOptionsItemSelected handles.
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_home, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.search) {
            // Search is handed to the activity; the method still returns the superclass result,
            // which for a Fragment defaults to false.
            getActivity().onSearchRequested();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // GridLayoutManager extends LinearLayoutManager, so this cast holds for either grid that
        // setSpanCount installs.
        LinearLayoutManager movieLayoutManager = (LinearLayoutManager) movieRecyclerView.getLayoutManager();
        // Positions and the listener's paging state are read before updateSpanCount replaces the
        // layout manager, which would otherwise lose them.
        int moviePosition = movieLayoutManager.findFirstVisibleItemPosition();
        int genrePosition = ((LinearLayoutManager) genreRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        int currentPage = scrollListener.getCurrentPage();
        int previousTotal = scrollListener.getPreviousTotal();
        boolean loading = scrollListener.isLoading();
        logMessage("saving current page and previous total item count " + currentPage + " " + previousTotal + " looading? " + loading);

        // The old listener is detached so that only the replacement receives scroll events from
        // here on.
        movieRecyclerView.removeOnScrollListener(scrollListener);

        updateSpanCount(newConfig);
        movieRecyclerView.scrollToPosition(moviePosition);
        genreRecyclerView.scrollToPosition(genrePosition);
        scrollListener = new EndlessScrollListener(movieRecyclerView) {
            @Override
            public void onLoadMore(int page, final int totalItemsCount, RecyclerView view) {
                if (!allMoviesLoaded) {
                    loadMoreMovies(movieIds, page);
                }
            }
        };

        // Copying page, previous total and loading flag lets paging go on from the same page
        // instead of restarting at the first.
        scrollListener.setCurrentPage(currentPage);
        scrollListener.setPreviousTotal(previousTotal);
        scrollListener.setLoading(loading);

        movieRecyclerView.addOnScrollListener(scrollListener);
        logMessage("restoring current page and previous total item count");

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-read on every resume so requests made after returning use the application's current
        // token.
        sessionId = ((MainApplication) getActivity().getApplicationContext()).getAuthToken();
    }

    @Override
    public void onPause() {
        super.onPause();
        logMessage("fragment - onPause - OTTMedia");
    }

    /**
     * Keeps the highlighted genre in selectedPosition, starting at 0 to match loadGenres, which
     * selects the first genre.
     */
    private class GenreAdapter extends RecyclerView.Adapter {

        private final List<MovieServer.Genre> genres;
        private int selectedPosition = 0;

        GenreAdapter(List<MovieServer.Genre> genres) {
            this.genres = genres;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createGenreHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindGenre((GenreViewHolder) holder, position);
        }

        public void bindGenre(final GenreViewHolder holder, int position) {
            // Drives the item's selected-state appearance; only the old and new positions are
            // rebound when the selection moves.
            holder.itemView.setSelected(selectedPosition == position);
            final MovieServer.Genre genre = genres.get(position);
            holder.genreName.setText(genre.getTitle());
            if (genre.hasIconUrl()) {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(genre.getIconUrl(), holder.icon);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap is ignored while a genre request and its first page are pending, and
                    // when the tapped genre is already shown.
                    if (loading) {
                        return;
                    }
                    int newId = genre.getId();
                    if (genreId == newId) {
                        return;
                    }
                    // сброс состояния прокрутки и признака полной загрузки
                    scrollListener.resetState();
                    allMoviesLoaded = false;

                    // A tap can only get this far while a later page (above 0) is in flight,
                    // because loading stays true from the genre-movies request until the first
                    // page's reply; that scroll page is the call cancelled here.
                    if (moviesCall != null) moviesCall.cancel();
                    notifyItemChanged(selectedPosition);
                    // getAdapterPosition is read at click time because the position passed to
                    // bindGenre can go stale after changes to the list.
                    selectedPosition = holder.getAdapterPosition();
                    notifyItemChanged(selectedPosition);

                    genreTitle = genre.getTitle();
                    logMessage("Выбран жанр " + genreTitle);
                    genreId = newId;
                    Log.e("Genre ID: ", "" + genreId);
                    try {
                        requestGenreMovies(sessionId, genreId);
                        // The analytics event is logged only if requestGenreMovies returned
                        // without an IOException.
                        com.crashlytics.android.answers.Answers.getInstance().logCustom(new CustomEvent("Chosen genre")
                                .putCustomAttribute("Genre name", holder.genreName.getText().toString())
                                .putCustomAttribute("Genre id", Integer.valueOf(genreId)));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return genres.size();
        }

        public GenreViewHolder createGenreHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.genre_item, parent, false);
            return new GenreViewHolder(view);
        }

        /**
         * Looks up the name and icon views once per holder so binding does not search the layout
         * again.
         */
        class GenreViewHolder extends RecyclerView.ViewHolder {
            final TextView genreName;
            final ImageView icon;

            GenreViewHolder(View itemView) {
                super(itemView);

                genreName = (TextView) itemView.findViewById(R.id.genreName);
                icon = (ImageView) itemView.findViewById(R.id.likeGenre);
            }
        }
    }
}
