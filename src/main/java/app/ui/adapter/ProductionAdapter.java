/*
 * Lays productions out as square tiles with a trailing progress footer, and reports the position
 * of a tapped tile through PositionListener. onCreateViewHolder picks the layout from the type
 * that getItemViewType gives. onBindViewHolder fills tiles from items, and ProductionFilter swaps
 * items for a subset of allItems. The footer's ProgressBar is reachable as the static
 * ProgressHolder.progressBar, and a bind while items is empty hides it.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.oldsong.R;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.data.NetworkChecker;
import app.listener.PositionListener;
import app.model.Artist;

import java.util.ArrayList;

/**
 * Grid adapter for the productions, held as Artist objects, with one extra progress footer row.
 * items is the list currently shown, which may be filtered, and allItems is the full list.
 */
public class ProductionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final Context context;
    /**
     * Optional: a tap while no listener is set is ignored.
     */
    public PositionListener listener;
    public ProductionFilter filter;
    public ArrayList<Artist> items;
    public ArrayList<Artist> allItems;
    /**
     * Set in the constructor from calculateItemSize(2, 5). On a 720 px wide screen at density 2,
     * the 5 dp gaps are 10 px, so each tile is (720 - 30) / 2 = 345 px.
     */
    public int columnWidth = 0;

    /**
     * Building the NetworkChecker here also makes it NetworkChecker.instance.
     */
    public ProductionAdapter(Context context, ArrayList<Artist> items) {
        this.context = context;
        // items and allItems start as the same list object. Until the filter publishes, anything
        // added through one reference is also seen through the other.
        this.items = items;
        // Unfiltered list used by the filter
        this.allItems = items;
        // Side length in pixels of every square production tile.
        columnWidth = new NetworkChecker(context).calculateItemSize(2, 5);
    }
    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they shift when a filter is applied.
        return position;
    }
    @Override
    public int getItemCount() {
        // One extra row for the progress footer
        return items.size()+1;
    }
    @Override
    public int getItemViewType(int position) {
        // The position just past the last item is the footer (type 0). Every other position is an
        // item row (type 1), and onCreateViewHolder depends on these two values.
        return (position==items.size())?0:1;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View mView;
        // viewType 1 is a tile, and anything else, in practice the footer's 0, gets the progress
        // layout.
        if(viewType==1){
            mView= LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_production_item, parent,false);
            return new ProductionHolder(mView);
        }
        else {
            mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_progressbar, parent, false);
            return new ProgressHolder(mView);
        }
    }
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ProductionHolder) {
            ProductionHolder productionHolder = (ProductionHolder) holder;
            // Every bind resets the image to columnWidth by columnWidth so tiles stay square.
            productionHolder.albumImage.setLayoutParams(new RelativeLayout.LayoutParams(columnWidth, columnWidth));
            // position indexes items, the shown list. The footer position never gets here because
            // its holder is a ProgressHolder.
            productionHolder.nameText.setText(items.get(position).name);

            productionHolder.albumImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Picasso loads the image asynchronously, and the placeholder shows until it arrives.
            RequestCreator req = Picasso.get().load(items.get(position).image);
            req.placeholder(R.drawable.placeholder_song);
            // The null callback means nothing is run when the load succeeds or fails.
            req.into(productionHolder.albumImage, null);

            // Adds bold on top of the font that was set when the holder was created.
            productionHolder.nameText.setTypeface(productionHolder.nameText.getTypeface(), Typeface.BOLD);

            // Clicks are reported only while a listener is set, using the position passed to this
            // bind.
            productionHolder.container.setOnClickListener(v -> {
                if (listener != null)
                    listener.onSelected(position);
            });
        }
        else{

            // getItemCount() is 1 only when items is empty. In that case the footer is the only
            // row and its spinner is hidden.
            if (getItemCount()==1){
                // While items is not empty nothing changes here, so the spinner keeps whatever
                // visibility it was last given.
                ProgressHolder.progressBar.setVisibility(View.GONE);
            }
        }

    }
    public class ProductionHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public TextView nameText;
        public RoundedImageView albumImage;
        public ProductionHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.item_container);
            nameText = itemView.findViewById(R.id.tv_name);
            albumImage = itemView.findViewById(R.id.iv_albums);
            // Each new holder loads this font from assets.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
            nameText.setTypeface(typeface, Typeface.NORMAL);
        }
    }
    public static class ProgressHolder extends RecyclerView.ViewHolder {
        /**
         * Static field, so it holds the bar from the most recently created ProgressHolder across
         * all adapter instances.
         */
        public static ProgressBar progressBar;
        ProgressHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
            // The footer spinner starts hidden.
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Case-insensitive substring match on the production's name, always run against allItems.
     */
    public class ProductionFilter extends Filter {

        @Override
        public FilterResults performFiltering(CharSequence prefix) {
            // The query is lowercased once and each name is lowercased before comparing, so
            // matching ignores case.
            String query = prefix.toString().toLowerCase();
            FilterResults results = new FilterResults();

            // An empty query hands back allItems itself rather than a copy.
            if (query.length() > 0) {
                ArrayList<Artist> filteredList = new ArrayList<>();

                for (int i = 0, len = allItems.size(); i < len; ++i) {
                    // Example: the query "rec" keeps both "Golden Records" and "REC Studio". A
                    // null name throws here.
                    if (allItems.get(i).name.toLowerCase().contains(query)) {
                        filteredList.add(allItems.get(i));
                    }
                }
                // count mirrors the size of the list, and publishResults reads only values.
                results.count = filteredList.size();
                results.values = filteredList;
            } else {
                synchronized (this) {
                    results.values = allItems;
                    results.count = allItems.size();
                }
            }
            return results;
        }

        @Override
        public void publishResults(CharSequence query, FilterResults results) {
            // Runs on the UI thread. It swaps the list being shown and redraws every row.
            items = (ArrayList<Artist>) results.values;
            notifyDataSetChanged();
        }
    }

}
