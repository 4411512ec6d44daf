/*
 * Stand-in for the song downloader library (package com.download.library), which no package
 * registry serves. Written from the app's calls to it (Song, SongAdapter, NetworkChecker) and
 * holding only what they use; it is not the library's code.
 */
package com.download.library;

import android.net.Uri;

/**
 * Told once, on the main thread, when a download ends: with no error and the file's uri when it
 * succeeded, or with the error (a {@link DownloadException}) and no uri when it failed. A pause is
 * not an end.
 */
public interface DownloadListener {

    /**
     * @return true when the listener has dealt with a failure itself, so the downloader does not
     * log it
     */
    boolean onResult(Throwable error, Uri uri, String url, DownloadTask task);
}
