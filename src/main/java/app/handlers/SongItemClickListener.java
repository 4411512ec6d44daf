package app.handlers;

import android.content.Intent;

import com.teltezo.oldsong.PlayerService;
import com.teltezo.oldsong.SongByMyPlaylistActivity;

import app.listener.SelectionListener;
import app.data.AppState;

public class SongItemClickListener implements SelectionListener {

    public final SongByMyPlaylistActivity activity;

    public SongItemClickListener(SongByMyPlaylistActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSelected(int index) {
        // The shared playlist is replaced only when a different playlist is chosen. Picking again
        // within the same one only moves the index over the earlier copy.
        if (!AppState.currentPlaylistId.equals(activity.screenName)) {
            AppState.playlist.clear();
            AppState.playlist.addAll(activity.songs);
            AppState.currentPlaylistId = activity.screenName;
            AppState.shouldReloadPlaylist = true;
        }
        // The index is used as given, so it must fall within the shared playlist.
        AppState.currentIndex = index;
        Intent intentPlay = new Intent(activity.context2, PlayerService.class);
        intentPlay.setAction("action.ACTION_PLAY");
        activity.startService(intentPlay);
    }

    @Override
    public void onCleared() {

    }
}
