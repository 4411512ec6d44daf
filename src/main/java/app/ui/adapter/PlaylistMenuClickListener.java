/*
 * Opens the playlist popup menu anchored to the row's more button and hands its clicks to a
 * PlaylistDeleteListener. The position is read once, when the menu opens, and that value is the
 * one the delete uses.
 */
package app.ui.adapter;

import android.view.View;

import com.teltezo.oldsong.R;

import androidx.appcompat.widget.PopupMenu;

public class PlaylistMenuClickListener implements View.OnClickListener {
    public final PlaylistAdapter adapter;
    public final PlaylistAdapter.PlaylistHolder holder;

    public PlaylistMenuClickListener(PlaylistAdapter adapter, PlaylistAdapter.PlaylistHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        int position = holder.getAdapterPosition();
        PopupMenu popupMenu = new PopupMenu(adapter.context, holder.moreButton);
        popupMenu.getMenuInflater().inflate(R.menu.popup_playlist, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PlaylistDeleteListener(adapter, position));
        popupMenu.show();
    }
}
