/*
 * Shows the user's favorite songs from MusicDatabase as a list, filters them with a search box,
 * and starts playback through PlayerService when one is tapped. Loading runs in FavoriteLoadTask,
 * which reads the favorites off the main thread and then, on the main thread, builds a new
 * SongAdapter over them and switches between the list and an empty-state view. A tap copies the
 * favorites into the shared AppState queue when that queue holds something else, sets the index
 * and sends a play intent. Between onStart and onStop the fragment receives sticky Category events
 * from EventBus, and these only redraw the rows.
 */
package app.ui;

import org.greenrobot.eventbus.EventBus;
import app.util.AppUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.teltezo.oldsong.PlayerService;
import com.teltezo.oldsong.R;

import app.data.AppState;
import app.data.MusicDatabase;
import app.listener.PositionListener;
import app.model.Category;
import app.model.SearchFilter;
import app.model.Song;
import app.ui.adapter.SongAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FavoriteSongsFragment extends Fragment {

    public RecyclerView recyclerView;
    /**
     * Each load replaces this reference instead of changing the list, and songTabListener compares
     * the queue against whichever list is current.
     */
    public List<Song> favorites = new ArrayList<>();
    public Context context;
    public SongAdapter adapter;
    public ProgressBar progressBar;
    public FrameLayout emptyContainer;
    /**
     * Starts as "favorite", but the first tap overwrites it with the queue key that is compared
     * against AppState.currentPlaylistId.
     */
    public String tabName = "favorite";
    public SearchView searchView;
    public SwipeRefreshLayout swipeRefresh;

    /**
     * Pull-to-refresh handler. The swipe spinner stops at once and the task's progress bar shows
     * the load instead. The task is posted with a 1 ms delay, so execute runs on a later
     * main-thread turn.
     */
    public void reloadFavorites() {
        swipeRefresh.setRefreshing(false);
        new Handler().postDelayed(() -> new FavoriteLoadTask().execute(), 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.activity_song_by_cat, container, false);
        // Captured here and checked for null in onPostExecute before any views are touched.
        context = getActivity();
        emptyContainer = v.findViewById(R.id.fl_empty);
        progressBar = v.findViewById(R.id.progressBar);
        // Stays hidden until the task's onPreExecute shows it.
        progressBar.setVisibility(View.GONE);
        recyclerView = v.findViewById(R.id.rv_song_by_cat);
        swipeRefresh = v.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this::reloadFavorites);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        // The first load is started the same deferred way as a refresh.
        new Handler().postDelayed(() -> new FavoriteLoadTask().execute(), 1);

        // Without this call, onCreateOptionsMenu is never called and searchView stays null.
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Because the subscription is sticky, a Category event posted while the fragment was
        // stopped is delivered as soon as it registers here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Category category) {
        if (adapter != null) adapter.notifyDataSetChanged();
        EventBus.getDefault().removeStickyEvent(category);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first means the search item replaces any items already in the menu.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        menu.findItem(R.id.menu_search_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // filterSongs reads this field, so filtering works only after the menu has been created.
        searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    /**
     * An AsyncTask executes only once, so each load or refresh creates a new instance.
     */
    public final class FavoriteLoadTask extends AsyncTask<String, String, String> {
        // Filled in the background and swapped in on the main thread, so a reload replaces the
        // favorites without changing the list the shown adapter reads.
        public List<Song> loaded = new ArrayList<>();

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public String doInBackground(String... params) {
            List<Song> inputFavorites = MusicDatabase.getInstance(context).getFavorites();
            // What AppUtils.markSongStates returns, not the raw database list, is what the list
            // shows.
            List<Song> tmpFavorites = AppUtils.markSongStates(inputFavorites);
            loaded.addAll(tmpFavorites);
            // The result is not read; onPostExecute relies on loaded.
            return null;
        }

        @Override
        public void onPostExecute(String s) {
            if (context != null) {
                favorites = loaded;
                // A new adapter is built on every load, so a filter applied to the previous
                // adapter does not carry over.
                adapter = new SongAdapter(context, songTabListener, favorites, "favorite");
                recyclerView.setAdapter(adapter);

                if (favorites.size() > 0) {
                    emptyContainer.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    emptyContainer.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    // Old views are removed first, so repeated empty loads do not stack layouts.
                    emptyContainer.removeAllViews();
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.layout_err_nodata, null);
                    // The retry button is hidden here; reloading goes through the swipe gesture.
                    layout.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
                    emptyContainer.addView(layout);
                }
                progressBar.setVisibility(View.GONE);
            }
            super.onPostExecute(s);

        }
    }

    public final PositionListener songTabListener = position -> {
        tabName = "songByTab-favorite";
        // Rebuild the play queue when it comes from another tab or differs from the favorites
        if (!AppState.currentPlaylistId.equals(tabName) || !AppState.playlist.equals(favorites)) {
            // Example: the queue holds the downloads tab under "songByTab-download" and favorite 2
            // is tapped. The queue is cleared and refilled with the favorites, the id and the
            // reload flag are set, and a sticky SearchFilter is posted.
            AppState.playlist.clear();
            AppState.playlist.addAll(favorites);
            AppState.currentPlaylistId = tabName;
            AppState.shouldReloadPlaylist = true;
            EventBus.getDefault().postSticky(new SearchFilter());
        }
        // The index is set on every tap, so a tap in a queue that is already current only moves
        // the index.
        AppState.currentIndex = position;
        // PlayerService gets no song data in the intent; it is sent only the play action.
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction("action.ACTION_PLAY");
        context.startService(intent);
    };

    /**
     * Submitting and typing both filter the list.
     */
    public SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            filterSongs(FavoriteSongsFragment.this, query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            filterSongs(FavoriteSongsFragment.this, newText);
            return true;
        }
    };

    /**
     * Does nothing until a load has set the adapter, and also while the search view is collapsed.
     * It needs searchView set by onCreateOptionsMenu.
     */
    public static void filterSongs(FavoriteSongsFragment fragment, String query) {
        if (fragment.adapter != null && !fragment.searchView.isIconified()) {
            fragment.adapter.getFilter().filter(query);
            fragment.adapter.notifyDataSetChanged();
        }
    }

}
