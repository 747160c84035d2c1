/*
 * Shows a horizontal strip of genres and a paged grid of movies fetched from the media server.
 * Creating the view requests the genre list, and its reply selects the second genre and asks for
 * that genre's movie IDs in the current sort order. The ID reply clears the grid and requests
 * details for the first 50 IDs, which are appended in ID order, and scrolling requests each later
 * page of 50. Genre taps, the sort menu and the two fixed lists for IDs 1002 and 1003 go back
 * through the same ID-then-details path, with every reply arriving in onResponse by its tag. The
 * steps share movieIds, movies, loading and allMoviesLoaded, and the sort mode is static, so every
 * instance shares it.
 */
package com.ua.obvalin.rnet.account;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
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
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.protobuf.GeneratedMessage;
import com.ua.obvalin.rnet.AppUtils;
import com.ua.obvalin.rnet.EndlessScrollListener;
import com.ua.obvalin.rnet.MainApplication;
import com.ua.obvalin.rnet.RecyclerViewEmptySupport;
import com.ua.obvalin.rnet.activities.mariupol.MariupolMovieActivity;
import com.ua.obvalin.rnet.api2.MediaServerApi;
import com.ua.obvalin.rnet.listeners.ResponseListener;
import com.ua.obvalin.rnetmplayer.R;
import com.ua.obvalin.tv_client.proto.MediaServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Passes itself as the listener to every AppUtils.sendRequestAsync call, so all replies and
 * failures come back through onResponse and onRequestFailed.
 */
public class MediaFragment extends Fragment implements ResponseListener {

    /**
     * Static, so a sort chosen in one instance carries over to the next and survives view
     * recreation; changeSortMode rewrites it, and the 1001–1003 genre paths reset it to
     * SORT_BY_ADD.
     */
    private static MediaServer.MediaSortMode sortMode = MediaServer.MediaSortMode.SORT_BY_ADD;
    private RecyclerView genreRecyclerView;
    /**
     * The grid whose layout manager setSpanCount replaces on each orientation change, which is why
     * onConfigurationChanged rebuilds the scroll listener.
     */
    private RecyclerViewEmptySupport movieRecyclerView;
    private MovieAdapter movieAdapter;
    /**
     * Only this details call is kept and cancelled on a genre tap; the genre, ID-list, favorites
     * and last-watched calls are never cancelled.
     */
    private retrofit2.Call<MediaServer.GetMovieInfoResponse> movieCall;
    private ProgressBar progressBar, loadMoreProgressBar;
    /**
     * loading makes genre taps do nothing while it is true; allMoviesLoaded stops the scroll
     * listener from asking for pages once loadMoreMovies has run past the end of movieIds; the two
     * ascending flags flip on each name or year tap and decide whether onGenreMoviesLoaded
     * reverses the ID list.
     */
    private boolean loading, yearSortAscending = true, nameSortAscending = true, allMoviesLoaded;
    /**
     * Stays 0 on a new instance until a genre is chosen, and that 0 is sent if the genre list has
     * fewer than two entries.
     */
    private int genreId;
    private String token;
    /**
     * Full ordered ID list for the current genre or fixed list; each page is a slice of 50 from
     * it, and onMovieInfoLoaded matches details against it.
     */
    private List<Integer> movieIds;
    /**
     * The same list object MovieAdapter displays, so it is cleared and filled in place, never
     * reassigned, with a notify call after each change.
     */
    private List<MediaServer.MediaMovie> movies;

    /**
     * Last toast shown, kept only so showToast can cancel it before showing the next.
     */
    private Toast toast;
    /**
     * Null until a genre is chosen; changeSortMode compares it with fixed titles to decide whether
     * a sort request is sent at all.
     */
    private String genreTitle;
    /**
     * Replaced on every configuration change by a new listener carrying over the old page
     * counters.
     */
    private EndlessScrollListener scrollListener;

    /**
     * Each tag matches the one its request passes to sendRequestAsync: 0 genres, 1 genre movies, 3
     * favorites, 4 last watched, 6 movie info. A result with any other tag, or one that fails the
     * check, is dropped without a message; one that fails the check ends the load.
     */
    @Override
    public <T extends GeneratedMessage> void onResponse(int tag, retrofit2.Response<T> response) {
        // Each cast holds only while the tag matches the type of the request that sent it; a
        // request sent with the wrong tag would throw ClassCastException here.
        switch (tag) {
            case 0:
                if (response != null && response.code() == 200) {
                    onGenresLoaded((MediaServer.GetGenresResponse) response.body());
                }
                break;
            case 1:
                if (response != null && response.code() == 200) {
                    onGenreMoviesLoaded((MediaServer.GetGenreMoviesResponse) response.body());
                }
                break;
            case 3:
                if (response != null && response.code() == 200) {
                    onFavoriteMoviesLoaded((MediaServer.GetFavoriteMovieResponse) response.body());
                }
                break;
            case 4:
                if (response != null && response.code() == 200) {
                    onLastWatchListLoaded((MediaServer.GetLastWatchListResponse) response.body());
                }
                break;
            case 6:
                if (response != null && response.code() == 200) {
                    onMovieInfoLoaded((MediaServer.GetMovieInfoResponse) response.body());
                }
                break;
        }
        // A reply that is not a 200 must not leave the spinner on and genre taps blocked either.
        if (response == null || response.code() != 200) setLoading(false);
    }

    @Override
    public <T extends GeneratedMessage> void onRequestFailed(int tag, int errorCode) {
        // A failed request must not leave the spinner on and genre taps blocked.
        setLoading(false);
    }

    // Turns on the options menu before the base class setup.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    // Shows the sort and search items that onOptionsItemSelected handles.
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_media, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    // Inflates the media layout and requests the genre list.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logMessage("fragment - onCreateView - Media");
        View view = inflater.inflate(R.layout.media, container, false);
        initViews(view);
        // Token is read only after initViews, and before the genre request that needs it.
        token = ((MainApplication) getActivity().getApplicationContext()).getAuthToken();
        try {
            // An IOException is only printed; no genre adapter is then set and the strip stays
            // empty.
            requestGenres(token);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return view;
    }

    // Handles the sort and search menu items.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each sort item ends in changeSortMode, which may send no request; the icon swap is
        // skipped for genre IDs 1001, 1002 and 1003.
        switch (item.getItemId()) {
            case R.id.menuSortDate:
                changeSortMode(MediaServer.MediaSortMode.SORT_BY_ADD);
                break;
            case R.id.menuSortName:
                // The flag flips before changeSortMode, because onGenreMoviesLoaded reads it when
                // the reply arrives and reverses the IDs while it is false.
                if (nameSortAscending) {
                    nameSortAscending = false;
                    changeSortMode(MediaServer.MediaSortMode.SORT_BY_NAME);
                    if (genreId != 1001 && genreId != 1002 && genreId != 1003)
                        item.setIcon(R.drawable.ic_action_sort_2_rev);
                } else {
                    nameSortAscending = true;
                    changeSortMode(MediaServer.MediaSortMode.SORT_BY_NAME);
                    if (genreId != 1001 && genreId != 1002 && genreId != 1003)
                        item.setIcon(R.drawable.ic_action_sort_2);
                }
                break;
            case R.id.menuSortRating:
                changeSortMode(MediaServer.MediaSortMode.SORT_BY_RATING);
                break;
            case R.id.menuSortYear:
                // Year works the other way round: onGenreMoviesLoaded reverses when
                // yearSortAscending is true, so the first tap, which sets it false, shows the
                // server order and the second shows it reversed.
                if (yearSortAscending) {
                    yearSortAscending = false;
                    changeSortMode(MediaServer.MediaSortMode.SORT_BY_YEAR);
                    if (genreId != 1001 && genreId != 1002 && genreId != 1003)
                        item.setIcon(R.drawable.ic_action_sort_1);
                } else {
                    yearSortAscending = true;
                    changeSortMode(MediaServer.MediaSortMode.SORT_BY_YEAR);
                    if (genreId != 1001 && genreId != 1002 && genreId != 1003)
                        item.setIcon(R.drawable.ic_action_sort_1_rev);
                }
                break;
            case R.id.search:
                getActivity().onSearchRequested();
                break;
        }

        // The base result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The grid's GridLayoutManager extends LinearLayoutManager, so both casts hold for the
        // grid and the genre strip.
        LinearLayoutManager mediaListLayoutManager = (LinearLayoutManager) movieRecyclerView.getLayoutManager();
        int mediaListScrollPosition = mediaListLayoutManager.findFirstVisibleItemPosition();
        LinearLayoutManager genreListLayoutManager = (LinearLayoutManager) genreRecyclerView.getLayoutManager();
        int genreListScrollPosition = genreListLayoutManager.findFirstVisibleItemPosition();
        // Paging counters are read from the old listener before it is dropped, so loading can
        // resume from the same page.
        int mediaPreviousPage = scrollListener.getCurrentPage();
        int mediaPreviousTotalItemCount = scrollListener.getPreviousTotal();
        boolean mediaLoading = scrollListener.isLoading();
        logMessage("saving current page and previous total item count " + mediaPreviousPage + " " + mediaPreviousTotalItemCount +
                " looading? " + mediaLoading);

        // The old listener is detached before the swap so that only one listener is attached
        // afterwards.
        movieRecyclerView.removeOnScrollListener(scrollListener);
        updateLayoutColumns(newConfig);
        // A freshly set layout manager starts at the top, so the first visible item saved above is
        // scrolled back into view for both lists.
        movieRecyclerView.scrollToPosition(mediaListScrollPosition);
        genreRecyclerView.scrollToPosition(genreListScrollPosition);

        scrollListener = new EndlessScrollListener(movieRecyclerView) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Once loadMoreMovies has set allMoviesLoaded, further scroll events send nothing.
                if (!allMoviesLoaded) {
                    loadMoreMovies(movieIds, page);
                }
            }
        };
        // With the saved page, total and loading state, the next onLoadMore passes the page after
        // the last one loaded instead of starting again from page 0.
        scrollListener.setCurrentPage(mediaPreviousPage);
        scrollListener.setPreviousTotal(mediaPreviousTotalItemCount);
        scrollListener.setLoading(mediaLoading);
        movieRecyclerView.addOnScrollListener(scrollListener);

        logMessage("restoring current page and previous total item count");

        super.onConfigurationChanged(newConfig);
    }

    // Re-reads the session token from the application.
    @Override
    public void onResume() {
        super.onResume();
        token = ((MainApplication) getActivity().getApplicationContext()).getAuthToken();
    }

    @Override
    public void onPause() {
        super.onPause();
        logMessage("fragment - onPause - Media");
    }

    private void onGenresLoaded(MediaServer.GetGenresResponse response) {
        if (response != null) {
            logMessage("- Genre list loaded");
            GenreAdapter genreAdapter = new GenreAdapter(response.getGenresList());
            genreRecyclerView.setAdapter(genreAdapter);
            // Index 1 matches GenreAdapter's initial selectedPosition of 1, so the highlighted
            // chip and the loaded movies agree; with one genre or none, genreId and genreTitle
            // keep their previous values.
            if (response.getGenresList().size() > 1) {
                genreTitle = response.getGenres(1).getTitle();
                logMessage("Выбран жанр " + genreTitle);
                genreId = response.getGenres(1).getId();
                Log.e("Genre ID: ", "" + genreId);
            }
            try {
                Log.e("Сортировка: ", String.valueOf(sortMode));
                requestGenreMovies(token, genreId, sortMode);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void onGenreMoviesLoaded(MediaServer.GetGenreMoviesResponse response) {
        if (response != null) {
            // The grid is emptied before page 0 is requested so a new genre does not append to the
            // old one's movies.
            movies.clear();
            movieAdapter.notifyDataSetChanged();
            movieIds = response.getMoviesList();
            logMessage("- Movies IDs loaded, count is " + response.getMoviesCount());

            // Reversed for rating outside IDs 1001–1003, for name while nameSortAscending is
            // false, and for year while yearSortAscending is true; e.g., IDs [5, 9, 2] sorted by
            // rating in genre 7 become [2, 9, 5], and page 0 asks for those in that order.
            if (sortMode == MediaServer.MediaSortMode.SORT_BY_RATING && genreId != 1001 && genreId != 1002 && genreId != 1003
                    || sortMode == MediaServer.MediaSortMode.SORT_BY_NAME && !nameSortAscending
                    || sortMode == MediaServer.MediaSortMode.SORT_BY_YEAR && yearSortAscending) {
                // Guava's Lists.reverse returns a reversed view rather than a copy; loadMoreMovies
                // and onMovieInfoLoaded only read it by index.
                movieIds = com.google.common.collect.Lists.reverse(movieIds);
            }

            loadMoreMovies(movieIds, 0);
        }
    }

    /**
     * Favorites keep the server's order: no reversal is applied, unlike genre lists.
     */
    private void onFavoriteMoviesLoaded(MediaServer.GetFavoriteMovieResponse response) {
        if (response != null) {
            logMessage("- Favorite Movies IDs loaded");
            movies.clear();
            movieAdapter.notifyDataSetChanged();
            movieIds = response.getMoviesList();
            loadMoreMovies(movieIds, 0);
        }
    }

    /**
     * Same flow as favorites, with the server's order kept as given.
     */
    private void onLastWatchListLoaded(MediaServer.GetLastWatchListResponse response) {
        if (response != null) {
            logMessage("- Last 200 watched movies loaded");
            movies.clear();
            movieAdapter.notifyDataSetChanged();
            movieIds = response.getMoviesList();
            loadMoreMovies(movieIds, 0);
        }
    }

    /**
     * Walks movieIds in order and scans the whole reply for each ID, so movies are appended in
     * list order whatever order the server returns them, and reply entries whose ID is not in
     * movieIds are dropped. The cost is IDs × reply size, e.g., 200 IDs and a 50-movie page make
     * 10,000 comparisons. An ID listed twice, or a movie returned twice, is appended twice.
     */
    private void onMovieInfoLoaded(MediaServer.GetMovieInfoResponse response) {
        if (response != null) {
            int moviesCount = response.getMoviesCount();
            for (int i = 0; i < movieIds.size(); i++) {
                int id = movieIds.get(i);
                for (int j = 0; j < moviesCount; j++) {
                    MediaServer.MediaMovie movie = response.getMovies(j);

                    if (movie.getId() == id) {
                        movies.add(movie);
                    }
                }
            }
            logMessage("- Загружено фильмов " + moviesCount);
        }
        // Runs even for a null body, so both spinners are hidden and genre taps are unblocked.
        setLoading(false);
        movieAdapter.notifyDataSetChanged();
    }

    private void requestGenres(String token) throws IOException {
        logMessage("--- getGenres task ---");
        MediaServer.GetGenresRequest request = MediaServerApi.buildGenresRequest(token);
        // Tag 0 routes the reply to onGenresLoaded; unlike the movie requests, this one does not
        // set loading.
        AppUtils.sendRequestAsync(MediaServerApi.getGenresService().getGenres(request), this, 0, 2);
    }

    private void requestGenreMovies(String token, int genreId, MediaServer.MediaSortMode sortMode) throws IOException {
        // Loading stays on through both the ID reply and the details reply, and is cleared only by
        // onMovieInfoLoaded or a failed or non-200 reply.
        setLoading(true);
        logMessage("--- getGenreMovies task ---");
        MediaServer.GetGenreMoviesRequest request = MediaServerApi.buildGenreMoviesRequest(token, genreId, sortMode);
        AppUtils.sendRequestAsync(MediaServerApi.getGenreMoviesService().getGenreMovies(request), this, 1, 2);
    }

    private void requestFavoriteMovies() throws IOException {
        logMessage("--- getFavoriteMovie task ---");
        MediaServer.GetFavoriteMovieRequest request = MediaServerApi.buildFavoriteMovieRequest(token);
        AppUtils.sendRequestAsync(MediaServerApi.getFavoriteMovieService().getFavoriteMovie(request), this, 3, 2);
    }

    private void requestLastWatchList() throws IOException {
        logMessage("--- getLastWatchList task ---");
        MediaServer.GetLastWatchListRequest request = MediaServerApi.buildLastWatchListRequest(token);
        AppUtils.sendRequestAsync(MediaServerApi.getLastWatchListService().getLastWatchList(request), this, 4, 2);
    }

    private void loadMoreMovies(List<Integer> movieIds, int page) {
        logMessage("--- loadMoreMovies task ---");

        // Page 0 relies on the main spinner turned on by setLoading(true); only later pages show
        // the bottom spinner.
        if (page > 0) {
            loadMoreProgressBar.setVisibility(View.VISIBLE);
        }
        // Page p covers indices 50p to 50p+49; e.g., with 120 IDs page 2 sends IDs at 100–119 and
        // sets allMoviesLoaded on reaching index 120. With exactly 100 IDs, page 1 sends 50–99
        // without setting the flag, so page 2 sends an empty list and then sets it; an empty
        // movieIds does the same on page 0.
        int startIndex = 50 * page;
        List<Integer> partialMovieIds = new ArrayList<Integer>();

        for (int i = startIndex; i < startIndex + 50; i++) {
            if (movieIds.size() > i) {
                partialMovieIds.add(movieIds.get(i));
            } else {
                // Only this branch sets the flag, so a slice that ends exactly at the list's end
                // leaves it false.
                allMoviesLoaded = true;
                logMessage("all movies loaded for genre " +
                        genreTitle + " ( count " + partialMovieIds.size() + " )");
                break;
            }
        }
        MediaServer.GetMovieInfoRequest request = MediaServerApi.buildMovieInfoRequest(token, partialMovieIds);
        // Kept so that a genre tap cancels it.
        movieCall = MediaServerApi.getMovieInfoService().getMovieInfo(request);
        // Tag 6 routes the reply to onMovieInfoLoaded, whose setLoading(false) also hides the
        // bottom spinner.
        AppUtils.sendRequestAsync(movieCall, this, 6, 2);
    }


    // Sets the movie grid's column count from the device type and orientation.
    private void updateLayoutColumns(Configuration configuration) {
        // Tablets get 5 columns in landscape and 3 in portrait, phones 1 and 2; the isAdded checks
        // keep setSpanCount, which needs getActivity(), from running while detached.
        if (getResources().getBoolean(R.bool.isTablet)) {
            if (!AppUtils.isPortrait(configuration)) {
                if (isAdded()) {
                    setSpanCount(5);
                }
            } else {
                if (isAdded()) {
                    setSpanCount(3);
                }
            }
        } else { //for phone
            if (!AppUtils.isPortrait(configuration)) {
                if (isAdded()) {
                    setSpanCount(1);
                }
            } else {
                if (isAdded()) {
                    setSpanCount(2);
                }
            }
        }
    }

    private void setLoading(boolean loading) {
        this.loading = loading;
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        movieRecyclerView.setLoading(loading);
        // The bottom spinner is hidden on every call, whether a load starts or ends.
        loadMoreProgressBar.setVisibility(View.GONE);
    }

    /**
     * Must run before any request is sent, since the reply handlers use the adapter, list and
     * progress bars made here.
     */
    private void initViews(View view) {
        genreRecyclerView = (RecyclerView) view.findViewById(R.id.genre_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        genreRecyclerView.setLayoutManager(layoutManager);

        movieRecyclerView = (RecyclerViewEmptySupport) view.findViewById(R.id.movie_recycler_view);
        movieRecyclerView.setEmptyView(view.findViewById(R.id.list_empty));

        progressBar = (ProgressBar) view.findViewById(R.id.movies_progress_bar);
        loadMoreProgressBar = (ProgressBar) view.findViewById(R.id.on_load_more_progress_bar);

        // Columns are set once from the current configuration here; later changes arrive through
        // onConfigurationChanged.
        updateLayoutColumns(getResources().getConfiguration());

        scrollListener = new EndlessScrollListener(movieRecyclerView) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (!allMoviesLoaded) {
                    loadMoreMovies(movieIds, page);
                }
            }
        };

        movieRecyclerView.addOnScrollListener(scrollListener);

        movies = new ArrayList<MediaServer.MediaMovie>();
        movieAdapter = new MovieAdapter(movies);
        movieRecyclerView.setAdapter(movieAdapter);
    }

    private void changeSortMode(MediaServer.MediaSortMode sortMode) {
        // Cleared first, even on the early returns below, so a newly requested list can be paged
        // again.
        allMoviesLoaded = false;
        // This title, or no genre chosen yet, gets neither a toast nor a request.
        if (genreTitle == null || genreTitle.equals("Сериалы")) {
            return;
        }
        switch (genreTitle) {
            case "Просмотренное":
                showToast("Фильмы в разделе Просмотренное отсортированы по дате просмотра");
                break;
            case "Избранное":
                showToast("Фильмы в разделе Избранное отсортированы по дате добавления");
                break;
            case "Добавленное":
                showToast("Фильмы в разделе Добавленное отсортированы по дате добавления");
                break;
            default:
                // Compares against the static mode before it is replaced: NAME or YEAR is always
                // sent again so each tap can flip direction, while any other mode is sent only
                // when it differs. E.g., two rating taps send one request, two year taps send two.
                if (MediaFragment.sortMode == MediaServer.MediaSortMode.SORT_BY_NAME ||
                        MediaFragment.sortMode == MediaServer.MediaSortMode.SORT_BY_YEAR) {
                    MediaFragment.sortMode = sortMode;
                    try {
                        requestGenreMovies(token, genreId, MediaFragment.sortMode);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (sortMode == MediaFragment.sortMode) {
                    return;
                } else {
                    MediaFragment.sortMode = sortMode;
                    try {
                        requestGenreMovies(token, genreId, MediaFragment.sortMode);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * The previous toast is cancelled so repeated sort taps show only the newest message instead
     * of queuing.
     */
    private void showToast(String message) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        // A text toast has no view of its own from API 30 (target 30 and up), so then nothing is centered.
        TextView v = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);
        if (v != null)
            v.setGravity(Gravity.CENTER);
        toast.show();
    }

    private void setSpanCount(int spanCount) {
        GridLayoutManager moviesLayoutManager;
        // One column gives a horizontal single-row grid, so phone landscape scrolls sideways; any
        // other count gives a vertical grid.
        if (spanCount != 1) {
            moviesLayoutManager = new GridLayoutManager(getActivity().getApplicationContext(), spanCount);
        } else {
            moviesLayoutManager = new GridLayoutManager(getActivity().getApplicationContext(), spanCount, LinearLayoutManager.HORIZONTAL, false);
        }
        movieRecyclerView.setLayoutManager(moviesLayoutManager);
    }

    private void loadLastWatched() {
        setLoading(true);
        // Reset to SORT_BY_ADD because this list keeps the server's order; a later sort tap on a
        // normal genre is then compared against it in changeSortMode.
        sortMode = MediaServer.MediaSortMode.SORT_BY_ADD;
        try {
            requestLastWatchList();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadFavorites() {
        // Same reset as loadLastWatched; loading stays on until the details reply or a failure
        // clears it.
        setLoading(true);
        sortMode = MediaServer.MediaSortMode.SORT_BY_ADD;
        try {
            requestFavoriteMovies();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes to standard output rather than to Log.
     */
    private void logMessage(String message) {
        System.out.println(" ----- Media fragment " + message + " ----- ");
    }

    /**
     * Binds genre chips, tracks which one is highlighted and turns a tap into the matching
     * request.
     */
    private class GenreAdapter extends RecyclerView.Adapter {

        private final List<MediaServer.MediaGenre> genres;

        /**
         * Starts at 1 to match onGenresLoaded, which picks the second genre.
         */
        private int selectedPosition = 1;  //selected view holder index

        GenreAdapter(final List<MediaServer.MediaGenre> genres) {
            this.genres = genres;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createGenreViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindGenre((GenreViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return genres.size();
        }

        public void bindGenre(final GenreViewHolder holder, final int position) {
            // Selection is set on every bind because holders are reused for other positions.
            holder.itemView.setSelected(selectedPosition == position);
            holder.nameView.setText(genres.get(position).getTitle());

            // The icon bytes are decoded into a new Bitmap on every bind; a genre without an icon
            // leaves the view as it was.
            if (genres.get(position).hasIcon()) {
                byte[] arr = genres.get(position).getIcon().toByteArray();
                holder.iconView.setImageBitmap(BitmapFactory.decodeByteArray(arr, 0, arr.length));
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps do nothing while a load is running or when the tapped genre is already
                    // chosen.
                    if (!loading) {

                        int newGenreId = genres.get(position).getId();

                        if (genreId != newGenreId) {

                            allMoviesLoaded = false;

                            // The pending details call for the old genre is cancelled before the
                            // new genre's request is sent.
                            if (movieCall != null) {
                                movieCall.cancel();
                            }
                            // The old and new positions are both refreshed so each rebinds with
                            // its updated setSelected state.
                            notifyItemChanged(selectedPosition);
                            selectedPosition = holder.getAdapterPosition();
                            notifyItemChanged(selectedPosition);

                            genreTitle = genres.get(position).getTitle();

                            logMessage("Выбран жанр " + genreTitle);
                            genreId = newGenreId;

                            Log.e("Genre ID: ", "" + genreId);
                            try {
                                // IDs 1001–1003 force SORT_BY_ADD; 1002 and 1003 then use their
                                // own requests, while 1001 goes through requestGenreMovies like
                                // any other genre.
                                if (genreId == 1001 || genreId == 1002 || genreId == 1003) {
                                    sortMode = MediaServer.MediaSortMode.SORT_BY_ADD;
                                }
                                Log.e("Сортировка: ", String.valueOf(sortMode));
                                if (genreId == 1002) {
                                    loadFavorites();
                                } else if (genreId == 1003) {
                                    loadLastWatched();
                                } else {
                                    requestGenreMovies(token, genreId, sortMode);
                                }

                                // Reached only when no IOException was thrown above.
                                Answers.getInstance().logCustom(new CustomEvent("Chosen genre")
                                        .putCustomAttribute("Genre name", holder.nameView.getText().toString())
                                        .putCustomAttribute("Genre id", genreId)
                                );
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }

        public GenreViewHolder createGenreViewHolder(final ViewGroup parent, final int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.genre_item, parent, false);
            return new GenreViewHolder(view);
        }

        class GenreViewHolder extends RecyclerView.ViewHolder {

            final TextView nameView;
            final ImageView iconView;

            GenreViewHolder(final View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.genreName);
                iconView = (ImageView) itemView.findViewById(R.id.likeGenre);
            }
        }
    }

    /**
     * Displays the shared movies list with a single view type and opens the movie screen on tap.
     */
    private class MovieAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<MediaServer.MediaMovie> movies;

        MovieAdapter(final List<MediaServer.MediaMovie> movies) {
            this.movies = movies;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.movie_item, parent, false);
            return new MovieViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            final MediaServer.MediaMovie movie = movies.get(position);
            final MovieViewHolder viewHolder = (MovieViewHolder) holder;
            // Hides the unavailable overlay for available movies and shows it otherwise, on every
            // bind, so a recycled holder never keeps the previous movie's state.
            viewHolder.unavailableLayout.setVisibility(movie.getAvailable() ? View.GONE : View.VISIBLE);

            if (!AppUtils.isPortrait(getResources().getConfiguration())) {

                // Poster sizes come from integer resources in dp and are scaled to pixels; e.g.,
                // 120 at density 2.0 gives 240 px.
                int posterWidth = getResources().getInteger(R.integer.movie_poster_landscape_width);
                int posterHeight = getResources().getInteger(R.integer.movie_poster_landscape_height);
                float density = getResources().getDisplayMetrics().density;
                LinearLayout.LayoutParams posterLayoutParams = new LinearLayout.LayoutParams((int) (posterWidth * density), (int) (posterHeight * density));

                viewHolder.titleView.setLines(getResources().getInteger(R.integer.movie_name_max_lines));
                viewHolder.titleView.setTextSize(getResources().getInteger(R.integer.landscape_movie_text_size));
                viewHolder.titleView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                viewHolder.genreView.setVisibility(View.GONE);
                viewHolder.ratingView.setVisibility(View.GONE);
                viewHolder.posterView.setLayoutParams(posterLayoutParams);

                RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) viewHolder.cardView.getLayoutParams();
                boolean isTablet = getResources().getBoolean(R.bool.isTablet);
                LinearLayout.LayoutParams containerLayoutParams;

                // Tablet landscape: container fills the width and the card is not bottom-aligned;
                // phone landscape, the single-row grid: container wraps its width, fills the
                // height and the card is pinned to the bottom.
                if (isTablet) {
                    containerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    rp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                } else {
                    containerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }

                viewHolder.containerLayout.setLayoutParams(containerLayoutParams);
            } else {
                // Portrait resets every property the landscape branch changes, including the
                // bottom rule, because a holder bound in landscape may be reused here.
                int posterWidth = getResources().getInteger(R.integer.movie_poster_portrait_width);
                int posterHeight = getResources().getInteger(R.integer.movie_poster_portrait_height);
                float density = getResources().getDisplayMetrics().density;
                LinearLayout.LayoutParams posterLayoutParams = new LinearLayout.LayoutParams((int) (posterWidth * density), (int) (posterHeight * density));

                viewHolder.titleView.setTextSize(getResources().getInteger(R.integer.portrait_movie_text_size));
                viewHolder.titleView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                viewHolder.titleView.setLines(1);
                viewHolder.genreView.setVisibility(View.VISIBLE);
                viewHolder.ratingView.setVisibility(View.VISIBLE);
                viewHolder.posterView.setLayoutParams(posterLayoutParams);

                LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                viewHolder.containerLayout.setLayoutParams(containerLayoutParams);

                RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) viewHolder.cardView.getLayoutParams();
                rp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }

            viewHolder.titleView.setText(movie.getTitle());
            StringBuilder genresList = new StringBuilder();
            // Each genre title gets a capital first letter and a following space; e.g., "drama"
            // and "comedy" give "Drama Comedy " with the trailing space kept, unlike
            // buildMovieIntent.
            for (int i = 0; i < movie.getGenresCount(); i++) {
                String genreTitle = movie.getGenres(i).getTitle();
                genresList.append(genreTitle.substring(0, 1).toUpperCase() + genreTitle.substring(1));
                genresList.append(" ");
            }
            viewHolder.genreView.setText(genresList);
            // Two decimals in the default locale; e.g., 7.456 shows as 7.46.
            viewHolder.ratingView.setText("Рейтинг " + String.format("%.2f", movie.getRating()));

            // Without a URL the bundled no_poster image is set, so a reused holder does not keep
            // another movie's poster.
            if (movie.hasPosterUrl()) {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(movie.getPosterUrl(), viewHolder.posterView);
            } else {
                Bitmap noPoster = ((BitmapDrawable) AppUtils.getDrawableCompat(getActivity(), R.drawable.no_poster)).getBitmap();
                viewHolder.posterView.setImageBitmap(noPoster);
            }

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MediaFragment.this.startActivity(buildMovieIntent(movie));
                }
            });

        }

        @Override
        public int getItemCount() {
            return movies.size();
        }

        private class MovieViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleView;
            private final TextView genreView;
            private final TextView ratingView;
            private final ImageView posterView;
            private final RelativeLayout containerLayout;
            private final RelativeLayout unavailableLayout;
            private final CardView cardView;

            MovieViewHolder(final View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.tv_movie_title);
                genreView = (TextView) itemView.findViewById(R.id.tv_movie_genre);
                ratingView = (TextView) itemView.findViewById(R.id.tv_movie_rate);
                posterView = (ImageView) itemView.findViewById(R.id.iv_poster);
                containerLayout = (RelativeLayout) itemView.findViewById(R.id.container);
                unavailableLayout = (RelativeLayout) itemView.findViewById(R.id.not_available_movie_Layout);
                cardView = (CardView) itemView.findViewById(R.id.movie_view);
            }
        }

        /**
         * Flattens the movie into intent extras for MariupolMovieActivity: scalars, parallel lists
         * and joined strings.
         */
        private Intent buildMovieIntent(final MediaServer.MediaMovie movie) {
            Intent intent = new Intent(getActivity(), MariupolMovieActivity.class);
            intent.putExtra("token", token);
            intent.putExtra("id", movie.getId());
            intent.putExtra("available", movie.getAvailable());
            intent.putExtra("owners", new ArrayList<>(movie.getOwnersList()));

            // More than one link in the first release marks it a serial; only release 0 is read.
            boolean isSerial = movie.getReleases(0).getLinksList().size() > 1;

            intent.putExtra("is_serial", isSerial);

            List<MediaServer.MediaMovie.Release.Link> links = movie.getReleases(0).getLinksList();
            // Parallel lists: index i of each list belongs to the same link.
            ArrayList<Integer> linkIdList = new ArrayList<>();
            ArrayList<String> linkTitleList = new ArrayList<>();
            for (int i  = 0; i< links.size(); i++) {
                linkIdList.add(links.get(i).getId());
                linkTitleList.add(links.get(i).getText());
            }

            intent.putExtra("link_id_list", linkIdList);
            intent.putExtra("link_title_list", linkTitleList);
            // An empty string stands in when there is no poster URL.
            intent.putExtra("poster", movie.hasPosterUrl() ? movie.getPosterUrl() : "");
            intent.putExtra("title", movie.getTitle());
            intent.putExtra("year", movie.getYear());
            List<MediaServer.MediaCountry> countries = movie.getCountriesList();
            StringBuilder countryList = new StringBuilder();

            List<String> countryStringList = new ArrayList<>();

            for (int i = 0; i < countries.size(); i++) {
                countryStringList.add(countries.get(i).getName());
            }

            for (int i = 0; i < countryStringList.size(); i++) {
                String str = countryStringList.get(i);
                countryList.append(str.substring(0, 1).toUpperCase() + str.substring(1));
                countryList.append(" ");
            }

            // The trailing space is trimmed; e.g., "france" and "italy" give "France Italy", and
            // no countries give "".
            if (countryList.length() > 0)
                countryList.setLength(countryList.length() - 1);

            intent.putExtra("countries", countryList.toString());

            List<MediaServer.MediaGenre> genres = movie.getGenresList();
            StringBuilder genreList = new StringBuilder();
            for (int i = 0; i < genres.size(); i++) {
                String str = genres.get(i).getTitle();
                genreList.append(str.substring(0, 1).toUpperCase() + str.substring(1));
                genreList.append(" ");
            }

            // Same trim as for countries, so the genre string has no trailing space.
            if (genreList.length() > 0)
                genreList.setLength(genreList.length() - 1);

            intent.putExtra("genre", genreList.toString());
            intent.putExtra("duration", movie.getRuntime());
            intent.putExtra("director", movie.getDirector().getName());

            List<MediaServer.MediaPerson> actorList = movie.getActorsList();
            List<String> actorNamesList = new ArrayList<>();
            for (int i = 0; i < actorList.size(); i++) {
                actorNamesList.add(actorList.get(i).getName());
            }

            // Names are joined by newlines with the last one removed; with no actors the extra is
            // not put at all.
            if (actorNamesList.size() > 0) {
                StringBuilder actorString = new StringBuilder();
                for (int i = 0; i < actorNamesList.size(); i++) {
                    actorString.append(actorNamesList.get(i) + "\n");
                }
                actorString.setLength(actorString.length() - 1);
                intent.putExtra("actors", actorString.toString());
            }
            intent.putExtra("about", movie.getAbout());
            intent.putExtra("rating", movie.getRating());
            intent.putExtra("is_favorite", movie.getIsFavorite());


            return intent;
        }
    }
}
