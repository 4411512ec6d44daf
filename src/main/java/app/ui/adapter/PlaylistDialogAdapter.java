/*
 * Shows SearchFilter labels as rows in a RecyclerView, inflating one layout_playlist_dialog view
 * per item. Taps on a row's title go to a HolderClickListener built from this adapter and the
 * holder.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.oldsong.R;

import app.listener.SelectionListener;
import app.model.SearchFilter;

import java.util.ArrayList;

public class PlaylistDialogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public SelectionListener listener;
    public ArrayList<SearchFilter> items;
    
    public PlaylistDialogAdapter(ArrayList<SearchFilter> items, SelectionListener listener) {
        this.items = items;
        this.listener = listener;
    }
    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when items are inserted or removed.
        return position;
    }
    @Override
    public int getItemCount() {
        return items.size();
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_playlist_dialog, parent,false);
        return new PlaylistViewHolder(view);
    }
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PlaylistViewHolder playlistHolder=(PlaylistViewHolder)holder;
        playlistHolder.title.setText(items.get(position).label);
        // A new click listener is set on every bind, so a recycled holder's old listener is
        // replaced and not kept.
        playlistHolder.title.setOnClickListener(new HolderClickListener(this,playlistHolder));
    }
    /**
     * This is a non-static inner class, so each holder keeps a reference to its adapter.
     */
    public class PlaylistViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public PlaylistViewHolder(View itemView) {
            super(itemView);
            title=itemView.findViewById(R.id.textView_playlist_dialog);
        }
    }

}
