package app.net.task;

import app.data.AppState;

import app.util.AppUtils;

import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.google.gson.Gson;
import com.teltezo.oldsong.R;

import org.json.JSONArray;

import java.lang.reflect.Type;
import java.util.ArrayList;

import app.listener.ClickListener;
import app.model.Album;
import app.ui.ArtistsFragment;
import app.ui.adapter.ArtistAdapter;

/**
 * Loads one page of singers, parsed as Album items, into ArtistsFragment. The listener must be an
 * ArtistsFragment.LoadListener.
 */
public class SingerLoadTask extends AsyncTask<String, Void, String> {

    public final ClickListener listener;

    public String search;
    public int page;
    public ArrayList<Album> singers;

    public final Gson gson = new Gson();

    public SingerLoadTask(ClickListener listener, String search, int page) {
        this.listener = listener;
        this.search = search;
        this.page = page;
    }

    @Override
    public void onPreExecute() {

        final ArtistsFragment.LoadListener loadListener = (ArtistsFragment.LoadListener) listener;

        // On the first page (a search or a refresh), reset the list
        if (loadListener.fragment.page == 1) {
            loadListener.fragment.loadMoreRequested = false;
            loadListener.fragment.artists.clear();
        }

        // When loading more, drop the last item
        if (loadListener.fragment.loadMoreRequested) {
            // size() - 1 requires artists to be non-empty whenever loadMoreRequested is true.
            loadListener.fragment.artists.remove(loadListener.fragment.artists.size() - 1);
            // Told at once, so no layout runs between the removal and the adapter update.
            loadListener.removeLoadingItem();
        }

        // On first page, hide the empty view and the list
        if (loadListener.fragment.artists.size() == 0) {
            loadListener.fragment.emptyView.setVisibility(View.GONE);
            loadListener.fragment.recyclerView.setVisibility(View.GONE);
        }

        // Show the load spinner
        loadListener.fragment.progressBar.setVisibility(View.VISIBLE);

        super.onPreExecute();
    }

    @Override
    public String doInBackground(String... args) {

        try {

            String json = AppUtils.fetchUrl(AppState.apiBaseUrl + "/singer"+"?app_id="+ "1"+"&search="+Uri.encode(search, "%")+"&page="+page);

            JSONArray jsonArray = new JSONArray(json);
            // An empty array returns "-1" and leaves singers null. It is read only when the result
            // is "1".
            if (jsonArray.length() > 0){
                // Parse the response string into java object
                singers = new ArrayList<>();
                Type typeToken = new SingerListTypeToken(this).getType();
                singers = gson.fromJson(jsonArray.toString(), typeToken);
            } else {
                return "-1";
            }

            // All task succeeds
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Something went wrong, task failed
        return "0";
    }

    @Override
    public void onPostExecute(String result) {

        ArtistsFragment.LoadListener loadListener = (ArtistsFragment.LoadListener) listener;

        // If task success
        if (result.equals("1")) {

            // If page is empty
            if (singers.size() == 0) {
                loadListener.fragment.loading = true;
                loadListener.fragment.errorMessage = loadListener.fragment.getString(R.string.err_no_artist_found);
                loadListener.fragment.showEmptyState();
            } else {
                // Items are appended before page is incremented, so page always names the next
                // page to request.
                loadListener.fragment.artists.addAll(singers);
                loadListener.fragment.page++;

                // Setup the first load
                if (!loadListener.fragment.loadMoreRequested) {
                    ArtistsFragment fragment = loadListener.fragment;
                    // The adapter wraps the fragment's artists list, so later appends only need a
                    // refresh.
                    fragment.adapter = new ArtistAdapter(fragment.context, fragment.itemClickListener, fragment.artists);
                    fragment.recyclerView.setAdapter(fragment.adapter);
                    fragment.showEmptyState();
                }
                else {
                    // Inform the adapter, new data has been loaded
                    loadListener.fragment.recyclerView.post(() -> loadListener.fragment.refreshData());
                }
            }
        } else if (result.equals("-1")) {
            // An empty page: with nothing loaded, the not-found view shows.
            loadListener.fragment.errorMessage = loadListener.fragment.getString(R.string.err_no_artist_found);
            loadListener.fragment.showEmptyState();
        } else {
            loadListener.fragment.errorMessage = loadListener.fragment.getString(R.string.err_server);
            loadListener.fragment.showEmptyState();
        }

        // The spinner is hidden and loadingMore is cleared whatever the result.
        loadListener.fragment.progressBar.setVisibility(View.GONE);
        loadListener.fragment.loadingMore = false;
        super.onPostExecute(result);
    }


}
