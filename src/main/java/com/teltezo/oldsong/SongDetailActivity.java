/*
 * Shows the songs for the Parameters passed in the "item" extra and lets the user play, search and
 * page through them. loadSongs (or its static twin reloadSongs) starts a MusicLoadTask whose
 * SongLoadCallback writes straight into this activity's public fields: songs, adapter,
 * errorMessage, the boxed flags and request.page. So the list, the flags and the request object
 * are shared state between the two classes. When songs is empty, updateEmptyView picks an error
 * layout from errorMessage, and its retry button goes back through refresh. Tapping a row copies
 * songs into AppState's shared playlist if it changed, then starts PlayerService.
 */
package com.teltezo.oldsong;

import org.greenrobot.eventbus.EventBus;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import app.ui.adapter.SongAdapter;
import app.net.task.MusicLoadTask;
import app.listener.PositionListener;
import app.listener.SongLoadListener;
import app.model.Category;
import app.model.Parameters;
import app.model.SearchFilter;
import app.model.Song;
import app.data.AppState;
import app.data.NetworkChecker;
import app.handlers.SongDetailScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SongDetailActivity extends BaseActivity {

    /**
     * Null until the first non-empty page arrives in SongLoadCallback, so every caller that
     * filters or notifies through it checks for null first.
     */
    public SongAdapter adapter;
    public Parameters request;
    public List<Song> songs;
    public RecyclerView recyclerView;
    public NetworkChecker networkChecker;
    public String errorMessage;
    public FrameLayout emptyLayout;
    public ProgressBar progressBar;
    /**
     * Boxed Booleans; they are set in the constructor so that SongLoadCallback's unboxing reads,
     * such as if (isPaging), never meet null.
     */
    public Boolean reachedEnd, isLoading, isPaging;

    public SongDetailActivity() {
        reachedEnd = false;
        isLoading = false;
        isPaging = false;
        errorMessage = "";
    }

    @Override
    public void onBackPressed() {

        // Back first collapses an expanded sliding panel, then closes descriptionSheet if it is
        // showing, and only then leaves the screen.
        if (slidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (descriptionSheet != null && descriptionSheet.isShowing()) {
            descriptionSheet.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    public final PositionListener playAction = new PositionListener() {
        @Override
        public void onSelected(int position) {

            // The key is "songByTab-detail-" followed by the type name, so a type named X gives
            // "songByTab-detail-X". With no request the key ends at "songByTab-detail-".
            String plid = buildCacheKey();

            // The shared playlist is replaced only when the key differs or the playlist is not this
            // screen's songs in their order. Otherwise the player keeps its list and only the index
            // moves. shouldReloadPlaylist tells the service that the list changed.
            if (!AppState.currentPlaylistId.equals(plid) || !AppState.playlist.equals(songs)) {

                AppState.playlist.clear();

                AppState.playlist.addAll(songs);

                AppState.currentPlaylistId = plid;

                AppState.shouldReloadPlaylist = true;
                EventBus.getDefault().postSticky(new SearchFilter());
            }
            // The index is updated on every tap, whether or not the playlist was replaced above.
            AppState.currentIndex = position;

            // context comes from BaseActivity; the service is started with the play action after
            // AppState has been updated, so the state is already in place when the intent arrives.
            Intent i = new Intent(context, PlayerService.class);
            i.setAction("action.ACTION_PLAY");
            startService(i);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A single list instance is kept for the activity's life; SongLoadCallback appends to it
        // and hands this same object to the adapter, so later pages show without rebuilding the
        // adapter.
        songs = new ArrayList<>();

        final FrameLayout container = findViewById(R.id.content_frame);
        // The layout is inflated into BaseActivity's content_frame rather than set as the content
        // view, so the base screen's drawer, sliding panel and seek bar stay in place.
        getLayoutInflater().inflate(R.layout.activity_detail, container);

        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // A missing extra leaves request null; the title is then not set and buildCacheKey ends at
        // its prefix.
        request = (Parameters) getIntent().getSerializableExtra("item");

        networkChecker = new NetworkChecker(context);
        networkChecker.setupWindow(getWindow());

        musicSeekBar.setVisibility(View.GONE);

        Toolbar toolbar = findViewById(R.id.toolbar_detail);
        setSupportActionBar(toolbar);
        if (request != null && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(request.name);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        emptyLayout = findViewById(R.id.fl_empty);
        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager manager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        // The scroll listener gets this activity and the same layout manager the list uses.
        recyclerView.addOnScrollListener(new SongDetailScrollListener(this, manager));

        // Starts the first page load.
        refresh();
    }

    public final void refresh() {

        // request is read again from the intent, so a retry uses the parameters held in the
        // extra.
        request = (Parameters) getIntent().getSerializableExtra("item");

        // The Handler is bound to the current thread's looper, so loadSongs runs as a later
        // main-thread message rather than inside onCreate or the retry click.
        Handler handler = new Handler();
        handler.post(this::loadSongs);
    }

    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Behaves like loadSongs but takes the activity as an argument; each call builds a fresh
     * SongLoadCallback bound to that activity.
     */
    public static void reloadSongs(SongDetailActivity activity) {

        if (activity.networkChecker.isConnected()) {

            SongLoadListener musicLoadListener = new SongLoadCallback(activity);

            MusicLoadTask musicLoadTask = new MusicLoadTask(musicLoadListener, activity.request);

            musicLoadTask.execute();

        } else {
            activity.errorMessage = activity.getString(R.string.err_internet_not_conn);
            activity.updateEmptyView();
        }
    }

    public final void loadSongs() {

        // When offline, no task is started; only the internet error is recorded and shown.
        if (networkChecker.isConnected()) {

            SongLoadListener musicLoadListener = new SongLoadCallback(this);

            MusicLoadTask musicLoadTask = new MusicLoadTask(musicLoadListener, request);

            musicLoadTask.execute();

        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyView();
        }
    }

    public void updateEmptyView() {

        // If any songs are present the list stays visible and errorMessage is not displayed, so an
        // error on a later page does not hide songs already shown.
        if (songs.size() > 0) {

            recyclerView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);

        } else {

            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);

            // Clearing first keeps repeated calls from stacking several error views in the frame.
            emptyLayout.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View emptyView = inflater.inflate(R.layout.layout_err_nodata, null);

            // The layout is chosen by exact match against the three error strings; a message
            // matching none keeps the no-data layout inflated above.
            if (errorMessage.equals(getString(R.string.err_no_songs_found))) {
                emptyView = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                emptyView = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                emptyView = inflater.inflate(R.layout.layout_err_server, null);
            }

            // Each of the three layouts must contain tv_empty_msg and btn_empty_try, or these
            // lookups return null.
            TextView emptyTextView = emptyView.findViewById(R.id.tv_empty_msg);
            emptyTextView.setText(errorMessage);

            View emptyButton = emptyView.findViewById(R.id.btn_empty_try);
            // Retry goes through refresh, so it re-reads request from the intent and posts a new
            // load.
            emptyButton.setOnClickListener(view -> refresh());

            emptyLayout.addView(emptyView);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_search, menu);

        // The search item collapses its action view when closed and shows only if there is room.
        menu.findItem(R.id.menu_search_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        SearchView searchView = (SearchView)menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(queryListener);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Both callbacks filter, so the list narrows on every keystroke. Submit returns true to mark
     * the query as handled; change returns false.
     */
    public SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String text) {
            filterSongs(SongDetailActivity.this, text);
            return true;
        }
        @Override
        public boolean onQueryTextChange(String text) {
            filterSongs(SongDetailActivity.this, text);
            return false;
        }
    };

    /**
     * Before the first page loads the adapter is null and the query is dropped.
     */
    public static void filterSongs(SongDetailActivity activity, String query) {
        SongAdapter adapter = activity.adapter;
        if (adapter != null) {
            adapter.getFilter().filter(query);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public final String buildCacheKey() {
        return "songByTab-detail-" + (request == null ? "" : request.type.name());
    }

    /**
     * Runs on the main thread and also receives a sticky Category posted before registration; any
     * Category only triggers a redraw of the rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEquilizerChange(Category category) {

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Removing the sticky event stops the same Category from being delivered again to
        // subscribers that register later.
        EventBus.getDefault().removeStickyEvent(category);
    }
}
