/*
 * Shows a paged, searchable grid of albums. onCreateView builds a two-column grid whose span
 * lookup and scroll listener read this fragment's public fields, then schedules the first load.
 * loadAlbums runs an AlbumLoadTask for the current query and page. AlbumsCallback writes the
 * results back into albums, the adapter's list, page, endReached, loading and errorMessage. Search
 * text resets paging to page 1 and reloads, and tapping an album opens the detail screen with that
 * album's data.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.oldsong.R;
import com.teltezo.oldsong.SongDetailActivity;

import app.ui.adapter.AlbumAdapter;
import app.net.task.AlbumLoadTask;
import app.listener.CategoryLoadListener;
import app.listener.PositionListener;
import app.model.Category;
import app.model.ListType;
import app.model.Parameters;
import app.data.NetworkChecker;

import java.util.ArrayList;

public class AlbumsFragment extends Fragment {

    public GridLayoutManager layoutManager;
    public AlbumAdapter adapter;
    public Context context;
    public View rootView;
    public RecyclerView albumList;
    public String errorMessage = "";
    public NetworkChecker networkChecker;
    /**
     * endReached stops scroll paging once the server reports no albums. loading blocks overlapping
     * loads: the scroll listener sets it and AlbumsCallback clears it.
     */
    public Boolean endReached = false, loading = false;
    /**
     * 1-based page number sent with the next request. AlbumsCallback increments it after each
     * successful page, and search resets it to 1.
     */
    public int page = 1;
    /**
     * Stored URI-encoded; for example, "old songs" is kept as "old%20songs".
     */
    public String query = "";
    /**
     * Fragment-side copy of the loaded albums, read by openAlbum and updateEmptyView. The adapter
     * keeps its own list, which AlbumsCallback fills at the same time.
     */
    public ArrayList<Category> albums;
    public ProgressBar progressBar;
    public FrameLayout emptyView;
    public final Handler handler = new Handler();
    /** The running load: a new query or load cancels it, so an older answer (another query) is never shown. */
    public AlbumLoadTask task;

    public AlbumsFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        rootView = inflater.inflate(R.layout.fragment_albums, container, false);
        context = getActivity();
        networkChecker = new NetworkChecker(context);
        albums = new ArrayList<>();
        progressBar = rootView.findViewById(R.id.progressBar);
        emptyView = rootView.findViewById(R.id.fl_empty);
        albumList = rootView.findViewById(R.id.rv_albums);
        // Two columns; AlbumSpanSizeLookup makes a null entry in the adapter's list span both.
        layoutManager = new GridLayoutManager(getActivity(), 2);
        layoutManager.setSpanSizeLookup(new AlbumSpanSizeLookup(this));
        albumList.setLayoutManager(layoutManager);
        albumList.setItemAnimator(new DefaultItemAnimator());
        albumList.setHasFixedSize(true);
        albumList.addOnScrollListener(new AlbumScrollListener(this, layoutManager));

        adapter = new AlbumAdapter(context);
        adapter.listener = itemClickListener;
        albumList.setAdapter(adapter);
        // The first load runs 50 ms later on the main thread, after this method has returned the
        // view.
        handler.postDelayed(this::loadAlbums, 50);
        setHasOptionsMenu(true);
        return rootView;
    }

    public final PositionListener itemClickListener = this::openAlbum;

    /* Open detail */
    public void openAlbum(int position) {
        // position indexes the fragment's albums list, so that list must line up with the
        // adapter's positions. The album id travels as the request query, typed ALBUM, in the
        // "item" extra.
        Intent intent = new Intent(getActivity(), SongDetailActivity.class);
        Parameters req = new Parameters();
        req.type = ListType.ALBUM;
        req.totalMusics = albums.get(position).totalMusics;
        req.query = albums.get(position).categoryId;
        req.name = albums.get(position).categoryName;
        req.image = albums.get(position).categoryImage;
        intent.putExtra("item", req);
        startActivity(intent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);

        MenuItem mSearchMenuItem = menu.findItem(R.id.menu_search_home);
        mSearchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();

        searchView.setOnQueryTextListener(queryListener);
    }

    // ON QUERY TEXT LISTENER
    public final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String newText) {
            search(newText);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            search(newText);
            return true;
        }
    };

    /**
     * Each text change cancels the running load and restarts from page 1, and the load runs 50 ms
     * later. An empty string loads the unfiltered first page.
     */
    public final void search(String text) {
        query = Uri.encode(text);
        page = 1;
        endReached = false;
        // cancel(false) does not interrupt the background thread; AsyncTask then calls onCancelled
        // instead of onPostExecute.
        if (task != null) task.cancel(false);
        // Each call posts its own delayed load and earlier posts are not removed. Each one still
        // runs and cancels the task started before it.
        searchHandler.postDelayed(this::loadAlbums, 50);
    }

    public final Handler searchHandler = new Handler();

    /**
     * Static entry point for the runnable posted by AlbumScrollListener; it only delegates.
     */
    public static void fetchAlbums(AlbumsFragment fragment) {
        fragment.loadAlbums();
    }

    public final void loadAlbums() {
        // Offline, no task starts and the no-connection error view is shown instead.
        if (networkChecker.isConnected()) {
            CategoryLoadListener callback = new AlbumsCallback(this);
            if (task != null) task.cancel(false);
            (task = new AlbumLoadTask(callback, query, "", page)).execute(new String[]{String.valueOf(page)});
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyView();
        }
    }

    public final void updateEmptyView() {
        // If any album is loaded, the grid is shown. Only when there are none is the error view
        // rebuilt from errorMessage.
        if (albums.size() > 0) {
            albumList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            albumList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View errorView = null;
            // errorMessage is matched against the same string resources set by AlbumsCallback and
            // loadAlbums, choosing the no-data, no-internet or server layout.
            if (errorMessage.equals(getString(R.string.err_no_albums_found))) {
                errorView = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                errorView = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                errorView = inflater.inflate(R.layout.layout_err_server, null);
            }
            TextView msg = errorView.findViewById(R.id.tv_empty_msg);
            msg.setText(errorMessage);
            View tryAgain = errorView.findViewById(R.id.btn_empty_try);
            // Try again goes through search(""), which clears the query and reloads page 1.
            tryAgain.setOnClickListener(v -> search(""));
            emptyView.addView(errorView);
        }
    }
}
