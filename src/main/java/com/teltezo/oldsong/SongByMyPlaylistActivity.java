/*
 * Lists the songs of one saved playlist, chosen by the SearchFilter passed as the "item" extra.
 * LoadSongsTask reads the matching playlist_song rows from the local MusicDatabase on a background
 * thread. onPostExecute then hands the rows to PlaylistSongAdapter and switches between the list
 * and an empty-state view. The toolbar search box filters the adapter on every keystroke, and back
 * presses first close the player panel or the description sheet. Sticky Category events make the
 * list redraw.
 */
package com.teltezo.oldsong;

import org.greenrobot.eventbus.EventBus;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import app.data.MusicDatabase;
import app.data.NetworkChecker;
import app.handlers.SongItemClickListener;
import app.model.Category;
import app.model.SearchFilter;
import app.model.Song;
import app.ui.adapter.PlaylistSongAdapter;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SongByMyPlaylistActivity extends BaseActivity {
    /**
     * onPostExecute fills both its songs and allSongs lists with the same loaded rows.
     */
    public PlaylistSongAdapter adapter;
    public RecyclerView recyclerView;
    /**
     * Filled on the background thread by LoadSongsTask and read back on the main thread in
     * onPostExecute.
     */
    public ArrayList<Song> songs;
    /**
     * onCreate appends the playlist label, so a label "Rock" gives "songByMyPlaylistRock".
     */
    public String screenName = "songByMyPlaylist";
    public SearchFilter selectedItem;
    public ProgressBar progressBar;
    public FrameLayout emptyLayout;
    /**
     * Submit and every text change run the same filter, so the list narrows as the user types.
     */
    public SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            applySearchQuery(SongByMyPlaylistActivity.this, query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            applySearchQuery(SongByMyPlaylistActivity.this, newText);
            return true;
        }
    };
    public NetworkChecker networkChecker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout contentFrameLayout = findViewById(R.id.content_frame);
        // The detail layout is inflated into the base screen's content frame. This must happen
        // before the findViewById calls below, which look up views from it.
        getLayoutInflater().inflate(R.layout.activity_detail, contentFrameLayout);

        // The navigation drawer is locked closed, so it cannot be swiped open on this screen.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // The "item" extra is required: if it is missing, selectedItem is null and the next line
        // throws NullPointerException.
        selectedItem = (SearchFilter) getIntent().getSerializableExtra("item");
        screenName = screenName + selectedItem.label;
        networkChecker = new NetworkChecker(context);
        networkChecker.setupWindow(getWindow());

        Toolbar toolbar = findViewById(R.id.toolbar_detail);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        songs = new ArrayList<>();
        emptyLayout = findViewById(R.id.fl_empty);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        recyclerView = findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        // Row clicks are handled by a SongItemClickListener bound to this activity.
        adapter = new PlaylistSongAdapter(this, new SongItemClickListener(this), "playlist", null);
        recyclerView.setAdapter(adapter);
        // Loading starts once per onCreate. The parameters are unused because the task reads
        // selectedItem directly.
        new LoadSongsTask().execute(new String[0]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        // The search box expands from a toolbar icon.
        menu.findItem(R.id.menu_search_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(searchListener);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing for a null query or before the adapter exists. The adapter's SongFilter is
     * created lazily on first use and reused after that, then the adapter is told to redraw.
     */
    public static void applySearchQuery(SongByMyPlaylistActivity songByMyPlaylistActivity, String query) {
        if (!(query == null || songByMyPlaylistActivity.adapter == null)) {
            PlaylistSongAdapter songAdapter = songByMyPlaylistActivity.adapter;
            if (songAdapter.filter == null) {
                songAdapter.filter = songAdapter.new SongFilter();
            }
            songAdapter.filter.filter(query);
            songByMyPlaylistActivity.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: collapse an expanded player panel, else dismiss an open
        // description sheet, else leave the screen.
        if (slidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            if (descriptionSheet != null && descriptionSheet.isShowing()) {
                descriptionSheet.dismiss();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Sticky delivery on the main thread means an event posted before subscription still arrives.
     * Removing it afterwards keeps it from being delivered again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Category category) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        EventBus.getDefault().removeStickyEvent(category);
    }

    public final class LoadSongsTask extends AsyncTask {

        @Override
        public Object doInBackground(Object[] params) {
            // Clears earlier results so a repeated run does not duplicate rows.
            if (songs != null) {
                songs.clear();
            }
            MusicDatabase db = MusicDatabase.getInstance(context);
            String playlistId = selectedItem.key;
            ArrayList<Song> list = new ArrayList<>();
            // Selects only the rows whose pid equals the playlist key. The empty orderBy adds no
            // sort, so rows arrive in the database's own order.
            Cursor cursor = db.database.query("playlist_song", db.playlistSongColumns, "pid=?",
                    new String[]{String.valueOf(playlistId)}, null, null, "");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Iterates by count and advances with moveToNext at the end of each pass. Without
                // that call, every pass would read the first row again.
                for (int i = 0; i < cursor.getCount(); i++) {
                    // getColumnIndex returns -1 for a name missing from playlistSongColumns, and
                    // reading index -1 fails. Every name here must therefore be one of the queried
                    // columns.
                    int sid = cursor.getInt(cursor.getColumnIndex("sid"));
                    String albumId = cursor.getString(cursor.getColumnIndex("album_id"));
                    String pid = cursor.getString(cursor.getColumnIndex("pid"));
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    String album = cursor.getString(cursor.getColumnIndex("album"));
                    String singer = cursor.getString(cursor.getColumnIndex("singer"));
                    String description = cursor.getString(cursor.getColumnIndex("desc"));
                    String duration = cursor.getString(cursor.getColumnIndex("duration"));
                    String url = cursor.getString(cursor.getColumnIndex("url"));
                    String thumbnail = cursor.getString(cursor.getColumnIndex("thumbnail_image"));
                    String coverImage = cursor.getString(cursor.getColumnIndex("cover_image"));
                    String size = cursor.getString(cursor.getColumnIndex("size"));
                    String views = cursor.getString(cursor.getColumnIndex("views"));
                    String downloads = cursor.getString(cursor.getColumnIndex("downloads"));
                    Song song = new Song();
                    song.songId = sid;
                    song.albumId = albumId;
                    song.playlistId = pid;
                    song.title = title;
                    song.album = album;
                    song.singer = singer;
                    song.duration = duration;
                    song.fileUrl = url;
                    song.thumbnail = thumbnail;
                    song.cover = coverImage;
                    song.size = size;
                    song.description = description;
                    song.downloads = downloads;
                    song.views = views;
                    list.add(song);
                    cursor.moveToNext();
                }
            }
            // The cursor is closed whether or not any rows matched.
            if (cursor != null) {
                cursor.close();
            }
            // Rows are collected in a local list first and added to songs in one step after the
            // cursor is closed.
            songs.addAll(list);
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            // Skips all view updates when context is null.
            if (context != null) {
                // The rows are appended to, not replacing, the adapter's two lists. The full list
                // in allSongs gives the search filter the complete playlist to work from.
                adapter.songs.addAll(songs);
                adapter.allSongs.addAll(songs);
                adapter.notifyDataSetChanged();
                // A playlist with zero songs hides the list and shows the no-data layout instead,
                // with its try-again button hidden.
                if (songs.size() > 0) {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    // Clearing first stops repeated empty results from stacking several copies of
                    // the no-data view.
                    emptyLayout.removeAllViews();
                    View emptyView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.layout_err_nodata, null);
                    emptyView.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
                    emptyLayout.addView(emptyView);
                }
                progressBar.setVisibility(View.GONE);
            }
            super.onPostExecute(result);
        }
    }
}
