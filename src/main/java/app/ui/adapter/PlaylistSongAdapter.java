/*
 * Binds song rows in a RecyclerView and routes taps. A row tap reports the song's index in
 * allSongs to the SelectionListener. The option button opens a popup that adds the song to a
 * playlist or removes it, opens the album or singer screen, downloads, searches YouTube or shares.
 * Rows bind from songs, which SongFilter replaces on each publish, while allSongs stays the source
 * for filtering and for the reported index. Both lists start empty and are filled from outside.
 * Removing from a playlist deletes the database row as well as both list entries.
 */
package app.ui.adapter;

import app.util.AppUtils;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.data.AppState;
import app.data.MusicDatabase;
import app.data.NetworkChecker;
import app.listener.SelectionListener;
import app.model.ListType;
import app.model.Parameters;
import app.model.Song;

import com.teltezo.oldsong.PlayerService;
import com.teltezo.oldsong.R;
import com.teltezo.oldsong.SongDetailActivity;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import androidx.appcompat.widget.PopupMenu;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

/**
 * Shows songs, with a progress row for any null entry. songs holds what is on screen; allSongs is
 * the unfiltered list that filtering and click lookups read.
 */
public class PlaylistSongAdapter extends RecyclerView.Adapter {

    public Context context;
    /**
     * Receives the allSongs index of a tapped row and, on a playlist screen, onCleared when the
     * last song is removed.
     */
    public SelectionListener listener;
    /**
     * getItemCount and every bind read this list, and a null entry here becomes a loading row.
     */
    public ArrayList<Song> songs = new ArrayList<>();
    public ArrayList<Song> allSongs = new ArrayList<>();
    /**
     * Built in the constructor, and building it also makes it NetworkChecker.instance.
     */
    public NetworkChecker networkChecker;
    public String source;
    public SongFilter filter;

    /**
     * source controls the options menu: when it equals "playlist", the add item becomes a remove
     * item.
     */
    public PlaylistSongAdapter(Context context, SelectionListener selectionListener, String source, String id) {
        this.context = context;
        this.source = source;
        this.listener = selectionListener;

        networkChecker = new NetworkChecker(context);
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a song's id changes whenever rows are removed or filtered.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        Log.i("XMAN", "Ok.....");
        // A null entry is the loading row (type 0), and any song is type 1. These values must
        // match the layouts chosen in onCreateViewHolder.
        if (songs.get(position) != null)
            return 1;
        else
            return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        if (i == 1) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_song_item, viewGroup, false);
            return new SongHolder(view);
        } else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_progressbar, viewGroup, false);
            return new SongProgressHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        if (viewHolder instanceof SongHolder) {
            Song song = songs.get(i);

            SongHolder holder = (SongHolder) viewHolder;
            // views, downloads and size are strings parsed as numbers, so a null or non-numeric
            // value makes parseDouble throw during the bind.
            holder.viewsText.setText(networkChecker.formatNumber(Double.parseDouble(song.views)));
            holder.downloadText.setText(networkChecker.formatNumber(Double.parseDouble(song.downloads)));
            holder.nameText.setText(songs.get(i).title);
            holder.durationText.setText(songs.get(i).duration);
            holder.sizeText.setText(networkChecker.formatSize(Double.parseDouble(song.size)));

            RequestCreator imageLoader;

            String singerImage = songs.get(i).singerImage;
            String albumImage = songs.get(i).albumImage;


            // The singer image is preferred, then the album image, then the placeholder itself. A
            // null or empty string counts as missing.
            if (singerImage != null && !singerImage.isEmpty()) {
                imageLoader = Picasso.get().load(singerImage);
                imageLoader.placeholder(R.drawable.placeholder_song);
            } else {

                if(albumImage != null && !albumImage.isEmpty()) {
                    imageLoader = Picasso.get().load(albumImage);
                    imageLoader.placeholder(R.drawable.placeholder_song);
                }
                else {
                    imageLoader = Picasso.get().load(R.drawable.placeholder_song);
                }
            }

            // The error drawable covers a failed load of either url.
            imageLoader.error(R.drawable.placeholder_song);
            imageLoader.into(holder.coverImage, null);

            // Holders are reused, so both branches set the cover, the equalizer and its state.
            // Only the song whose songId matches the queue entry at AppState.currentIndex shows the
            // equalizer, and only while playing.
            if (PlayerService.isPlaying() &&
                    AppState.playlist.get(AppState.currentIndex).songId == songs.get(i).songId) {
                holder.coverImage.setVisibility(View.GONE);
                holder.equalizerView.setVisibility(View.VISIBLE);
                holder.equalizerView.animateBars();

            } else {
                holder.coverImage.setVisibility(View.VISIBLE);
                holder.equalizerView.setVisibility(View.GONE);
                holder.equalizerView.stopBars();
            }

            // The second line shows albumAndSinger(), and the click handlers are set again on
            // every bind because holders are reused.
            holder.categoryText.setText(songs.get(i).albumAndSinger());
            // The lambdas capture the holder rather than i, so holder.getAdapterPosition() is read when the click
            // happens.
            holder.container.setOnClickListener(v -> onItemClick(viewHolder, v));
            holder.optionButton.setOnClickListener(v -> onOptionsClick(viewHolder, v));
        }
    }

    /*
     * A simple view holder for adapter
     */
    public class SongHolder extends RecyclerView.ViewHolder {

        public LinearLayout container;
        public TextView nameText, categoryText, durationText, downloadText, viewsText, sizeText;
        public ImageView optionButton, coverImage;
        public EqualizerView equalizerView;

        public SongHolder(View view) {
            super(view);

            // initialize objects
            container = view.findViewById(R.id.item_container);
            viewsText = view.findViewById(R.id.tv_views);
            downloadText = view.findViewById(R.id.tv_download);
            sizeText = view.findViewById(R.id.tv_size);
            nameText = view.findViewById(R.id.tv_songlist_name);
            durationText = view.findViewById(R.id.tv_duration);
            equalizerView = view.findViewById(R.id.equalizer_view);
            categoryText = view.findViewById(R.id.tv_songlist_cat);
            coverImage = view.findViewById(R.id.iv_songlist);
            optionButton = view.findViewById(R.id.iv_songlist_option);

            ImageView downloadIcon = view.findViewById(R.id.iv_download_icon);

            // The download count and icon are hidden while downloads are off app-wide. The flag is
            // read only when a holder is created, so a later change does not reach existing
            // holders.
            if (!AppState.downloadEnabled) {
                downloadText.setVisibility(View.GONE);
                downloadIcon.setVisibility(View.GONE);
            }

            // set custom font
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
            // Each new holder loads the font from assets again.
            nameText.setTypeface(typeface, Typeface.NORMAL);
            categoryText.setTypeface(typeface, Typeface.NORMAL);
        }
    }

    /**
     * A simple view holder for showing progress loading
     */
    public static class SongProgressHolder extends RecyclerView.ViewHolder {
        /**
         * The loading row, which never changes after creation because onBindViewHolder only
         * handles SongHolder.
         */
        public SongProgressHolder(View itemView) {
            super(itemView);

            ProgressBar mProgressBar = itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * Callback for item view click
     */
    public void onItemClick(RecyclerView.ViewHolder holder, View v) {
        // A click is ignored when holder.getAdapterPosition() is not a valid index into songs.
        if (holder.getAdapterPosition() != RecyclerView.NO_POSITION && songs.size() > holder.getAdapterPosition()) {
            // The song id is carried over rather than the position, because songs may be a
            // filtered subset whose positions differ from allSongs. Example: a filter leaves
            // allSongs[4] at songs[0], so tapping it reports 4.
            int songId = songs.get(holder.getAdapterPosition()).songId;
            // position of the song in the unfiltered list, 0 if not found
            int index = 0;
            for (int i = 0; i < allSongs.size(); i++) {
                if (songId == allSongs.get(i).songId) {
                    index = i;
                    break;
                }
            }
            // If two songs share an id, the first one in allSongs is reported.
            listener.onSelected(index);
        }
    }

    /**
     * Callback for option button click
     */
    public void onOptionsClick(RecyclerView.ViewHolder viewHolder, View v) {
        SongHolder holder = (SongHolder) viewHolder;

        final int position = viewHolder.getAdapterPosition();
        // A holder that is being removed or not yet laid out has NO_POSITION, and then no popup is
        // shown.
        if (position == RecyclerView.NO_POSITION) return;

        PopupMenu popupMenu = new PopupMenu(context, holder.optionButton);
        popupMenu.getMenuInflater().inflate(R.menu.popup_song, popupMenu.getMenu());


        // Only the title changes, and the item keeps the popup_add_song id, which
        // onPopupItemSelected splits on source.
        if (source.equals("playlist")) {
            MenuItem item = popupMenu.getMenu().findItem(R.id.popup_add_song);
            item.setTitle(context.getString(R.string.remove));
        }

        if (!networkChecker.isYoutubeAvailable()) {
            popupMenu.getMenu().findItem(R.id.popup_youtube).setVisible(false);
        }

        if (!AppState.downloadEnabled) {
            popupMenu.getMenu().findItem(R.id.popup_download).setVisible(false);
        }

        // The position is captured when the menu opens, so the chosen item acts on that index of
        // songs.
        popupMenu.setOnMenuItemClickListener(item -> onPopupItemSelected(position, item));

        popupMenu.show();
    }

    /**
     * Callback for popup menu item
     */
    public boolean onPopupItemSelected(int position, MenuItem item) {

        // position indexes songs, the shown list, not allSongs.
        Song song = songs.get(position);

        switch (item.getItemId()) {
            case R.id.popup_add_song:

                if ("playlist".equals(source)) {
                    // The song is deleted from the database by songId first, then removed from the
                    // shown list at the captured position and from the full list.
                    MusicDatabase.getInstance(context).removeSong(song.songId);
                    // songs.remove returns the removed Song, and allSongs.remove then removes it
                    // by equality. When both fields point at the same list, the second call finds
                    // it already gone.
                    allSongs.remove(songs.remove(position));
                    // notifyItemRemoved updates only that row instead of rebinding the whole list.
                    notifyItemRemoved(position);
                    Toast.makeText(context, context.getString(R.string.remove_from_playlist), Toast.LENGTH_SHORT).show();

                    // onCleared fires only when this removal empties the full list.
                    if (allSongs.size() == 0)
                        listener.onCleared();

                } else
                    networkChecker.addToPlaylist(song);

                return true;
            case R.id.popup_album:

                // The album and artist branches do nothing when the album or singer is null, yet
                // still report the item as handled.
                if (song.album != null) {
                    Intent intent = new Intent(context, SongDetailActivity.class);
                    Parameters parameters = new Parameters();
                    parameters.type = ListType.ALBUM;
                    // Album screens are queried by albumId. The artist branch below queries by the
                    // singer name, because songs carry no singer id here.
                    parameters.totalMusics = "0";
                    parameters.query = song.albumId;
                    parameters.name = song.album;
                    parameters.image = song.albumImage;
                    intent.putExtra("item", parameters);
                    context.startActivity(intent);
                }

                return true;
            case R.id.popup_artist:

                if (song.singer != null) {
                    Intent intent = new Intent(context, SongDetailActivity.class);
                    Parameters parameters = new Parameters();
                    parameters.type = ListType.SINGER;
                    parameters.totalMusics = "0";
                    parameters.query = song.singer;
                    parameters.name = song.singer;
                    parameters.image = song.singerImage;
                    intent.putExtra("item", parameters);
                    context.startActivity(intent);
                }

                return true;

            case R.id.popup_download:

                try {
                    // The download starts only when checkStoragePermission(context) returns true. Any exception is
                    // printed and the item still counts as handled.
                    if (AppUtils.checkStoragePermission(context))
                        networkChecker.download(songs.get(position));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            case R.id.popup_youtube:

                // setPackage limits the search to the YouTube app. The menu item is hidden when
                // isYoutubeAvailable() is false. NEW_TASK lets the start work from a non-activity
                // context.
                Intent intent = new Intent(Intent.ACTION_SEARCH);
                intent.setPackage("com.google.android.youtube");
                // The song title is sent as the search query.
                intent.putExtra(SearchManager.QUERY, songs.get(position).title);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

                return true;
            case R.id.popup_share:

                // Passing true adds the song's fileUrl to the shared text.
                networkChecker.share(songs.get(position), true);
                return true;

            default:
                // Any other item is also reported as handled.
                return true;
        }
    }

    /**
     * Filters the songs by title according to the search text
     */
    public class SongFilter extends Filter {

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            // Lowercasing both the query and each title makes the match ignore case. Example:
            // "love" keeps "Endless Love".
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            int count = allSongs.size();
            final ArrayList<Song> filteredList = new ArrayList<>();

            String filterableString;

            // Runs on the Filter's worker thread. Each title that contains the query anywhere is
            // kept, in allSongs order.
            if (filterString.length() > 0) {
                for (int i = 0; i < count; i++) {
                    filterableString = allSongs.get(i).title;
                    if (filterableString.toLowerCase().contains(filterString)) {
                        filteredList.add(allSongs.get(i));
                    }
                }

                results.count = filteredList.size();
                results.values = filteredList;

            } else {
                synchronized (this) {
                    results.values = allSongs;
                    results.count = allSongs.size();
                }
            }
            return results;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // From here on, songs is either the new match list or the same object as allSongs.
            songs = (ArrayList<Song>) results.values;
            // Positions change wholesale after a swap, so every row is rebound.
            notifyDataSetChanged();
        }
    }
}
