/*
 * Shows Album entries in a RecyclerView as fixed-size circular cover cards with a name under each.
 * Each list entry chooses its own row type: a non-null Album gets an ArtistHolder that is bound
 * with its name and cover, and a null entry gets a progress-bar row that is never bound. The size
 * is taken once from NetworkChecker.calculateItemSize in the constructor, and every bind applies
 * it. Taps report the row index to the PositionListener.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.oldsong.R;
import com.makeramen.roundedimageview.RoundedImageView;

import app.data.NetworkChecker;
import app.listener.PositionListener;
import app.model.Album;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class ArtistAdapter extends RecyclerView.Adapter {

    public final Context context;
    public final List<Album> artists;
    /**
     * Side length for the card, cover and divider of every row. It is set once in the constructor
     * and read on each bind.
     */
    public int itemSize;
    /**
     * May be null or replaced after construction, because the click handler reads it only when a
     * tap happens.
     */
    public PositionListener listener;

    @Override
    public int getItemCount() {
        return artists.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an entry's id changes when entries before it are inserted or
        // removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is an Album and type 2 is a null entry. onCreateViewHolder maps any type other
        // than 1 to the progress row.
        if (artists.get(position) != null)
            return 1;
        else
            return 2;
    }

    public ArtistAdapter(Context context, PositionListener listener, List<Album> artists) {
        this.context = context;
        NetworkChecker networkChecker = new NetworkChecker(context);
        this.itemSize = networkChecker.calculateItemSize(3, 20);
        this.artists = artists;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        if (i == 1) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_artist_item, viewGroup, false);
            return new ArtistHolder(view);
        } else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_progressbar, viewGroup, false);
            return new ArtistProgressHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // Progress rows need no binding, so only album rows pass this check.
        if (viewHolder instanceof ArtistHolder) {

            ArtistHolder holder = (ArtistHolder) viewHolder;

            // This is reset on every bind because holders are recycled, and no path in this
            // adapter makes it visible again.
            holder.iconImage.setVisibility(View.GONE);
            Album album = artists.get(position);

            // All three views get the same square, so the cover fills the card exactly.
            holder.dividerView.setLayoutParams(new FrameLayout.LayoutParams(itemSize, itemSize));
            holder.coverImage.setLayoutParams(new FrameLayout.LayoutParams(itemSize, itemSize));
            holder.cardView.setLayoutParams(new LinearLayout.LayoutParams(itemSize, itemSize));
            // Half the side turns the square card into a circle. Integer division drops the
            // remainder, so a side of 301 gives a radius of 150.
            holder.cardView.setRadius(itemSize / 2);
            holder.coverImage.setCornerRadius(itemSize / 2);

            holder.nameText.setText(album.name);
            holder.coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // album.image goes straight to load(). Only a placeholder is set, with no fallback image.
            RequestCreator imageRequest = Picasso.get().load(album.image);
            imageRequest.placeholder(R.drawable.placeholder_artist);
            imageRequest.into(holder.coverImage, null);

            // The lambda captures the position passed to this bind, not the holder's adapter
            // position at tap time.
            holder.containerLayout.setOnClickListener(v -> {
                if (listener != null)
                    listener.onSelected(position);
            });
        }
    }

    /**
     * A simple view holder for adapter
     */
    public class ArtistHolder extends RecyclerView.ViewHolder {
        public final LinearLayout containerLayout;
        public final TextView nameText;
        public final RoundedImageView coverImage;
        public final ImageView iconImage;
        public final CardView cardView;
        public final View dividerView;

        /**
         * The holder is inner, not static, because it reads the adapter's context to load the font
         * asset. A new Typeface is created each time a holder is made.
         */
        public ArtistHolder(View view) {
            super(view);

            nameText = view.findViewById(R.id.tv_cat);
            coverImage = view.findViewById(R.id.iv_cat);
            iconImage = view.findViewById(R.id.iv);
            cardView = view.findViewById(R.id.cv_cat);
            containerLayout = view.findViewById(R.id.item_container);
            dividerView = view.findViewById(R.id.view_cat);

            // set custom font
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
            nameText.setTypeface(typeface, Typeface.NORMAL);
        }
    }

    /**
     * A simple view holder for showing progress loading
     */
    public static class ArtistProgressHolder extends RecyclerView.ViewHolder {
        public ArtistProgressHolder(View itemView) {
            super(itemView);

            ProgressBar mProgressBar = itemView.findViewById(R.id.progressBar);
        }
    }
}
