/*
 * Shows one tab of songs as a paged list that can be searched and played. reloadSongs resets the
 * shared Parameters request to page 1, as a search for query or as a sort from the "sort"
 * argument. It then clears songs and calls loadSongs, which posts a MusicLoadTask whose
 * SongListCallback appends results and advances request.page. Tapping a song copies the list into
 * AppState's playlist when needed and starts PlayerService with a play action. EventBus is
 * registered from onStart to onStop for sticky Song events, which redraw the list.
 */
package app.ui;

import org.greenrobot.eventbus.EventBus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.oldsong.PlayerService;
import com.teltezo.oldsong.R;

import app.ui.adapter.SongAdapter;
import app.net.task.MusicLoadTask;
import app.model.ListType;
import app.model.Parameters;
import app.model.SearchFilter;
import app.model.Song;
import app.data.AppState;
import app.data.NetworkChecker;
import app.listener.PositionListener;
import app.listener.SongLoadListener;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SongListFragment extends Fragment {
    /**
     * An instance field holding the class name; SongListCallback logs through it.
     */
    public final String TAG = SongListFragment.class.getSimpleName();
    /**
     * One Parameters object is reused for every request: reloadSongs rewrites its type, query and
     * page, and SongListCallback bumps page. The fragment therefore holds a single set of paging
     * state.
     */
    public final Parameters request = new Parameters();
    public String errorMessage = "";
    /**
     * endReached stops paging after an empty page, and adapterReady tells SongListCallback whether
     * to build an adapter. loading is cleared whenever a load ends or cannot start, and search
     * input is ignored while it is true.
     */
    public Boolean endReached = false, loading = false, adapterReady = false;

    public Context context;
    public RecyclerView songList;
    public SongAdapter adapter;

    public ProgressBar progressBar;
    public FrameLayout emptyView;
    /**
     * Search text with spaces replaced by "%20"; an empty string or "%20" alone means no search.
     */
    public String query = "";
    public List<Song> songs;
    /**
     * Set by playSong to "songByTab-" plus the tab argument; it identifies this tab's list as the
     * current playlist in AppState.
     */
    public String cacheKey;

    public NetworkChecker networkChecker;

    public SongListFragment() {
    }

    /**
     * Both values travel as fragment arguments, which the framework restores when it re-creates
     * the fragment. "sort" picks the listing when there is no search, and "layout_tab" names the
     * playlist.
     */
    public static SongListFragment newInstance(String sort, String tab) {
        SongListFragment fragment = new SongListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("sort", sort);
        bundle.putString("layout_tab", tab);
        fragment.setArguments(bundle);
        return fragment;
    }

    public final void reloadSongs() {
        // A lone space typed into search becomes "%20" and counts as no query. The else branch
        // calls getArguments() without a null check, so the fragment must have arguments, as
        // newInstance provides. With neither a query nor a sort, type and query keep their
        // previous values.
        if (!query.equals("") && !query.equals("%20")) {
            request.type = ListType.SEARCH_MUSIC;
            request.page = 1;
            request.query = query;
        } else if (getArguments().getString("sort") != null) {
            String sort = getArguments().getString("sort");
            request.type = ListType.SORT;
            request.query = sort;
        }
        // Set for both branches, so the sort path also restarts at page 1.
        request.page = 1;
        if (songs.size() > 0) {
            songs.clear();
        }
        endReached = false;
        loading = false;
        // Forces the next successful load to install a fresh adapter over songs.
        adapterReady = false;
        loadSongs();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate runs before onCreateView, so context, networkChecker and songs exist before the
        // first reloadSongs. It also stores the application context in AppState.
        context = getActivity();
        networkChecker = new NetworkChecker(context);
        songs = new ArrayList<>();
        AppState.appContext = context.getApplicationContext();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_song_by, container, false);
        setHasOptionsMenu(true);
        progressBar = root.findViewById(R.id.progressBar);
        songList = root.findViewById(R.id.rv_latest);
        emptyView = root.findViewById(R.id.fl_empty);
        LinearLayoutManager layoutManager = new SafeLayoutManager(context, LinearLayoutManager.VERTICAL,
                false);
        songList.setLayoutManager(layoutManager);
        songList.setItemAnimator(new DefaultItemAnimator());
        songList.setHasFixedSize(true);
        songList.addOnScrollListener(new SongListScrollListener(this, layoutManager));
        Bundle mArgs = getArguments();
        if (mArgs != null) {
            String tab = mArgs.getString("layout_tab");
        }
        // Each new view starts from page 1 with an empty song list.
        reloadSongs();
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started. A sticky Song event posted meanwhile is delivered on the
        // next registration, on the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Song song) {
        try {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Removing the sticky event keeps it from redrawing the list again on the next
        // registration.
        EventBus.getDefault().removeStickyEvent(song);
    }

    /**
     * The shared playlist is replaced only when it came from another tab or is not these songs in
     * their order. Otherwise the existing queue is kept and only the position moves. Whether a
     * song counts as the same depends on Song's equals.
     */
    public void playSong(int position) {
        Bundle bundle = getArguments();
        // Without arguments the tab is "" and the key becomes "songByTab-".
        String tab = bundle != null ? bundle.getString("layout_tab") : "";
        cacheKey = "songByTab-" + tab;
        // For tab "2" the key is "songByTab-2". If AppState already holds that id and an equal
        // list, the block is skipped.
        if (!AppState.currentPlaylistId.equals(cacheKey) || !AppState.playlist.equals(songs)) {
            AppState.playlist.clear();
            AppState.playlist.addAll(songs);
            AppState.currentPlaylistId = cacheKey;
            // Marks the replaced playlist in AppState and posts a sticky SearchFilter event, so
            // subscribers that register later still receive it.
            AppState.shouldReloadPlaylist = true;
            EventBus.getDefault().postSticky(new SearchFilter());
        }
        // The index is set even when the playlist is kept, so the tapped position selects from the
        // list the service already has.
        AppState.currentIndex = position;
        Intent serviceIntent = new Intent(context, PlayerService.class);
        serviceIntent.setAction("action.ACTION_PLAY");
        context.startService(serviceIntent);
    }

    /**
     * Offline, no task starts, loading is cleared and the no-connection view is shown instead.
     */
    public final void loadSongs() {
        if (networkChecker.isConnected()) {
            // The task is created and executed from a runnable posted to the calling thread's
            // looper, after the current work on that thread finishes.
            new Handler().post(() -> {
                SongLoadListener callback = new SongListCallback(this);
                new MusicLoadTask(callback, request).execute(new String[0]);
            });
        } else {
            // Cleared so a later search is not blocked by a request that never started.
            loading = false;
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyView();
        }
    }

    public final void updateEmptyView() {
        if (songs.size() > 0) {
            songList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            songList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View errorView = null;
            // The layout is chosen by comparing errorMessage to the strings set by loadSongs and
            // SongListCallback: no songs, no connection, or server error.
            if (errorMessage.equals(getString(R.string.err_no_songs_found))) {
                errorView = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                errorView = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                errorView = inflater.inflate(R.layout.layout_err_server, null);
            }
            TextView msg = errorView.findViewById(R.id.tv_empty_msg);
            msg.setText(errorMessage);
            View tryAgain = errorView.findViewById(R.id.btn_empty_try);
            // Try again repeats the current request unchanged, keeping the query and the page it
            // stopped at, unlike reloadSongs.
            tryAgain.setOnClickListener(v -> loadSongs());
            emptyView.addView(errorView);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);

        // Search
        MenuItem mSearchMenuItem = menu.findItem(R.id.menu_search_home);
        mSearchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        mSearchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                Log.d(TAG, "open search");
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                Log.d(TAG, "close search");
                // Collapsing the search view drops the query and reloads page 1, which returns to
                // the "sort" listing.
                query = "";
                reloadSongs();
                return true;
            }
        });

        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();

        searchView.setOnQueryTextListener(queryListener);
    }

    // ON QUERY TEXT LISTENER
    public final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String newText) {
            // Only spaces are replaced, so "old song" is sent as "old%20song" and other characters
            // pass through unchanged.
            query = newText.replace( " ", "%20" );
            // An empty box is ignored here, so only collapsing clears the search. Input that
            // arrives while loading is true is dropped, not queued.
            if (!query.equals("") && !loading)
                reloadSongs();
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Handled like submit, so each keystroke starts a fresh reload from page 1.
            query = newText.replace( " ", "%20" );
            if (!query.equals("") && !loading)
                reloadSongs();
            return true;
        }
    };

    public final PositionListener itemClickListener = position -> playSong(position);

    /**
     * Used only as this fragment's list layout manager.
     */
    public final class SafeLayoutManager extends LinearLayoutManager {

        public SafeLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                // An IndexOutOfBoundsException thrown while laying out children is logged and that
                // layout pass is abandoned, instead of propagating.
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                Log.e("TAG", "meet a IndexOutOfBoundsException in RecyclerView");
            }
        }
    }

}
