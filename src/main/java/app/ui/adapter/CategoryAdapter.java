/*
 * Lists Playlist categories as square cover tiles with a bold name, followed by one extra footer
 * row that holds a progress bar. categories is the list shown and allCategories is the full list.
 * Both start as the same object, and CategoryFilter swaps categories for a subset filtered by name
 * or back to allCategories. The row count is categories.size() + 1, so the footer sits at index
 * categories.size() and every lower index reads categories directly. Tile taps report the row
 * index to listener, which may be null.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.oldsong.R;
import com.makeramen.roundedimageview.RoundedImageView;

import app.data.NetworkChecker;
import app.listener.PositionListener;
import app.model.Playlist;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter {

    public final Context context;
    /**
     * These two differ only after a non-empty filter has been published. Otherwise they are one
     * list, so a change to either shows in both.
     */
    public ArrayList<Playlist> categories, allCategories;
    public PositionListener listener;
    public CategoryFilter filter;
    public int itemSize = 0;


    public CategoryAdapter(Context context, ArrayList<Playlist> categories) {
        this.context = context;
        this.categories = categories;
        this.allCategories = categories;

        NetworkChecker networkChecker = new NetworkChecker(context);
        itemSize = networkChecker.calculateItemSize(2, 5);
    }

    @Override
    public int getItemCount() {
        // The +1 is the footer row, so an empty list still yields one row.
        return categories.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last row (index categories.size()) gets view type 0, which onCreateViewHolder()
        // turns into a progress holder.
        if (position == categories.size())
            return 0;

        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        if (i == 1) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_category_item, viewGroup, false);
            return new CategoryHolder(view);
        } else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_progressbar, viewGroup, false);
            return new CategoryProgressHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // Here i is always below categories.size(), because only the footer has type 0.
        if (viewHolder instanceof CategoryHolder) {
            CategoryHolder holder = (CategoryHolder) viewHolder;

            // Only the cover is sized to the square, and the text keeps its layout size.
            holder.coverImage.setLayoutParams(new RelativeLayout.LayoutParams(itemSize, itemSize));

            holder.nameText.setText(categories.get(i).name);
            holder.coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

            RequestCreator imageLoader = Picasso.get().load(categories.get(i).image);
            imageLoader.placeholder(R.drawable.placeholder_song);
            imageLoader.into(holder.coverImage, null);
            // This adds bold on top of the holder's current typeface, so the Battambang font set
            // in the constructor is kept.
            holder.nameText.setTypeface(holder.nameText.getTypeface(), Typeface.BOLD);

            // The lambda captures i as bound, and the index is not read again at tap time.
            holder.container.setOnClickListener(v -> {
                if (listener != null)
                    listener.onSelected(i);
            });
        } else {

            // With no categories the footer is the only row, and its spinner is hidden.
            if (getItemCount() == 1) {
                CategoryProgressHolder.progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A simple view holder for adapter
     */
    public class CategoryHolder extends RecyclerView.ViewHolder {
        public final LinearLayout container;
        public final TextView nameText;
        public final RoundedImageView coverImage;

        public CategoryHolder(View view) {
            super(view);

            container = view.findViewById(R.id.item_container);
            nameText = view.findViewById(R.id.tv_name);
            coverImage = view.findViewById(R.id.iv_cover);

            // Set custom font
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
            nameText.setTypeface(typeface, Typeface.NORMAL);
        }
    }

    /**
     * A simple view holder for showing progress loading
     */
    public static class CategoryProgressHolder extends RecyclerView.ViewHolder {
        /**
         * Static, so every instance shares one field that points at the bar from the most recently
         * created progress holder. onBindViewHolder() reaches it through the class.
         */
        public static ProgressBar progressBar;

        public CategoryProgressHolder(View itemView) {
            super(itemView);

            // The bar is hidden at creation, and no code in this adapter makes it visible.
            progressBar = itemView.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Filters the categories by name according to the search text
     */
    public class CategoryFilter extends Filter {

        /**
         * Runs on Filter's worker thread. It lowercases the query and keeps each category whose
         * lowercased name contains it, so the query Rock keeps Classic Rock but not Jazz. An empty
         * query returns allCategories itself, not a copy.
         */
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final List<Playlist> list = CategoryAdapter.this.allCategories;

            int count = list.size();
            final ArrayList<Playlist> filteredList = new ArrayList<>();

            String filterableString;

            if (filterString.length() > 0) {
                for (int i = 0; i < count; i++) {
                    filterableString = list.get(i).name;
                    if (filterableString.toLowerCase().contains(filterString)) {
                        filteredList.add(list.get(i));
                    }
                }

                results.count = filteredList.size();
                results.values = filteredList;

            } else {
                synchronized (this) {
                    results.values = CategoryAdapter.this.allCategories;
                    results.count = CategoryAdapter.this.allCategories.size();
                }
            }
            return results;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            CategoryAdapter.this.categories = (ArrayList<Playlist>) results.values;
            CategoryAdapter.this.notifyDataSetChanged();
        }
    }
}
