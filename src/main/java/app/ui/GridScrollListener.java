/*
 * Triggers the next page of AlbumDetailFragment when the endless-scroll base class asks, but only
 * while the host reports more data and no load in progress.
 */
package app.ui;

import android.os.Handler;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.data.EndlessScrollListener;

public class GridScrollListener extends EndlessScrollListener {
    public final AlbumDetailFragment host;

    /**
     * @param layoutManager layout manager of the scrolled list
     */
    public GridScrollListener(AlbumDetailFragment host, LinearLayoutManager layoutManager) {
        super(layoutManager);
        this.host = host;
    }

    @Override
    public void onLoadMore(int page, int totalItemsCount) {
        if (!host.noMoreData && !host.loading) {
            // Set before the 1 ms post, so scroll callbacks arriving before the load starts do not
            // post another.
            host.loading = true;
            new Handler().postDelayed(() -> AlbumDetailFragment.loadMore(host), 1);
        }
    }
}
