/*
 * Loads further pages of songs into SongDetailActivity once EndlessScrollListener reports that the
 * list has scrolled near its end.
 */
package app.handlers;

import android.os.Handler;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.teltezo.oldsong.SongDetailActivity;

import app.data.EndlessScrollListener;

public class SongDetailScrollListener extends EndlessScrollListener {

    public final SongDetailActivity activity;

    public SongDetailScrollListener(SongDetailActivity activity, LinearLayoutManager layoutManager) {
        super(layoutManager);
        this.activity = activity;
    }

    public void notifyInserted() {
        activity.adapter.notifyItemInserted(activity.songs.size());
    }

    @Override
    public void onLoadMore(int page, int totalItemsCount) {
        // isLoading is set before the post, so scroll callbacks that arrive while a page is
        // pending start no second load; reachedEnd stops paging altogether.
        if (!activity.reachedEnd && !activity.isLoading) {
            activity.isLoading = true;
            // The no-argument Handler binds to the calling thread's looper, which here is the UI
            // thread that delivers scroll events, so the block runs on a later pass.
            Handler handler = new Handler();
            handler.post(() -> {
                activity.isPaging = true;
                // null entry acts as the loading placeholder row
                activity.songs.add(null);
                // The adapter is notified from a further recyclerView post rather than inside the
                // scroll callback, where RecyclerView does not allow structural change
                // notifications.
                activity.recyclerView.post(this::notifyInserted);
                SongDetailActivity.reloadSongs(activity);
            });
        }
    }
}
