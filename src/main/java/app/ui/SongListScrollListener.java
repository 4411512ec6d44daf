/*
 * Asks the owning SongListFragment for its next page when the endless-scroll base reports that
 * more rows are needed, unless the end was reached or a load is already running.
 */
package app.ui;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.data.EndlessScrollListener;

public class SongListScrollListener extends EndlessScrollListener {
    public final SongListFragment owner;

    public SongListScrollListener(SongListFragment owner, LinearLayoutManager layoutManager) {
        super(layoutManager);
        this.owner = owner;
    }

    @Override
    public void onLoadMore(int page, int totalItemsCount) {
        if (!owner.endReached && !owner.loading) {
            // adapterReady is set together with loading, before loadSongs runs, so a later scroll
            // cannot start a second load while this one is pending.
            owner.loading = owner.adapterReady = true;
            owner.loadSongs();
            // Offline no load started: the next scroll asks again instead of waiting for rows.
            if (!owner.loading) previousTotal = totalItemsCount - 1;
        }
    }
}
