/*
 * Receives the result of a song list load for a BaseActivity and starts playing it. onStart resets
 * playbackStatus to "0". On code "1" the shared playlist is replaced with the loaded songs, the
 * index moves to the first song, and PlayerService is sent ACTION_PLAY.
 */
package app.handlers;

import android.content.Intent;

import com.teltezo.oldsong.BaseActivity;
import com.teltezo.oldsong.PlayerService;

import app.listener.SongLoadListener;
import app.model.Song;
import app.data.AppState;

import java.util.List;

public class PlaybackListener implements SongLoadListener {

    public final BaseActivity activity;

    public PlaybackListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {
        AppState.playbackStatus = "0";
    }

    @Override
    public void onLoaded(String code, List<Song> songs) {
        // code must be non-null; any code other than "1" leaves playlist and currentIndex
        // unchanged.
        if (code.equals("1")) {
            AppState.playlist.clear();
            AppState.playlist.addAll(songs);
            AppState.currentIndex = 0;
            Intent intentPlay = new Intent(activity.context, PlayerService.class);
            intentPlay.setAction("action.ACTION_PLAY");
            activity.startService(intentPlay);
        } else if (code.equals("-1")) {

        }
    }
}
