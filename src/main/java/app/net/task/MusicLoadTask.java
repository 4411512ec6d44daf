/*
 * Loads a page of songs from the /music endpoint for a listing, search, album, singer, category or
 * sort request described by a Parameters object, then reports to a SongLoadListener. onPreExecute
 * tells the listener the load has started and empties items. doInBackground builds the URL with
 * buildQueryPath, parses the JSON array with Gson and passes the songs through
 * AppUtils.markSongStates before storing them. onPostExecute hands the status and items to the
 * listener. An empty array still returns "1" with an empty list. Only an exception yields "0".
 */
package app.net.task;

import app.data.AppState;

import app.util.AppUtils;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import org.json.JSONArray;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import app.listener.SongLoadListener;
import app.model.Parameters;
import app.model.Song;

public final class MusicLoadTask extends AsyncTask<String, Void, String> {

    public static final String TAG = MusicLoadTask.class.getSimpleName(); // Used for logging
    /**
     * Each load task instance is bound to one load listener.
     */
    public SongLoadListener listener;
    /**
     * Read on the background thread by buildQueryPath. Its type picks the filter parameter and its
     * query supplies the value.
     */
    public final Parameters params;
    public List<Song> items = new ArrayList<>();
    public final Gson gson = new Gson();

    public MusicLoadTask(SongLoadListener listener, Parameters params) {

        this.listener = listener;
        this.params = params;

    }

    /**
     * Every type queries /music with app_id and page; only the extra parameter differs. For
     * example, SEARCH_MUSIC with page 2 and query "abc" builds "/music?app_id=1&page=2&search=abc".
     * Values are URL-encoded; the search keeps its '%', as SongListFragment writes its spaces "%20".
     */
    public final String buildQueryPath(){

        StringBuilder path = new StringBuilder();
        switch (params.type){
            case LIST_MUSIC:
                path.append("/music").append("?app_id=").append("1").append("&page=").append(params.getPage());
                break;
            case SEARCH_MUSIC:
                // Passing "%" as an allowed character leaves existing escapes alone, so "%20"
                // stays "%20" and does not become "%2520".
                path.append("/music").append("?app_id=").append("1").append("&page=").append(params.getPage()).append("&search=").append(Uri.encode(params.query, "%"));
                break;
            case ALBUM:
                // Here every reserved character is encoded, so the album "A&B" becomes "A%26B" and
                // cannot split the query string.
                path.append("/music").append("?app_id=").append("1").append("&page=").append(params.getPage()).append("&album=").append(Uri.encode(params.query));
                break;
            case SINGER:
                path.append("/music").append("?app_id=").append("1").append("&page=").append(params.getPage()).append("&singer=").append(Uri.encode(params.query));
                break;
            case CATEGORY:
                path.append("/music").append("?app_id=").append("1").append("&page=").append(params.getPage()).append("&category=").append(Uri.encode(params.query));
                break;
            case SORT:
                path.append("/music").append("?app_id=").append("1").append("&page=").append(params.getPage()).append("&sort=").append(Uri.encode(params.query));
                break;

            default:

                // A type with no case throws here. doInBackground catches the exception and
                // returns "0".
                throw new IllegalStateException("Unexpected value: " + params.type);
        }
        return path.toString();
    }

    @Override
    public void onPreExecute() {
        listener.onStart();
        items.clear();
        super.onPreExecute();
    }

    @Override
    public String doInBackground(String... args) {
        try {
            String path = buildQueryPath();
            String url = AppState.apiBaseUrl + path;

            String json = AppUtils.fetchUrl(url);
            // These logs follow the fetch, so they are skipped when fetchUrl throws.
            Log.d(TAG,"music query  " + params.toString());
            Log.d(TAG,"music URL  " + url);
            JSONArray jsonArray = new JSONArray(json);

            // Parse the response string into java object
            Type typeToken = new MusicListTypeToken(this).getType();
            List<Song> songs = gson.fromJson(jsonArray.toString(), typeToken);
            // markSongStates runs on the background thread before anything is added, so the
            // listener receives the songs in the form that method returns them.
            items.addAll(AppUtils.markSongStates(songs));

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
        listener.onLoaded(result, items);
        super.onPostExecute(result);
    }


}
