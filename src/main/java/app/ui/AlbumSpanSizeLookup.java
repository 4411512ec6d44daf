package app.ui;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * A null entry in the adapter's album list gets layoutManager.getSpanCount() spans; every album gets one.
 */
public class AlbumSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    public final AlbumsFragment albumsFragment;

    @Override
    public int getSpanSize(int position) {
        return albumsFragment.adapter.albums.get(position) == null ? albumsFragment.layoutManager.getSpanCount() : 1;
    }

    public AlbumSpanSizeLookup(AlbumsFragment albumsFragment) {
        super();
        this.albumsFragment = albumsFragment;
    }
}
