/*
 * Shows the songs that MusicDatabase returns as recent in a RecyclerView, with pull-to-refresh and
 * a search box that filters through the adapter. Each load runs LoadSongsTask, which reads and
 * marks the songs off the main thread and then installs a fresh list and a new SongAdapter, or an
 * empty layout. Tapping a row copies the list into the shared AppState queue when needed, sets the
 * index and starts PlayerService. Between onStart and onStop the fragment is registered on
 * EventBus, so a sticky Category event redraws the rows.
 */
package app.ui;

import org.greenrobot.eventbus.EventBus;
import app.util.AppUtils;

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
import android.widget.Filter;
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

import app.ui.adapter.SongAdapter;
import app.model.SearchFilter;
import app.model.Song;
import app.model.Category;
import app.data.AppState;
import app.data.MusicDatabase;
import app.listener.PositionListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecentSongsFragment extends Fragment {
    public Context context;
    public SearchView searchView;
    public ProgressBar progressBar;
    public FrameLayout emptyView;
    /**
     * Each load replaces this list with a new one rather than changing it in place.
     */
    public List<Song> songs = new ArrayList<>();
    public SwipeRefreshLayout swipeRefresh;
    public RecyclerView recyclerView;
    public SongAdapter adapter;
    /**
     * Starts as "recent", but playListener overwrites it with "songByTab-recent", the key that is
     * compared with AppState.currentPlaylistId.
     */
    public String tabName = "recent";

    /**
     * The task is posted with a 1 ms delay, so it runs on a later pass of the main loop. The
     * refresh spinner is turned off at once, before loading ends, and progressBar shows the load
     * instead.
     */
    public void loadSongs() {
        new Handler().postDelayed(() -> new LoadSongsTask().execute(), 1);
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_recent_songs, container, false);
        // Without this call onCreateOptionsMenu is not invoked and searchView is never created.
        setHasOptionsMenu(true);

        // The hosting activity; onPostExecute does nothing while this is null.
        context = getActivity();
        emptyView = rootView.findViewById(R.id.fl_empty);
        recyclerView = rootView.findViewById(R.id.rv_recent);
        progressBar = rootView.findViewById(R.id.progressBar);
        swipeRefresh = rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this::loadSongs);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        // The first load is posted the same way as in loadSongs, but it does not touch
        // swipeRefresh.
        new Handler().postDelayed(() -> new LoadSongsTask().execute(), 1);
        return rootView;
    }

    /**
     * The queue is rebuilt only when currentPlaylistId is not this tab's key or the queue differs
     * from the songs as last reloaded. Repeated taps in this list keep the queue and change only
     * the position.
     */
    public final PositionListener playListener = (position) -> {
        tabName = "songByTab-recent";
        // List equals compares the lists element by element, in order, using each song's equals.
        if (!AppState.currentPlaylistId.equals(tabName) || !AppState.playlist.equals(songs)) {
            // The shared list is cleared and refilled in place, so any other code that holds this
            // list object sees the new songs.
            AppState.playlist.clear();
            AppState.playlist.addAll(songs);

            // The tab key and shouldReloadPlaylist are set only after the queue holds the new list.
            AppState.currentPlaylistId = tabName;
            AppState.shouldReloadPlaylist = true;
            // Because the event is sticky, subscribers that register later still receive this
            // empty SearchFilter.
            EventBus.getDefault().postSticky(new SearchFilter());
        }

        // Position indexes AppState.playlist, which matches songs only as of the last copy.
        AppState.currentIndex = position;
        // The play action is sent on every tap, even when only the index changed.
        final Intent intent = new Intent(context, PlayerService.class);
        intent.setAction("action.ACTION_PLAY");
        context.startService(intent);
    };

    public SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Filters only while the search view is expanded; adapter stays null until the first
            // load finishes.
            if (adapter != null && !searchView.isIconified()) {
                Filter filter = adapter.getFilter();
                filter.filter(query);
                adapter.notifyDataSetChanged();
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            // Returning false leaves typing to the SearchView's default handling, so the list is
            // filtered only on submit.
            return false;
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes whatever the menu already holds, so only the search item is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        menu.findItem(R.id.menu_search_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop; EventBus throws if the same subscriber registers
        // twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Category category) {
        // A sticky event can arrive on registration, before the adapter exists
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Removing the sticky event means it is handled once and is not delivered again on the
        // next onStart.
        EventBus.getDefault().removeStickyEvent(category);
    }

    /**
     * A new list is filled on a background thread, then swapped in for songs and shown on the main
     * thread.
     */
    public final class LoadSongsTask extends AsyncTask<String, String, String> {
        // A new list for each reload keeps a refresh from appending duplicate rows.
        public List<Song> loaded = new ArrayList<>();

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public String doInBackground(String... params) {
            // The database read and the marking both run on the worker thread; the marked result
            // is what fills loaded.
            final List<Song> tempData = AppUtils.markSongStates(MusicDatabase.getInstance(context).getRecentSongs());
            // Filled off the main thread; the adapter that reads it is created only afterward, in
            // onPostExecute.
            loaded.addAll(tempData);
            // The result is unused, so onPostExecute receives null.
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            if (context != null) {
                // songs and the list passed to the new adapter are the same reference, which
                // playListener later compares with the queue.
                songs = loaded;
                // A new adapter on every load, wired to playListener, so taps play from this
                // fragment's current songs.
                adapter = new SongAdapter(context, playListener, songs, "recent");
                recyclerView.setAdapter(adapter);
                if (songs.size() > 0) {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    // Clearing before addView stops repeated empty loads from stacking several
                    // copies of the no-data layout.
                    emptyView.removeAllViews();
                    View dataLayout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_err_nodata, null);
                    // The retry button of the no-data layout is hidden in this list.
                    dataLayout.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
                    emptyView.addView(dataLayout);
                }
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
