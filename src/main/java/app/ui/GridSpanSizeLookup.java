package app.ui;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * A null entry in the host adapter's album list gets host.layoutManager.getSpanCount() spans; every other item
 * gets one.
 */
public class GridSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    public final AlbumDetailFragment host;

    @Override
    public int getSpanSize(int position) {
        return host.adapter.albums.get(position) == null ? host.layoutManager.getSpanCount() : 1;
    }

    public GridSpanSizeLookup(AlbumDetailFragment host) {
        super();
        this.host = host;
    }
}
