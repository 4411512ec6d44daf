/*
 * Loads one page of playlists from the /category endpoint and writes the outcome straight into the
 * CategoriesFragment that owns the listener. Both UI-thread callbacks cast the listener to
 * CategoriesFragment.LoadListener, so any other LongClickListener fails there with a
 * ClassCastException. onPreExecute shows the spinner on the first load. doInBackground fills the
 * task's own categories list and returns "1", "-1" or "0". onPostExecute appends the page,
 * advances the fragment's page counter, or sets noMoreData and errorMessage.
 */
package app.net.task;

import app.data.AppState;

import app.util.AppUtils;

import android.os.AsyncTask;
import android.view.View;

import com.google.gson.Gson;
import com.teltezo.oldsong.R;

import org.json.JSONArray;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import app.listener.LongClickListener;
import app.model.Playlist;
import app.ui.CategoriesFragment;
import app.ui.adapter.CategoryAdapter;

public class CategoryLoadTask extends AsyncTask<String, Void, String> {
    public LongClickListener listener;
    public List<Playlist> categories = new ArrayList<>();
    public final Gson gson = new Gson();
    public final String search;
    public final int page;

    public CategoryLoadTask(LongClickListener listener, int page, String query) {
        this.listener = listener;
        this.page = page;
        this.search = query;
    }

    @Override
    public void onPreExecute() {
        final CategoriesFragment.LoadListener loadListener = (CategoriesFragment.LoadListener) listener;
        // On first page, hide the empty view and the list and show the load spinner.
        if (loadListener.fragment.categories.size() == 0) {
            loadListener.fragment.categories.clear();
            loadListener.fragment.emptyView.setVisibility(View.GONE);
            loadListener.fragment.recyclerView.setVisibility(View.GONE);
            loadListener.fragment.progressBar.setVisibility(View.VISIBLE);
        }
        // Resets only the task's own buffer. The fragment's list is a separate field and keeps the
        // earlier pages.
        categories.clear();
        super.onPreExecute();
    }

    @Override
    public String doInBackground(String... args) {
        try {
            // For page 3 and query "rock", the request is apiBaseUrl +
            // "/category?app_id=1&search=rock&page=3". The query is not encoded here.
            String json = AppUtils.fetchUrl(AppState.apiBaseUrl + "/category"+"?app_id="+ "1"+"&search="+search+"&page="+page);
            JSONArray jsonArray = new JSONArray(json);

            if (jsonArray.length() > 0){
                // Parse the response string into java object
                Type typeToken = new CategoryListTypeToken(this).getType();
                List<Playlist> fetched = gson.fromJson(jsonArray.toString(), typeToken);
                categories.addAll(fetched);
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

        final CategoriesFragment.LoadListener loadListener = (CategoriesFragment.LoadListener) listener;

        // Only update while the fragment's host is available
        if (loadListener.fragment.getActivity() != null) {
            switch (result) {
                case "1" :
                    // Task success
                    loadListener.fragment.page++;
                    loadListener.fragment.categories.addAll(categories);

                    // When the fragment is not loading more, a new CategoryAdapter is built over
                    // the fragment's list and receives the click listener. Otherwise the existing
                    // adapter is only notified of the change.
                    if (!loadListener.fragment.loading) {
                        loadListener.fragment.adapter = new CategoryAdapter(loadListener.fragment.getActivity(), loadListener.fragment.categories);
                        loadListener.fragment.adapter.listener = loadListener.fragment.itemClickListener;
                        loadListener.fragment.recyclerView.setAdapter(loadListener.fragment.adapter);
                        loadListener.fragment.updateView();
                    }
                    else {
                        loadListener.fragment.adapter.notifyDataSetChanged();
                    }
                    break;
                case "-1" :
                    // No more data
                    loadListener.fragment.noMoreData = true;
                    loadListener.fragment.errorMessage = loadListener.fragment.getString(R.string.err_no_playlist_found);
                    break;
                default:
                    // Task failed
                    loadListener.fragment.errorMessage = loadListener.fragment.getString(R.string.err_server);
                    break;
            }

            // updateView runs for every result, so after a first-page success it runs a second
            // time.
            loadListener.fragment.updateView();
        }
        super.onPostExecute(result);
    }


}
