/*
 * Shows the user's saved playlists in a grid, lets the user create one through a dialog, and opens
 * a tapped playlist in SongByMyPlaylistActivity. The list is read from MusicDatabase when the view
 * is created, and is refilled from what createPlaylist returns after each addition.
 * updateEmptyState switches between the grid and a no-playlists message. It runs after the first
 * fill, after each addition, and when the adapter reports through onCleared. Search filters only
 * on submit, through a PlaylistFilter that is created on first use.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.oldsong.R;
import com.teltezo.oldsong.SongByMyPlaylistActivity;

import app.data.MusicDatabase;
import app.listener.SelectionListener;
import app.model.SearchFilter;
import app.ui.adapter.PlaylistAdapter;

import java.util.ArrayList;

public class PlaylistFragment extends Fragment{
    public PlaylistAdapter adapter;
    public RecyclerView recyclerView;
    public Context context;
    public Button addButton;
    /**
     * Cleared and refilled in place rather than replaced; the adapter is then notified.
     */
    public ArrayList<SearchFilter> playlists;
    public SearchView searchView;
    public FrameLayout emptyContainer;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Replaces any menu items already present with this fragment's search item.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        menu.findItem(R.id.menu_search_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    /**
     * Decides from the size of playlists. When it is empty, the no-data layout is rebuilt on every
     * call, and old views are removed first so they do not stack.
     */
    public final void updateEmptyState() {
        if (playlists.size() > 0) {
            emptyContainer.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyContainer.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.layout_err_nodata, null);
            ((TextView) layout.findViewById(R.id.tv_empty_msg)).setText(getString(R.string.err_no_playlist_found));
            // The retry button is hidden because there is nothing to reload.
            layout.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyContainer.addView(layout);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_my_playlist, container, false);
        context = getActivity();
        // A fresh list is made each time the view is created and filled synchronously before the
        // adapter is built.
        playlists = new ArrayList<>();
        playlists.addAll(MusicDatabase.getInstance(context).getPlaylists());
        addButton = v.findViewById(R.id.button_add_myplaylist);
        emptyContainer = v.findViewById(R.id.fl_empty);

        recyclerView = v.findViewById(R.id.rv_myplaylist);
        // The 2 is the number of grid columns.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        // A tap on the add button opens the name dialog.
        addButton.setOnClickListener(this::showAddPlaylistDialog);

        adapter = new PlaylistAdapter(getActivity(), playlists, new SelectionListener() {
            @Override
            public void onSelected(int position) {
                Intent intent = new Intent(getActivity(), SongByMyPlaylistActivity.class);
                // The item is read from the adapter's playlists at the tapped position, not from
                // this fragment's list.
                intent.putExtra("item", adapter.playlists.get(position));
                startActivity(intent);
            }

            @Override
            public void onCleared() {
                // The adapter calls this when it reports a clear, so the empty message can appear.
                updateEmptyState();
            }

        }, true);
        recyclerView.setAdapter(adapter);
        // Shows either the grid or the empty message for the initial fill.
        updateEmptyState();

        setHasOptionsMenu(true);
        return v;
    }

    /**
     * The View parameter lets this method serve as the add button's click listener through a
     * method reference. A new dialog is built on every call.
     */
    public void showAddPlaylistDialog(View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        final Dialog d = new Dialog(context);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.layout_dialog_add_playlist);

        EditText pName = d.findViewById(R.id.et_dialog_addplay);
        ImageView closeButton = d.findViewById(R.id.iv_addplay_close);
        Button btnAdd = d.findViewById(R.id.button_addplay_add);

        btnAdd.setOnClickListener(v -> {
            // A blank or all-space name is ignored and the dialog stays open.
            if (!pName.getText().toString().trim().isEmpty()) {
                playlists.clear();
                // createPlaylist's return value becomes the whole list, so the grid shows exactly
                // what the database returned after the insert.
                playlists.addAll(MusicDatabase.getInstance(context).createPlaylist(pName.getText().toString()));
                Toast.makeText(getActivity(), getString(R.string.playlist_added), Toast.LENGTH_SHORT).show();
                adapter.notifyDataSetChanged();
                updateEmptyState();
                d.dismiss();
            }

        });

        // Closing discards the typed name; nothing is written.
        closeButton.setOnClickListener(v -> d.dismiss());
        d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        d.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        d.show();
        // The width is set after show() and fills the screen; the height wraps the content.
        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Posting defers the focus and keyboard request to a later main-thread turn, after show().
        new Handler().post(() -> {
            // Show the keyboard for the playlist name field
            pName.requestFocus();
            imm.showSoftInput(pName, 0);
        });
    }

    public SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            if (adapter != null && !searchView.isIconified()) {
                // Created on the first submit and reused by later searches.
                if (adapter.filter == null) {
                    adapter.filter = adapter.new PlaylistFilter();
                }
                adapter.filter.filter(query);
                adapter.notifyDataSetChanged();
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning false leaves typing to SearchView's default handling, so the grid changes
            // only on submit.
            return false;
        }
    };
}
