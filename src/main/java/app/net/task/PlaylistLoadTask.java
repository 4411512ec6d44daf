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

import app.listener.ChangeListener;
import app.model.Artist;
import app.ui.ProductionFragment;
import app.ui.adapter.ProductionAdapter;

/**
 * Loads one page of productions, parsed as Artist items, into ProductionFragment. The listener
 * must be a ProductionFragment.LoadListener.
 */
public class PlaylistLoadTask extends AsyncTask<String, Void, String> {

    public ChangeListener listener;
    public ArrayList<Artist> productions;
    public final Gson gson = new Gson();
    public final int page;
    public final String search;

    public PlaylistLoadTask(ChangeListener listener, int page, String search) {
        this.listener = listener;
        this.page = page;
        this.search = search;
    }

    @Override
    public void onPreExecute() {
        final ProductionFragment.LoadListener loadListener = (ProductionFragment.LoadListener) listener;

        // On first page, hide the empty view and the list and show the load spinner.
        if (loadListener.fragment.productions.size() == 0) {
            loadListener.fragment.productions.clear();
            loadListener.fragment.emptyContainer.setVisibility(View.GONE);
            loadListener.fragment.recyclerView.setVisibility(View.GONE);
            loadListener.fragment.progressBar.setVisibility(View.VISIBLE);
        }

        super.onPreExecute();
    }

    @Override
    public String doInBackground(String... args) {
        try {
            String json = AppUtils.fetchUrl(AppState.apiBaseUrl + "/production"+"?app_id="+ "1"+"&search="+search+"&page="+page);
            JSONArray jsonArray = new JSONArray(json);

            // On an empty array productions stays null. onPostExecute reads it only when the result
            // is "1".
            if (jsonArray.length() > 0){
                // Parse the response string into java object
                productions = new ArrayList<>();
                Type typeToken = new PlaylistListTypeToken(this).getType();
                productions = gson.fromJson(jsonArray.toString(), typeToken);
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

        final ProductionFragment.LoadListener loadListener = (ProductionFragment.LoadListener) listener;

        // Only update while the fragment's host is available
        if (loadListener.fragment.getActivity() != null) {

            // If task success
            if (result.equals("1")) {
                // Append the received data
                loadListener.fragment.page++;
                // productions is set here, because "1" is returned only after Gson has filled it.
                loadListener.fragment.productions.addAll(productions);

                // Setup the first load
                if (!loadListener.fragment.loadingMore) {
                    // The adapter wraps the fragment's list directly, so later pages appear
                    // after notifyDataSetChanged without a new adapter.
                    loadListener.fragment.adapter = new ProductionAdapter(loadListener.fragment.getActivity(), loadListener.fragment.productions);
                    loadListener.fragment.recyclerView.setAdapter(loadListener.fragment.adapter);
                    loadListener.fragment.adapter.listener = loadListener.fragment.productionClickListener;
                    loadListener.fragment.updateEmptyState();
                }
                else {
                    // Inform the adapter, new data has been loaded
                    loadListener.fragment.adapter.notifyDataSetChanged();
                }
            }
            else if (result.equals("-1")) {
                // An empty page marks the end and sets the not-found message.
                loadListener.fragment.lastPageReached = true;
                loadListener.fragment.errorMessage = loadListener.fragment.getString(R.string.err_no_playlist_found);
            }
            else {
                // A "0" result sets the server error message.
                loadListener.fragment.errorMessage = loadListener.fragment.getString(R.string.err_server);
            }

            // Refresh the view
            loadListener.fragment.updateEmptyState();
        }

        // The view refresh above runs only while the fragment's host is non-null.
        super.onPostExecute(result);
    }


}
