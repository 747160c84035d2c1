/*
 * Binds a list of movies into a RecyclerView using the shared movie_item layout and
 * MovieViewHolder, with one view type. Each bind sizes the poster and title for the device: fixed
 * sizes by orientation on phones, resource sizes on tablets. It then fills the title, genres
 * resolved against HomeFragment.genres, a rating line and the poster, and sets a click that opens
 * the movie through AppUtils.getMovieIntent. The adapter keeps the caller's list and context, and
 * the list's size drives getItemCount, so the owner must notify the adapter when that list
 * changes.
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
import com.ua.obvalin.rnetmplayer.R;
import com.ua.obvalin.tv_client.proto.MovieServer;

import java.util.List;

public class MovieFlatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<MovieServer.Movie> movies;
    private final Context context;


    public MovieFlatAdapter(Context context, List<MovieServer.Movie> movies) {
        this.movies = movies;
        this.context = context;
    }

    /**
     * Converts dp to pixels with the display density and truncates; for example 120 dp at density
     * 1.5 gives 180 px wide and 172 dp gives 258 px high. The new params replace whatever a
     * recycled holder carried.
     */
    private void setPosterSize(MovieViewHolder holder, int widthDp, int heightDp) {
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                (int) (widthDp * density), (int) (heightDp * density));
        holder.posterView.setLayoutParams(layoutParams);
    }

    /**
     * Always 0, so every holder is a MovieViewHolder and any holder can be reused for any
     * position.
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
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final MovieServer.Movie movie = movies.get(position);
        MovieViewHolder movieHolder = (MovieViewHolder) viewHolder;
        // Visibility is set both ways because a recycled holder may still show the overlay from
        // another movie.
        movieHolder.unavailableLayout.setVisibility(movie.getAvailable() ? View.GONE : View.VISIBLE);
        // Phones use hard-coded sizes chosen by orientation; tablets use integer resources and
        // leave alignment and genre and rating visibility as the layout or an earlier bind set
        // them.
        if (!context.getResources().getBoolean(R.bool.isTablet)) {
            Configuration configuration = context.getResources().getConfiguration();
            // Landscape phones get a smaller, centred tile without genre and rating; the portrait
            // branch sets each of these properties back explicitly.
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
            movieHolder.titleView.setTextSize(context.getResources().getInteger(R.integer.portrait_movie_text_size));
        }
        movieHolder.titleView.setText(movie.getTitle());
        StringBuilder genresString = new StringBuilder();
        int id;
        // For each genre id of the movie, every known genre is scanned and each match appends its
        // title with the first letter upper-cased plus ", ", so a title needs at least one
        // character for substring(0, 1). Ids [4, 9] matching "drama" and "comedy" give "Drama,
        // Comedy, " before trimming.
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
        // Drops the trailing ", ", turning the example into "Drama, Comedy"; with no matches the
        // builder stays empty and the genre text is cleared.
        if (genresString.length() > 0) {
            genresString.setLength(genresString.length() - 2);
        }
        movieHolder.genreView.setText(genresString.toString());
        // Two decimals in the default locale, so 7.456 shows as 7.46 and the decimal separator
        // follows the device locale.
        movieHolder.ratingView.setText("Рейтинг " +
                String.format("%.2f", movie.getRatingKinopoisk()));
        String url = movie.getPosterUrl();
        // A non-empty URL goes to the Universal Image Loader singleton to load into the poster;
        // otherwise the bundled no_poster drawable, which must be a BitmapDrawable for the cast,
        // is set directly.
        if (url != null && !url.isEmpty()) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, movieHolder.posterView);
        } else {
            Bitmap noPoster = ((BitmapDrawable) AppUtils.getDrawableCompat(context, R.drawable.no_poster)).getBitmap();
            movieHolder.posterView.setImageBitmap(noPoster);
        }

        // The listener captures this bind's movie; binding the holder again replaces it.
        movieHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(AppUtils.getMovieIntent(context, movie));
            }
        });

    }


    @Override
    public int getItemCount() {
        return movies.size();
    }
}
