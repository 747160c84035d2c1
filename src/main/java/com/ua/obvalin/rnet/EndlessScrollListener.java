/*
 * Each scroll event compares the current item count with the count seen last. The loading flag
 * stays set from a page request until the count grows. Decisions read the layout manager of the
 * RecyclerView given at construction, not the one passed to onScrolled.
 */
package com.ua.obvalin.rnet;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page (onLoadMore) when the list is scrolled to within visibleThreshold items
 * of its end. Page 0 is loaded by the owner, so the first page asked for is 1. The page, the item
 * count seen at the last request and the loading flag can be read and restored, so that a new
 * listener can carry on after a layout change.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;

    private final RecyclerView recyclerView;
    private int currentPage = 0;
    private int previousTotal = 0;
    private boolean loading = true;

    public EndlessScrollListener(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // GridLayoutManager extends LinearLayoutManager, so grids pass this test. Any other layout
        // manager never triggers a load.
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return;
        }
        int lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        int visibleThreshold = VISIBLE_THRESHOLD;
        if (layoutManager instanceof GridLayoutManager) {
            // A grid counts the threshold in rows, so with 3 columns the threshold of 5 becomes 15
            // items.
            visibleThreshold *= ((GridLayoutManager) layoutManager).getSpanCount();
        }
        int totalItemCount = layoutManager.getItemCount();

        if (totalItemCount < previousTotal) {
            // the list was emptied and is filling again from its first page
            currentPage = 0;
            previousTotal = totalItemCount;
            if (totalItemCount == 0) {
                loading = true;
            }
        }
        // A count above the last seen total means the awaited page arrived. If a page adds no
        // items, loading stays set, and no further page is asked for until the count changes or
        // resetState runs.
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }
        // With 20 items and a threshold of 5, page 1 is asked for once the last visible position
        // reaches 16.
        if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
            loading = true;
        }
    }

    /**
     * After this, the next items to arrive clear the loading flag, and the first request is again
     * for page 1.
     */
    public void resetState() {
        currentPage = 0;
        previousTotal = 0;
        loading = true;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getPreviousTotal() {
        return previousTotal;
    }

    public void setPreviousTotal(int previousTotal) {
        this.previousTotal = previousTotal;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
