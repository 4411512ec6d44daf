/*
 * Loads categories through CategoryLoadTask for the current page, passing an empty search string
 * every time, with a LoadListener holding this fragment. The scroll listener posts further loads
 * until noMoreData is set, and otherwise hides the loading row's progress bar. updateView hides
 * the main spinner and shows either the grid or an error layout chosen by errorMessage. The
 * position just past the last category is the loading row, which spans both columns. openCategory
 * reads items from the adapter's list, not from the categories field.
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

import com.teltezo.oldsong.R;
import com.teltezo.oldsong.SongDetailActivity;

import app.data.EndlessScrollListener;
import app.data.NetworkChecker;
import app.listener.LongClickListener;
import app.listener.PositionListener;
import app.model.ListType;
import app.model.Parameters;
import app.model.Playlist;
import app.net.task.CategoryLoadTask;
import app.ui.adapter.CategoryAdapter;

import java.util.ArrayList;

/**
 * Two-column grid of categories loaded page by page through CategoryLoadTask. Search filters
 * the adapter's items locally.
 */
public class CategoriesFragment extends Fragment {

    public NetworkChecker networkChecker;

    // handling list of categories
    public RecyclerView recyclerView;
    public CategoryAdapter adapter;
    public ArrayList<Playlist> categories;

    // handling empty state
    public ProgressBar progressBar;
    public FrameLayout emptyView;
    public GridLayoutManager layoutManager;
    /**
     * Kept as a field because the submit handler checks whether the search view is expanded.
     */
    public SearchView searchView;
    public Context context;
    public View rootView;
    public String errorMessage = "";


    public int page = 1;
    /**
     * noMoreData decides whether reaching the end of the grid loads again or hides the loading
     * row.
     */
    public Boolean noMoreData = false, loading = false;

    public CategoriesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        menu.findItem(R.id.menu_search_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    public SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Filtering runs only once the adapter exists and the search view is expanded. The
            // filter is created on first use and then kept on the adapter.
            if (adapter != null && !searchView.isIconified()) {
                if (adapter.filter == null) {
                    adapter.filter = adapter.new CategoryFilter();
                }
                adapter.filter.filter(query);
                adapter.notifyDataSetChanged();
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning false leaves text changes to SearchView itself, so typing does not filter
            // and only a submit does.
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_category, container, false);

        context = getActivity();

        networkChecker = new NetworkChecker(context);

        categories = new ArrayList<>();

        emptyView = rootView.findViewById(R.id.fl_empty);

        progressBar = rootView.findViewById(R.id.progressBar);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        layoutManager = new GridLayoutManager(getActivity(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The position equal to the item count is the extra row after the last category.
                // With 6 categories, position 6 takes both columns and positions 0 to 5 take one
                // each.
                boolean isLoading = position == adapter.categories.size();
                return isLoading?layoutManager.getSpanCount():1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if(!noMoreData) {
                    // A delay of 0 still moves the load out of the scroll callback to a later turn
                    // of the message queue.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loading = true;
                            loadCategories();
                        }

                    }, 0);
                }
                else {
                    // The loading row's progress bar is reached through a static field on
                    // CategoryProgressHolder rather than through a view holder instance.
                    CategoryAdapter.CategoryProgressHolder.progressBar.setVisibility(View.GONE);
                }
            }
        });

        loadCategories();

        setHasOptionsMenu(true);

        return rootView;
    }


    public final void loadCategories() {

        if(networkChecker.isConnected()){
            new CategoryLoadTask(new LoadListener(this), page, "").execute();
        }
        else {
            errorMessage = getString(R.string.err_internet_not_conn);
            updateView();
        }
    }

    public void updateView() {
        // The main spinner is hidden first, whichever branch follows.
        progressBar.setVisibility(View.GONE);
        if (categories.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = null;

            if(errorMessage.equals(getString(R.string.err_no_playlist_found))){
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

            // Retry repeats the load for the same page.
            view.findViewById(R.id.btn_empty_try).setOnClickListener(v-> loadCategories());
            emptyView.addView(view);
        }
    }

    public final PositionListener itemClickListener = this::openCategory;

    public void openCategory(int position) {
        Intent intent = new Intent(getActivity(), SongDetailActivity.class);
        Parameters p = new Parameters();
        p.type = ListType.CATEGORY;
        // Values come from adapter.categories at the clicked position. The category name serves as
        // both the query and the title.
        p.totalMusics = adapter.categories.get(position).totalMusics;
        p.query = adapter.categories.get(position).name;
        p.name = adapter.categories.get(position).name;
        p.image = adapter.categories.get(position).image;
        intent.putExtra("item", p);
        startActivity(intent);
    }

    /**
     * The listener CategoryLoadTask casts its listener to: it holds the fragment the task fills.
     */
    public static class LoadListener implements LongClickListener {
        public final CategoriesFragment fragment;

        public LoadListener(CategoriesFragment fragment) {
            this.fragment = fragment;
        }
    }
}
