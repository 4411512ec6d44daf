package app.ui.adapter;

import android.view.View;

/**
 * The listener field holds the PlaylistDialogAdapter itself. Clicks go to that adapter's listener
 * with holder.getAdapterPosition() read at click time.
 */
public class HolderClickListener implements View.OnClickListener {
    public final PlaylistDialogAdapter listener;
    public final PlaylistDialogAdapter.PlaylistViewHolder holder;

    public HolderClickListener(PlaylistDialogAdapter listener, PlaylistDialogAdapter.PlaylistViewHolder holder) {
        this.listener = listener;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        this.listener.listener.onSelected(this.holder.getAdapterPosition());
    }
}
