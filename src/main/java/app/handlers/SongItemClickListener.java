package app.handlers;

import android.content.Intent;
import android.view.View;

import com.teltezo.oldsong.PlayerService;
import com.teltezo.oldsong.R;
import com.teltezo.oldsong.SongByMyPlaylistActivity;

import app.listener.SelectionListener;
import app.data.AppState;
import app.model.SearchFilter;

import org.greenrobot.eventbus.EventBus;

public class SongItemClickListener implements SelectionListener {

    public final SongByMyPlaylistActivity activity;

    public SongItemClickListener(SongByMyPlaylistActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSelected(int index) {
        // The shared playlist is replaced when a different playlist is chosen or its songs have
        // changed. The index comes from the adapter's full list, so the queue is that list.
        // Otherwise picking again only moves the index over the earlier copy.
        if (!AppState.currentPlaylistId.equals(activity.screenName) || !AppState.playlist.equals(activity.adapter.allSongs)) {
            AppState.playlist.clear();
            AppState.playlist.addAll(activity.adapter.allSongs);
            AppState.currentPlaylistId = activity.screenName;
            AppState.shouldReloadPlaylist = true;
            EventBus.getDefault().postSticky(new SearchFilter());
        }
        // The index is used as given, so it must fall within the shared playlist.
        AppState.currentIndex = index;
        Intent intentPlay = new Intent(activity.context, PlayerService.class);
        intentPlay.setAction("action.ACTION_PLAY");
        activity.startService(intentPlay);
    }

    @Override
    public void onCleared() {
        // The last song was removed: the no-data view takes the list's place.
        activity.recyclerView.setVisibility(View.GONE);
        activity.emptyLayout.setVisibility(View.VISIBLE);
        activity.emptyLayout.removeAllViews();
        View layout = activity.getLayoutInflater().inflate(R.layout.layout_err_nodata, null);
        layout.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
        activity.emptyLayout.addView(layout);
    }
}
