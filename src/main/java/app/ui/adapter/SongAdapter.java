/*
 * Binds a list of Song rows, with null entries shown as loading rows. It also gives each row
 * download, delete, popup-menu and filter behaviour. allSongs is the full source and songs is what
 * is displayed; they start as the same list, and the filter later replaces songs with a filtered
 * copy or with allSongs again. Each bind picks bindDownloadedItem or bindDownloadingItem from
 * song.downloaded. It tags the download button with the song, and asynchronous download callbacks
 * check that tag before touching views. Row taps are mapped back to an index in allSongs through
 * findPosition before callback receives them.
 */
package app.ui.adapter;

import app.util.AppUtils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.teltezo.oldsong.PlayerService;
import com.teltezo.oldsong.R;
import com.teltezo.oldsong.SongDetailActivity;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import app.data.AppState;
import app.data.MusicDatabase;
import app.data.NetworkChecker;
import app.listener.PositionListener;
import app.model.ListType;
import app.model.Parameters;
import app.model.Song;

import com.download.library.DownloadException;
import com.download.library.DownloadListenerAdapter;
import com.download.library.DownloadLogger;
import com.download.library.DownloadManager;
import com.download.library.DownloadStatus;
import com.download.library.DownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SongAdapter extends RecyclerView.Adapter {
    /**
     * The displayed list, indexed by adapter positions. Its size, types and popup actions all use
     * it. publishResults replaces it.
     */
    public List<Song> songs;
    /**
     * The unfiltered list. The filter searches it, and findPosition returns indexes into it, so
     * callback positions refer to this list rather than to songs.
     */
    public List<Song> allSongs;
    public Context context;
    public final PositionListener callback;
    public SongFilter filter;
    /**
     * Compared with "playlist" to decide whether the add item removes from the playlist instead.
     * showPopupMenu calls equals on it, so it must not be null there.
     */
    public String listType;
    public NetworkChecker networkChecker;

    public final class SongViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout itemContainer;
        public final TextView viewsText, downloadText, sizeText, nameText, durationText;
        public final EqualizerView equalizerView;
        public final TextView categoryText;
        public final ImageView coverImage, optionButton, downloadButton;
        public final ProgressBar downloadProgress;

        public SongViewHolder(View v) {
            super(v);
            itemContainer = v.findViewById(R.id.item_container);
            viewsText = v.findViewById(R.id.tv_views);
            downloadText = v.findViewById(R.id.tv_download);
            sizeText = v.findViewById(R.id.tv_size);
            nameText = v.findViewById(R.id.tv_songlist_name);
            durationText = v.findViewById(R.id.tv_duration);
            equalizerView = v.findViewById(R.id.equalizer_view);
            categoryText = v.findViewById(R.id.tv_songlist_cat);
            coverImage = v.findViewById(R.id.iv_songlist);
            optionButton = v.findViewById(R.id.iv_songlist_option);
            downloadButton = v.findViewById(R.id.iv_download);
            downloadProgress = v.findViewById(R.id.downloadProgress);
            ImageView downloadIcon = v.findViewById(R.id.iv_download_icon);

            // Checked once when the holder is created, so a later change to
            // AppState.downloadEnabled only affects holders created afterwards.
            if (!AppState.downloadEnabled) {
                downloadText.setVisibility(View.GONE);
                downloadIcon.setVisibility(View.GONE);
            }

            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
            nameText.setTypeface(typeface, Typeface.NORMAL);
            categoryText.setTypeface(typeface, Typeface.NORMAL);
        }
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressViewHolder(View v) {
            super(v);
            ProgressBar progressBar = v.findViewById(R.id.progressBar);
        }
    }

    /**
     * The same list object goes into songs and allSongs, so a removal through one field is seen
     * through the other until a filter runs.
     */
    public SongAdapter(Context context, PositionListener listener, List<Song> data, String type) {
        this.context = context;
        this.songs = data;
        this.allSongs = data;
        this.listType = type;
        this.callback = listener;
        networkChecker = new NetworkChecker(context);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is a song row and 0 the loading row, matching the branch in onCreateViewHolder.
        return songs.get(position) != null ? 1 : 0;
    }

    @Override
    public long getItemId(int i) {
        // Ids follow positions, so an id moves when rows before it are inserted or removed.
        return i;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == 1) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.layout_song_item, parent, false);
            viewHolder = new SongViewHolder(v);
        } else {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.layout_progressbar, parent, false);
            viewHolder = new ProgressViewHolder(v);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Any exception during binding is printed and the row stays partly bound. Examples are
        // parseDouble failing on views, downloads or size, or a null field.
        try {
            if (holder instanceof SongViewHolder) {
                Song song = songs.get(position);
                // The song gets the application context rather than the adapter's context.
                song.context = context.getApplicationContext();
                song.reportProgress = true;
                // Downloaded songs get the done icon and a delete dialog. The others get download,
                // pause and resume controls.
                if (song.downloaded)
                    bindDownloadedItem(holder, song);
                else
                    bindDownloadingItem(holder, song);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans allSongs in order and returns the index of the first song with this id. With ids [7,
     * 3, 9], songId 9 gives 2. An id that is not found gives 0, the first row.
     */
    public final int findPosition(final int songId) {
        int position = 0;
        for (int i = 0; i < this.allSongs.size(); ++i) {
            if (songId == this.allSongs.get(i).songId) {
                position = i;
                break;
            }
        }
        return position;
    }

    @Override
    public int getItemCount() {
        // Loading rows are counted, since they are null entries in songs.
        return songs.size();
    }

    /**
     * A new menu is built for each tap. The position comes from getAdapterPosition at tap time, so
     * it matches the row's current place in songs.
     */
    public final void showPopupMenu(ImageView anchor, int position) {
        PopupMenu popup = new PopupMenu(context, anchor);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_song, popup.getMenu());

        // In playlist lists the add item is relabelled as remove, and onPopupItemClick handles
        // that item as a removal in the same case.
        if (listType.equals("playlist"))
            popup.getMenu().findItem(R.id.popup_add_song).setTitle(context.getString(R.string.remove));

        if (!networkChecker.isYoutubeAvailable())
            popup.getMenu().findItem(R.id.popup_youtube).setVisible(false);

        if (!AppState.downloadEnabled)
            popup.getMenu().findItem(R.id.popup_download).setVisible(false);

        // The position is fixed when the menu opens. A row removed before the item is chosen would
        // shift it.
        popup.setOnMenuItemClickListener(item -> onPopupItemClick(position, item));
        popup.show();
    }

    public boolean onPopupItemClick(final int position, MenuItem item) {
        // The lookup uses songs, so position must be a display position.
        final Song song = songs.get(position);
        switch (item.getItemId()) {
            case R.id.popup_add_song:
                // The song is removed from the database, then from songs, and then that one
                // position is notified. After a filter has run, songs is a separate list, so the
                // song is removed from allSongs too.
                if ("playlist".equals(listType)) {
                    MusicDatabase db = MusicDatabase.getInstance(AppState.appContext);
                    db.removeSong(song.songId);
                    // songs.remove returns the removed song, which is then removed from allSongs.
                    // When no filter has run both fields are one list, so the second remove finds
                    // it again only if the song appears twice.
                    allSongs.remove(songs.remove(position));
                    // Only that row is notified. Later rows shift up, and their click handlers
                    // read getAdapterPosition at tap time.
                    notifyItemRemoved(position);

                    Toast.makeText(context, context.getString(R.string.remove_from_playlist), Toast.LENGTH_SHORT).show();
                    if (songs.size() == 0) {
                    }
                } else {
                    networkChecker.addToPlaylist(song);
                }
                return true;
            case R.id.popup_artist:
                // The singer's page opens only when a singer name is present. That name is used
                // both as the query and as the title.
                if (song.singer != null) {
                    Intent intent = new Intent(context, SongDetailActivity.class);
                    Parameters parameters = new Parameters();
                    parameters.type = ListType.SINGER;
                    // The detail page starts at page 0.
                    parameters.page = 0;
                    parameters.query = song.singer;
                    parameters.name = song.singer;
                    parameters.image = song.singerImage;
                    intent.putExtra("item", parameters);
                    context.startActivity(intent);
                }
                return true;
            case R.id.popup_album:
                // The album page opens only if album is present, but it is looked up by
                // albumId.
                if (song.album != null) {
                    Intent intent = new Intent(context, SongDetailActivity.class);
                    Parameters parameters = new Parameters();
                    parameters.type = ListType.ALBUM;
                    parameters.page = 0;
                    parameters.query = song.albumId;
                    parameters.name = song.album;
                    parameters.image = song.albumImage;
                    intent.putExtra("item", parameters);
                    context.startActivity(intent);
                }
                return true;
            case R.id.popup_download:
                // The menu's download starts the same download as the row's button, once the
                // storage permission is there.
                if (AppUtils.checkStoragePermission(context))
                    networkChecker.download(song);
                return true;
            case R.id.popup_share:
                networkChecker.share(songs.get(position), Boolean.TRUE);
                return true;
            case R.id.popup_youtube:
                // The intent targets the YouTube app package. NEW_TASK lets it start from a
                // context that is not an Activity. The menu item is hidden when networkChecker
                // reports YouTube as unavailable.
                Intent intent = new Intent(Intent.ACTION_SEARCH);
                intent.setPackage("com.google.android.youtube");
                intent.putExtra("query", songs.get(position).title);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            default:
                // Unknown items are still reported as handled.
                return true;
        }
    }

    /**
     * Created on first use, and the same filter is returned from then on.
     */
    public Filter getFilter() {
        if (filter == null) {
            filter = new SongFilter();
        }
        return filter;
    }

    public class SongFilter extends Filter {
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            // Lower-cases the query with the default locale for a case-insensitive match. A null
            // constraint would throw here.
            constraint = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            // An empty query returns allSongs itself rather than a copy, so after publishing,
            // songs and allSongs are again the same list.
            if (constraint.toString().length() > 0) {
                ArrayList<Song> filteredList = new ArrayList<>();
                int size = allSongs.size();
                for (int i = 0; i < size; ++i) {
                    // A null entry is the loading row, which no query matches.
                    if (allSongs.get(i) != null && allSongs.get(i).title.toLowerCase().contains(constraint)) {
                        filteredList.add(allSongs.get(i));
                    }
                }
                result.count = filteredList.size();
                result.values = filteredList;
            } else {
                synchronized (this) {
                    result.values = allSongs;
                    result.count = allSongs.size();
                }
            }
            return result;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread by the Filter contract. The displayed list is swapped and
            // every row is rebound.
            songs = (List<Song>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Binds a song that is not downloaded: counters, cover, playing indicator, download progress
     * and the download button's start, pause and resume behaviour.
     */
    public final void bindDownloadingItem(RecyclerView.ViewHolder holder, final Song song) {
        SongViewHolder vHolder = (SongViewHolder) holder;
        // views, downloads and size are numeric strings. parseDouble throws on null or non-numeric
        // text, and onBindViewHolder catches that.
        vHolder.viewsText.setText(networkChecker.formatNumber(Double.parseDouble(song.views)));
        vHolder.downloadText.setText(networkChecker.formatNumber(Double.parseDouble(song.downloads)));
        vHolder.nameText.setText(song.title);
        vHolder.durationText.setText(song.duration);
        vHolder.sizeText.setText(networkChecker.formatSize(Double.parseDouble(song.size)));

        RequestCreator imgRequest;
        String image = song.getThumbnail();
        String oldImage = song.getCover();

        // The cover source comes from getThumbnail first, then getCover. If both are null, only
        // the placeholder drawable is loaded.
        if (image != null) {
            imgRequest = Picasso.get().load(image);
            imgRequest.placeholder(R.drawable.placeholder_song);
        } else if (oldImage == null) {
            // With no image URL at all, the placeholder drawable itself is the image.
            imgRequest = Picasso.get()
                    .load(R.drawable.placeholder_song);
        } else {
            imgRequest = Picasso.get().load(oldImage);
            imgRequest.placeholder(R.drawable.placeholder_song);
        }
        // A failed load of either URL also ends on the placeholder.
        imgRequest.error(R.drawable.placeholder_song);
        imgRequest.into(vHolder.coverImage, null);

        // The equalizer replaces the cover only for the song that is playing, matched by id. This
        // requires AppState.currentIndex to be a valid index into AppState.playlist while playing.
        if (PlayerService.isPlaying() && AppState.playlist.get(AppState.currentIndex).songId == song.songId) {
            vHolder.coverImage.setVisibility(View.GONE);
            vHolder.equalizerView.setVisibility(View.VISIBLE);
            vHolder.equalizerView.animateBars();
        } else {
            vHolder.coverImage.setVisibility(View.VISIBLE);
            vHolder.equalizerView.setVisibility(View.GONE);
            vHolder.equalizerView.stopBars();
        }
        vHolder.categoryText.setText(song.albumAndSinger());
        // The tap reads getAdapterPosition, not the bind-time position, so the menu acts on the
        // row's current place.
        vHolder.optionButton.setOnClickListener((view) -> showPopupMenu(vHolder.optionButton, holder.getAdapterPosition()));

        Drawable drawable = context.getResources().getDrawable(R.drawable.ic_download);
        vHolder.downloadButton.setImageDrawable(drawable);
        // The tag marks which song this holder shows now. The download callbacks below compare it
        // with their own song, so a recycled holder is not updated for an old song.
        vHolder.downloadButton.setTag(song);

        // Progress from a task known to the DownloadManager takes precedence over the counters
        // stored on the song.
        if (DownloadManager.getInstance(context).exists(song.fileUrl)) {
            DownloadTask task = DownloadManager.getInstance(context).getTask(song.fileUrl);
            if (task != null) {
                // The percentage is loaded divided by totalLength, times 100, truncated. Example:
                // loaded = 3 and totalLength = 12 gives 25.
                int progress = (int) ((float) task.loaded / task.totalLength * 100.0F);
                vHolder.downloadProgress.setProgress(progress);
            }
        } else {
            // With totalLength at 0 or below, the bar shows 0 instead of dividing.
            if (song.totalLength <= 0) {
                vHolder.downloadProgress.setProgress(0);
            } else {
                // The same percentage from the song's own counters: loaded = 1 and totalLength = 3
                // gives 33.
                int progress = (int) ((float) song.loaded / song.totalLength * 100.0F);
                vHolder.downloadProgress.setProgress(progress);
            }
        }

        vHolder.downloadButton.setOnClickListener(new View.OnClickListener() {

            // Starts at the time the listener is created, so a tap within 500 ms of binding is
            // ignored as well.
            public long lastClickTime = SystemClock.elapsedRealtime();

            @Override
            public void onClick(View v) {
                // Without storage permission the tap returns before the debounce check, so it does
                // not reset lastClickTime.
                if (!AppUtils.checkStoragePermission(context)) {
                    return;
                }
                String message = "mStatusButton onClick Status : " + song.getStatus();
                DownloadLogger.i("AdapterSongDetail", message);

                // Ignore repeated clicks within 500 ms
                if (SystemClock.elapsedRealtime() - lastClickTime > 500) {
                    // Example: with lastClickTime at 1000, a tap at 1400 (400 ms) is ignored and a
                    // tap at 1600 (600 ms) is accepted.
                    lastClickTime = SystemClock.elapsedRealtime();
                } else {
                    return;
                }

                // NEW or FAILED starts a download, DOWNLOADING pauses it and PAUSED resumes it.
                // Any other status leaves the tap with no effect.
                if (song.getStatus() == DownloadStatus.NEW || song.getStatus() == DownloadStatus.FAILED) {
                    Log.i("url", song.fileUrl);
                    DownloadManager.getInstance(context).enqueue(song);
                } else if (song.getStatus() == DownloadStatus.DOWNLOADING) {
                    if (TextUtils.isEmpty(song.fileUrl)) {
                        return;
                    }
                    // Stops the transfer and keeps the partial file for the resume below.
                    DownloadManager.getInstance(context).pause(song.fileUrl);
                } else if (song.getStatus() == DownloadStatus.PAUSED) {
                    // Goes on where the file ends. Without a paused task the failure is only
                    // logged.
                    DownloadManager.getInstance(context).resume(song.fileUrl);
                }
            }
        });

        // One listener object receives progress, status and result callbacks for this song.
        DownloadListenerAdapter downloadCallback = new DownloadListenerAdapter() {
            @Override
            public void onProgress(String url, long loaded, long total) {
                // The bar follows the transfer while this holder still shows the song.
                if (vHolder.downloadButton.getTag() == song && total > 0) {
                    // Example: loaded = 750 and total = 1000 gives 75. A total of 0 or less leaves
                    // the bar unchanged.
                    vHolder.downloadProgress.setProgress((int) ((float) loaded / total * 100.0F));
                }
            }

            @Override
            public boolean onResult(Throwable t, Uri uri, String filePath, DownloadTask result) {

                // When the holder now shows another song, the result is dropped: fileUrl is not
                // updated and onDownloadCompleted is not called.
                if (vHolder.downloadButton.getTag() != song) {
                    Log.e("AdapterSongDetail", "item recycle");
                    return false;
                }

                if (t == null) {
                    // fileUrl now holds the local path of the downloaded file, which
                    // deleteDownload later opens as a File.
                    song.fileUrl = uri.getPath();
                    networkChecker.onDownloadCompleted(song);
                    // Rebinds the row, which now shows the done icon.
                    notifyItemChanged(vHolder.getAdapterPosition());
                } else {
                    // Only DownloadException messages are shown to the user. Other failures pass
                    // silently.
                    if (t instanceof DownloadException) {
                        Toast.makeText(context, t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                return false;
            }
        };

        // Assigned on every bind, so the most recent bind of this song replaces any listener from
        // an earlier holder.
        song.downloadListener = downloadCallback;
        song.progressListener = downloadCallback;
        song.statusListener = downloadCallback;

        // Not-downloaded rows report taps through onInfoClick.
        vHolder.itemContainer.setOnClickListener((view) -> onInfoClick(holder, view));
    }

    /**
     * Binds a downloaded song the same way as bindDownloadingItem. Here the button shows the done
     * icon and opens a delete confirmation, and row taps go to onDetailClick.
     */
    public final void bindDownloadedItem(RecyclerView.ViewHolder holder, final Song song) {
        SongViewHolder vHolder = (SongViewHolder) holder;
        vHolder.viewsText.setText(networkChecker.formatNumber(Double.parseDouble(song.views)));
        vHolder.downloadText.setText(networkChecker.formatNumber(Double.parseDouble(song.downloads)));
        vHolder.nameText.setText(song.title);
        vHolder.durationText.setText(song.duration);
        vHolder.sizeText.setText(networkChecker.formatSize(Double.parseDouble(song.size)));

        RequestCreator imgRequest;
        String image = song.getThumbnail();
        String oldImage = song.getCover();

        if (image != null) {
            imgRequest = Picasso.get().load(image);
            imgRequest.placeholder(R.drawable.placeholder_song);
        } else if (oldImage == null) {
            imgRequest = Picasso.get()
                    .load(R.drawable.placeholder_song);
        } else {
            imgRequest = Picasso.get().load(oldImage);
            imgRequest.placeholder(R.drawable.placeholder_song);
        }
        imgRequest.error(R.drawable.placeholder_song);
        imgRequest.into(vHolder.coverImage, null);

        if (PlayerService.isPlaying() && AppState.playlist.get(AppState.currentIndex).songId == song.songId) {
            vHolder.coverImage.setVisibility(View.GONE);
            vHolder.equalizerView.setVisibility(View.VISIBLE);
            vHolder.equalizerView.animateBars();
        } else {
            vHolder.coverImage.setVisibility(View.VISIBLE);
            vHolder.equalizerView.setVisibility(View.GONE);
            vHolder.equalizerView.stopBars();
        }
        vHolder.categoryText.setText(song.albumAndSinger());
        vHolder.optionButton.setOnClickListener(view -> showPopupMenu(vHolder.optionButton, holder.getAdapterPosition()));

        // The done icon marks the song as stored on the device.
        Drawable drawable = context.getResources().getDrawable(R.drawable.ic_download_done);
        vHolder.downloadButton.setImageDrawable(drawable);
        vHolder.downloadButton.setTag(song);

        if (DownloadManager.getInstance(context).exists(song.fileUrl)) {
            DownloadTask task = DownloadManager.getInstance(context).getTask(song.fileUrl);
            if (task != null) {
                int progress = (int) ((float) task.loaded / task.totalLength * 100.0F);
                vHolder.downloadProgress.setProgress(progress);
            }
        } else {
            if (song.totalLength <= 0) {
                vHolder.downloadProgress.setProgress(0);
            } else {
                int progress = (int) ((float) song.loaded / song.totalLength * 100.0F);
                vHolder.downloadProgress.setProgress(progress);
            }
        }

        // For a downloaded song the button offers deletion instead of starting a download.
        vHolder.downloadButton.setOnClickListener(view -> showDeleteDialog(holder, song, view));
        vHolder.itemContainer.setOnClickListener((view) -> onDetailClick(holder, view));
    }

    public void showDeleteDialog(RecyclerView.ViewHolder holder, Song song, View v) {
        SongViewHolder vHolder = (SongViewHolder) holder;
        final ImageView downloadButton = vHolder.downloadButton;
        AlertDialog.Builder builder;
        // The themed builder is used from LOLLIPOP onward, and the plain builder on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context, R.style.ThemeDialog);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setTitle(context.getString(R.string.delete));
        builder.setMessage(context.getString(R.string.sure_delete));
        // Deletion runs only from the positive button. The negative button gets the shared no-op
        // listener and just closes the dialog.
        builder.setPositiveButton(context.getString(R.string.delete), (dialog, which) -> deleteDownload(song, downloadButton, dialog, which));
        builder.setNegativeButton(context.getString(R.string.cancel), NoOpClickListener.instance);
        builder.show();
    }

    /**
     * Removes a downloaded song's files and records and then marks it as not downloaded. If
     * fileUrl or the thumbnail is null, the File constructor throws NullPointerException. The
     * catch absorbs it and skips the rest of that block, but the list, database and flag updates
     * below still run.
     */
    public void deleteDownload(Song song, ImageView downloadButton, DialogInterface dialog, int which) {
        try {
            File songFile = new File(song.fileUrl);
            if (songFile.exists()) {
                songFile.delete();
            }
            File imageFile = new File(song.getThumbnail());
            if (imageFile.exists()) {
                imageFile.delete();
            }
            File imageFileAgain = new File(song.getThumbnail());
            if (imageFileAgain.exists()) {
                imageFileAgain.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also removed from the in-memory download list, so AppState.downloads matches the
        // database row deleted next.
        AppState.downloads.remove(song);
        MusicDatabase db = MusicDatabase.getInstance(networkChecker.context);
        try {
            // The where clause is built from the numeric id; songId 42 gives "sid=42". A database
            // failure is printed and the steps below still run.
            db.database.delete("download", "sid=" + song.songId, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        song.downloaded = false;
        // The row is located in the displayed list; indexOf returns -1 when the song is not shown.
        int position = songs.indexOf(song);
        notifyItemChanged(position);
        downloadButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_cloud_download_black_24dp));
    }

    public void onInfoClick(RecyclerView.ViewHolder holder, View view) {
        // Maps the display position to an allSongs index by id, so filtering does not change what
        // the callback gets. If the filter shows only id 9 and allSongs has ids [7, 3, 9], display
        // row 0 reports 2.
        int position = findPosition(songs.get(holder.getAdapterPosition()).songId);
        callback.onSelected(position);
    }

    /**
     * Downloaded rows report taps the same way, as an index into allSongs found by songId.
     */
    public void onDetailClick(RecyclerView.ViewHolder holder, View view) {
        int position = findPosition(songs.get(holder.getAdapterPosition()).songId);
        callback.onSelected(position);
    }

}
