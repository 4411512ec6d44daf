/*
 * Reports MusicLoadTask progress back to SongDetailActivity by writing directly into its public
 * fields. onStart prepares the list and shows the progress bar. onLoaded appends a page, advances
 * request.page, and either builds the adapter (first load) or refreshes it (paging). Both error
 * paths go through updateEmptyView.
 */
package com.teltezo.oldsong;

import android.view.View;

import app.ui.adapter.SongAdapter;
import app.listener.SongLoadListener;
import app.model.Song;

import java.util.List;

public class SongLoadCallback implements SongLoadListener {

    private final SongDetailActivity detailActivity;

    public SongLoadCallback(SongDetailActivity detailActivity) {
        this.detailActivity = detailActivity;
    }

    @Override
    public void onStart() {

        // While paging, the last entry of songs is dropped and the adapter is told about it at the
        // new size. For example, with 21 entries, index 20 is removed and notifyItemRemoved(20)
        // follows. songs must be non-empty whenever isPaging is set.
        if (detailActivity.isPaging) {
            List<Song> songs = detailActivity.songs;
            songs.remove(songs.size() - 1);
            detailActivity.recyclerView.post(() -> detailActivity.adapter.notifyItemRemoved(detailActivity.songs.size()));
        }

        // On a first load both the list and the empty frame are hidden, so only the progress bar
        // shows.
        if (detailActivity.songs.size() == 0) {
            detailActivity.songs.clear();
            detailActivity.emptyLayout.setVisibility(View.GONE);
            detailActivity.recyclerView.setVisibility(View.GONE);
        }

        detailActivity.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoaded(String response, List<Song> loadedSongs) {

        // With no context, the result is ignored and isLoading stays true.
        if (detailActivity.context != null) {
            if (response.equals("1")) {

                // An empty page marks the end of the data; if earlier pages exist, updateEmptyView
                // keeps the list and the no-songs message is not shown.
                if (loadedSongs.size() == 0) {
                    detailActivity.reachedEnd = true;
                    detailActivity.errorMessage = detailActivity.getString(R.string.err_no_songs_found);
                    detailActivity.updateEmptyView();
                } else {

                    detailActivity.songs.addAll(loadedSongs);
                    // The page advances only after a non-empty successful page, so a failed load
                    // is retried with the same page.
                    detailActivity.request.page = detailActivity.request.getPage() + 1;

                    if (!detailActivity.isPaging) {
                        // The adapter wraps the activity's own songs list, so later addAll calls
                        // appear after refreshAdapter.
                        detailActivity.adapter = new SongAdapter(detailActivity.context, detailActivity.playAction, detailActivity.songs, "online");
                        detailActivity.recyclerView.setAdapter(detailActivity.adapter);
                        detailActivity.updateEmptyView();
                    } else {
                        detailActivity.recyclerView.post(detailActivity::refreshAdapter);
                    }
                }
            } else {
                detailActivity.errorMessage = detailActivity.getString(R.string.err_server);
                detailActivity.updateEmptyView();
            }

            detailActivity.progressBar.setVisibility(View.GONE);
            // isLoading is cleared for both success and server error, as long as context is set.
            detailActivity.isLoading = false;
        }
    }
}
