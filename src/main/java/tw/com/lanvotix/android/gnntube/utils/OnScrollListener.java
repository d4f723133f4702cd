/*
 * Endless-scroll helper for a RecyclerView that calls LoadMoreListener.onLoadMore when a downward
 * scroll nears the end of the list. After each trigger it waits until the adapter's item count
 * grows before it can trigger again, and reset must be called when the list is cleared or
 * reloaded.
 */
package tw.com.lanvotix.android.gnntube.utils;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class OnScrollListener extends RecyclerView.OnScrollListener {

    private LoadMoreListener listener;
    /**
     * Item count seen when the last load completed; the next load is taken as done once the count
     * goes above it.
     */
    private int previousTotal = 0;
    /**
     * Starts true, so the first downward scroll with at least one item only records the count and
     * does not call the listener.
     */
    private boolean loading = true;

    public OnScrollListener(LoadMoreListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        if (listener == null) {
            return;
        }
        int visibleItemCount = recyclerView.getChildCount();
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItem;
        int spanCount = 1;

        if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
            spanCount = staggeredGridLayoutManager.getSpanCount();
            int[] firstVisibleItemPositions = new int[spanCount];
            staggeredGridLayoutManager.findFirstVisibleItemPositions(firstVisibleItemPositions);
            // Only the first span's first visible position is used for a staggered grid.
            firstVisibleItem = firstVisibleItemPositions[0];
        } else if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            spanCount = gridLayoutManager.getSpanCount();
            firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();
        } else {
            // Any layout manager other than the two grid types must be a LinearLayoutManager, or
            // this cast throws.
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
        }

        // An item count above previousTotal means the pending load has added rows, so loading is
        // cleared and a new load can be requested.
        if (loading && dy > 0) {
            if (totalItemCount > previousTotal) {
                loading = false;
            }
            previousTotal = totalItemCount;
        }
        if (!loading && dy > 0) {
            // For example, with 24 items, 6 visible, the first visible at 17 and 2 spans, 24 - 6 =
            // 18 is below 17 + 2 = 19, so a load is requested.
            if ((totalItemCount - visibleItemCount) < (firstVisibleItem + spanCount)) {
                loading = true;
                listener.onLoadMore();
            }
        }

    }

    /**
     * Setting previousTotal back to 0 lets the first items of a new list count as a finished load.
     */
    public void reset() {
        loading = true;
        previousTotal = 0;
    }

    public interface LoadMoreListener {
        void onLoadMore();
    }
}
