/*
 * Builds the rows of an album list from the public albums list, which the caller fills and owns.
 * Each non-null Category becomes a card with a name and a cover, and each null entry becomes a
 * progress row. The cover size is computed once in the constructor and applied as a square on
 * every bind. A tap on a card passes the row position to whatever PositionListener is in the
 * listener field at that moment.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.oldsong.R;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.listener.PositionListener;
import app.model.Category;
import app.data.NetworkChecker;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter {

    /**
     * Read on every count, type lookup and bind, so a change to it needs a matching notify call. A
     * null element stands for the loading row and is counted by getItemCount.
     */
    public List<Category> albums = new ArrayList<>();
    public PositionListener listener;
    /**
     * Used as both width and height of every cover. It is set once here, so changing it later only
     * affects rows bound after the change.
     */
    public int itemSize;
    public final Context context;

    public AlbumAdapter(Context context) {
        this.context = context;
        NetworkChecker networkChecker = new NetworkChecker(context);
        itemSize = networkChecker.calculateItemSize(2, 5);
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout itemContainer;
        public TextView nameText;
        public RoundedImageView coverImage;

        public AlbumViewHolder(View v) {
            super(v);
            itemContainer = v.findViewById(R.id.item_container);
            nameText = v.findViewById(R.id.tv_name);
            coverImage = v.findViewById(R.id.iv_cover);
            // The font is loaded from assets each time a holder is created, not once per adapter.
            // createFromAsset throws if the asset path is missing.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
            nameText.setTypeface(typeface, Typeface.NORMAL);
        }
    }

    public static class AlbumProgressViewHolder extends RecyclerView.ViewHolder {
        public AlbumProgressViewHolder(View v) {
            super(v);
            ProgressBar progressBar = v.findViewById(R.id.progressBar);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is an album card and 0 is the loading row; onCreateViewHolder branches on these
        // same two values.
        return albums.get(position) != null ? 1 : 0;
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so an item's id changes when rows before it are inserted
        // or removed.
        return i;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == 1) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.layout_album_item, parent, false);
            viewHolder = new AlbumViewHolder(v);
        } else {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.layout_progressbar, parent, false);
            viewHolder = new AlbumProgressViewHolder(v);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Progress holders show only a spinner and need no binding.
        if (holder instanceof AlbumViewHolder) {
            AlbumViewHolder vHolder = (AlbumViewHolder) holder;
            // New square layout params replace the cover's previous ones on every bind, so a
            // recycled holder always gets the current itemSize.
            vHolder.coverImage.setLayoutParams(new RelativeLayout.LayoutParams(itemSize, itemSize));
            vHolder.nameText.setText(albums.get(position).categoryName);
            vHolder.coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

            RequestCreator imgRequest = Picasso.get().load(albums.get(position).categoryImage);
            imgRequest.placeholder(R.drawable.placeholder_song);
            imgRequest.into(vHolder.coverImage, null);
            // BOLD is applied on top of the typeface already on the view, which is the asset font
            // set in the holder.
            vHolder.nameText.setTypeface(vHolder.nameText.getTypeface(), Typeface.BOLD);
            // The position is captured at bind time. The listener field is read at click time, so
            // a listener set after binding still receives the tap.
            vHolder.itemContainer.setOnClickListener((view) -> {
                PositionListener listener = this.listener;
                if (listener != null)
                    listener.onSelected(position);
            });
        }
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }
}
