/*
 * Shows the user's playlists. Each is a full-width row with its label and four cover images, and
 * the list can be filtered by label. A SearchFilter's values supply the four covers: in online
 * mode they are loaded as given, and otherwise each is parsed to an int and passed through
 * NetworkChecker.getArtwork. playlists is the shown list and allPlaylists is the full one.
 * PlaylistFilter swaps playlists, and PlaylistDeleteListener removes items from both. Row taps go
 * through PlaylistItemClickListener, and the more button goes through PlaylistMenuClickListener,
 * which opens the delete menu.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.oldsong.R;

import app.data.NetworkChecker;
import app.listener.SelectionListener;
import app.model.SearchFilter;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter {
    public Context context;
    public PlaylistFilter filter;
    public NetworkChecker networkChecker;
    public int itemSize = 0;
    public Boolean online;
    /**
     * These stay the same list object until a non-empty filter publishes a separate subset.
     */
    public ArrayList<SearchFilter> playlists, allPlaylists;
    public SelectionListener listener;

    @Override
    public long getItemId(int i) {
        // Positions double as ids, so an id follows the row index rather than the playlist.
        return i;
    }

    public class PlaylistFilter extends Filter {

        @Override
        public FilterResults performFiltering(CharSequence charSequence) {
            String filterString = charSequence.toString().toLowerCase();
            FilterResults filterResults = new FilterResults();
            if (filterString.length() > 0) {
                ArrayList filtered = new ArrayList();
                int size = allPlaylists.size();
                for (int i = 0; i < size; i++) {
                    if (allPlaylists.get(i).label.toLowerCase().contains(filterString)) {
                        filtered.add(allPlaylists.get(i));
                    }
                }
                filterResults.count = filtered.size();
                filterResults.values = filtered;
            } else {
                synchronized (this) {
                    filterResults.values = allPlaylists;
                    filterResults.count = allPlaylists.size();
                }
            }
            return filterResults;
        }

        @Override
        public void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Runs on the main thread and redraws every row with the new list.
            playlists = (ArrayList) filterResults.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Holds one row's title, more button and four cover views, cover1 to cover4.
     */
    public class PlaylistHolder extends RecyclerView.ViewHolder {
        public ImageView cover1;
        public ImageView cover2;
        public ImageView cover3;
        public ImageView cover4;
        public ImageView moreButton;
        public RelativeLayout container;
        public TextView titleText;

        public PlaylistHolder(View view) {
            super(view);
            container = view.findViewById(R.id.rl_myplaylist);
            titleText = view.findViewById(R.id.tv_myplaylist);
            moreButton = view.findViewById(R.id.iv_more_myplaylist);
            cover1 = view.findViewById(R.id.iv_myplaylist1);
            cover2 = view.findViewById(R.id.iv_myplaylist2);
            cover3 = view.findViewById(R.id.iv_myplaylist3);
            cover4 = view.findViewById(R.id.iv_myplaylist4);
        }
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    /**
     * online must be non-null because onBindViewHolder() unboxes it. It decides whether values
     * hold strings for load() or integer ids for getArtwork.
     */
    public PlaylistAdapter(Context context, ArrayList<SearchFilter> items, SelectionListener selectionListener, Boolean online) {
        playlists = items;
        allPlaylists = items;
        this.context = context;
        this.online = online;
        listener = selectionListener;
        networkChecker = new NetworkChecker(context);
        itemSize = networkChecker.calculateItemSize(2, 5);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new PlaylistHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_my_playlist, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        RequestCreator imageRequest;
        // Every view type inflates a PlaylistHolder, so this cast always holds.
        PlaylistHolder playlistHolder = (PlaylistHolder) viewHolder;
        playlistHolder.titleText.setText(playlists.get(i).label);
        // Unboxing needs online to be non-null. Each row needs at least four values: index 3 goes
        // to cover1 and so on down to index 0 for cover4.
        if (online) {
            imageRequest = Picasso.get().load(playlists.get(i).values.get(3));
            imageRequest.placeholder(R.drawable.placeholder_song);
            imageRequest.into(playlistHolder.cover1, null);
            imageRequest = Picasso.get().load(playlists.get(i).values.get(2));
            imageRequest.placeholder(R.drawable.placeholder_song);
            imageRequest.into(playlistHolder.cover2, null);
            imageRequest = Picasso.get().load(playlists.get(i).values.get(1));
            imageRequest.placeholder(R.drawable.placeholder_song);
            imageRequest.into(playlistHolder.cover3, null);
            // The fourth request is only created here. It gets its placeholder and target after
            // the branch, which both paths share.
            imageRequest = Picasso.get().load(playlists.get(i).values.get(0));
        } else {
            // Offline values must be decimal integers, because Integer.parseInt throws
            // NumberFormatException otherwise.
            imageRequest = Picasso.get().load(this.networkChecker.getArtwork(Integer.parseInt(playlists.get(i).values.get(3))));
            imageRequest.placeholder(R.drawable.placeholder_song);
            imageRequest.into(playlistHolder.cover1, null);
            imageRequest = Picasso.get().load(this.networkChecker.getArtwork(Integer.parseInt(playlists.get(i).values.get(2))));
            imageRequest.placeholder(R.drawable.placeholder_song);
            imageRequest.into(playlistHolder.cover2, null);
            imageRequest = Picasso.get().load(this.networkChecker.getArtwork(Integer.parseInt(playlists.get(i).values.get(1))));
            imageRequest.placeholder(R.drawable.placeholder_song);
            imageRequest.into(playlistHolder.cover3, null);
            imageRequest = Picasso.get().load(this.networkChecker.getArtwork(Integer.parseInt(playlists.get(i).values.get(0))));
        }
        imageRequest.placeholder(R.drawable.placeholder_song);
        imageRequest.into(playlistHolder.cover4, null);
        // Full width; the height is the itemSize computed in the constructor.
        playlistHolder.container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.itemSize));
        // New listeners are made on each bind. They read the holder's position when clicked, not
        // i.
        playlistHolder.container.setOnClickListener(new PlaylistItemClickListener(this, playlistHolder));
        playlistHolder.moreButton.setOnClickListener(new PlaylistMenuClickListener(this, playlistHolder));
    }
}
