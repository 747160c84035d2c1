/*
 * Binds movies into a RecyclerView where every position but the last shows a movie and the last
 * position shows a "watch all" tile that switches MainActivity's pager to page 2. homeMode picks
 * resource-driven poster sizes with genre and rating shown; otherwise fixed dp sizes are chosen by
 * orientation. Movies and the tile share MovieViewHolder and view type 0, so each branch resets
 * the visibilities the other one changes. The movie branch fills the title, genres from
 * HomeFragment.genres, a two-decimal rating and the poster, and opens the movie on click. The
 * tile's click requires the context to be a MainActivity.
 */
package com.ua.obvalin.rnet.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ua.obvalin.rnet.AppUtils;
import com.ua.obvalin.rnet.account.HomeFragment;
import com.ua.obvalin.rnet.activities.common.MainActivity;
import com.ua.obvalin.rnetmplayer.R;
import com.ua.obvalin.tv_client.proto.MovieServer;

import java.util.ArrayList;

public class MoviePosterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ArrayList<MovieServer.Movie> movies;
    private final Context context;
    /**
     * True uses the movie_poster_home_and_search integer sizes and shows genre and rating; false
     * picks 120×172 dp in landscape or 160×229 dp in portrait.
     */
    private final boolean homeMode;


    public MoviePosterAdapter(Context context, ArrayList<MovieServer.Movie> movies, boolean homeMode) {
        this.movies = movies;
        this.context = context;
        this.homeMode = homeMode;
    }


    /**
     * Converts dp to pixels with the display density and truncates; 160 dp at density 3.0 gives
     * 480 px wide and 229 dp gives 687 px high.
     */
    private void setPosterSize(MovieViewHolder holder, int widthDp, int heightDp) {
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                (int) (widthDp * density), (int) (heightDp * density));
        holder.posterView.setLayoutParams(layoutParams);
    }


    /**
     * One view type means a holder bound as the tile can later be bound as a movie and the
     * reverse, which is why both branches reset visibilities.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.movie_item, parent, false);
        return new MovieViewHolder(itemView);
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        MovieViewHolder movieHolder = (MovieViewHolder) viewHolder;
        // The holder's current adapter position replaces the position passed in.
        position = viewHolder.getAdapterPosition();
        // With 5 elements, positions 0 to 3 show movies and position 4 is the tile, so the last
        // element's own fields are never displayed; an empty list gives getItemCount 0 and no bind
        // at all.
        if (position < movies.size() - 1) {
            final MovieServer.Movie movie = movies.get(position);
            movieHolder.unavailableLayout.setVisibility(movie.getAvailable() ? View.GONE : View.VISIBLE);
            Configuration configuration = context.getResources().getConfiguration();
            // A recycled holder may have been the tile, so the tile text is hidden and the title
            // is shown again.
            movieHolder.watchAllText.setVisibility(View.GONE);
            movieHolder.titleView.setVisibility(View.VISIBLE);
            if (!homeMode) {
                // Landscape gives a smaller, centred tile without genre and rating; portrait sets
                // each of those properties back explicitly.
                if (!AppUtils.isPortrait(configuration)) {
                    setPosterSize(movieHolder, 120, 172);
                    movieHolder.titleView.setTextSize(14);
                    movieHolder.titleView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    movieHolder.genreView.setVisibility(View.GONE);
                    movieHolder.ratingView.setVisibility(View.GONE);
                } else {
                    setPosterSize(movieHolder, 160, 229);
                    movieHolder.titleView.setTextSize(16);
                    movieHolder.titleView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                    movieHolder.genreView.setVisibility(View.VISIBLE);
                    movieHolder.ratingView.setVisibility(View.VISIBLE);
                }
            } else {
                setPosterSize(movieHolder,
                        context.getResources().getInteger(R.integer.movie_poster_home_and_search_width),
                        context.getResources().getInteger(R.integer.movie_poster_home_and_search_height));
                // Genre and rating are made visible here because a tile bind hides them.
                movieHolder.genreView.setVisibility(View.VISIBLE);
                movieHolder.ratingView.setVisibility(View.VISIBLE);
                movieHolder.titleView.setTextSize(context.getResources().getInteger(R.integer.portrait_movie_text_size));
            }
            movieHolder.titleView.setText(movie.getTitle());
            StringBuilder genresString = new StringBuilder();
            int id;
            // Each genre id is matched against every known genre, and each match appends its
            // capitalised title plus ", ", so a title needs at least one character; "drama" and
            // "comedy" give "Drama, Comedy, " before trimming.
            for (int i = 0; i < movie.getGenresList().size(); i++) {
                id = movie.getGenresList().get(i);
                for (MovieServer.Genre genre : HomeFragment.genres) {
                    if (genre.getId() == id) {
                        String genreTitle = genre.getTitle();
                        genresString.append(genreTitle.substring(0, 1).toUpperCase()).append(genreTitle.substring(1));
                        genresString.append(", ");
                    }
                }
            }
            // Drops the trailing ", "; with no matches the genre text is cleared.
            if (genresString.length() > 0) {
                genresString.setLength(genresString.length() - 2);
            }
            movieHolder.genreView.setText(genresString.toString());
            // Two decimals in the default locale, so 6.9 shows as 6.90.
            movieHolder.ratingView.setText(String.format("Рейтинг %s",
                    String.format("%.2f", movie.getRatingKinopoisk())));
            String url = movie.getPosterUrl();
            // A non-empty URL goes to the Universal Image Loader singleton; otherwise the bundled
            // no_poster drawable, which must be a BitmapDrawable, is set directly.
            if (url != null && !url.isEmpty()) {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, movieHolder.posterView);
            } else {
                Bitmap noPoster = ((BitmapDrawable) AppUtils.getDrawableCompat(context, R.drawable.no_poster)).getBitmap();
                movieHolder.posterView.setImageBitmap(noPoster);
            }
            movieHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(AppUtils.getMovieIntent(context, movie));
                }
            });
        } else if (position == movies.size() - 1) {
            // The last item is the "watch all" tile
            movieHolder.watchAllText.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the text views' space, so the tile occupies the same layout as a
            // movie item.
            movieHolder.titleView.setVisibility(View.INVISIBLE);
            movieHolder.genreView.setVisibility(View.INVISIBLE);
            movieHolder.ratingView.setVisibility(View.INVISIBLE);
            // Clearing the bitmap removes a poster left over from a movie bind.
            movieHolder.posterView.setImageBitmap(null);
            movieHolder.unavailableLayout.setVisibility(View.INVISIBLE);
            Configuration configuration = context.getResources().getConfiguration();
            if (!homeMode) {
                // In landscape outside home mode, genre and rating switch from INVISIBLE to GONE,
                // matching the movie layout in that mode.
                if (!AppUtils.isPortrait(configuration)) {
                    setPosterSize(movieHolder, 120, 172);
                    movieHolder.genreView.setVisibility(View.GONE);
                    movieHolder.ratingView.setVisibility(View.GONE);
                } else {
                    setPosterSize(movieHolder, 160, 229);
                }
            } else {
                setPosterSize(movieHolder,
                        context.getResources().getInteger(R.integer.movie_poster_home_and_search_width),
                        context.getResources().getInteger(R.integer.movie_poster_home_and_search_height));
            }
            movieHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onPageSelected is called directly with page 2 before setCurrentItem moves
                    // the pager there; the cast fails if the context is not a MainActivity.
                    MainActivity activity = ((MainActivity) context);
                    activity.pageChangeListener.onPageSelected(2);
                    activity.viewPager.setCurrentItem(2);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return movies.size();
    }


}
