/*
 * Binds movies into a RecyclerView with the shared movie_item layout, reshaping each tile by
 * orientation and device type through integer and boolean resources. Landscape gives a centred
 * poster tile without genre or rating, and container size and card placement differ between
 * tablets and phones. Portrait gives a row with a one-line title, genres and rating. After the
 * layout step, each bind fills the title, genres looked up in HomeFragment.genres, a one-decimal
 * rating and the poster, and sets a click that opens the movie via AppUtils.getMovieIntent.
 */
package com.ua.obvalin.rnet.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ua.obvalin.rnet.AppUtils;
import com.ua.obvalin.rnet.account.HomeFragment;
import com.ua.obvalin.rnetmplayer.R;
import com.ua.obvalin.tv_client.proto.MovieServer;

import java.util.List;

public class MovieListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<MovieServer.Movie> movies;
    private final Context context;

    public MovieListAdapter(Context context, List<MovieServer.Movie> movies) {
        this.movies = movies;
       this.context = context;
    }

    /**
     * Only one view type, so holders are reused across all positions and every bind must reset
     * what an earlier bind changed.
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
        // Set both ways because a recycled holder may still show the overlay from another movie.
        movieHolder.unavailableLayout.setVisibility(movie.getAvailable() ? View.GONE : View.VISIBLE);
        // Landscape poster size comes from integer resources read as dp and scaled by density; a
        // resource value of 100 at density 2.0 gives 200 px.
        if (!AppUtils.isPortrait(context.getResources().getConfiguration())) {
            int width = context.getResources().getInteger(R.integer.movie_poster_landscape_width);
            int height = context.getResources().getInteger(R.integer.movie_poster_landscape_height);
            float density = context.getResources().getDisplayMetrics().density;
            LinearLayout.LayoutParams posterParams = new LinearLayout.LayoutParams(
                    (int) (width * density), (int) (height * density));
            // Landscape titles take their line count from movie_name_max_lines, while portrait
            // sets one line, so each branch overwrites the other's setting.
            movieHolder.titleView.setLines(context.getResources().getInteger(R.integer.movie_name_max_lines));
            movieHolder.titleView.setTextSize(context.getResources().getInteger(R.integer.landscape_movie_text_size));
            movieHolder.titleView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            movieHolder.genreView.setVisibility(View.GONE);
            movieHolder.ratingView.setVisibility(View.GONE);
            movieHolder.posterView.setLayoutParams(posterParams);
            // The card's params are edited in place, and the cast relies on the card sitting
            // inside a RelativeLayout in movie_item.
            RelativeLayout.LayoutParams cardParams = (RelativeLayout.LayoutParams) movieHolder.movieCard.getLayoutParams();
            LinearLayout.LayoutParams containerParams;
            // Tablets get a full-width container with content height and an unpinned card; phones
            // get a container that wraps its width and fills the height, with the card pinned to
            // its parent's bottom.
            if (context.getResources().getBoolean(R.bool.isTablet)) {
                containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                cardParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            } else {
                containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                cardParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            movieHolder.containerLayout.setLayoutParams(containerParams);
        } else {
            int width = context.getResources().getInteger(R.integer.movie_poster_portrait_width);
            int height = context.getResources().getInteger(R.integer.movie_poster_portrait_height);
            float density = context.getResources().getDisplayMetrics().density;
            LinearLayout.LayoutParams posterParams = new LinearLayout.LayoutParams(
                    (int) (width * density), (int) (height * density));
            movieHolder.titleView.setTextSize(context.getResources().getInteger(R.integer.portrait_movie_text_size));
            movieHolder.titleView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            movieHolder.titleView.setLines(1);
            movieHolder.genreView.setVisibility(View.VISIBLE);
            movieHolder.ratingView.setVisibility(View.VISIBLE);
            movieHolder.posterView.setLayoutParams(posterParams);
            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            movieHolder.containerLayout.setLayoutParams(containerParams);
            RelativeLayout.LayoutParams cardParams = (RelativeLayout.LayoutParams) movieHolder.movieCard.getLayoutParams();
            // Removing the rule undoes the bottom pin that the phone landscape branch adds.
            cardParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        movieHolder.titleView.setText(movie.getTitle());
        StringBuilder genresString = new StringBuilder();
        int id;
        // Each genre id is matched against every known genre, and each match appends its
        // capitalised title plus ", ", so a title needs at least one character; ids [2, 5]
        // matching "action" and "crime" give "Action, Crime, " before trimming.
        for (int i = 0; i < movie.getGenresCount(); i++) {
            id = movie.getGenresList().get(i);
            for (MovieServer.Genre genre : HomeFragment.genres) {
                if (genre.getId() == id) {
                    String genreTitle = genre.getTitle();
                    genresString.append(genreTitle.substring(0, 1).toUpperCase()).append(genreTitle.substring(1));
                    genresString.append(", ");
                }
            }
        }
        // Drops the trailing ", " so the example reads "Action, Crime"; with no matches the genre
        // text is cleared.
        if (genresString.length() > 0) {
            genresString.setLength(genresString.length() - 2);
        }
        // The builder is passed as a CharSequence rather than converted with toString.
        movieHolder.genreView.setText(genresString);
        // One decimal in the default locale, so 7.46 shows as 7.5 and the separator follows the
        // device locale.
        movieHolder.ratingView.setText("Рейтинг " +
                String.format("%.1f", movie.getRatingKinopoisk()));
        String url = movie.getPosterUrl();
        // A non-empty URL goes to the Universal Image Loader singleton; otherwise the bundled
        // no_poster drawable, which must be a BitmapDrawable, is set directly.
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
