/*
 * Robolectric tests for the song lists kept on the device: favourites, recently played, the user's
 * own playlists and the Download tab. Each test starts MainActivity and stores its data through
 * the same calls the app makes: the full player's heart, PlayerService's RecentSaveTask, and
 * NetworkChecker's download callback and playlist dialog. It then opens the list from the drawer
 * or a tab and reads the rows after laying the RecyclerView out by hand. The tests share the
 * static AppState lists and the MusicDatabase singleton. The main looper is idled after each UI
 * action so that posted work runs before the next assertion.
 */
package com.teltezo.oldsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.data.AppState;
import app.data.MusicDatabase;
import app.data.NetworkChecker;
import app.model.Song;
import app.ui.FavoriteSongsFragment;
import app.ui.OnlineSongsFragment;
import app.ui.PlaylistFragment;
import app.ui.RecentSongsFragment;
import app.ui.SongListFragment;

/** The lists kept on the device (favourites, recent, my playlists, downloads). */
public class LocalListsTest extends AppTestBase {

    /** The splash loads the stored favourites and downloads into AppState, then opens MainActivity. */
    @Test
    public void splashLoadsFavouritesAndDownloadsThenOpensMain() throws IOException {
        MainActivity main = startMain();
        tapHeart(main, song(1, "Moon Song 1"), song(2, "River Song 2"));
        download(main, song(3, "Moon Dance 3"), true);
        // Clearing the in-memory lists means the assertions below can pass only if the splash
        // reads the songs back from storage.
        AppState.favorites.clear();
        AppState.downloads.clear();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // peek leaves the intent queued, so the getNext call below can still take it.
        waitFor("the splash to start MainActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The favourites come back in the order the hearts were tapped.
        assertEquals(List.of("Moon Song 1", "River Song 2"), titles(AppState.favorites));
        assertEquals(List.of("Moon Dance 3"), titles(AppState.downloads));
    }

    /** Favourites lists the favorites rows, the search box filters them, a tap plays the list. */
    @Test
    public void favouritesListFilterAndPlay() {
        MainActivity main = startMain();
        tapHeart(main, song(1, "Moon Song 1"), song(2, "River Song 2"), song(3, "Moon Dance 3"));

        FavoriteSongsFragment fragment = openDrawerItem(main, R.id.nav_favourites, R.string.favourites);
        waitFor("the favourites to load", () -> fragment.adapter != null);
        assertEquals(List.of("Moon Song 1", "River Song 2", "Moon Dance 3"), rowTitles(fragment.recyclerView));

        // An unsubmitted query, so the filtering has to run on text change alone.
        search(fragment.searchView, "moon", false);
        waitFor("the search to filter", () -> fragment.adapter.getItemCount() == 2);
        assertEquals(List.of("Moon Song 1", "Moon Dance 3"), rowTitles(fragment.recyclerView));

        // The filtered rows are [Moon Song 1, Moon Dance 3], so row 1 is Moon Dance 3. The queue
        // is still the full list, and index 2 is where that song sits in it.
        tapRow(fragment.recyclerView, 1);
        assertEquals(List.of("Moon Song 1", "River Song 2", "Moon Dance 3"), titles(AppState.playlist));
        assertEquals(2, AppState.currentIndex);
        assertPlayStarted();
    }

    /** Recent lists the recent rows newest first; search filters; pull to refresh reloads; a tap plays. */
    @Test
    public void recentListNewestFirstFilterRefreshAndPlay() {
        MainActivity main = startMain();
        playedInOrder(song(1, "Moon Song 1"), song(2, "River Song 2"));

        RecentSongsFragment fragment = openDrawerItem(main, R.id.nav_recent, R.string.recent);
        waitFor("the recent songs to load", () -> fragment.adapter != null);
        // Song 2 was saved after song 1, so it is listed first.
        assertEquals(List.of("River Song 2", "Moon Song 1"), rowTitles(fragment.recyclerView));

        playedInOrder(song(3, "Moon Dance 3"));
        // A refresh is detected by the adapter instance changing, so the current one is kept
        // before pulling.
        RecyclerView.Adapter<?> before = fragment.recyclerView.getAdapter();
        pullToRefresh(fragment.swipeRefresh);
        waitFor("the refresh to reload", () -> fragment.recyclerView.getAdapter() != before);
        assertEquals(List.of("Moon Dance 3", "River Song 2", "Moon Song 1"), rowTitles(fragment.recyclerView));

        search(fragment.searchView, "moon", true);
        waitFor("the search to filter", () -> fragment.adapter.getItemCount() == 2);
        assertEquals(List.of("Moon Dance 3", "Moon Song 1"), rowTitles(fragment.recyclerView));

        // Filtered rows are [Moon Dance 3, Moon Song 1], so row 1 is Moon Song 1, which is index 2
        // of the full newest-first list.
        tapRow(fragment.recyclerView, 1);
        assertEquals(List.of("Moon Dance 3", "River Song 2", "Moon Song 1"), titles(AppState.playlist));
        assertEquals(2, AppState.currentIndex);
        assertPlayStarted();
    }

    /**
     * My playlists lists the playlists with their collage; the add dialog creates one (a blank
     * name is ignored); a playlist's menu deletes it with its songs; the empty view shows when none is
     * left; a submitted search filters by name.
     */
    @Test
    public void myPlaylistsCollageAddDeleteEmptyAndSearch() {
        MainActivity main = startMain();
        // The playlist is created straight in the database, but its songs go in through the
        // dialog, the way a user adds them.
        MusicDatabase.getInstance(main).createPlaylist("Road Trip");
        Song a = song(1, "Moon Song 1");
        Song b = song(2, "River Song 2");
        addToPlaylist(main, a, "Road Trip");
        addToPlaylist(main, b, "Road Trip");

        PlaylistFragment fragment = openDrawerItem(main, R.id.nav_my_playlists, R.string.my_playlists);
        assertEquals(List.of("Road Trip"), tileTitles(fragment.recyclerView));
        // The collage: A's thumbnail, B's thumbnail, A's cover, A's thumbnail.
        View tile = fragment.recyclerView.getChildAt(0);
        int[] covers = {R.id.iv_myplaylist1, R.id.iv_myplaylist2, R.id.iv_myplaylist3, R.id.iv_myplaylist4};
        String[] expected = {a.albumImage, b.albumImage, a.singerImage, a.albumImage};
        // Fresh locals per pass let the lambda capture them. The == compares bitmap identity,
        // which holds once Picasso has cached the loaded image.
        for (int i = 0; i < 4; i++) {
            ImageView cover = tile.findViewById(covers[i]);
            String url = expected[i];
            waitFor("collage image " + (i + 1), () -> shownBitmap(cover) == loadedBitmap(url));
        }

        // A name of only spaces leaves the dialog open and the playlist count at one.
        Dialog dialog = addPlaylist(fragment, "  ");
        assertTrue(dialog.isShowing());
        assertEquals(1, MusicDatabase.getInstance(main).getPlaylists().size());
        ((EditText) dialog.findViewById(R.id.et_dialog_addplay)).setText("Evening");
        dialog.findViewById(R.id.button_addplay_add).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(main.getString(R.string.playlist_added), ShadowToast.getTextOfLatestToast());
        // The newly added playlist is listed before the older one.
        assertEquals(List.of("Evening", "Road Trip"), tileTitles(fragment.recyclerView));

        // Index 1 is taken to be Road Trip, on the assumption that getPlaylists uses the grid
        // order asserted just above.
        String roadTripId = MusicDatabase.getInstance(main).getPlaylists().get(1).key;
        fragment.recyclerView.getChildAt(1).findViewById(R.id.iv_more_myplaylist).performClick();
        choosePopupItem("Delete");
        assertEquals(List.of("Evening"), tileTitles(fragment.recyclerView));
        // Deleting a playlist must remove both its song rows and its own row.
        assertEquals(0, count("playlist_song", "pid=?", roadTripId));
        assertEquals(0, count("playlist", "id=?", roadTripId));

        fragment.recyclerView.getChildAt(0).findViewById(R.id.iv_more_myplaylist).performClick();
        choosePopupItem("Delete");
        assertEquals(View.GONE, fragment.recyclerView.getVisibility());
        assertEquals(View.VISIBLE, fragment.emptyContainer.getVisibility());
        assertEquals(main.getString(R.string.err_no_playlist_found),
                ((TextView) fragment.emptyContainer.findViewById(R.id.tv_empty_msg)).getText().toString());

        // Adding a playlist after the empty view must bring the grid back.
        addPlaylist(fragment, "Morning Walk");
        addPlaylist(fragment, "Night Drive");
        assertEquals(View.VISIBLE, fragment.recyclerView.getVisibility());
        search(fragment.searchView, "night", true);
        waitFor("the search to filter", () -> fragment.adapter.getItemCount() == 1);
        assertEquals(List.of("Night Drive"), tileTitles(fragment.recyclerView));
        // Deleted under the filter, it is gone from the next search too.
        fragment.recyclerView.getChildAt(0).findViewById(R.id.iv_more_myplaylist).performClick();
        choosePopupItem("Delete");
        // "i" matches both remaining names, so the single Morning Walk result shows the deletion
        // reached the unfiltered list as well.
        search(fragment.searchView, "i", true);
        waitFor("the next search", () -> fragment.adapter.getItemCount() == 1);
        assertEquals(List.of("Morning Walk"), tileTitles(fragment.recyclerView));
    }

    /** A song row's menu "Add to playlist" lists the playlists and stores the song in the chosen one. */
    @Test
    public void addToPlaylistFromASongRowsMenu() {
        MainActivity main = startMain();
        MusicDatabase.getInstance(main).createPlaylist("Evening");
        MusicDatabase.getInstance(main).createPlaylist("Road Trip");
        // The playlists were created Evening then Road Trip, so index 1 is taken as Road Trip's
        // key.
        String roadTripId = MusicDatabase.getInstance(main).getPlaylists().get(1).key;

        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", and
        // position 0 is the New tab.
        SongListFragment newTab = (SongListFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":0");
        // At least two rows are needed because the test uses row 1.
        waitFor("the New tab's songs", () -> newTab.adapter != null && newTab.adapter.getItemCount() > 1);
        // The title is read before the menu is opened, so it can be compared with what gets
        // stored.
        String title = rowTitles(newTab.songList).get(1);
        newTab.songList.getChildAt(1).findViewById(R.id.iv_songlist_option).performClick();
        choosePopupItem("Add to playlist");

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's chooser is found by type in its view tree; no id is used.
        RecyclerView choices = find(dialog.getWindow().getDecorView(), RecyclerView.class);
        layOut(choices);
        assertEquals(List.of("Evening", "Road Trip"), texts(choices, R.id.textView_playlist_dialog));
        choices.getChildAt(1).findViewById(R.id.textView_playlist_dialog).performClick();

        assertFalse(dialog.isShowing());
        assertEquals(main.getString(R.string.added_to_playlist), ShadowToast.getTextOfLatestToast());
        // The stored title is read straight from the playlist_song table for Road Trip's key, and
        // try-with-resources closes the cursor.
        try (Cursor rows = MusicDatabase.getInstance(main).database.query("playlist_song",
                new String[]{"title"}, "pid=?", new String[]{roadTripId}, null, null, null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals(title, rows.getString(0));
        }
    }

    /**
     * Tapping a playlist opens its songs; search filters; a tap plays them; "Remove" takes a
     * song out, and the empty view shows when none is left.
     */
    @Test
    public void playlistSongsFilterPlayAndRemove() {
        MainActivity main = startMain();
        MusicDatabase.getInstance(main).createPlaylist("Road Trip");
        addToPlaylist(main, song(1, "Moon Song 1"), "Road Trip");
        addToPlaylist(main, song(2, "River Song 2"), "Road Trip");
        PlaylistFragment playlists = openDrawerItem(main, R.id.nav_my_playlists, R.string.my_playlists);
        layOut(playlists.recyclerView);
        playlists.recyclerView.getChildAt(0).findViewById(R.id.rl_myplaylist).performClick();
        // Robolectric records the started activity but does not launch it, so the recorded intent
        // is used to build the screen below.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SongByMyPlaylistActivity.class.getName(), open.getComponent().getClassName());

        SongByMyPlaylistActivity screen = Robolectric.buildActivity(SongByMyPlaylistActivity.class, open).setup().get();
        waitFor("the playlist's songs", () -> screen.adapter.getItemCount() == 2);
        assertEquals(List.of("Moon Song 1", "River Song 2"), rowTitles(screen.recyclerView));

        // The search box is the action view of the toolbar's search menu item.
        SearchView searchView = (SearchView) ((Toolbar) screen.findViewById(R.id.toolbar_detail))
                .getMenu().findItem(R.id.menu_search_home).getActionView();
        search(searchView, "river", false);
        waitFor("the search to filter", () -> screen.adapter.getItemCount() == 1);
        assertEquals(List.of("River Song 2"), rowTitles(screen.recyclerView));
        // With only River Song 2 shown, row 0 maps to index 1 of the full queue.
        tapRow(screen.recyclerView, 0);
        assertEquals(List.of("Moon Song 1", "River Song 2"), titles(AppState.playlist));
        assertEquals(1, AppState.currentIndex);
        assertPlayStarted();

        // left is the count expected after each removal. Pass one removes River Song 2 while the
        // "river" filter is on. Pass two removes Moon Song 1.
        for (int left = 1; left >= 0; left--) {
            layOut(screen.recyclerView);
            // The row view is kept after the removal so that the tap below reaches a row that is
            // being taken away.
            View row = screen.recyclerView.getChildAt(0);
            row.findViewById(R.id.iv_songlist_option).performClick();
            choosePopupItem(screen.getString(R.string.remove));
            // The removal is run before the tap on the leaving row.
            shadowOf(Looper.getMainLooper()).idle();
            // A tap on the row going away is ignored.
            row.findViewById(R.id.item_container).performClick();
            if (left == 1) { // removed under the filter, it stays gone once the search clears
                // An empty, unsubmitted query clears the filter.
                search(searchView, "", false);
                waitFor("the full list", () -> screen.adapter.getItemCount() == 1);
                assertEquals(View.VISIBLE, screen.recyclerView.getVisibility());
                // Tapping the one remaining row must queue only that song.
                tapRow(screen.recyclerView, 0);
                assertEquals(List.of("Moon Song 1"), titles(AppState.playlist));
            }
            assertEquals(left, screen.adapter.getItemCount());
        }
        // A null where counts every row in playlist_song.
        assertEquals(0, count("playlist_song", null));
        assertEquals(View.VISIBLE, screen.emptyLayout.getVisibility());
        assertEquals(screen.getString(R.string.err_no_songs_found),
                ((TextView) screen.emptyLayout.findViewById(R.id.tv_empty_msg)).getText().toString());
        assertEquals(View.GONE, screen.recyclerView.getVisibility());
    }

    /** The Download tab lists the downloads whose file still exists; a tap plays the local file. */
    @Test
    public void downloadTabListsExistingFilesAndPlaysThem() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        // The downloads are recorded before MainActivity starts, so the tab's first load sees
        // them. Song 2 gets no file on disk.
        Song kept = download(app, song(1, "Moon Song 1"), true);
        download(app, song(2, "River Song 2"), false);
        download(app, song(3, "Moon Dance 3"), true);

        MainActivity main = startMain();
        OnlineSongsFragment tab = downloadTab(main);
        waitFor("the downloads to load", () -> tab.adapter != null);
        // River Song 2 is missing because it has no file, and the rest are listed newest first.
        assertEquals(List.of("Moon Dance 3", "Moon Song 1"), rowTitles(tab.recyclerView));

        tapRow(tab.recyclerView, 1);
        assertEquals(List.of("Moon Dance 3", "Moon Song 1"), titles(AppState.playlist));
        assertEquals(1, AppState.currentIndex);
        // The queued song must use the local path that download set, not the web URL.
        assertEquals(kept.fileUrl, AppState.playlist.get(1).fileUrl);
        assertTrue(new File(AppState.playlist.get(1).fileUrl).exists());
        assertPlayStarted();
    }

    /** Titles are stored with each apostrophe as %27: every list reads them back as written, the notice as well. */
    @Test
    public void titlesWithAnApostropheReadBackAsWritten() throws IOException {
        MainActivity main = startMain();
        // Each title goes in through its normal storing path: heart, recent task and download
        // callback.
        tapHeart(main, song(1, "Don't Go"));
        playedInOrder(song(2, "Don't Stay"));
        download(main, song(3, "Don't Wait"), true);

        MusicDatabase db = MusicDatabase.getInstance(main);
        assertEquals(List.of("Don't Go"), titles(db.getFavorites()));
        assertEquals(List.of("Don't Stay"), titles(db.getRecentSongs()));
        assertEquals(List.of("Don't Wait"), titles(db.getDownloads()));
        // song() leaves description empty, so this text comes from the storing or reading code,
        // not from the test data.
        assertTrue(db.getFavorites().get(0).description.startsWith("Please kindly"));
        assertTrue(db.getRecentSongs().get(0).description.startsWith("Please kindly"));
    }

    /** The search boxes of Favourites and the Download tab match a query of several words. */
    @Test
    public void searchMatchesSeveralWords() throws IOException {
        // Both downloads are recorded before the tab first loads.
        download(RuntimeEnvironment.getApplication(), song(1, "Moon Song 1"), true);
        download(RuntimeEnvironment.getApplication(), song(2, "River Song 2"), true);
        MainActivity main = startMain();
        OnlineSongsFragment downloads = downloadTab(main);
        waitFor("the downloads to load", () -> downloads.adapter != null);
        // "river song" also shares "song" with Moon Song 1, so a single result means every word
        // must match.
        search(downloads.searchView, "river song", false);
        waitFor("the search to filter", () -> downloads.adapter.getItemCount() == 1);
        assertEquals(List.of("River Song 2"), rowTitles(downloads.recyclerView));

        tapHeart(main, song(3, "Moon Dance 3"), song(4, "Moon Song 4"));
        FavoriteSongsFragment favourites = openDrawerItem(main, R.id.nav_favourites, R.string.favourites);
        waitFor("the favourites to load", () -> favourites.adapter != null);
        // Moon Dance 3 matches only "moon", so again both words are required.
        search(favourites.searchView, "moon song", false);
        waitFor("the search to filter", () -> favourites.adapter.getItemCount() == 1);
        assertEquals(List.of("Moon Song 4"), rowTitles(favourites.recyclerView));
    }

    /**
     * A tap in the Download tab keeps the queue when it already holds the tab's songs (only the index
     * moves), and replaces it when a reload brought a song the queue lacks or lost one, though the key is the same.
     */
    @Test
    public void downloadTabRequeuesOnlyWhenTheQueueLacksItsSongs() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        download(app, song(1, "Moon Song 1"), true);
        download(app, song(2, "River Song 2"), true);
        MainActivity main = startMain();
        OnlineSongsFragment downloads = downloadTab(main);
        waitFor("the downloads to load", () -> downloads.adapter != null);

        // The first tap builds the queue [River Song 2, Moon Song 1], newest first.
        tapRow(downloads.recyclerView, 0);
        // The flag is reset so that the next assertion shows whether the second tap set it again.
        AppState.shouldReloadPlaylist = false;
        tapRow(downloads.recyclerView, 1);
        assertFalse(AppState.shouldReloadPlaylist);
        assertEquals(1, AppState.currentIndex);
        assertEquals(List.of("River Song 2", "Moon Song 1"), titles(AppState.playlist));

        // This song is recorded after the tab loaded, so it shows only after the refresh.
        download(app, song(3, "Moon Dance 3"), true);
        RecyclerView.Adapter<?> before = downloads.recyclerView.getAdapter();
        pullToRefresh(downloads.swipeRefresh);
        waitFor("the refresh to reload", () -> downloads.recyclerView.getAdapter() != before);
        tapRow(downloads.recyclerView, 0);
        assertTrue(AppState.shouldReloadPlaylist);
        assertEquals(0, AppState.currentIndex);
        assertEquals(List.of("Moon Dance 3", "River Song 2", "Moon Song 1"), titles(AppState.playlist));

        // a reload that lists fewer songs (a file gone) replaces the queue too
        new File(app.getFilesDir(), "song3.wav").delete();
        RecyclerView.Adapter<?> shown = downloads.recyclerView.getAdapter();
        pullToRefresh(downloads.swipeRefresh);
        waitFor("the refresh to reload", () -> downloads.recyclerView.getAdapter() != shown);
        tapRow(downloads.recyclerView, 0);
        assertEquals(List.of("River Song 2", "Moon Song 1"), titles(AppState.playlist));
    }

    /** A tap in Favourites after a reload replaces the queue the tab built before, though the key is the same. */
    @Test
    public void favouritesRequeueAfterAReload() {
        MainActivity main = startMain();
        tapHeart(main, song(1, "Moon Song 1"), song(2, "River Song 2"));
        FavoriteSongsFragment favourites = openDrawerItem(main, R.id.nav_favourites, R.string.favourites);
        waitFor("the favourites to load", () -> favourites.adapter != null);
        // The tap plays Moon Song 1 and builds the tab's queue of two songs.
        tapRow(favourites.recyclerView, 0);
        // The full player's heart takes the playing song out of the favourites.
        main.favButton.performClick();
        RecyclerView.Adapter<?> before = favourites.recyclerView.getAdapter();
        pullToRefresh(favourites.swipeRefresh);
        waitFor("the refresh to reload", () -> favourites.recyclerView.getAdapter() != before);
        // After the refresh only River Song 2 is listed, and tapping it must replace the two-song
        // queue.
        tapRow(favourites.recyclerView, 0);
        assertEquals(List.of("River Song 2"), titles(AppState.playlist));
        assertEquals(0, AppState.currentIndex);
    }

    /** A row tapped while a pull to refresh reloads Downloads, Favourites or Recent plays that row. */
    @Test
    public void aRowTappedDuringARefreshPlaysThatRow() throws IOException {
        download(RuntimeEnvironment.getApplication(), song(1, "Moon Song 1"), true);
        download(RuntimeEnvironment.getApplication(), song(2, "River Song 2"), true);
        MainActivity main = startMain();
        // The same two songs are put in all three lists, so each list has the second row
        // tapDuringRefresh needs.
        tapHeart(main, song(1, "Moon Song 1"), song(2, "River Song 2"));
        playedInOrder(song(1, "Moon Song 1"), song(2, "River Song 2"));
        OnlineSongsFragment downloads = downloadTab(main);
        // Two rows are required because the tap goes to row 1.
        waitFor("the downloads to load", () -> downloads.adapter != null && downloads.adapter.getItemCount() == 2);
        tapDuringRefresh(downloads.recyclerView, downloads.swipeRefresh);
        FavoriteSongsFragment favourites = openDrawerItem(main, R.id.nav_favourites, R.string.favourites);
        waitFor("the favourites to load", () -> favourites.adapter != null);
        tapDuringRefresh(favourites.recyclerView, favourites.swipeRefresh);
        RecentSongsFragment recent = openDrawerItem(main, R.id.nav_recent, R.string.recent);
        waitFor("the recent songs to load", () -> recent.adapter != null);
        tapDuringRefresh(recent.recyclerView, recent.swipeRefresh);
    }

    /** With nothing stored, Favourites, Recent and the Download tab show their empty view instead of the list. */
    @Test
    public void emptyListsShowTheEmptyView() {
        MainActivity main = startMain();
        OnlineSongsFragment downloads = downloadTab(main);
        waitFor("the downloads to load", () -> downloads.adapter != null);
        assertEquals(View.GONE, downloads.recyclerView.getVisibility());
        assertEquals(View.VISIBLE, downloads.emptyContainer.getVisibility());
        assertEquals(main.getString(R.string.err_no_songs_found),
                ((TextView) downloads.emptyContainer.findViewById(R.id.tv_empty_msg)).getText().toString());

        FavoriteSongsFragment favourites = openDrawerItem(main, R.id.nav_favourites, R.string.favourites);
        waitFor("the favourites to load", () -> favourites.adapter != null);
        assertEquals(View.GONE, favourites.recyclerView.getVisibility());
        assertEquals(View.VISIBLE, favourites.emptyContainer.getVisibility());
        assertEquals(main.getString(R.string.err_no_songs_found),
                ((TextView) favourites.emptyContainer.findViewById(R.id.tv_empty_msg)).getText().toString());

        RecentSongsFragment recent = openDrawerItem(main, R.id.nav_recent, R.string.recent);
        waitFor("the recent songs to load", () -> recent.adapter != null);
        assertEquals(View.GONE, recent.recyclerView.getVisibility());
        // Recent's empty view is the field emptyView, not emptyContainer as in the other two.
        assertEquals(View.VISIBLE, recent.emptyView.getVisibility());
        assertEquals(main.getString(R.string.err_no_songs_found),
                ((TextView) recent.emptyView.findViewById(R.id.tv_empty_msg)).getText().toString());
    }

    // ---- helpers ----

    static Song song(int id, String title) {
        // URLs are built on the port of AppTestBase's server at the loopback address, so audio and
        // image loads go there.
        String base = "http://127.0.0.1:" + server.port();
        Song song = new Song();
        song.songId = id;
        song.albumId = String.valueOf(id);
        song.title = title;
        song.album = "Album " + id;
        song.singer = "Singer " + id;
        // The web URL, which download replaces with a local file path.
        song.fileUrl = base + "/media/audio/" + id + ".wav";
        song.views = "37";
        song.downloads = "53";
        song.duration = "00:02";
        song.size = "32100";
        song.albumImage = base + "/media/image/album" + id + ".png";
        song.singerImage = base + "/media/image/singer" + id + ".png";
        // Left empty, so any description read back comes from the app.
        song.description = "";
        return song;
    }

    static MainActivity startMain() {
        // setup() takes the activity through create, start and resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The storage permission request MainActivity makes on start is not part of these lists.
        while (shadowOf(main).getNextStartedActivity() != null) ;
        return main;
    }

    /** Stores the songs as favourites the way the user does: the full player's heart, each song playing in turn. */
    static void tapHeart(MainActivity main, Song... songs) {
        // Each song in turn becomes the playing one, so favButton acts on it. A song that is
        // already a favourite would be removed, as favouritesRequeueAfterAReload shows.
        AppState.playlist.clear();
        AppState.playlist.addAll(List.of(songs));
        for (int i = 0; i < songs.length; i++) {
            AppState.currentIndex = i;
            main.favButton.performClick();
        }
        // The queue is emptied and the index reset, so no test starts with songs queued by this
        // seeding.
        AppState.playlist.clear();
        AppState.currentIndex = 0;
    }

    /** Stores the songs as recent the way the player does when each one starts: its RecentSaveTask. */
    static void playedInOrder(Song... songs) {
        // The service instance is needed because RecentSaveTask is an inner class, created with
        // service.new.
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        AppState.playlist.clear();
        AppState.playlist.addAll(List.of(songs));
        for (int i = 0; i < songs.length; i++) {
            AppState.currentIndex = i;
            // doInBackground is called directly, so the save runs at once on the test thread and
            // no executor is used.
            service.new RecentSaveTask().doInBackground();
        }
        AppState.playlist.clear();
        AppState.currentIndex = 0;
    }

    /** Records a finished download as the downloader's callback does; with a file at the local path or not. */
    static Song download(Context context, Song song, boolean fileExists) throws IOException {
        // The file lives in the app's files directory as song<id>.wav; the Download-tab tests
        // delete that same name.
        File file = new File(context.getFilesDir(), "song" + song.songId + ".wav");
        if (fileExists) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Three bytes are written only so that the file exists.
                out.write(new byte[]{1, 2, 3});
            }
        }
        // This changes the caller's Song too, and the returned song's fileUrl is the local path.
        song.fileUrl = file.getPath();
        new NetworkChecker(context).onDownloadCompleted(song);
        return song;
    }

    /** Selects the dashboard's Download tab. */
    static OnlineSongsFragment downloadTab(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // Tab 4 matches pager position 4 in the fragment tag below.
        tabs.getTabAt(4).select();
        shadowOf(Looper.getMainLooper()).idle();
        return (OnlineSongsFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":4");
    }

    /**
     * The caller's target type picks T. A wrong type fails with ClassCastException at the caller's
     * assignment, not here.
     */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T openDrawerItem(MainActivity main, int itemId, int titleId) {
        MenuItem item = main.navigationView.getMenu().findItem(itemId);
        main.onNavigationItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
        // Drawer fragments are looked up by their title string used as a tag.
        return (T) main.getSupportFragmentManager().findFragmentByTag(main.getString(titleId));
    }

    static void search(SearchView searchView, String query, boolean submit) {
        assertNotNull("the search box", searchView);
        // The box is expanded first so that a query can be set on it.
        searchView.setIconified(false);
        // With submit true, the submit callback runs as well as the text-change one.
        searchView.setQuery(query, submit);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pull to refresh: calls the listener the screen gave the SwipeRefreshLayout. (A pull gesture
     * calls it when the spinner's view animation ends, which Robolectric's legacy graphics never
     * draws; the layout keeps the listener in a private field.)
     */
    static void pullToRefresh(SwipeRefreshLayout layout) {
        try {
            // If the field is renamed, the lookup fails and becomes an AssertionError.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Idling runs the main-thread work that the listener posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the second row once the refresh has started and before its reload has run; then lets it finish. */
    static void tapDuringRefresh(RecyclerView list, SwipeRefreshLayout refresh) {
        layOut(list);
        View row = list.getChildAt(1);
        // The title is read before the refresh, so the check below does not depend on the row
        // being rebound.
        String title = ((TextView) row.findViewById(R.id.tv_songlist_name)).getText().toString();
        RecyclerView.Adapter<?> before = list.getAdapter();
        List<Runnable> held = new ArrayList<>();
        // Any AsyncTask the refresh starts has its background work put in this list, so the reload
        // cannot finish before the tap.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        pullToRefresh(refresh);
        // Ten milliseconds of main-thread time let the refresh start its task without running it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // Null ends the override, so tasks started later run as usual.
        ShadowPausedAsyncTask.overrideExecutor(null);
        row.findViewById(R.id.item_container).performClick();
        // The played song must be the row the user saw, not one from the reload.
        assertEquals(title, AppState.playlist.get(AppState.currentIndex).title);
        // The held background work runs here on the test thread, letting the reload complete.
        held.forEach(Runnable::run);
        waitFor("the refresh to reload", () -> list.getAdapter() != before);
    }


    /** Types the name into the add button's dialog and taps its add button; returns the dialog. */
    static Dialog addPlaylist(PlaylistFragment fragment, String name) {
        fragment.addButton.performClick();
        // The add button's dialog is the latest one shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_addplay)).setText(name);
        dialog.findViewById(R.id.button_addplay_add).performClick();
        return dialog;
    }

    /** Stores the song in the named playlist as the row menu's "Add to playlist" does: its dialog, the row tapped. */
    static void addToPlaylist(Context context, Song song, String playlist) {
        // This opens the chooser dialog used below. The named playlist must be listed; otherwise
        // indexOf gives -1 and the tap fails.
        new NetworkChecker(context).addToPlaylist(song);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView choices = find(dialog.getWindow().getDecorView(), RecyclerView.class);
        layOut(choices);
        int row = texts(choices, R.id.textView_playlist_dialog).indexOf(playlist);
        choices.getChildAt(row).findViewById(R.id.textView_playlist_dialog).performClick();
    }

    /** Taps the item of the open popup menu with this title. */
    static void choosePopupItem(String title) {
        // The popup menu shows as the application's latest PopupWindow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("an open popup menu", popup);
        ListView list = find(popup.getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((MenuItem) list.getAdapter().getItem(i)).getTitle()))) {
                // The item's position is passed as both position and id; the view argument is
                // null.
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    /**
     * A depth-first search that returns the root itself or the first matching descendant in child
     * order, and null when none matches.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static int count(String table, String where, String... args) {
        try (Cursor rows = MusicDatabase.getInstance(RuntimeEnvironment.getApplication()).database
                .query(table, null, where, where == null ? null : args, null, null, null)) {
            return rows.getCount();
        }
    }

    static void layOut(RecyclerView list) {
        // Pending adapter updates run before measuring, so the layout shows the current data.
        shadowOf(Looper.getMainLooper()).idle();
        // An exact 1080 by 4000 layout makes the RecyclerView create child views. Only rows that
        // fit within that height become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    static List<String> texts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        // Only attached children are read, in order; this equals adapter order because the list is
        // at its top.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    static List<String> tileTitles(RecyclerView grid) {
        layOut(grid);
        return texts(grid, R.id.tv_myplaylist);
    }

    static Bitmap shownBitmap(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Null when the view shows no bitmap yet, which keeps the collage wait going.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /**
     * The image Picasso holds for the url: once a view has loaded it, the one in its memory cache.
     * (Picasso's synchronous get() may not run on the main thread.)
     */
    static Bitmap loadedBitmap(String url) {
        // One throwaway thread runs the blocking load; the main thread waits on its result and the
        // thread is shut down afterwards.
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            return thread.submit(() -> Picasso.get().load(url).get()).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            thread.shutdown();
        }
    }

    static List<String> rowTitles(RecyclerView list) {
        layOut(list);
        return texts(list, R.id.tv_songlist_name);
    }

    static void tapRow(RecyclerView list, int row) {
        layOut(list);
        // Row is an index into the attached children, the same as the adapter position since the
        // layout starts at the top.
        list.getChildAt(row).findViewById(R.id.item_container).performClick();
    }

    static void assertPlayStarted() {
        // getNextStartedService takes the intent from the queue, so each call checks one new
        // start.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("a started service", started);
        assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
        // The action string PlayerService must get for a row tap that starts playback.
        assertEquals("action.ACTION_PLAY", started.getAction());
    }

    static List<String> titles(List<Song> songs) {
        // Titles keep the list's order, so assertions check the order as well as the contents.
        List<String> titles = new ArrayList<>();
        for (Song song : songs) titles.add(song.title);
        return titles;
    }
}
