/*
 * Endless-scroll hook for ArtistsFragment. When the end is reached and neither loading nor
 * loadingMore is set, it sets loadingMore and appends a null placeholder row. It then posts
 * loadMoreRequested plus ArtistsFragment.loadMore, which fetches the fragment's current page.
 */
package app.ui;

import android.os.Handler;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.data.EndlessScrollListener;

public class ArtistScrollListener extends EndlessScrollListener {
    public final ArtistsFragment fragment;

    public ArtistScrollListener(ArtistsFragment fragment, LinearLayoutManager layoutManager) {
        super(layoutManager);
        this.fragment = fragment;
    }

    @Override
    public void onLoadMore(int page, int totalItemsCount) {

        if(!fragment.loading && !fragment.loadingMore){
            fragment.loadingMore = true;

            // add a placeholder item at the end of the list
            fragment.artists.add(null);
            fragment.recyclerView.post(() -> fragment.adapter.notifyItemInserted(fragment.artists.size()));

            new Handler().post(() -> {
                fragment.loadMoreRequested = true;
                ArtistsFragment.loadMore(fragment);
            });
        }
    }
}
