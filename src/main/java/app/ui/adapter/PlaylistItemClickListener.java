/*
 * Forwards a tap on a playlist row to the adapter's SelectionListener, which must be non-null. The
 * position is read from the holder at tap time.
 */
package app.ui.adapter;

import android.view.View;

public class PlaylistItemClickListener implements View.OnClickListener {
    public final PlaylistAdapter adapter;
    public final PlaylistAdapter.PlaylistHolder holder;

    public PlaylistItemClickListener(PlaylistAdapter adapter, PlaylistAdapter.PlaylistHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        this.adapter.listener.onSelected(this.holder.getAdapterPosition());
    }
}
