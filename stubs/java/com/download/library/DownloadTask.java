/*
 * Stand-in for the song downloader library (package com.download.library), which no package
 * registry serves. Written from the app's calls to it (Song, SongAdapter, NetworkChecker) and
 * holding only what they use; it is not the library's code.
 */
package com.download.library;

import android.content.Context;

import java.io.File;

/**
 * One file to download. The app's own class extends it and says where the file comes from
 * ({@link #getUrl()}); the downloader fills in the rest while it works. The fields are
 * transient: they belong to this run of the app, not to the subclass's JSON or saved form.
 */
public abstract class DownloadTask {

    /** Used to find the default folder when {@link #file} is not set. */
    public transient Context context;
    /** While on, {@link #progressListener} hears about every chunk that arrives. */
    public transient boolean reportProgress;
    /** Where the file goes. When null, the downloader names it after the url, in the app's storage. */
    public transient File file;
    /** The file's MD5 (hex), as the app's task prints it; nothing sets it here. */
    public transient String md5;

    /** Bytes in the file so far. */
    public transient volatile long loaded;
    /** The whole file's length in bytes, or 0 while it is not known. */
    public transient volatile long totalLength;

    public transient DownloadListener downloadListener;
    public transient DownloadProgressListener progressListener;
    public transient DownloadStatusListener statusListener;

    transient volatile int status = DownloadStatus.NEW;

    /** The address the file is read from. */
    public abstract String getUrl();

    /** One of the {@link DownloadStatus} values. */
    public int getStatus() {
        return status;
    }

    /** A number that tells this task apart in the log; subclasses give their own. */
    public int getId() {
        String url = getUrl();
        return url == null ? 0 : url.hashCode();
    }

    /** Tasks of one class with the same {@link #getId()} are the same download (lists find them by it). */
    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && ((DownloadTask) other).getId() == getId();
    }

    @Override
    public int hashCode() {
        return getId();
    }
}
