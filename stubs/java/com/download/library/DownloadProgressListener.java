/*
 * Stand-in for the song downloader library (package com.download.library), which no package
 * registry serves. Written from the app's calls to it (Song, SongAdapter, NetworkChecker) and
 * holding only what they use; it is not the library's code.
 */
package com.download.library;

/**
 * Told on the main thread as bytes arrive, while the task's {@link DownloadTask#reportProgress} is
 * on. total is -1 while the length is unknown.
 */
public interface DownloadProgressListener {

    void onProgress(String url, long loaded, long total);
}
