/*
 * Stand-in for the song downloader library (package com.download.library), which no package
 * registry serves. Written from the app's calls to it (Song, SongAdapter, NetworkChecker) and
 * holding only what they use; it is not the library's code.
 */
package com.download.library;

import android.util.Log;

/**
 * The downloader's log, written to logcat while {@link #enabled} is on.
 */
public final class DownloadLogger {

    public static volatile boolean enabled = true;

    private DownloadLogger() {
    }

    public static void i(String tag, String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (enabled) {
            Log.w(tag, message);
        }
    }
}
