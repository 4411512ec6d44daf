/*
 * Shows the albums of one artist as a two-column grid, loaded page by page through AlbumLoadTask
 * and narrowed by the toolbar search. fetchAlbums and loadMore start a task with an
 * AlbumsLoadCallback bound to this fragment. When page is 1, the callback's onStart empties both
 * lists. Its onLoaded appends a successful page and advances page, then calls updateEmptyView,
 * which shows either the grid or an error layout chosen by errorMessage. Both the callback and
 * GridScrollListener read and write the public fields directly. The albums field and
 * adapter.albums are filled together, because openAlbum reads albums at the adapter's position.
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.oldsong.MainActivity;
import com.teltezo.oldsong.R;
import com.teltezo.oldsong.SongDetailActivity;

import app.data.NetworkChecker;
import app.listener.CategoryLoadListener;
import app.listener.PositionListener;
import app.model.Artist;
import app.model.Category;
import app.model.ListType;
import app.model.Parameters;
import app.net.task.AlbumLoadTask;
import app.ui.adapter.AlbumAdapter;

import java.util.ArrayList;
import java.util.List;

public class AlbumDetailFragment extends Fragment {

    // to check if there is internet connection
    public NetworkChecker networkChecker;

    // to show list of albums
    public RecyclerView recyclerView;
    public AlbumAdapter adapter; // adapter to put album into RecyclerView
    public ArrayList<Category> albums; // albums of the selected production

    public ProgressBar progressBar;

    public FrameLayout emptyView;
    public GridLayoutManager layoutManager;

    public Context context;
    public View rootView;
    /**
     * Holds either an empty string or one of three string resources: no albums, no connection, or
     * server error. updateEmptyView compares the text against those resources to pick the layout.
     */
    public String errorMessage = "";

    // for search
    public int page = 1;
    /**
     * onSearch URL-encodes the query before it is stored here.
     */
    public String query = "";
    /**
     * noMoreData is set when the server answers "-1" and is cleared by onSearch. The callback sets
     * loading back to false after every answer.
     */
    public Boolean noMoreData = false, loading = false;
    public Artist production = null;
    /** The running load: a new query or load cancels it, so an older answer (another query) is never shown. */
    public AlbumLoadTask task;

    /**
     * The artist is stored under ITEM_PRODUCTION so that onCreateView can read it back from the
     * arguments, including after the fragment is recreated.
     */
    public static AlbumDetailFragment newInstance(Artist production) {

        AlbumDetailFragment fragment = new AlbumDetailFragment();
        Bundle args = new Bundle();

        // set production information
        args.putSerializable("ITEM_PRODUCTION", production);
        fragment.setArguments(args);

        return fragment;
    }

    public AlbumDetailFragment() {
        // Required empty public constructor
    }

    /**
     * loadHandler carries the first load and searchHandler carries the search loads. Both are tied
     * to the thread that creates the fragment, and onDestroy empties both.
     */
    public final Handler loadHandler = new Handler();
    public final Handler searchHandler = new Handler();

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // clear current menu
        menu.clear();

        // add menu for search
        inflater.inflate(R.menu.menu_search, menu);
        // Collapsing the search into an icon lets the action view expand and collapse with the
        // menu item.
        menu.findItem(R.id.menu_search_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // search action
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    // query search event
    public final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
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

        // inflating layout for this AlbumDetailFragment
        rootView = inflater.inflate(R.layout.fragment_albums_by_production, container, false);

        // The activity is kept as the context and is later cast to MainActivity to set the action
        // bar title.
        context = getActivity();

        // checking for internet
        networkChecker = new NetworkChecker(context);

        // init empty list for storing album
        albums = new ArrayList<>();

        // init views
        progressBar = rootView.findViewById(R.id.progressBar);
        emptyView = rootView.findViewById(R.id.fl_empty);
        recyclerView = rootView.findViewById(R.id.rv_albums);

        // using gridLayout to display album as a grid
        layoutManager = new GridLayoutManager(getActivity(), 2);

        // null items take the whole row
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // This reads adapter.albums, which is assigned further down. The lookup runs only
                // when the grid lays out its items. With the span count of 2, a null item returns
                // 2 and takes the whole row, while an album returns 1 and takes half.
                boolean isTitle = adapter.albums.get(position) == null;
                return isTitle?layoutManager.getSpanCount():1;
            }
        });

        recyclerView.setLayoutManager(layoutManager);

        // recycler view item animator
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setHasFixedSize(true);

        // for scroll listener
        GridScrollListener scrollListener = new GridScrollListener(this, layoutManager);
        recyclerView.addOnScrollListener(scrollListener);

        // displaying album as two columns list
        adapter = new AlbumAdapter(context);
        adapter.listener = itemClickListener;
        recyclerView.setAdapter(adapter);

        // getting production from the arguments set in newInstance
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            production = (Artist) bundle.getSerializable("ITEM_PRODUCTION");
            ActionBar actionBar = ((MainActivity)context).getSupportActionBar();
            // The action bar title becomes the artist's name.
            if(actionBar!=null) { actionBar.setTitle("" + production.name); }
        }

        // The first load is posted 50 ms ahead instead of being run here, so it starts after
        // onCreateView returns. onDestroy can still drop it if the screen goes away first.
        loadHandler.postDelayed(this::fetchAlbums, 50);

        setHasOptionsMenu(true);

        return rootView;
    }

    /** Once the screen is gone, its posted loads and its running load have nowhere to answer. */
    @Override
    public void onDestroy() {
        loadHandler.removeCallbacksAndMessages(null);
        searchHandler.removeCallbacksAndMessages(null);
        if (task != null) task.cancel(false);
        super.onDestroy();
    }

    /**
     * This is the static entry used from outside the fragment. It starts the same load as
     * fetchAlbums for the given fragment. Its page has already been advanced by the last success,
     * so after page 1 loads it asks for page 2.
     */
    public static void loadMore(AlbumDetailFragment fragment) {
        if (fragment.networkChecker.isConnected()) {
            if (fragment.task != null) fragment.task.cancel(false);
            (fragment.task = new AlbumLoadTask(new AlbumsLoadCallback(fragment), fragment.query, fragment.production.artistId, fragment.page)).execute(String.valueOf(fragment.page));
        } else {
            fragment.errorMessage = fragment.getString(R.string.err_internet_not_conn);
            fragment.updateEmptyView();
        }
    }

    public final void fetchAlbums(){
        // The page goes both to the task's constructor and, as text, to execute. When offline no
        // task starts, and the no-connection message is shown in place of the list.
        if (networkChecker.isConnected()){
            if (task != null) task.cancel(false);
            (task = new AlbumLoadTask(new AlbumsLoadCallback(this), query, production.artistId, page)).execute(String.valueOf(page));
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyView();
        }
    }

    /**
     * Delivers one load's start and result to the fragment it holds. A new callback is made for
     * each task.
     */
    public static class AlbumsLoadCallback implements CategoryLoadListener {
        public final AlbumDetailFragment fragment;

        public AlbumsLoadCallback(AlbumDetailFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onStart() {
            // clear all list
            if(fragment.page == 1){
                if(fragment.adapter.albums!=null){
                    fragment.adapter.albums.clear();
                }
                fragment.albums.clear();

                fragment.emptyView.setVisibility(View.GONE);
                fragment.recyclerView.setVisibility(View.GONE);
            }

            fragment.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoaded(String status, List<Category> result) {
            switch (status) {
                case "1":
                    fragment.albums.addAll(result);
                    fragment.adapter.albums.addAll(result);
                    fragment.adapter.notifyDataSetChanged();

                    // increase page number
                    fragment.page++;
                    break;

                case "-1":
                    fragment.noMoreData = true;
                    fragment.errorMessage = fragment.getString(R.string.err_no_albums_found);
                    break;

                default:
                    fragment.errorMessage = fragment.getString(R.string.err_server);
            }

            fragment.progressBar.setVisibility(View.GONE);
            // The spinner is hidden and loading is cleared whatever the status, then
            // updateEmptyView decides what the screen shows.
            fragment.loading = false;
            fragment.updateEmptyView();
        }
    }

    /**
     * Restarts at page 1 with the new query. Each call cancels the running load at once and posts
     * its own load.
     */
    public final void onSearch(String query) {
        // Uri.encode percent-encodes the query, so "old song" is stored as "old%20song".
        this.query = Uri.encode(query);
        page = 1;
        noMoreData = false;
        if (task != null) task.cancel(false);
        // The running load is cancelled at once, and its replacement waits 50 ms on searchHandler.
        searchHandler.postDelayed(this::fetchAlbums, 50);
    }


    // reference to click event listener, see PositionListener interface class
    public final PositionListener itemClickListener = this::openAlbum;

    /**
     * Builds ALBUM parameters from the album at the clicked position, using its category id as the
     * query and its name and image for display. These go to SongDetailActivity under the extra
     * "item".
     */
    public void openAlbum(int position) {
        Intent intent = new Intent(getActivity(), SongDetailActivity.class);
        Parameters p = new Parameters();
        p.type = ListType.ALBUM;
        p.totalMusics = albums.get(position).totalMusics;
        p.query = albums.get(position).categoryId;
        p.name = albums.get(position).categoryName;
        p.image = albums.get(position).categoryImage;
        intent.putExtra("item", p);
        startActivity(intent);
    }

    public final void updateEmptyView() {
        // Any loaded album takes precedence over an error message, so the error layout appears
        // only when the list is empty.
        if (albums.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = null;

            // The layout follows which resource text errorMessage matches: no data, no internet,
            // or server error.
            if(errorMessage.equals(getString(R.string.err_no_albums_found))){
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

            // Try again calls onSearch with an empty query. That clears the search and reloads
            // from page 1.
            view.findViewById(R.id.btn_empty_try).setOnClickListener(v -> onSearch(""));
            emptyView.addView(view);
        }
    }
}
