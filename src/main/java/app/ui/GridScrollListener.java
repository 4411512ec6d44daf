package app.ui;

import android.os.Handler;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.data.EndlessScrollListener;

public class GridScrollListener extends EndlessScrollListener {
    public final AlbumsByProductionFragment host;

    /**
     * @param layoutManager layout manager of the scrolled list
     */
    public GridScrollListener(AlbumsByProductionFragment albumsFragment, LinearLayoutManager layoutManager) {
        super(layoutManager);
        this.host = albumsFragment;
    }

    @Override
    public void onLoadMore(int page, int totalItemsCount) {
        if (!host.endReached && !host.loading) {
            host.loading = true;
            new Handler().postDelayed(() -> AlbumsByProductionFragment.loadAlbums(host), 1);
        }
    }
}
