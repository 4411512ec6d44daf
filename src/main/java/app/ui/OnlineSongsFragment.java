/*
 * Lists downloaded songs whose files still exist on the device, filters them with the search box,
 * and plays a tapped song through PlayerService. SongLoadTask reads the download records from
 * MusicDatabase off the main thread and keeps those whose fileUrl names an existing file. On the
 * main thread it swaps them in under a new SongAdapter, or shows an empty-state message when none
 * remain. A tap goes through playSongTab, which replaces the shared AppState queue with these
 * songs when it holds anything else, then sets the index and sends a play intent. EventBus
 * delivery is active between onStart and onStop.
 */
package app.ui;

import org.greenrobot.eventbus.EventBus;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OnlineSongsFragment extends Fragment {

    public RecyclerView recyclerView;
    public List<Song> songs = new ArrayList<>();
    public Context context;
    public SongAdapter adapter;
    public ProgressBar progressBar;
    public SearchView searchView;
    /**
     * Filled in onCreateView, because getString needs a fragment that is attached.
     */
    public String emptyMessage = "";
    public FrameLayout emptyContainer;
    public String tabName = "download";
    public SwipeRefreshLayout swipeRefresh;

    /**
     * Unlike the favorites tab, the task executes here directly on the main thread, with no
     * posting. The swipe spinner stops at once.
     */
    public void reloadSongs() {
        swipeRefresh.setRefreshing(false);
        new SongLoadTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.activity_song_by_cat, container, false);
        emptyMessage = getString(R.string.err_no_songs_found);
        progressBar = v.findViewById(R.id.progressBar);
        emptyContainer = v.findViewById(R.id.fl_empty);
        recyclerView = v.findViewById(R.id.rv_song_by_cat);
        swipeRefresh = v.findViewById(R.id.swipe_container);
        // Pulling down runs reloadSongs.
        swipeRefresh.setOnRefreshListener(this::reloadSongs);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        setHasOptionsMenu(true);
        // onPostExecute touches progressBar, recyclerView and emptyContainer, so all three are
        // assigned above before the load starts.
        new SongLoadTask().execute();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sticky events posted while the fragment was stopped are delivered as soon as it
        // registers here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Category category) {
        // Only redraws the rows. The event is removed afterwards so the next registration does not
        // deliver it again.
        if (adapter != null) adapter.notifyDataSetChanged();
        EventBus.getDefault().removeStickyEvent(category);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before onCreateView runs, so the task and playSongTab have it when they need it.
        context = getActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Replaces any menu items already present with this fragment's search item.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        menu.findItem(R.id.menu_search_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    /**
     * A new instance is created for each load, because an AsyncTask executes only once.
     */
    public class SongLoadTask extends AsyncTask<String, String, String> {
        // Filled in the background and swapped in for songs on the main thread, so each load
        // replaces the songs without changing the list the shown adapter reads.
        public List<Song> downloaded = new ArrayList<>();

        @Override
        public void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... strings) {
            // An exception stops the scan and keeps only the songs found before it. If nothing was
            // found, the empty state is shown.
            try {
                // filter for songs which is already downloaded
                List<Song> inputSongs = MusicDatabase.getInstance(context).getDownloads();
                // Example: three records whose second file has been deleted leave downloaded
                // holding the first and third, in database order.
                for (int i = 0; i < inputSongs.size(); i++) {
                    Song item = inputSongs.get(i);
                    if (new File(item.fileUrl).exists()) {
                        downloaded.add(item);
                    }
                }
            } catch (Exception e) {
            }

            // doInBackground returns "1" even after an exception, so onPostExecute always takes
            // its branch.
            return "1";
        }

        @Override
        public void onPostExecute(String result) {
            if (result.equals("1")) {
                // Replaces the reference; the list the previous adapter held is left untouched.
                songs = downloaded;
                // A new adapter is built on every load, over the new songs list.
                adapter = new SongAdapter(context, songTabListener, songs, "online");
                recyclerView.setAdapter(adapter);

                if (songs.size() > 0) {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyContainer.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    emptyContainer.setVisibility(View.VISIBLE);
                    // Old views are removed so repeated empty loads do not stack layouts.
                    emptyContainer.removeAllViews();
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.layout_err_nodata, null);
                    ((TextView) layout.findViewById(R.id.tv_empty_msg)).setText(emptyMessage);
                    // The retry button is hidden; reloading goes through the swipe gesture.
                    layout.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
                    emptyContainer.addView(layout);
                }

                // The spinner is hidden in both the empty and non-empty outcomes.
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Passed to each SongAdapter so that row taps reach playSongTab.
     */
    public final PositionListener songTabListener = this::playSongTab;

    public void playSongTab(int position) {
        // This overwrites the initial "download" value with the queue key compared against
        // AppState.currentPlaylistId.
        tabName = "songByTab-download";
        // Rebuild the play queue when it is not this tab's songs in their order
        if (!AppState.currentPlaylistId.equals(tabName) || !AppState.playlist.equals(songs)) {
            AppState.playlist.clear();
            AppState.playlist.addAll(songs);
            AppState.currentPlaylistId = tabName;
            AppState.shouldReloadPlaylist = true;
            // Posted sticky, so a subscriber that registers later still receives it.
            EventBus.getDefault().postSticky(new SearchFilter());
        }
        // The index is set on every tap, so a tap in a queue that is already current only moves
        // the index.
        AppState.currentIndex = position;
        // PlayerService gets only the play action. The songs and index come from AppState.
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction("action.ACTION_PLAY");
        context.startService(intent);
    }

    /**
     * Submitting and typing both filter the list.
     */
    public SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            filterSongs(OnlineSongsFragment.this, query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            filterSongs(OnlineSongsFragment.this, newText);
            return true;
        }
    };

    /**
     * Does nothing until a load has set the adapter, and also while the search view is collapsed.
     * It needs searchView set by onCreateOptionsMenu.
     */
    public static void filterSongs(OnlineSongsFragment fragment, String query) {
        if (fragment.adapter != null && !fragment.searchView.isIconified()) {
            fragment.adapter.getFilter().filter(query);
            fragment.adapter.notifyDataSetChanged();
        }
    }

}
