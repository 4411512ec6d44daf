/*
 * Stand-in for the song downloader library (package com.download.library), which no package
 * registry serves. Written from the app's calls to it (Song, SongAdapter, NetworkChecker) and
 * holding only what they use; it is not the library's code.
 */
package com.download.library;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs downloads over HTTP, each on a background thread, into the task's file. Progress, status and
 * the result reach the task's listeners on the main thread. A task is known by its url: one runs at
 * a time for a url, and a paused one waits here until it is resumed.
 */
public final class DownloadManager {

    public static final String TAG = "DownloadManager";

    /** The one downloader; tests clear it so each starts with a fresh one. */
    public static DownloadManager instance;

    private final Context context;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Transfers queued or running, by url. */
    private final Map<String, Transfer> running = new ConcurrentHashMap<>();
    /** Paused tasks, by url. */
    private final Map<String, DownloadTask> paused = new ConcurrentHashMap<>();

    /** One run of a task; a pause stops it, and a resume makes a new one. */
    private static final class Transfer {
        final DownloadTask task;
        volatile boolean stopped;

        Transfer(DownloadTask task) {
            this.task = task;
        }
    }

    private DownloadManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context);
        }
        return instance;
    }

    /** Whether a task for this url is running or paused. */
    public boolean exists(String url) {
        return url != null && (running.containsKey(url) || paused.containsKey(url));
    }

    /** The running or paused task for this url, or null. */
    public DownloadTask getTask(String url) {
        if (url == null) {
            return null;
        }
        Transfer transfer = running.get(url);
        return transfer != null ? transfer.task : paused.get(url);
    }

    /**
     * Starts the task: a new or failed one from the start, a paused one where its file ends. A task
     * whose url is already running is left alone.
     */
    public synchronized void enqueue(DownloadTask task) {
        String url = task.getUrl();
        if (TextUtils.isEmpty(url) || running.containsKey(url)) {
            DownloadLogger.w(TAG, "not started: " + url);
            return;
        }
        paused.remove(url);
        boolean resume = task.status == DownloadStatus.PAUSED;
        Transfer transfer = new Transfer(task);
        running.put(url, transfer);
        setStatus(task, DownloadStatus.DOWNLOADING);
        executor.execute(() -> {
            // A paused run of the same task may still be closing its file; wait for it.
            synchronized (task) {
                download(transfer, url, resume);
            }
        });
    }

    /** Stops the running transfer for this url and keeps its partial file for {@link #resume}. */
    public synchronized void pause(String url) {
        Transfer transfer = url == null ? null : running.get(url);
        if (transfer != null && transfer.task.status == DownloadStatus.DOWNLOADING) {
            transfer.stopped = true;
            running.remove(url);
            paused.put(url, transfer.task);
            setStatus(transfer.task, DownloadStatus.PAUSED);
        }
    }

    /** Goes on with a paused task where its file ends. */
    public synchronized void resume(String url) {
        DownloadTask task = url == null ? null : paused.get(url);
        if (task != null) {
            enqueue(task);
        } else {
            DownloadLogger.w(TAG, "nothing to resume for " + url);
        }
    }

    private void download(Transfer transfer, String url, boolean resume) {
        DownloadTask task = transfer.task;
        HttpURLConnection connection = null;
        try {
            File file = task.file != null ? task.file : defaultFile(task, url);
            task.file = file;
            File dir = file.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new DownloadException("Cannot create the folder " + dir);
            }
            long existing = resume && file.exists() ? file.length() : 0;

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (existing > 0) {
                connection.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            int code = connection.getResponseCode();
            if (code == 416 && existing > 0) {
                // Nothing is left past the end of the file: it was whole when it was paused.
                task.loaded = task.totalLength = existing;
                finish(transfer, url, null, Uri.fromFile(file), DownloadStatus.DONE);
                return;
            }
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new DownloadException("Download failed: HTTP " + code);
            }
            // A server that ignores the range sends the whole file again, so start it over.
            boolean append = existing > 0 && code == HttpURLConnection.HTTP_PARTIAL;
            long length = connection.getContentLengthLong();
            task.loaded = append ? existing : 0;
            task.totalLength = length < 0 ? 0 : task.loaded + length;

            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file, append)) {
                int n;
                while (!transfer.stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    task.loaded += n;
                    notifyProgress(task, url);
                }
            }
            if (transfer.stopped) {
                DownloadLogger.i(TAG, "paused " + url + " at " + task.loaded);
                return;
            }
            if (task.totalLength == 0) {
                task.totalLength = task.loaded;
            }
            if (task.loaded < task.totalLength) {
                throw new DownloadException("Download failed: the connection was cut");
            }
            finish(transfer, url, null, Uri.fromFile(file), DownloadStatus.DONE);
        } catch (DownloadException e) {
            finish(transfer, url, e, null, DownloadStatus.FAILED);
        } catch (Exception e) {
            finish(transfer, url, new DownloadException("Download failed: " + e.getMessage(), e), null, DownloadStatus.FAILED);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void finish(Transfer transfer, String url, DownloadException error, Uri uri, int status) {
        DownloadTask task = transfer.task;
        synchronized (this) {
            if (transfer.stopped) {
                // Paused meanwhile: the task waits in paused and its result comes with the resume.
                return;
            }
            running.remove(url);
            task.status = status;
        }
        mainHandler.post(() -> {
            if (task.statusListener != null) {
                task.statusListener.onStatusChanged(task, status);
            }
            boolean handled = task.downloadListener != null && task.downloadListener.onResult(error, uri, url, task);
            if (error != null && !handled) {
                DownloadLogger.w(TAG, url + ": " + error.getMessage());
            }
        });
    }

    private void setStatus(DownloadTask task, int status) {
        task.status = status;
        notifyStatus(task, status);
    }

    private void notifyStatus(DownloadTask task, int status) {
        if (task.statusListener != null) {
            mainHandler.post(() -> task.statusListener.onStatusChanged(task, status));
        }
    }

    private void notifyProgress(DownloadTask task, String url) {
        if (task.reportProgress && task.progressListener != null) {
            long loaded = task.loaded;
            long total = task.totalLength;
            mainHandler.post(() -> task.progressListener.onProgress(url, loaded, total));
        }
    }

    /** The url's last path segment, in the app's download folder. */
    private File defaultFile(DownloadTask task, String url) {
        Context ctx = task.context != null ? task.context : context;
        File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(ctx.getFilesDir(), "download");
        }
        String name = Uri.parse(url).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            name = "download-" + task.getId();
        }
        return new File(dir, name);
    }
}
