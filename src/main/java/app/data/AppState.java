/*
 * Process-wide mutable state kept in static fields: configuration values, ad and playback flags,
 * and the song queue. The handlers shown read and write these fields directly with no locking;
 * PlaybackListener and SongItemClickListener refill playlist and set currentIndex before starting
 * PlayerService, and MenuItemHandler reads playlist.get(currentIndex). Static fields are not part
 * of Java serialization, so implementing Serializable carries none of this state.
 */
package app.data;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.model.Song;

public class AppState implements Serializable {

    public static Context appContext;
    public static int databaseVersion = 47;
    public static String databaseName = "khmersongmusicbox.db";
    public static String appName = "khmersongmusicbox";
    public static String appVersion = "1";
    public static String apiBaseUrl = "https://songs.example/api/v10";

    public static Boolean adsEnabled = false;
    public static Boolean adsShown = false;
    public static Boolean adsLoaded = false;
    public static Boolean adsPaused = false;

    /**
     * Index of the current song in playlist, 0 by default; readers such as MenuItemHandler call
     * playlist.get with it, so it must stay below playlist.size() whenever playlist has songs.
     */
    public static int currentIndex;
    public static Boolean isPlayerActive = false;
    public static String playbackStatus = "0";

    public static Boolean shouldReloadPlaylist = true;
    public static int timeoutMillis = 35000;
    public static int retryCount = 0;
    /**
     * Unlike favorites and downloads this is not final, but the handlers shown clear and refill
     * the same list in place rather than reassigning it.
     */
    public static List<Song> playlist = new ArrayList<>();
    public static final List<Song> favorites = new ArrayList<>();
    public static final List<Song> downloads = new ArrayList<>();

    /**
     * Empty until SongItemClickListener stores a screen name here, which it then compares with the
     * current screen to decide whether to rebuild playlist.
     */
    public static String currentPlaylistId = "";

    public static int maxColumns = 6;

    /**
     * Starts true, so the first interstitial that loads is shown at once. InterstitialListener
     * then clears it.
     */
    public static boolean showInterstitialOnLoad = true;
    public static Boolean isPremium = true;
    public static Boolean isOffline = true;

    /** The activity that is in front, which PlayerService updates. */
    public static android.app.Activity activity;
    /** An interstitial that is loaded shows on every adInterval-th song change. */
    public static int adInterval = 3;
    public static int playCount = 0;
    public static Boolean downloadEnabled = true;
    public static Boolean progressEnabled = true;
    public static Boolean reportEnabled = true;
    public static long rotationDuration = 10000;
    /**
     * Generated once when the class is initialized, so it holds for the life of the process and
     * differs on each launch.
     */
    public static String instanceId = java.util.UUID.randomUUID().toString();
    public static boolean repeatEnabled = false;
    public static boolean shuffleEnabled = false;
    public static boolean playbackStarted = false;

}
