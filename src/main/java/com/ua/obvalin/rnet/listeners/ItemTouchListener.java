/*
 * Takes row moves as from and to adapter positions, and swipes as the position of the swiped row.
 */
package com.ua.obvalin.rnet.listeners;

/**
 * Told by ItemTouchCallback when a row of a channel list is dragged to a new place or swiped away.
 */
public interface ItemTouchListener {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
