/*
 * Stand-in for the song downloader library (package com.download.library), which no package
 * registry serves. Written from the app's calls to it (Song, SongAdapter, NetworkChecker) and
 * holding only what they use; it is not the library's code.
 */
package com.download.library;

import android.net.Uri;

/**
 * All three listeners in one object with empty bodies, so a caller overrides only what it needs and
 * sets the same object as the task's result, progress and status listener.
 */
public class DownloadListenerAdapter implements DownloadListener, DownloadProgressListener, DownloadStatusListener {

    @Override
    public boolean onResult(Throwable error, Uri uri, String url, DownloadTask task) {
        return false;
    }

    @Override
    public void onProgress(String url, long loaded, long total) {
    }

    @Override
    public void onStatusChanged(DownloadTask task, int status) {
    }
}
