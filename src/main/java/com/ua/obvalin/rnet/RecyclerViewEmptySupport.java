/*
 * Switches visibility between the list and a separate empty view whenever the adapter's item count
 * changes, using an observer attached to the current adapter. The empty view is shown only when
 * the count is zero and no load is running. setEmptyView does not refresh anything by itself, so
 * the state is applied on the next adapter change, setAdapter call or setLoading call.
 */
package com.ua.obvalin.rnet;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView that shows its empty view instead of itself once its adapter has no items. While
 * a load is running (setLoading(true)) the empty view stays hidden.
 */
public class RecyclerViewEmptySupport extends RecyclerView {

    private View emptyView;
    private boolean loading;

    /**
     * Only full changes, inserts and removals trigger a check; item updates and moves leave the
     * count as it was.
     */
    private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public RecyclerViewEmptySupport(Context context) {
        super(context);
    }

    public RecyclerViewEmptySupport(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewEmptySupport(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer is detached from the previous adapter so that adapter can no longer toggle
        // this view's visibility.
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        // Sets the starting state for the new adapter, which may already hold items or be empty.
        checkIfEmpty();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        checkIfEmpty();
    }

    private void checkIfEmpty() {
        Adapter adapter = getAdapter();
        // With no empty view or no adapter, both views keep their current visibility.
        if (emptyView != null && adapter != null) {
            boolean empty = adapter.getItemCount() == 0;
            // Example: with 0 items and loading false, the empty view is shown and the list
            // hidden; with 0 items while loading, the empty view is hidden and the empty list
            // stays visible.
            emptyView.setVisibility(empty && !loading ? View.VISIBLE : View.GONE);
            setVisibility(empty && !loading ? View.GONE : View.VISIBLE);
        }
    }
}
