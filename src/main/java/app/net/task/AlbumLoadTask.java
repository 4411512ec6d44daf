/*
 * Fetches one page of albums from the /album endpoint on a background thread, filtered by search
 * text and production id, and hands the outcome to a CategoryLoadListener. onPreExecute signals
 * the start and empties the albums list. doInBackground fills the list. onPostExecute passes a
 * status string and the list: "1" when items arrived, "-1" for an empty array and "0" after any
 * exception.
 */
package app.net.task;

import app.data.AppState;

import app.util.AppUtils;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import org.json.JSONArray;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import app.listener.CategoryLoadListener;
import app.model.Category;

public class AlbumLoadTask extends AsyncTask<String, Void, String> {

    /**
     * Each load task instance is bound to one load listener.
     **/
    public final CategoryLoadListener listener;
    /**
     * Filled on the background thread and read in onPostExecute. AsyncTask orders these two
     * callbacks, so the list needs no extra locking.
     */
    public final List<Category> albums = new ArrayList<>();
    public final Gson gson = new Gson();
    public final String search;
    public final String productionId;
    public final int page;

    public AlbumLoadTask(CategoryLoadListener listener, String search,String productionId, int page) {
        this.listener = listener;
        this.search = search;
        this.productionId = productionId;
        this.page = page;
    }

    @Override
    public void onPreExecute() {
        listener.onStart();
        albums.clear();
        super.onPreExecute();
    }

    @Override
    public String doInBackground(String... args) {
        try {

            // With search "abc", page 2 and productionId "7", this builds apiBaseUrl +
            // "/album?app_id=1&search=abc&page=2&production_id=7". The values are joined as they
            // stand, with no URL encoding.
            String url = AppState.apiBaseUrl + "/album"+"?app_id="+ "1"+"&search="+search+"&page="+page+"&production_id="+productionId;
            Log.i("Fetch Album: ",url+"");
            String json = AppUtils.fetchUrl(url);
            JSONArray jsonArray = new JSONArray(json);

            // An empty array returns "-1" and not "0", so the listener can tell the end of the
            // pages apart from a failure.
            if (jsonArray.length() > 0){
                // Parse the response string into java object
                Type typeToken = new AlbumListTypeToken(this).getType();
                List<Category> result = gson.fromJson(jsonArray.toString(), typeToken);
                albums.addAll(result);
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
        listener.onLoaded(result, albums);
        super.onPostExecute(result);
    }


}
