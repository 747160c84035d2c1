/*
 * Caches the views of one movie_item row, looked up once when the holder is created, so the three
 * movie adapters can restyle and fill a recycled row without calling findViewById again.
 */
package com.ua.obvalin.rnet.adapters;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ua.obvalin.rnetmplayer.R;

class MovieViewHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;
    public final TextView genreView;
    public final TextView ratingView;
    public final ImageView posterView;
    public final RelativeLayout unavailableLayout;
    public final RelativeLayout containerLayout;
    public final CardView movieCard;
    public final TextView watchAllText;

    /**
     * Each cast requires the view with that id in movie_item to have the matching type; an id
     * absent from the layout leaves its field null.
     */
    MovieViewHolder(View itemView) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.tv_movie_title);
        genreView = (TextView) itemView.findViewById(R.id.tv_movie_genre);
        ratingView = (TextView) itemView.findViewById(R.id.tv_movie_rate);
        posterView = (ImageView) itemView.findViewById(R.id.iv_poster);
        containerLayout = (RelativeLayout) itemView.findViewById(R.id.container);
        unavailableLayout = (RelativeLayout) itemView.findViewById(R.id.not_available_movie_Layout);
        movieCard = (CardView) itemView.findViewById(R.id.movie_view);
        watchAllText = (TextView) itemView.findViewById(R.id.watch_all_text);
    }
}
