/*
 * Shows artists in a three-column grid, loaded through SingerLoadTask for the current query and
 * page. Pull-to-refresh, endless scroll and the toolbar search all feed this load. loadArtists
 * cancels any running task and starts one that holds a LoadListener wrapping this fragment.
 * ArtistScrollListener appends a null loading row and sets loadingMore before asking for more, and
 * onSearch resets to page 1 and clears loadingMore. showEmptyState chooses between the grid and an
 * error layout, but leaves the screen alone while loadingMore is set.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.teltezo.oldsong.R;
import com.teltezo.oldsong.SongDetailActivity;

import app.data.NetworkChecker;
import app.listener.ClickListener;
import app.listener.PositionListener;
import app.model.Album;
import app.model.ListType;
import app.model.Parameters;
import app.net.task.SingerLoadTask;
import app.ui.adapter.ArtistAdapter;

import java.util.ArrayList;
import java.util.List;

public class ArtistsFragment extends Fragment {

    public NetworkChecker networkChecker;

    public RecyclerView recyclerView;

    /**
     * The items are Album objects. A null entry is the loading row added by ArtistScrollListener.
     */
    public List<Album> artists;


    public ArtistAdapter adapter;

    // empty view section
    public ProgressBar progressBar;

    public FrameLayout emptyView;
    public GridLayoutManager layoutManager;
    public Context context;
    public View rootView;
    public String errorMessage = "";


    public int page = 1;

    public String query = "";
    /**
     * ArtistScrollListener checks loading and loadingMore before adding a loading row. loadingMore
     * also keeps showEmptyState from changing the screen. loadMoreRequested is set just before
     * loadMore runs.
     */
    public Boolean loading = false, loadingMore = false, loadMoreRequested = false;


    public SwipeRefreshLayout swipeRefresh;

    /** The running load: a new query or load cancels it, so an older answer (another query) is never shown. */
    public SingerLoadTask task;

    public ArtistsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        menu.findItem(R.id.menu_search_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    public SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            onSearch(query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            onSearch(newText);
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_artist, container, false);

        context = getContext();

        networkChecker = new NetworkChecker(context);

        artists = new ArrayList<>();

        progressBar = rootView.findViewById(R.id.progressBar);
        emptyView = rootView.findViewById(R.id.fl_empty);

        recyclerView = rootView.findViewById(R.id.recycler_view);

        layoutManager = new GridLayoutManager(context, 3);
        // A null entry in adapter.artists spans all three columns, and any artist takes one.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                boolean isLoading = adapter.artists.get(position) == null;
                return isLoading?layoutManager.getSpanCount():1;
            }
        });

        swipeRefresh = rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setRefreshing(false);
        // Pull-to-refresh hides its spinner at once and reruns the current query from page 1. The
        // query is already encoded, so no spaces are left to replace.
        swipeRefresh.setOnRefreshListener(() -> {
            swipeRefresh.setRefreshing(false);
            onSearch(query);
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        ArtistScrollListener scrollListener = new ArtistScrollListener(this, layoutManager);
        recyclerView.addOnScrollListener(scrollListener);

        setHasOptionsMenu(true);

        // Unlike a search, the first load starts directly, without being posted.
        loadArtists();

        return rootView;
    }

    public final PositionListener itemClickListener = this::openArtist;

    /**
     * Builds SINGER parameters in which the artist's name serves as both the query and the title.
     * These are passed to SongDetailActivity under the extra "item".
     */
    public void openArtist(int position) {
        Intent intent = new Intent(context, SongDetailActivity.class);
        Parameters p = new Parameters();
        p.type = ListType.SINGER;
        p.totalMusics = artists.get(position).totalMusics;
        p.query = artists.get(position).name;
        p.name = artists.get(position).name;
        p.image = artists.get(position).image;
        intent.putExtra("item", p);
        startActivity(intent);
    }

    /**
     * Only one task runs at a time: the previous one is cancelled before a new one starts for
     * query and page. When offline, the no-connection message goes to showEmptyState.
     */
    public final void loadArtists(){
        if(networkChecker.isConnected()){
            if (task != null) task.cancel(false);
            (task = new SingerLoadTask(new LoadListener(this), query, page)).execute();
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            showEmptyState();
        }
    }

    /**
     * This is the static entry used by ArtistScrollListener. It loads whatever page and query the
     * fragment currently holds.
     */
    public static void loadMore(ArtistsFragment fragment) {
        fragment.loadArtists();
    }

    public void refreshData() {
        adapter.notifyDataSetChanged();
    }

    public final void onSearch(String query) {
        // Only spaces are encoded, so "old songs" becomes "old%20songs" and every other character
        // goes through as typed.
        this.query = query.replace(" ", "%20");
        page = 1;
        // a load-more that the new load cancels would leave this set; page 1 drops its placeholder
        loadingMore = false;
        if (task != null) task.cancel(false);

        // Posting defers the load until the current search callback has returned.
        new Handler().post(this::loadArtists);
    }

    public final void showEmptyState() {
        // While a load-more is running, the grid is left showing its loading row.
        if(!loadingMore){
            if (artists.size() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.removeAllViews();

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // The no-data layout is the default. It is what shows when errorMessage matches
                // none of the three resources, including an empty message.
                View view = inflater.inflate(R.layout.layout_err_nodata, null);

                if(errorMessage.equals(getString(R.string.err_no_artist_found))){
                    view = inflater.inflate(R.layout.layout_err_nodata, null);
                }
                else if(errorMessage.equals(getString(R.string.err_internet_not_conn))){
                    view = inflater.inflate(R.layout.layout_err_internet, null);
                }
                else if(errorMessage.equals(getString(R.string.err_server))){
                    view = inflater.inflate(R.layout.layout_err_server, null);
                }


                TextView msg = view.findViewById(R.id.tv_empty_msg);
                msg.setText(errorMessage);

                // Unlike pull-to-refresh, retry reuses the current page and query without
                // resetting anything.
                view.findViewById(R.id.btn_empty_try).setOnClickListener(v -> loadArtists());
                emptyView.addView(view);
            }
        }
    }

    /**
     * The listener SingerLoadTask casts its listener to: it holds the fragment the task fills, and
     * tells the adapter when the loading row at the end has been taken out.
     */
    public static class LoadListener implements ClickListener {
        public final ArtistsFragment fragment;

        public LoadListener(ArtistsFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * The removal is reported at artists.size(), which is the index the loading row had once
         * it has been taken out. With 10 artists and the row at index 10, the size is 10 again
         * after removal.
         */
        public void removeLoadingItem() {
            fragment.adapter.notifyItemRemoved(fragment.artists.size());
        }
    }
}
