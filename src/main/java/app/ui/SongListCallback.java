/*
 * Applies song load results to a SongListFragment. onStart hides the list and empty view only
 * while no songs are loaded. onLoaded appends a page, advances request.page and installs an
 * adapter when needed, or records an error and redraws the empty view. If the fragment's context
 * is null, all of onLoaded is skipped.
 */
package app.ui;

import android.util.Log;
import android.view.View;

import com.teltezo.oldsong.R;

import app.ui.adapter.SongAdapter;
import app.listener.SongLoadListener;
import app.model.Song;

import java.util.List;

public class SongListCallback implements SongLoadListener {
    public final SongListFragment owner;

    public SongListCallback(SongListFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onStart() {
        if (owner.songs.size() == 0) {
            owner.emptyView.setVisibility(View.GONE);
            owner.songList.setVisibility(View.GONE);
        }
        owner.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoaded(String status, List<Song> result) {
        if (owner.context != null) {
            if (status.equals("1")) {
                // A "1" status with an empty list ends paging. If songs are already loaded,
                // updateEmptyView keeps the list visible, so this message shows only when the
                // first page was empty.
                if (result.size() == 0) {
                    owner.endReached = true;
                    owner.errorMessage = owner.getString(R.string.err_no_songs_found);
                    owner.updateEmptyView();
                } else { // We get more data from server
                    owner.songs.addAll(result);
                    // The page advances only after songs arrive, so an error leaves request.page
                    // unchanged and the next load asks for it again.
                    owner.request.page = owner.request.getPage() + 1;
                    // reloadSongs sets adapterReady to false, so the first load after a reload
                    // installs a new SongAdapter over the songs list.
                    if (!owner.adapterReady) {
                        owner.adapter = new SongAdapter(owner.context, owner.itemClickListener, owner.songs, "online");
                        owner.songList.setAdapter(owner.adapter);
                        owner.updateEmptyView();
                    } else {
                        // Adapter already set: refresh it
                        try {
                            // Any exception from the refresh is only logged, so the progress bar
                            // is still hidden and loading is still cleared below.
                            owner.adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            Log.d(owner.TAG, "try to notifyItemRemoved" + e.getMessage());
                        }
                    }
                }
            } else {
                // Any status other than "1" counts as a server error. endReached stays false, so
                // scrolling can try again.
                owner.errorMessage = owner.getString(R.string.err_server);
                owner.updateEmptyView();
            }
            owner.progressBar.setVisibility(View.GONE);
            owner.loading = false;
        }
    }
}
