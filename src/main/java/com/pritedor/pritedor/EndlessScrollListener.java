package com.pritedor.pritedor;

import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;

/**
 * Requests more data when the visible window nears the end, then waits for the adapter to grow
 * before asking again.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    // The minimum number of items to have below your current scroll position
    // before loading more.
    private int bufferItemCount = 10;
    // The current offset index of data you have loaded
    private int currentPage = 0;
    // The total number of items after the last load.
    private int itemCount = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean isLoading = true;
    boolean last=false;
    boolean first=true;
    ProgressBar progressBar;
    MainActivity base;

    public EndlessScrollListener(int bufferItemCount,MainActivity base) {
        this.bufferItemCount = bufferItemCount;
        this.base=base;
        progressBar=(ProgressBar) base.findViewById(R.id.progressBar2);
        last=false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Don't take any action on changed
    }


    @Override
    public void onScroll(AbsListView view,
                         int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // A shrinking count means the list was cleared or replaced, so growth is measured from the
        // new size. At zero, the listener waits for a first load again.
        if (totalItemCount < this.itemCount) {
            this.itemCount = totalItemCount;
            if (totalItemCount == 0) {
                this.isLoading = true;
            }
        }

        if (this.isLoading && (totalItemCount > itemCount)) {
            // New items have arrived, so the previous load is finished
            this.isLoading = false;
            this.itemCount = totalItemCount;
            this.currentPage++;
            progressBar.setVisibility(View.GONE);

            // Nudge the list to reveal the new items, except on the first load
            if (!first)
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.smoothScrollBy(60, 500);
                    }
                }, 200);
            else
                first=false;
        }

        // Example: with 30 items, 8 visible and a buffer of 10, more is requested once
        // firstVisibleItem reaches 12. Setting isLoading right after loadMore keeps later scroll
        // callbacks from asking for the same page.
        if (!this.isLoading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + bufferItemCount)) {
            Log.d("PROGRESS","load more");
            loadMore(currentPage + 1, totalItemCount);
            this.isLoading = true;
        }
        // The spinner shows only when the bottom is reached while a load is pending and the last
        // page has not been seen.
        if (this.isLoading && !last && totalItemCount-visibleItemCount<=firstVisibleItem+1) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    // Defines the process for actually loading more data based on page
    public abstract void loadMore(int page, int totalItemsCount);
}
