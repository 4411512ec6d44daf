/*
 * Gathers the helpers that screens reach through one object built around a Context: the connection
 * check, status bar colouring, duration, count and size text, grid tile size, and song actions.
 * The song actions meet at songValues, which lays a Song out as table columns. addToPlaylist
 * writes those columns to playlist_song, and onDownloadCompleted writes them to download through
 * MusicDatabase. download queues the song with the download library and, when the song has no
 * listener, attaches one that calls onDownloadCompleted on success. Each constructor call also
 * overwrites the static instance.
 */
package app.data;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.download.library.DownloadManager;
import com.teltezo.oldsong.R;

import java.util.ArrayList;
import java.util.Locale;

import app.listener.SelectionListener;
import app.model.SearchFilter;
import app.model.Song;
import app.net.task.UpdateDownloadTask;
import app.ui.adapter.PlaylistDialogAdapter;
import app.util.AppUtils;

/**
 * The app's helper that screens create with a Context: the connection check, window set-up, time,
 * count and size formatting, tile sizes, and the song actions (add to a playlist, download, share).
 */
public class NetworkChecker {

    /** The helper created last. */
    public static NetworkChecker instance;

    /** The favourite button's spin. */
    public static final AccelerateInterpolator rotateInterpolator = new AccelerateInterpolator();
    /** The favourite button's pop, which overshoots and settles. */
    public static final OvershootInterpolator scaleInterpolator = new OvershootInterpolator(4);

    /**
     * The Context that every method uses for resources, the database, toasts and starting
     * activities. share adds NEW_TASK when it is not an Activity.
     */
    public Context context;

    public NetworkChecker(Context context) {
        this.context = context;
        // Every new helper replaces the static reference, so instance points at whichever screen
        // or adapter built one last.
        instance = this;
    }

    public boolean isConnected() {
        return AppUtils.isNetworkAvailable(context);
    }

    /**
     * Gives the screen's status bar the app's dark primary colour.
     */
    public void setupWindow(Window window) {
        // Translucent status is cleared and system bar backgrounds are enabled so that the status
        // bar colour set next is drawn.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
    }

    /**
     * A song's duration text, "mm:ss" or "hh:mm:ss", in milliseconds. For example "03:25" gives
     * 205000.
     */
    public long toMillis(String duration) {
        long seconds = 0;
        // Each colon-separated part multiplies the running total by 60, so "1:02:03" gives
        // (1*60+2)*60+3 = 3723 seconds, then 3723000 ms. A part that is not a number makes
        // parseLong throw NumberFormatException.
        for (String part : duration.trim().split(":")) {
            seconds = seconds * 60 + Long.parseLong(part.trim());
        }
        return seconds * 1000;
    }

    /**
     * The position as a percent of the total, 0 while the total is unknown.
     */
    public int calculateProgress(long positionMs, long totalMs) {
        if (totalMs <= 0) {
            return 0;
        }
        // Multiplying before dividing keeps the whole percent: 30000 of 120000 ms gives 3000000 /
        // 120000 = 25.
        return (int) (positionMs * 100 / totalMs);
    }

    /**
     * "mm:ss", with the hours in front from one hour on ("h:mm:ss").
     */
    public String formatTime(long ms) {
        // Integer division drops the leftover milliseconds. Example: 3725999 ms gives 3725
        // seconds, which is 1 hour, 2 minutes and 5 seconds, so "1:02:05".
        long totalSeconds = ms / 1000;
        long hours = totalSeconds / 3600;
        long minutes = totalSeconds % 3600 / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * A count for a row: 999 stays "999", 1234 gives "1.2K", 3400000 gives "3.4M".
     */
    public String formatNumber(double count) {
        if (count < 1000) {
            return String.valueOf((long) count);
        }
        // exp is the power of 1000 at or below the count. 3400000 has a log base 1000 of about
        // 2.18, so exp is 2, the value is 3.4 and the letter is "KMBT" at index 1, "M". The cap at
        // 4 keeps charAt inside the four letters.
        int exp = (int) (Math.log(count) / Math.log(1000));
        exp = Math.min(exp, 4);
        return String.format(Locale.US, "%.1f%c", count / Math.pow(1000, exp), "KMBT".charAt(exp - 1));
    }

    /**
     * A size in bytes for a row: 512 gives "512 B", 3355443 gives "3.2 MB".
     */
    public String formatSize(double bytes) {
        if (bytes < 1024) {
            return (long) bytes + " B";
        }
        // The same scheme in base 1024. 3355443 has a log base 1024 of about 2.16, so exp is 2,
        // 3355443 / 1048576 is about 3.2, and the letter is "M".
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        exp = Math.min(exp, 4);
        return String.format(Locale.US, "%.1f %cB", bytes / Math.pow(1024, exp), "KMGT".charAt(exp - 1));
    }

    /**
     * The side in pixels of a square grid tile when columns tiles share the screen's width with
     * spacing dp around each.
     */
    public int calculateItemSize(int columns, int spacing) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float spacingPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacing, metrics);
        // columns + 1 gaps come off the width, one at each edge and one between each pair of
        // tiles. Example: at 1080 px wide, two columns and 5 dp at density 3 (15 px) give (1080 -
        // 45) / 2 = 517 px.
        return (int) ((metrics.widthPixels - (columns + 1) * spacingPx) / columns);
    }

    /**
     * Whether the download table holds the song.
     */
    public boolean isDownloaded(int songId) {
        // Asks only for sid rows that match the id. Only the row count matters, and the cursor is
        // closed before the result is returned.
        Cursor cursor = MusicDatabase.getInstance(context).database.query("download", new String[]{"sid"}, "sid=?", new String[]{String.valueOf(songId)}, null, null, null);
        boolean downloaded = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        return downloaded;
    }

    public boolean isYoutubeAvailable() {
        try {
            // getPackageInfo throws NameNotFoundException when the YouTube app is not installed,
            // and the catch turns that into false.
            context.getPackageManager().getPackageInfo("com.google.android.youtube", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Lists the user's playlists in a dialog; the one tapped gets the song in playlist_song.
     */
    public void addToPlaylist(final Song song) {
        final MusicDatabase database = MusicDatabase.getInstance(context);
        final ArrayList<SearchFilter> playlists = database.getPlaylists();
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.ThemeDialog)
                .setTitle(context.getString(R.string.my_playlists))
                .setView(list)
                .setNegativeButton(context.getString(R.string.cancel), null)
                .create();
        // The listener is created after the dialog so that it can dismiss it. position indexes the
        // playlists list loaded above.
        list.setAdapter(new PlaylistDialogAdapter(playlists, new SelectionListener() {
            @Override
            public void onSelected(int position) {
                ContentValues values = songValues(song);
                // The playlist row holds the song's columns plus pid, the key of the chosen
                // playlist.
                values.put("pid", playlists.get(position).key);
                database.database.insert("playlist_song", null, values);
                Toast.makeText(context, context.getString(R.string.added_to_playlist), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }

            @Override
            public void onCleared() {
            }
        }));
        dialog.show();
    }

    /**
     * Starts the song's download as the row's download button does. A song that no list row
     * listens to gets a listener here that records the finished download.
     */
    public void download(final Song song) {
        song.context = context.getApplicationContext();
        song.reportProgress = true;
        if (song.downloadListener == null) {
            // On success the saved file's uri path becomes fileUrl before onDownloadCompleted
            // runs, so the download row's url column holds the local path. On failure only a toast
            // is shown.
            song.downloadListener = (error, uri, url, task) -> {
                if (error == null) {
                    song.fileUrl = uri.getPath();
                    onDownloadCompleted(song);
                } else {
                    Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
                }
                return true;
            };
        }
        DownloadManager.getInstance(context).enqueue(song);
    }

    /**
     * Records a finished download: a download row with the local path in fileUrl, the song in
     * AppState.downloads, and one more download on the server's count.
     */
    public void onDownloadCompleted(Song song) {
        song.downloaded = true;
        ContentValues values = songValues(song);
        // Titles are stored with each apostrophe as %27, which getDownloads turns back.
        values.put("title", song.title.replace("'", "%27"));
        MusicDatabase.getInstance(context).database.insert("download", null, values);
        // contains decides by Song equality, so a song already in AppState.downloads is not added
        // twice.
        if (!AppState.downloads.contains(song)) {
            AppState.downloads.add(song);
        }
        // Reports one more download of this song id to the server through UpdateDownloadTask.
        new UpdateDownloadTask(String.valueOf(song.songId)).execute();
    }

    /**
     * Offers the song to other apps through the share chooser; withLink adds its audio link.
     */
    public void share(Song song, boolean withLink) {
        String text = song.title + " - " + song.singer;
        if (withLink) {
            // With a link, fileUrl follows the title and singer on a new line.
            text += "\n" + song.fileUrl;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, song.title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(intent, song.title);
        // Starting an activity from a Context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * The media store's artwork uri for the id.
     */
    public Uri getArtwork(int songId) {
        // Appends the id to the media store's album art base uri.
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), songId);
    }

    /**
     * The song's columns as the song tables store them.
     */
    private ContentValues songValues(Song song) {
        // These column names must match the song tables. addToPlaylist adds pid to this set, and
        // onDownloadCompleted overwrites title after this call.
        ContentValues values = new ContentValues();
        values.put("sid", song.songId);
        values.put("album_id", song.albumId);
        values.put("title", song.title);
        values.put("album", song.album);
        values.put("singer", song.singer);
        values.put("url", song.fileUrl);
        values.put("thumbnail_image", song.getThumbnail());
        values.put("cover_image", song.getCover());
        values.put("size", song.size);
        values.put("duration", song.duration);
        values.put("views", song.views);
        values.put("downloads", song.downloads);
        values.put("desc", song.description);
        return values;
    }
}
