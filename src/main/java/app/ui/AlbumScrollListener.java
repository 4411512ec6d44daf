/*
 * Connects list scrolling to album paging. When the endless-scroll base class asks for more, it
 * starts the fragment's next page load, unless the fragment has seen the last page or a load is
 * already running.
 */
package app.ui;

import android.os.Handler;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.data.EndlessScrollListener;

public class AlbumScrollListener extends EndlessScrollListener {
    public final AlbumsFragment albumsFragment;

    /**
     * @param layoutManager layout manager of the scrolled list
     */
    public AlbumScrollListener(AlbumsFragment albumsFragment, LinearLayoutManager layoutManager) {
        super(layoutManager);
        this.albumsFragment = albumsFragment;
    }

    @Override
    public void onLoadMore(int page, int totalItemsCount) {
        if (!albumsFragment.endReached && !albumsFragment.loading) {
            // loading is set before posting, so scroll callbacks that arrive before the load
            // starts do not post a second one. AlbumsCallback.onLoaded clears it.
            albumsFragment.loading = true;
            new Handler().postDelayed(() -> AlbumsFragment.fetchAlbums(albumsFragment), 1);
        }
    }
}
