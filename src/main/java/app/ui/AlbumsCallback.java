/*
 * Applies album load results to an AlbumsFragment. onStart empties both album lists on page 1 and
 * shows the progress bar. onLoaded either appends a page and advances the page counter, or records
 * an error message, and then redraws the empty view.
 */
package app.ui;

import android.view.View;

import com.teltezo.oldsong.R;

import app.listener.CategoryLoadListener;
import app.model.Category;

import java.util.List;

public class AlbumsCallback implements CategoryLoadListener {
    public final AlbumsFragment fragment;

    public AlbumsCallback(AlbumsFragment albumsFragment) {
        this.fragment = albumsFragment;
    }

    @Override
    public void onStart() {
        if (fragment.page == 1) {
            if (fragment.adapter.albums != null) {
                fragment.adapter.albums.clear();
            }
            fragment.albums.clear();
            fragment.emptyView.setVisibility(View.GONE);
            fragment.albumList.setVisibility(View.GONE);
        }
        fragment.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoaded(String status, List<Category> result) {
        // Status "1" means a page arrived, and "-1" means no albums, which also stops further
        // paging. Any other status is a server error. page advances only on success, so after a
        // failure the next load asks for the same page again.
        if (status.equals("1")) {
            fragment.albums.addAll(result);
            fragment.adapter.albums.addAll(result);
            fragment.adapter.notifyDataSetChanged();
            fragment.page++;
        } else {
            if (status.equals("-1")) {
                fragment.endReached = true;
                fragment.errorMessage = fragment.getString(R.string.err_no_albums_found);
            } else {
                fragment.errorMessage = fragment.getString(R.string.err_server);
            }
        }
        fragment.progressBar.setVisibility(View.GONE);
        // Cleared on every outcome so the scroll listener can start the next load.
        fragment.loading = false;
        fragment.updateEmptyView();
    }
}
