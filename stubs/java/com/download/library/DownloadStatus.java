/*
 * Stand-in for the song downloader library (package com.download.library), which no package
 * registry serves. Written from the app's calls to it (Song, SongAdapter, NetworkChecker) and
 * holding only what they use; it is not the library's code.
 */
package com.download.library;

/**
 * The states a {@link DownloadTask} goes through, as {@link DownloadTask#getStatus()} reports them.
 */
public final class DownloadStatus {
    /** Not started yet; enqueueing starts it. */
    public static final int NEW = 1000;
    /** The transfer is running. */
    public static final int DOWNLOADING = 1002;
    /** Paused by {@link DownloadManager#pause(String)}; the partial file is kept for a resume. */
    public static final int PAUSED = 1004;
    /** The whole file is in place. */
    public static final int DONE = 1005;
    /** The transfer failed; enqueueing the task again starts it over. */
    public static final int FAILED = 1006;

    private DownloadStatus() {
    }
}
