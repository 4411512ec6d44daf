/*
 * Wraps one shared OkHttp client for blocking requests: fetchUrl and postRequest both go through
 * execute, so any non-2xx answer becomes an IOException, while loadBitmapFromUrl uses the same
 * client but turns every failure into null. markSongStates copies membership in AppState.favorites
 * and AppState.downloads onto each song's flags, changing the given list in place. The other
 * helpers read the device's connectivity and storage-permission state. checkStoragePermission may
 * also start a permission request whose answer arrives later, in an activity callback. The HTTP
 * calls run on the calling thread, so callers must keep them off the main thread.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.data.AppState;
import app.model.Song;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app's static helpers: HTTP calls to the songs API, the favourite and download marks of
 * fetched songs, the network and storage-permission checks, and bitmap loading.
 */
public class AppUtils {

    /** Request code of the storage permission request, answered in BaseActivity. */
    public static final int STORAGE_PERMISSION_REQUEST = 1;

    /**
     * One client serves every request here, so connections are pooled. Both timeouts are read from
     * AppState.timeoutMillis only once, when the class is loaded, so later changes to that field
     * do not reach this client.
     */
    public static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(AppState.timeoutMillis, TimeUnit.MILLISECONDS)
            .readTimeout(AppState.timeoutMillis, TimeUnit.MILLISECONDS)
            .build();

    /** GET: returns the body as text; a failed call or a non-2xx answer throws. */
    public static String fetchUrl(String url) throws IOException {
        return execute(new Request.Builder().url(url).build());
    }

    /** POST of the given body: returns the answer's body as text; a failure throws. */
    public static String postRequest(String url, RequestBody body) throws IOException {
        return execute(new Request.Builder().url(url).post(body).build());
    }

    /**
     * Runs the call synchronously. The try-with-resources closes the response on every path,
     * including the thrown HTTP error, so the connection is released. For example, a 404 throws
     * "HTTP 404 for " followed by the requested URL.
     */
    private static String execute(Request request) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + request.url());
            }
            // string() reads the whole body into memory as one String.
            return response.body().string();
        }
    }

    /** Marks each song that is in AppState.favorites or AppState.downloads, and returns the list. */
    public static List<Song> markSongStates(List<Song> songs) {
        // Both flags are overwritten, not only set, so a song taken out of favourites since the
        // last call is cleared as well. contains matches by Song.equals.
        for (Song song : songs) {
            song.favorited = AppState.favorites.contains(song);
            song.downloaded = AppState.downloads.contains(song);
        }
        return songs;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline; a null NetworkInfo is
        // what the offline test case installs.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the storage permission is granted; otherwise asks for it (request code 1) when the
     * context is an activity, and returns false.
     */
    public static boolean checkStoragePermission(Context context) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // A plain Context cannot show the system dialog, so the method then only reports false. A
        // grant from the dialog does not change this call's result, so the caller must check again
        // after the answer.
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, STORAGE_PERMISSION_REQUEST);
        }
        return false;
    }

    /** Decodes a bitmap from a local file; null when it can't be read. */
    public static Bitmap loadBitmapFromFile(Context context, String path) {
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    /** Fetches and decodes a bitmap from the network; null when it can't be had. */
    public static Bitmap loadBitmapFromUrl(Context context, String url) {
        if (url == null) return null;
        // The request is built inside the try. A malformed URL makes OkHttp's Request.Builder.url
        // throw IllegalArgumentException, which the RuntimeException branch below turns into null.
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) return null;
            try (InputStream in = response.body().byteStream()) {
                // decodeStream itself returns null when the bytes are not a decodable image.
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
