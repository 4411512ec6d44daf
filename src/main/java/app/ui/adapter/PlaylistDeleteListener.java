/*
 * Handles the playlist popup menu. When the delete option is chosen, it removes the playlist at
 * the stored position from the database, from both adapter lists and from the screen. It then
 * shows a toast and calls onCleared when no playlists remain. The position was fixed when the menu
 * opened.
 */
package app.ui.adapter;

import android.view.MenuItem;
import android.widget.Toast;

import com.teltezo.oldsong.R;

import app.data.MusicDatabase;

import androidx.appcompat.widget.PopupMenu;

public class PlaylistDeleteListener implements PopupMenu.OnMenuItemClickListener {
    public final PlaylistAdapter adapter;
    public final int position;

    public PlaylistDeleteListener(PlaylistAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.popup_option_playlist) {
            MusicDatabase musicDatabase = MusicDatabase.getInstance(this.adapter.context);
            String playlistId = this.adapter.playlists.get(this.position).key;
            // Both deletes match the playlist's key: the playlist row by id and its song links by
            // pid.
            musicDatabase.database.delete("playlist", "id=?", new String[]{playlistId});
            musicDatabase.database.delete("playlist_song", "pid=?", new String[]{playlistId});
            // Under a filter the shown list is a copy: the playlist leaves the full list too.
            this.adapter.allPlaylists.remove(this.adapter.playlists.remove(this.position));
            this.adapter.notifyItemRemoved(this.position);
            Toast.makeText(this.adapter.context, this.adapter.context.getString(R.string.remove_playlist), Toast.LENGTH_SHORT).show();
            // onCleared fires only when this deletion empties the full list.
            if (this.adapter.allPlaylists.size() == 0) {
                this.adapter.listener.onCleared();
            }
        }
        // Returning true marks every click as handled, whichever item was chosen.
        return true;
    }
}
