/*
 * Drives playback end to end under Robolectric: each test starts MainActivity, taps a song row,
 * control, media key or notification action, then hands the intents the app started to one
 * PlayerService by hand, since Robolectric only records started services and does not run them.
 * Activity and service share state through the static AppState fields and PlayerService.player, so
 * tests wait on those and then check the activity's views, the service's foreground notification,
 * the database and the test server. The usual order is startMain, a tap, deliver, then waitReady
 * before any assertion about what plays. The fields hold one activity and one service per test.
 */
package com.teltezo.oldsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.Player;
import com.sun.net.httpserver.HttpServer;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import app.data.AppState;
import app.data.MusicDatabase;
import app.model.Song;
import app.ui.SongListFragment;

/** Playback through PlayerService, with the mini and full player of BaseActivity. */
public class PlaybackTest extends AppTestBase {

    Application app;
    ActivityController<MainActivity> mainController;
    MainActivity main;
    ServiceController<PlayerService> serviceController;
    PlayerService service;
    /**
     * Incremented for every delivered intent, starting at 1, so each onStartCommand call gets a
     * distinct start id, as the system would give.
     */
    int startId = 1;

    @Before
    public void pauseChoreographer() {
        // The spinning artwork would otherwise move the clock on with every frame.
        ShadowChoreographer.setPaused(true);
        // Cached for system services and for the queues of started and stopped services that
        // deliver and assertStopped read.
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // After a stop, PlayerService.player is null (assertStopped checks it), so the destroy is
        // skipped for those tests; it also stays null when no intent was ever delivered.
        if (serviceController != null && PlayerService.player != null) serviceController.destroy();
        // Goes through pause, stop and destroy in lifecycle order; when a test builds the activity
        // twice, only the latest controller is held here.
        if (mainController != null) mainController.pause().stop().destroy();
    }

    MainActivity startMain() {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views and tabs exist on return.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        return main;
    }

    SongListFragment newTab() {
        // A one-element array lets the lambda hand back the fragment it finds; if several
        // fragments match, the last one wins.
        SongListFragment[] found = new SongListFragment[1];
        waitFor("the New tab's songs", () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof SongListFragment && "new".equals(f.getArguments().getString("sort"))) {
                    found[0] = (SongListFragment) f;
                }
            }
            // The tab counts as ready only once it is found, has laid-out rows and has finished
            // loading, so a tap never lands on an empty list.
            return found[0] != null && found[0].songList.getChildCount() > 0 && !found[0].loading;
        });
        return found[0];
    }

    void tapRow(SongListFragment list, int position) {
        // The click goes to the row's item_container view rather than the row itself, the view
        // whose click starts the song.
        shownRow(list.songList, position).itemView.findViewById(R.id.item_container).performClick();
    }

    void tap(View view) {
        // performClick runs the listener even on a disabled view, so this check makes the test
        // fail instead of pressing a control the user could not press.
        assertTrue(view.isEnabled());
        view.performClick();
    }

    /** Runs the main looper a moment (past a pending frame, which holds back posted messages). */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Hands each intent the app started for PlayerService to the one service (created on the first). */
    void deliver() {
        // Runs the looper first so any startService call the tap posted has been made before the
        // queue is read.
        settle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(PlayerService.class.getName(), intent.getComponent().getClassName());
            if (serviceController == null) {
                // Only the first intent builds and creates the service; create() runs onCreate
                // alone, so that intent still goes through onStartCommand below.
                serviceController = Robolectric.buildService(PlayerService.class, intent).create();
                service = serviceController.get();
            }
            service.onStartCommand(intent, 0, startId++);
        }
    }

    void waitReady() {
        // All four must hold: a player exists, the service has cleared pendingPlay, the player is
        // READY and it is set to play.
        waitFor("the player to be ready", () -> PlayerService.player != null && !service.pendingPlay
                && PlayerService.player.getPlaybackState() == Player.STATE_READY && PlayerService.player.getPlayWhenReady());
    }

    /** Starts MainActivity and plays the New tab's row from a tap. */
    Song playFromNewTab(int position) {
        startMain();
        tapRow(newTab(), position);
        deliver();
        waitReady();
        // After the tap the queue is the New tab's list (the first test asserts this), so the
        // returned song is the tapped row's.
        return AppState.playlist.get(position);
    }

    static int resId(ImageView view) {
        // The drawable's source resource id lets tests compare icons by id rather than by bitmap.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    void assertShows(Song song) {
        assertEquals(song.title, main.minTitleView.getText().toString());
        assertEquals(song.title, main.maxTitleView.getText().toString());
        assertEquals(song.title, main.musicTitleView.getText().toString());
        assertEquals(song.album + " - " + song.singer, main.minArtistView.getText().toString());
        assertEquals(song.album + " - " + song.singer, main.musicArtistView.getText().toString());
        // The counter is one-based: currentIndex 1 in a queue of 15 must read "2/15".
        assertEquals((AppState.currentIndex + 1) + "/" + AppState.playlist.size(), main.songCountView.getText().toString());
        assertEquals(AppState.currentIndex, main.viewPager.getCurrentItem());
    }

    Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 101 is the one the service puts in the foreground (checked in the first test); its
        // actions run Previous, Play or Pause, Next, Close, so index 1 is the toggle and index 3
        // Close.
        return shadowOf(nm).getNotification(101);
    }

    Map<String, String> served(Song song) {
        // Matches the server's string "id" against the song id; get() throws if the server has no
        // such song, failing the test.
        return server.songs.stream().filter(s -> s.get("id").equals(String.valueOf(song.songId))).findFirst().get();
    }

    void mediaKey(int keyCode) {
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName());
        // A key-down event sent to the app's own package; deliver then passes on any service
        // intent the receiver starts.
        app.sendBroadcast(key.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        deliver();
    }

    static ContentValues recentRow(int sid, String title, String url) {
        // Every value but sid is a string; the two-second duration matches the short tracks the
        // tests play through to their end.
        ContentValues row = new ContentValues();
        row.put("sid", sid);
        row.put("album_id", "1");
        row.put("title", title);
        row.put("album", "Golden Voices");
        row.put("singer", "Chan Dara");
        row.put("duration", "00:02");
        row.put("url", url);
        row.put("size", "32100");
        row.put("views", "1");
        row.put("downloads", "1");
        return row;
    }

    @Test
    public void tappingASongRowPlaysItInTheMiniAndFullPlayer() {
        startMain();
        SongListFragment list = newTab();
        // A stray song and another playlist id are put in AppState first, so the tap must replace
        // both.
        Song other = new Song();
        AppState.playlist.add(other);
        AppState.currentPlaylistId = "songByTab-Popular";
        MusicDatabase db = MusicDatabase.getInstance(app);
        Song tapped = list.songs.get(1);
        // 21 rows, the bound, one of them already the tapped song
        for (int i = 0; i < 21; i++) {
            db.database.insert("recent", null, recentRow(i == 10 ? tapped.songId : 1000 + i, "Old " + i, "u"));
        }
        // The server's count before the tap, to check that playing adds exactly one.
        int views = Integer.parseInt(served(tapped).get("view"));

        tapRow(list, 1);
        // These hold before deliver: the tap itself replaces the queue and index, while the
        // service has not started yet.
        assertEquals("songByTab-New", AppState.currentPlaylistId);
        assertEquals(list.songs, AppState.playlist);
        assertEquals(1, AppState.currentIndex);
        deliver();
        // While the stream loads, the loading layer shows and every transport control and the seek
        // bar are off.
        assertEquals(View.VISIBLE, main.loadingLayout.getVisibility());
        for (View control : new View[]{main.musicNextButton, main.musicPreviousButton, main.minNextButton,
                main.minPreviousButton, main.minPlayButton, main.musicSeekBar}) {
            assertFalse(control.isEnabled());
        }

        waitReady();
        assertShows(tapped);
        assertEquals(View.INVISIBLE, main.loadingLayout.getVisibility());
        assertTrue(main.musicNextButton.isEnabled());
        assertEquals(R.drawable.pause, resId(main.musicPlayButton));
        assertEquals(R.mipmap.ic_pause_grey, resId(main.minPlayButton));
        // Pages are tagged by position, so "myview1" is the playing page; its play overlay is
        // hidden.
        View page = main.viewPager.findViewWithTag("myview1");
        assertEquals(View.GONE, page.findViewById(R.id.iv_vp_play).getVisibility());
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(tapped.title, shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        List<String> actions = new ArrayList<>();
        for (Notification.Action action : shown.actions) actions.add(action.title.toString());
        assertEquals(List.of("Previous", "Pause", "Next", "Close"), actions);

        waitFor("the view count", () -> Integer.parseInt(served(tapped).get("view")) == views + 1);
        List<Song> recent = db.getRecentSongs();
        assertEquals(tapped.songId, recent.get(0).songId);
        assertEquals(tapped.title, recent.get(0).title);
        // The tapped song moves to the front without a second copy, the 21 rows shrink to the
        // bound of 20, and sid 1000, the row inserted first, is the one not returned.
        assertEquals(20, recent.size());
        assertEquals(1, recent.stream().filter(s -> s.songId == tapped.songId).count());
        assertTrue(recent.stream().noneMatch(s -> s.songId == 1000));
    }

    @Test
    public void controlsToggleSkipSeekShuffleAndRepeat() {
        playFromNewTab(0);
        // Index of the queue's last song, the target of Previous from the first song.
        int last = AppState.playlist.size() - 1;

        tap(main.musicPlayButton);
        deliver();
        assertFalse(PlayerService.player.getPlayWhenReady());
        assertEquals(R.drawable.play, resId(main.musicPlayButton));
        // The notification's toggle follows the pause.
        assertEquals("Play", notification().actions[1].title.toString());
        // A paused song holds: the clock passes its end and the next one does not start.
        long past = SystemClock.uptimeMillis() + 3000;
        waitFor("3 s of the clock", () -> SystemClock.uptimeMillis() > past);
        assertEquals(0, AppState.currentIndex);
        assertFalse(PlayerService.player.getPlayWhenReady());
        main.musicSeekBar.setProgress(50);
        // setProgress alone does not fire onStopTrackingTouch, so the listener is called directly;
        // progress 50 is expected to seek to 1000 ms.
        shadowOf(main.musicSeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(main.musicSeekBar);
        deliver();
        assertEquals(1000, PlayerService.player.getCurrentPosition());
        tap(main.minPlayButton);
        deliver();
        assertTrue(PlayerService.player.getPlayWhenReady());
        assertEquals(R.drawable.pause, resId(main.musicPlayButton));
        assertEquals("Pause", notification().actions[1].title.toString());

        // Previous from index 0 wraps to the last song, and Next from the last wraps back to 0.
        tap(main.minPreviousButton);
        deliver();
        waitReady();
        assertEquals(last, AppState.currentIndex);
        assertShows(AppState.playlist.get(last));
        tap(main.musicNextButton);
        deliver();
        waitReady();
        assertEquals(0, AppState.currentIndex);
        assertShows(AppState.playlist.get(0));

        // At the track's end the next song plays.
        waitFor("the next song", () -> AppState.currentIndex == 1 && !service.pendingPlay);
        assertShows(AppState.playlist.get(1));

        int grey = ContextCompat.getColor(main, R.color.grey), primary = ContextCompat.getColor(main, R.color.colorPrimary);
        tap(main.shuffleButton);
        assertTrue(AppState.shuffleEnabled);
        // Shuffle is tinted with the primary colour when on and grey when off, both with SRC_ATOP.
        assertEquals(new PorterDuffColorFilter(primary, PorterDuff.Mode.SRC_ATOP), main.shuffleButton.getColorFilter());
        tap(main.shuffleButton);
        assertFalse(AppState.shuffleEnabled);
        assertEquals(new PorterDuffColorFilter(grey, PorterDuff.Mode.SRC_ATOP), main.shuffleButton.getColorFilter());
        tap(main.repeatButton);
        assertTrue(AppState.repeatEnabled);
        assertEquals(R.mipmap.ic_repeat_hover, resId(main.repeatButton));

        // With repeat, the same song plays again.
        int plays = AppState.playCount;
        waitFor("the song to repeat", () -> AppState.playCount > plays);
        waitReady();
        assertEquals(1, AppState.currentIndex);
        // A position under 1000 ms shows the song began again rather than carrying on.
        assertTrue(PlayerService.player.getCurrentPosition() < 1000);

        tap(main.repeatButton);
        assertFalse(AppState.repeatEnabled);
        assertEquals(R.mipmap.ic_repeat, resId(main.repeatButton));
        // Repeat is now off and shuffle on, so the song's end picks another song.
        tap(main.shuffleButton);
        // With shuffle, a song picked at random plays.
        int shuffled = AppState.playCount;
        waitFor("a shuffled song", () -> AppState.playCount > shuffled);
        waitReady();
        // The pick is random, so only the range and the shown details are checked.
        assertTrue(AppState.currentIndex >= 0 && AppState.currentIndex <= last);
        assertShows(AppState.playlist.get(AppState.currentIndex));
    }

    /** The song's art answers only after the pause: the notification posted with it still offers Play. */
    @Test
    public void artThatAnswersAfterAPauseKeepsPlayInTheNotification() throws Exception {
        // Holds the art server's answer until the test has paused playback.
        CountDownLatch pausedFirst = new CountDownLatch(1);
        // Loopback address and port 0, so the system picks a free port for the art server.
        HttpServer art = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        art.createContext("/", exchange -> {
            try {
                pausedFirst.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // 404 with length -1 sends no body: the art request fails after the wait.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        art.start();
        try {
            startMain();
            SongListFragment list = newTab();
            Song song = list.songs.get(0);
            // Points the song's art at the waiting server before the tap.
            song.albumImage = "http://localhost:" + art.getAddress().getPort() + "/art.png";
            tapRow(list, 0);
            deliver();
            waitReady();
            tap(main.musicPlayButton);
            deliver();
            assertEquals("Play", notification().actions[1].title.toString());

            // Releases the art request now that the notification already shows Play.
            pausedFirst.countDown();
            // the task posts the notification with the art, then saves the song as recent
            waitFor("the recent song", () -> MusicDatabase.getInstance(app).getRecentSongs().contains(song));
            assertFalse(PlayerService.player.getPlayWhenReady());
            assertEquals("Play", notification().actions[1].title.toString());
        } finally {
            // Counting down again frees the handler thread if an assertion failed first; on a
            // latch already at zero it does nothing.
            pausedFirst.countDown();
            art.stop(0);
        }
    }

    @Test
    public void aRowTappedFromALongerQueueResizesTheArtworkPager() {
        playFromNewTab(0);
        // The panel is expanded and collapsed with frames run in between, before the queue grows.
        main.slidingLayout.setPanelState(PanelState.EXPANDED);
        frames(main);
        main.slidingLayout.setPanelState(PanelState.COLLAPSED);
        frames(main);
        SongListFragment list = newTab();
        // A large scroll reaches the list's end so further pages load, until 15 songs are held.
        list.songList.scrollBy(0, 100_000);
        waitFor("page 3", () -> list.songs.size() == 15 && !list.loading);
        // Scrolls row 14 into view so it is bound before tapRow looks it up.
        list.songList.scrollToPosition(14);
        tapRow(list, 14);
        frames(main);
        deliver();
        waitReady();
        assertShows(AppState.playlist.get(14));
        // The counter must reflect the new 15-song queue, not the earlier one.
        assertEquals("15/15", main.songCountView.getText().toString());
    }

    /** On a one-song queue, Next and the song's end play it again from its start; a tap on its row carries on. */
    @Test
    public void nextAndTheEndOfAOneSongQueuePlayItAgain() {
        startMain();
        SongListFragment list = newTab();
        MenuItem search = main.toolbar.getMenu().findItem(R.id.menu_search_home);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("sky song 10", false);
        waitFor("the one match", () -> !list.loading && list.songs.size() == 1 && list.songs.get(0).title.equals("Sky Song 10"));
        tapRow(list, 0);
        deliver();
        waitReady();
        waitFor("a second of the song", () -> PlayerService.player.getCurrentPosition() >= 1000);
        // Tapping the row already playing does not restart it: the position stays past a second.
        tapRow(list, 0);
        deliver();
        assertTrue(PlayerService.player.getCurrentPosition() >= 1000);

        int plays = AppState.playCount;
        // The song's end starts it again, seen as a rise in playCount.
        waitFor("the song's end", () -> AppState.playCount > plays);
        waitReady();
        waitFor("a second of the song", () -> PlayerService.player.getCurrentPosition() >= 1000);
        // Next on a one-song queue restarts the song, with the controls enabled and no loading
        // layer.
        tap(main.musicNextButton);
        deliver();
        waitReady();
        assertTrue(PlayerService.player.getCurrentPosition() < 1000);
        assertEquals(View.INVISIBLE, main.loadingLayout.getVisibility());
        for (View control : new View[]{main.musicNextButton, main.minNextButton, main.minPreviousButton, main.minPlayButton}) {
            assertTrue(control.isEnabled());
        }
        assertShows(list.songs.get(0));
    }

    @Test
    public void mediaKeysActOnTheServiceAndStopEndsIt() {
        playFromNewTab(1);

        // PLAY_PAUSE toggles twice; NEXT moves from index 1 to 2 and PREVIOUS back to 1.
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(PlayerService.player.getPlayWhenReady());
        assertEquals(R.drawable.play, resId(main.musicPlayButton));
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(PlayerService.player.getPlayWhenReady());
        mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        waitReady();
        assertShows(AppState.playlist.get(2));
        mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        waitReady();
        assertShows(AppState.playlist.get(1));

        // STOP must end playback and the service, as assertStopped checks.
        mediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
        assertStopped();
    }

    @Test
    public void theNotificationsCloseStopsPlayback() throws PendingIntent.CanceledException {
        playFromNewTab(0);
        Notification.Action close = notification().actions[3];
        assertEquals("Close", close.title.toString());
        // Sends the Close action's PendingIntent; deliver then hands any resulting service intent
        // on.
        close.actionIntent.send();
        deliver();
        assertStopped();
    }

    void assertStopped() {
        // Player released, the started flag cleared, the play icon back, foreground dropped, and a
        // stopService for PlayerService recorded; a missing stop gives null and fails the test.
        assertNull(PlayerService.player);
        assertFalse(AppState.playbackStarted);
        assertEquals(R.drawable.play, resId(main.musicPlayButton));
        assertTrue(shadowOf(service).isForegroundStopped());
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(PlayerService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void swipingTheArtworkShowsThatPageAndItsPlayButtonPlaysIt() {
        playFromNewTab(0);
        // Swiping changes the shown title and counter ("3/N") but not currentIndex, which stays 0
        // until the page's play button is tapped.
        main.viewPager.setCurrentItem(2);
        Song third = AppState.playlist.get(2);
        assertEquals(third.title, main.musicTitleView.getText().toString());
        assertEquals("3/" + AppState.playlist.size(), main.songCountView.getText().toString());
        View play = main.viewPager.findViewWithTag("myview2").findViewById(R.id.iv_vp_play);
        assertEquals(View.VISIBLE, play.getVisibility());

        // Offline, the tap only tells so: the playing song stays the current one.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The live network is kept so it can be put back after the offline tap.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the app treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(play);
        assertEquals(main.getString(R.string.err_internet_not_conn), ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppState.currentIndex);
        shadowOf(cm).setActiveNetworkInfo(network);
        tap(play);
        deliver();
        waitReady();
        // Once back online, the page's button makes that song current and hides its own overlay.
        assertEquals(2, AppState.currentIndex);
        assertShows(third);
        assertEquals(View.GONE, play.getVisibility());
    }

    @Test
    public void theHeartAddsAndRemovesTheFavourite() {
        Song song = playFromNewTab(1);
        MusicDatabase db = MusicDatabase.getInstance(app);

        tap(main.favButton);
        // Each tap changes the database, AppState.favorites, the toast and the heart icon
        // together.
        assertTrue(db.isFavorite(song.songId));
        assertTrue(AppState.favorites.contains(song));
        assertEquals(main.getString(R.string.added_fav), ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.ic_fav_hover, resId(main.favButton));

        tap(main.favButton);
        assertFalse(db.isFavorite(song.songId));
        assertFalse(AppState.favorites.contains(song));
        assertEquals(main.getString(R.string.removed_fav), ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.ic_fav, resId(main.favButton));
    }

    @Test
    public void headphonesAudioFocusAndARingingPhonePause() {
        playFromNewTab(0);

        // Unplugged headphones arrive as the noisy broadcast; settle lets the receiver run.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        settle();
        assertFalse(PlayerService.player.getPlayWhenReady());
        assertEquals(R.drawable.play, resId(main.musicPlayButton));

        tap(main.musicPlayButton);
        deliver();
        assertTrue(PlayerService.player.getPlayWhenReady());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The shadow keeps the app's last focus request, so its listener can be told focus is
        // lost.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(PlayerService.player.getPlayWhenReady());

        tap(main.musicPlayButton);
        deliver();
        assertTrue(PlayerService.player.getPlayWhenReady());
        // A ringing call arrives as a phone-state broadcast and also pauses, with the notification
        // showing Play.
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        settle();
        assertFalse(PlayerService.player.getPlayWhenReady());
        assertEquals(R.drawable.play, resId(main.musicPlayButton));
        assertEquals("Play", notification().actions[1].title.toString());
    }

    @Test
    public void playChecksTheQueueTheConnectionAndTheStream() {
        startMain();
        // With nothing queued, Play only shows a toast.
        tap(main.musicPlayButton);
        assertEquals(main.getString(R.string.err_no_songs_selected), ShadowToast.getTextOfLatestToast());
        // The first activity is destroyed so the next one reads the recent row inserted below.
        mainController.pause().stop().destroy();

        // The queue comes from the recent songs; the stream is missing on the server.
        MusicDatabase.getInstance(app).database.insert("recent", null,
                recentRow(7, "Lost Song", server.baseUrl().replace("/api/v10", "") + "/media/missing.wav"));
        startMain();
        assertEquals("Lost Song", AppState.playlist.get(0).title);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(main.musicPlayButton);
        assertEquals(main.getString(R.string.err_internet_not_conn), ShadowToast.getTextOfLatestToast());
        // Offline, Play shows a toast and starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(cm).setActiveNetworkInfo(network);
        tap(main.musicPlayButton);
        deliver();
        assertEquals(View.VISIBLE, main.loadingLayout.getVisibility());
        // The failed stream hides the loading layer and leaves the player paused with both play
        // icons shown.
        waitFor("the stream to fail", () -> main.loadingLayout.getVisibility() == View.INVISIBLE);
        assertFalse(PlayerService.player.getPlayWhenReady());
        assertEquals(R.drawable.play, resId(main.musicPlayButton));
        assertEquals(R.mipmap.ic_play_grey, resId(main.minPlayButton));
    }

    @Test
    public void shuffleOverOneSongPlaysItAgain() {
        String base = server.baseUrl().replace("/api/v10", "");
        MusicDatabase.getInstance(app).database.insert("recent", null, recentRow(1, "Moon Song 1", base + "/media/audio/1.wav"));
        startMain();
        // Shuffle is on before Play, with one song in the queue from the recent table.
        tap(main.shuffleButton);
        tap(main.musicPlayButton);
        deliver();
        waitReady();
        int plays = AppState.playCount;
        waitFor("the song to play again", () -> AppState.playCount > plays);
        waitReady();
        // Shuffle over one song can only pick it again: index 0, restarted from the top.
        assertEquals(0, AppState.currentIndex);
        assertTrue(PlayerService.player.getCurrentPosition() < 1000);
    }
}
