/*
 * Scroll listener for a RecyclerView with a LinearLayoutManager that calls onLoadMore with the
 * next page number when the last visible item gets within pageSize items of the end of the list.
 * The loading flag blocks further requests until the adapter's item count grows past
 * previousTotal. A smaller item count is treated as a reset of the list.
 */
package app.data;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    public int pageSize = 10;
    public int currentPage = 0;
    public int previousTotal = 0;
    public boolean loading = true;
    public LinearLayoutManager layoutManager;
    public int startingPageIndex = 0;

    public EndlessScrollListener(LinearLayoutManager linearLayoutManager) {
        this.layoutManager = linearLayoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int lastVisiblePosition = this.layoutManager.findLastVisibleItemPosition();
        int totalItemCount = this.layoutManager.getItemCount();
        // A smaller count means the list was replaced, so paging restarts from startingPageIndex;
        // an empty list keeps loading set until items arrive.
        if (totalItemCount < this.previousTotal) {
            this.currentPage = this.startingPageIndex;
            this.previousTotal = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }
        if (this.loading) {
            if (totalItemCount > this.previousTotal) {
                this.loading = false;
                this.previousTotal = totalItemCount;
            }
        }
        // With pageSize 10 and 30 items, the load fires once the last visible position reaches 20,
        // since 20 + 10 is not below 30.
        if (this.loading || lastVisiblePosition + this.pageSize < totalItemCount) {
            return;
        }
        int nextPage = this.currentPage + 1;
        this.currentPage = nextPage;
        onLoadMore(nextPage, totalItemCount);
        this.loading = true;
    }

    public abstract void onLoadMore(int page, int totalItemCount);
}
