/*
 * Stand-in for the song downloader library (package com.download.library), which no package
 * registry serves. Written from the app's calls to it (Song, SongAdapter, NetworkChecker) and
 * holding only what they use; it is not the library's code.
 */
package com.download.library;

/**
 * Told on the main thread each time a task's {@link DownloadStatus} changes.
 */
public interface DownloadStatusListener {

    void onStatusChanged(DownloadTask task, int status);
}
