/*
 * Connects ItemTouchHelper to an ItemTouchListener. Every row may be dragged vertically after a
 * long press or swiped horizontally, and each move or swipe is passed on as adapter positions for
 * the listener to apply to its data.
 */
package com.ua.obvalin.rnet.listeners;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Lets the rows of a vertical list be dragged up and down (onItemMove) and swiped left or right
 * (onItemDismiss) after a long press.
 */
public class ItemTouchCallback extends ItemTouchHelper.Callback {

    private final ItemTouchListener listener;

    public ItemTouchCallback(ItemTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // START and END follow the layout direction, so a swipe either way dismisses the row in
        // right-to-left layouts as well.
        int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // The listener's answer becomes the helper's result: true means the row moved, false keeps
        // it where it was.
        return listener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The direction is not passed on, so a swipe either way dismisses the row alike.
        listener.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }
}
