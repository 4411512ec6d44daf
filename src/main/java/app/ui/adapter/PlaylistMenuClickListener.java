package app.ui.adapter;

import android.view.View;
import android.widget.ImageView;

import com.teltezo.oldsong.R;

import h.b.q.n0;

public class PlaylistMenuClickListener implements View.OnClickListener {
    public final PlaylistAdapter adapter;
    public final PlaylistAdapter.PlaylistHolder holder;

    public PlaylistMenuClickListener(PlaylistAdapter adapter, PlaylistAdapter.PlaylistHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        PlaylistAdapter adapter = this.adapter;
        PlaylistAdapter.PlaylistHolder holder = this.holder;
        ImageView moreButton = holder.moreButton;
        int position = holder.e();
        n0 popupMenu = new n0(adapter.context, moreButton);
        popupMenu.a().inflate(R.menu.popup_playlist, popupMenu.b);
        popupMenu.d = new PlaylistDeleteListener(adapter, position);
        popupMenu.b();
    }
}
