package app.ui.adapter;

import android.view.View;

/**
 * Clicks on a row of the PlaylistDialogAdapter go to that adapter's listener with
 * holder.getAdapterPosition() read at click time.
 */
public class HolderClickListener implements View.OnClickListener {
    public final PlaylistDialogAdapter adapter;
    public final PlaylistDialogAdapter.PlaylistViewHolder holder;

    public HolderClickListener(PlaylistDialogAdapter adapter, PlaylistDialogAdapter.PlaylistViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        this.adapter.listener.onSelected(this.holder.getAdapterPosition());
    }
}
