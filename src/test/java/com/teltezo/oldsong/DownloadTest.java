/*
 * Drives the download feature end to end under Robolectric against the inherited test server. Each
 * test starts MainActivity, waits for a song tab to fill, then taps rows and checks the Song's
 * DownloadStatus, the row's icon and progress bar, the download table in MusicDatabase,
 * AppState.downloads and the server's download counter. Taps go through tap, which first moves the
 * clock 600 ms because the download button ignores taps within 500 ms. The server's audioGate
 * semaphore lets a test meter how much of the clip is sent. seedDownload records a finished
 * download without the UI, for the delete and offline tests.
 */
package com.teltezo.oldsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.download.library.DownloadManager;
import com.download.library.DownloadStatus;
import com.google.android.exoplayer2.Player;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import app.core.data.LocalFileDataSource;
import app.data.AppState;
import app.data.MusicDatabase;
import app.data.NetworkChecker;
import app.model.Song;
import app.ui.OnlineSongsFragment;
import app.ui.SongListFragment;
import app.ui.adapter.SongAdapter;

/** Downloading a song through the downloader stand-in, deleting it, and playing it offline. */
public class DownloadTest extends AppTestBase {

    /**
     * 44 header bytes plus 2 s × 8000 samples × 2 bytes, so 32044 bytes; a finished download must
     * be exactly this long.
     */
    static final int CLIP_BYTES = 44 + 8000 * 2 * 2; // the stand-in's 2-second 8 kHz 16-bit WAV

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by newList or directly by a test; answerPermissionDialog and the assertions on strings
     * read it, so one of those must run first.
     */
    MainActivity main;

    @After
    public void openTheGateAndStopThePlayer() {
        // Releases the static player a playback test left, so the next test does not inherit it.
        if (PlayerService.player != null) PlayerService.player.release();
        // The field is cleared before the permits are released, so later tests that set no gate
        // are not throttled and any transfer still blocked on this one can finish.
        Semaphore gate = server.audioGate;
        server.audioGate = null;
        if (gate != null) gate.release(1000);
    }

    // ---- what the user does ----

    /** The row's button downloads the clip, pauses, resumes, and the row ends as downloaded. */
    @Test
    public void rowButtonDownloadsPausesAndResumes() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A gate with no permits holds the server's audio response, so the download stays in
        // progress until the test releases bytes.
        Semaphore gate = new Semaphore(0);
        server.audioGate = gate;
        SongListFragment list = newList();
        Song song = list.songs.get(0);
        // Read before the download so the last check can expect exactly one more.
        int countBefore = serverDownloads(song.songId);

        tap(row(list, 0).downloadButton);
        assertEquals(DownloadStatus.DOWNLOADING, song.getStatus());
        // performClick without idling lands inside the 500 ms window, so the button must not
        // toggle this download to paused.
        row(list, 0).downloadButton.performClick(); // within 500 ms: ignored
        assertEquals(DownloadStatus.DOWNLOADING, song.getStatus());
        gate.release(2); // 8 KB of the clip
        // 8192 of 32044 bytes is about 25.6 percent, which the bar must show as 25 for this wait
        // to end.
        waitFor("a quarter of the clip", () -> row(list, 0).downloadProgress.getProgress() == 25);

        // A tap on a downloading row pauses it.
        tap(row(list, 0).downloadButton);
        assertEquals(DownloadStatus.PAUSED, song.getStatus());
        gate.release(1000); // the server may send the rest: the paused transfer takes no more
        waitFor("the paused transfer to stop", () -> song.loaded > 8192);
        // Gives late work on both the main looper and the transfer's thread time to run, so a
        // completion the pause failed to stop would show in the checks below.
        idle(300);
        assertEquals(DownloadStatus.PAUSED, song.getStatus());
        assertTrue(row(list, 0).downloadProgress.getProgress() < 100);
        // Nothing is recorded in the download table while the transfer is paused.
        assertNull(downloadRowUrl(song.songId));

        // The third tap resumes the same download.
        tap(row(list, 0).downloadButton);
        waitFor("the done icon", () -> iconOf(row(list, 0).downloadButton) == R.drawable.ic_download_done);
        assertEquals(DownloadStatus.DONE, song.getStatus());
        assertEquals(100, row(list, 0).downloadProgress.getProgress());
        File file = new File(song.fileUrl);
        // The file lands in the app's external Downloads directory as the song id plus .wav, and
        // fileUrl now holds that local path instead of the server address.
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), song.songId + ".wav"), file);
        assertEquals(CLIP_BYTES, file.length());
        assertEquals(file.getPath(), downloadRowUrl(song.songId));
        assertTrue(AppState.downloads.contains(song));
        // The server's count may lag behind the done icon, so this waits rather than asserting at
        // once.
        waitFor("the stand-in to count the download", () -> serverDownloads(song.songId) == countBefore + 1);
    }

    /** "Download" in a row's menu starts the same download. */
    @Test
    public void menuDownloadDownloadsTheSong() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SongListFragment list = newList();
        Song song = list.songs.get(1);

        // The option button opens a popup menu; clickMenuItem picks the item by its title text.
        row(list, 1).optionButton.performClick();
        clickMenuItem("Download");
        waitFor("the done icon", () -> iconOf(row(list, 1).downloadButton) == R.drawable.ic_download_done);
        // Both paths, row button and menu, end in the same full-length file and table record.
        assertEquals(CLIP_BYTES, new File(song.fileUrl).length());
        assertEquals(song.fileUrl, downloadRowUrl(song.songId));
        assertTrue(AppState.downloads.contains(song));
    }

    /** The done icon of a row in the Download tab asks to delete; Cancel keeps, Delete removes. */
    @Test
    public void doneIconDeletesTheDownloadAfterAsking() throws IOException {
        // Song 33 is seeded before the activity starts, so the Download tab lists it on its first
        // load.
        File file = seedDownload(33);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        OnlineSongsFragment downloads = downloadTab();
        assertEquals(R.drawable.ic_download_done, iconOf(row(downloads.recyclerView, 0).downloadButton));

        row(downloads.recyclerView, 0).downloadButton.performClick();
        AlertDialog dialog = latestDialog();
        assertEquals(main.getString(R.string.sure_delete), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Cancel must close the dialog and leave both the file and the table row.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        assertTrue(file.exists());
        assertEquals(file.getPath(), downloadRowUrl(33));

        row(downloads.recyclerView, 0).downloadButton.performClick();
        // Delete removes the file and the row, and the row's icon goes back to the plain download
        // icon.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the download icon", () -> iconOf(row(downloads.recyclerView, 0).downloadButton) == R.drawable.ic_download);
        assertFalse(file.exists());
        assertNull(downloadRowUrl(33));
    }

    /**
     * A fetched list shows a downloaded song as downloaded; with no connection, playing it
     * from the Download tab opens its local file and reaches the ready state; saved with no image,
     * the player shows it all the same.
     */
    @Test
    public void downloadedSongPlaysOfflineFromItsFile() throws IOException {
        File file = seedDownload(34);
        // Clears the saved image of every downloaded row, so playback must cope with a null
        // thumbnail.
        MusicDatabase.getInstance(app).database.execSQL("UPDATE download SET thumbnail_image = NULL");
        SongListFragment list = newList();
        // The server's newest list has song 34 at position 2, and the fetched list reports it as
        // downloaded.
        assertEquals(34, list.songs.get(2).songId);
        assertTrue(list.songs.get(2).downloaded);
        assertEquals(R.drawable.ic_download_done, iconOf(row(list, 2).downloadButton));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        OnlineSongsFragment downloads = downloadTab();
        // Tapping the row makes the app start PlayerService; startService hands that intent to a
        // built service.
        row(downloads.recyclerView, 0).itemContainer.performClick();
        // A thread-safe list, because the player listener adds states while waitFor reads them.
        List<Integer> states = new CopyOnWriteArrayList<>();
        PlayerService service = startService(states);
        // Offline, the factory must create the local-file source and the current URL must be the
        // file path, not the server address.
        assertTrue(service.dataSourceFactory.createDataSource() instanceof LocalFileDataSource);
        assertEquals(file.getPath(), service.currentUrl);
        waitFor("the player to be ready", () -> states.contains(Player.STATE_READY));
        assertNull(PlayerService.player.getPlayerError());
        assertTrue(PlayerService.isPlaying());
        assertEquals(1, main.viewPager.getAdapter().getCount());
    }

    // ---- what the code checks ----

    /**
     * Without the storage permission the button starts nothing and asks again (request code 1);
     * a refusal in the permission dialog shows its toast, a grant none.
     */
    @Test
    public void withoutStoragePermissionNothingDownloads() {
        SongListFragment list = newList();
        // answerPermissionDialog reads main, which newList has just set.
        answerPermissionDialog(PackageManager.PERMISSION_DENIED); // MainActivity asks when it starts
        assertEquals(main.getString(R.string.err_cannot_use_features), ShadowToast.getTextOfLatestToast());

        Song song = list.songs.get(0);
        tap(row(list, 0).downloadButton);
        // Without the permission the tap leaves the song NEW and registers nothing with the
        // downloader.
        assertEquals(DownloadStatus.NEW, song.getStatus());
        assertFalse(DownloadManager.getInstance(app).exists(song.fileUrl));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The button asks with request code 1, the same code the start-up request uses.
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // The count is taken before the grant, so an equal count afterwards proves a grant shows
        // no toast.
        int toasts = ShadowToast.shownToastCount();
        answerPermissionDialog(PackageManager.PERMISSION_GRANTED);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /** A download the server refuses shows its message and records nothing; a tap tries again. */
    @Test
    public void failedDownloadShowsItsMessageAndRecordsNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SongListFragment list = newList();
        Song song = list.songs.get(0);
        String audioUrl = song.fileUrl;
        // Points the song at a path the server answers with 404; the real URL is kept to restore
        // later.
        song.fileUrl = "http://127.0.0.1:" + server.port() + "/missing/" + song.songId + ".wav";

        tap(row(list, 0).downloadButton);
        // Waits for both the FAILED status and a toast, so neither arriving first ends the wait
        // early.
        waitFor("the failure", () -> song.getStatus() == DownloadStatus.FAILED && ShadowToast.getLatestToast() != null);
        assertEquals("Download failed: HTTP 404", ShadowToast.getTextOfLatestToast());
        assertNull(downloadRowUrl(song.songId));
        // A failure leaves no table row and nothing in AppState.downloads.
        assertTrue(AppState.downloads.isEmpty());
        assertEquals(R.drawable.ic_download, iconOf(row(list, 0).downloadButton));

        song.fileUrl = audioUrl; // the audio is there again
        // After a failure the next tap starts a fresh download that completes.
        tap(row(list, 0).downloadButton);
        waitFor("the done icon", () -> iconOf(row(list, 0).downloadButton) == R.drawable.ic_download_done);
        assertEquals(song.fileUrl, downloadRowUrl(song.songId));
    }

    // ---- helpers ----
    /** MainActivity's first tab, the newest songs, once its rows are shown. */
    SongListFragment newList() {
        // Builds a new activity on every call and stores it in main.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dashboard's pages live in the activity's fragment manager.
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            // The page whose sort argument is "new" is the newest-songs list.
            if (page instanceof SongListFragment && "new".equals(page.getArguments().getString("sort"))) {
                SongListFragment list = (SongListFragment) page;
                // Page 2 follows page 1 by itself and rebinds the rows: wait for both, so a tap is
                // not taken for a repeat within 500 ms of binding.
                waitFor("the newest songs", () -> list.adapter != null && list.songList.getChildCount() > 2
                        && list.songs.size() >= 10 && !list.loading);
                return list;
            }
        }
        throw new AssertionError("no newest-songs tab");
    }

    OnlineSongsFragment downloadTab() {
        // Returns the first OnlineSongsFragment once its list shows a row; every caller here has a
        // download recorded first, otherwise the wait could not end.
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            if (page instanceof OnlineSongsFragment) {
                OnlineSongsFragment tab = (OnlineSongsFragment) page;
                waitFor("the downloaded songs", () -> tab.adapter != null && tab.recyclerView.getChildCount() > 0);
                return tab;
            }
        }
        throw new AssertionError("no download tab");
    }

    /**
     * The cast assumes the list is bound by SongAdapter.
     */
    static SongAdapter.SongViewHolder row(SongListFragment list, int position) {
        return row(list.songList, position);
    }

    static SongAdapter.SongViewHolder row(RecyclerView view, int position) {
        return (SongAdapter.SongViewHolder) shownRow(view, position);
    }

    /** The download button ignores taps within 500 ms of the last one (or of binding). */
    static void tap(View button) {
        // 600 ms clears the 500 ms window whether the last event was a tap or a bind.
        idle(600);
        button.performClick();
    }

    static void idle(long millis) {
        // Moves the main looper's clock forward and runs what falls due, then sleeps half as long
        // in real time so background work such as transfers can progress, then runs whatever that
        // work posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis / 2);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int iconOf(ImageView view) {
        // Gives the resource id the drawable was created from, so tests compare icons by
        // R.drawable values.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Clicks the item with this title in the popup menu shown last. */
    void clickMenuItem(String title) {
        // Only the latest popup window is searched, so the menu must have been opened just before.
        PopupWindow window = shadowOf(app).getLatestPopupWindow();
        ListView items = findListView(window.getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by their string value; a title not found fails the test instead of
            // clicking nothing.
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                // performItemClick with a null view still fires the list's item listener.
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Depth-first search of the view tree for the first ListView; null when there is none.
     */
    static ListView findListView(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findListView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Answers the system's storage permission dialog that the activity opened first and is still open. */
    void answerPermissionDialog(int result) {
        // The permission request shows up as an activity started for result; taking it removes it
        // from the queue, so each call answers the next request.
        ShadowActivity.IntentForResult dialog = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, dialog.requestCode);
        // These extras carry the permission names and results the framework returns from its
        // permission dialog, so the activity sees this answer as the user's choice.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(main).receiveResult(dialog.intent, Activity.RESULT_OK, answer);
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The url column of the song's download row, or null without one. */
    String downloadRowUrl(int songId) {
        // Queries the download table by sid; a null result means the song is not recorded as
        // downloaded.
        try (Cursor c = MusicDatabase.getInstance(app).database.query("download", new String[]{"url"},
                "sid=?", new String[]{String.valueOf(songId)}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    static int serverDownloads(int songId) {
        // The server keeps counts as strings in its song maps; an unknown id fails the test.
        for (Map<String, String> s : server.songs) {
            if (s.get("id").equals(String.valueOf(songId))) return Integer.parseInt(s.get("download"));
        }
        throw new AssertionError("no song " + songId);
    }

    /**
     * Leaves the song's clip in the app's storage and records it as the app records a finished
     * download (NetworkChecker.onDownloadCompleted).
     */
    File seedDownload(int songId) throws IOException {
        Map<String, String> row = null;
        // Keeps the last map whose id matches.
        for (Map<String, String> s : server.songs) if (s.get("id").equals(String.valueOf(songId))) row = s;
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), songId + ".wav");
        file.getParentFile().mkdirs();
        // Fetches the clip from the server's media path, the same bytes a real download receives.
        try (InputStream in = new URL("http://127.0.0.1:" + server.port() + "/media/audio/" + songId + ".wav").openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Song song = new Song();
        song.songId = songId;
        song.albumId = row.get("album_id");
        song.title = row.get("title");
        song.singer = row.get("singer");
        song.views = row.get("view");
        song.downloads = row.get("download");
        song.duration = row.get("duration");
        song.size = row.get("size");
        song.albumImage = "http://127.0.0.1:" + server.port() + "/media/image/album" + song.albumId + ".png";
        // fileUrl is set to the local path, as a finished download leaves it.
        song.fileUrl = file.getPath();
        // The app's own completion handler writes the record, so the table row and AppState match
        // a real download.
        new NetworkChecker(app).onDownloadCompleted(song);
        return file;
    }

    /**
     * Hands the intent the app started for PlayerService to a created service; the player's states
     * go into states (the 2-second clip passes READY quickly on the moving clock).
     */
    PlayerService startService(List<Integer> states) {
        // Robolectric only records the service start, so the test builds the service from that
        // intent itself.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.class.getName(), intent.getComponent().getClassName());
        PlayerService service = Robolectric.buildService(PlayerService.class, intent).create().get();
        // The listener is added after create sets the static player and before onStartCommand
        // starts playback, so no state change is missed.
        PlayerService.player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                states.add(state);
            }
        });
        service.onStartCommand(intent, 0, 1);
        return service;
    }
}
