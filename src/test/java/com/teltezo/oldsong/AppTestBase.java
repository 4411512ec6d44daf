/*
 * Base class for the Robolectric tests. Before each test it points AppState at one songs API
 * server, started lazily for the test class, and clears the static state the app keeps across
 * screens. After each test it waits for background loads and posted main-thread work to finish,
 * then closes leftover windows. The server is stopped at the end of the class. waitFor, frames and
 * shownRow step the paused main looper forward so that timed work, animations and list layouts
 * happen inside a test.
 */
package com.teltezo.oldsong;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import com.download.library.DownloadManager;

import app.data.AppState;
import app.data.MusicDatabase;
import songsapi.SongsApiServer;

/** Runs each test against the songs API stand-in, with the app's shared state reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Shared by every test of one class and reused between them; stopServer clears it so that the
     * next class starts its own.
     */
    static SongsApiServer server;

    @Before
    public void resetAppState() throws IOException {
        // Started only on the first test of a class, with data read from stubs/api/data. The base
        // URL is asked from the server rather than built, so whatever port it ends up on is used.
        if (server == null) server = SongsApiServer.start(0, Paths.get("stubs", "api", "data"));
        AppState.apiBaseUrl = server.baseUrl();
        // The app's singletons and static fields survive between tests in one JVM, so each is
        // reset here. Otherwise a test would see the previous test's playlist, player, downloads
        // or database.
        MusicDatabase.instance = null;
        MainActivity.instance = null;
        AppState.playlist.clear();
        AppState.favorites.clear();
        AppState.downloads.clear();
        AppState.currentIndex = 0;
        AppState.currentPlaylistId = "";
        AppState.shouldReloadPlaylist = true;
        AppState.repeatEnabled = false;
        AppState.shuffleEnabled = false;
        AppState.playbackStarted = false;
        AppState.playCount = 0;
        PlayerService.player = null;
        PlayerService.instance = null;
        DownloadManager.instance = null;
        // Sticky events left by an earlier test would otherwise be delivered to new subscribers in
        // this one.
        EventBus.getDefault().removeAllStickyEvents();
        // Robolectric does not install the manifest's content providers: the host's part.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Nothing of a test acts in the next: its loads answer before it ends, and its windows close. */
    @After
    public void endTheTestsWork() {
        // The cast relies on AsyncTask's shared executor being a ThreadPoolExecutor, whose active
        // count and queue tell whether a load is still running or waiting to run.
        ThreadPoolExecutor loads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The main looper must be idle too, because a finished background load still posts its
        // result there.
        waitFor("the loads to answer", () -> loads.getActiveCount() == 0 && loads.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle());
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // Passing true removes each view at once instead of posting the removal, so no dialog or
        // popup survives into the next test.
        for (View window : windows.getWindowViews()) windows.removeView(window, true);
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    /** Runs the main looper (its clock moving on) until the condition holds, for at most 10 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The 10 s limit is wall-clock time, while each pass moves the looper's clock 50 ms and
        // sleeps 10 ms. For example, a condition met after 2 s of looper time takes about 40
        // passes.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The short real sleep gives background threads time to post their results.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs whatever the last step made due at the current looper time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric draws no frames, so what moves from frame to frame (the drawer's and the player
     * panel's slides, the refresh spinner's animation) is drawn here, with the clock moving.
     */
    public static void frames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap is as large as the decor view, so each draw covers every child. The 30 passes
        // of 20 ms move the clock 600 ms, which is enough for the slides to end.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            decor.draw(canvas);
        }
    }

    /** The row at position once the list is laid out: an appended page rebinds every row on the next frame. */
    public static RecyclerView.ViewHolder shownRow(RecyclerView list, int position) {
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        while (list.hasPendingAdapterUpdates()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return list.findViewHolderForAdapterPosition(position);
    }
}
