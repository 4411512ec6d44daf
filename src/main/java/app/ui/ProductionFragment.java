/*
 * Loads productions, held as Artist items, from the network a page at a time, with a full-width
 * footer cell after the last item. loadProductions checks connectivity and starts a
 * PlaylistLoadTask for the current page, handing it a LoadListener that holds this fragment.
 * Without a connection it sets errorMessage and shows the empty state. That view picks a no-data,
 * no-connection or server-error layout, each with a retry button. Scrolling near the end posts
 * another load unless lastPageReached is set, and search filters the adapter only on submit.
 */
package app.ui;

import android.content.Context;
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

import com.teltezo.oldsong.MainActivity;
import com.teltezo.oldsong.R;

import app.data.EndlessScrollListener;
import app.data.NetworkChecker;
import app.listener.ChangeListener;
import app.listener.PositionListener;
import app.model.Artist;
import app.net.task.PlaylistLoadTask;
import app.ui.adapter.ProductionAdapter;

import java.util.ArrayList;

/**
 * Two-column grid of productions, with the next page requested when scrolling nears the end.
 * Tapping a production opens its albums in AlbumDetailFragment.
 */
public class ProductionFragment extends Fragment {

    /**
     * Kept as a field so the span lookup can read its span count.
     */
    public GridLayoutManager gridLayoutManager;
    public ProductionAdapter adapter;
    public RecyclerView recyclerView;
    public Context context;
    public ProgressBar progressBar;
    public ArrayList<Artist> productions;
    public View rootView;
    /**
     * The page number sent with each load request.
     */
    public int page = 1;
    /**
     * lastPageReached stops onLoadMore from starting further loads. loadingMore is set to true
     * just before a scroll-triggered load.
     */
    public Boolean loadingMore = false, lastPageReached = false;
    public SearchView searchView;
    public NetworkChecker networkChecker;
    public FrameLayout emptyContainer;
    /**
     * Chooses the empty-state layout by exact comparison with string resources.
     */
    public String errorMessage = "";

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        menu.findItem(R.id.menu_search_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_production, container, false);
        context = getActivity();
        productions = new ArrayList<>();
        networkChecker = new NetworkChecker(context);

        emptyContainer = rootView.findViewById(R.id.fl_empty);
        progressBar = rootView.findViewById(R.id.progressBar);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        gridLayoutManager = new GridLayoutManager(context, 2);
        // Example: with 6 items, positions 0 to 5 take one span each and fill three rows of two,
        // and position 6, the footer, takes both spans. The adapter must be set before the grid
        // lays out rows.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The position after the last production spans the whole row
                boolean isFooter = position == adapter.items.size();
                return isFooter ? gridLayoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        // The callback's page argument is ignored; loadProductions uses this fragment's page
        // field.
        recyclerView.addOnScrollListener(new EndlessScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!lastPageReached) {
                    // A zero delay still moves the load out of the scroll callback onto a later
                    // main-thread turn.
                    new Handler().postDelayed(() -> {
                        loadingMore = true;
                        loadMore(ProductionFragment.this);
                    }, 0);
                } else {
                    // Hides the footer spinner through the static progressBar on
                    // ProductionAdapter.ProgressHolder once no more pages will load.
                    ProductionAdapter.ProgressHolder.progressBar.setVisibility(View.GONE);
                }
            }
        });
        // The first load starts before the view is returned.
        loadProductions();
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Static wrapper that the scroll callback calls with the fragment.
     */
    public static void loadMore(ProductionFragment fragment) {
        fragment.loadProductions();
    }

    public final void loadProductions() {
        if (networkChecker.isConnected()) {
            PlaylistLoadTask task = new PlaylistLoadTask(new LoadListener(this), page, "");
            task.execute();
        } else {
            // This string is what makes updateEmptyState inflate the no-connection layout.
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
        }
    }

    public final PositionListener productionClickListener = position -> {
        // The position indexes the adapter's items, which a search may have filtered.
        AlbumDetailFragment detailFragment = AlbumDetailFragment.newInstance(adapter.items.get(position));
        // Goes through the static MainActivity.instance, which must be set while this fragment is
        // shown.
        MainActivity.instance.showFragment(detailFragment, "production_album");
    };

    /**
     * The progress bar is hidden on every call. The decision uses productions, not the adapter's
     * possibly filtered items.
     */
    public final void updateEmptyState() {
        progressBar.setVisibility(View.GONE);
        if (productions.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = null;
            // Example: after a failed connectivity check, errorMessage equals
            // err_internet_not_conn, so the internet layout is used and its text shows that
            // message.
            if (errorMessage.equals(getString(R.string.err_no_playlist_found))) {
                layout = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                layout = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                layout = inflater.inflate(R.layout.layout_err_server, null);
            }
            ((TextView) layout.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
            // Retry calls loadProductions again with the current page.
            layout.findViewById(R.id.btn_empty_try).setOnClickListener(v -> loadProductions());
            // Old views were removed above, so only one empty layout is shown at a time.
            emptyContainer.addView(layout);
        }
    }

    public SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            if (adapter != null && !searchView.isIconified()) {
                // Created on the first submit and reused by later searches.
                if (adapter.filter == null) {
                    adapter.filter = adapter.new ProductionFilter();
                }
                adapter.filter.filter(query);
                adapter.notifyDataSetChanged();
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Typing leaves the grid unchanged; only a submit filters it.
            return false;
        }
    };

    /**
     * The listener PlaylistLoadTask casts its listener to: it holds the fragment the task fills.
     */
    public static class LoadListener implements ChangeListener {
        /**
         * Fixed at construction, so each task updates the fragment that started it.
         */
        public final ProductionFragment fragment;

        public LoadListener(ProductionFragment fragment) {
            this.fragment = fragment;
        }
    }
}
