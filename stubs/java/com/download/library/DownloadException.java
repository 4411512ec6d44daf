/*
 * Stand-in for the song downloader library (package com.download.library), which no package
 * registry serves. Written from the app's calls to it (Song, SongAdapter, NetworkChecker) and
 * holding only what they use; it is not the library's code.
 */
package com.download.library;

/**
 * The error a failed download hands to {@link DownloadListener#onResult}; its message says what went
 * wrong in words a user can read.
 */
public class DownloadException extends Exception {

    public DownloadException(String message) {
        super(message);
    }

    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
