/*
 * Sends one request to the server's view endpoint for a single song on a background thread. The
 * URL is built from the shared API base and the song id given at construction, and the response is
 * only checked for null before a log line.
 */
package app.net.task;

import android.os.AsyncTask;
import android.util.Log;

import app.data.AppState;
import app.util.AppUtils;

/**
 * Reports a view of the song to the server.
 */
public class ViewCountTask extends AsyncTask<String, String, String> {

    public static final String TAG = ViewCountTask.class.getSimpleName();
    public final int songId;

    public ViewCountTask(int songId) {
        this.songId = songId;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public String doInBackground(String... args) {
        try {
            String url = AppState.apiBaseUrl +
                    "/music/view?id=" +
                    songId;
            String data = AppUtils.fetchUrl(url);
            if (data != null) {
                Log.i(TAG, "Update view finished " );
            }
            // "1" is returned whether or not fetchUrl gave data; only a thrown exception gives
            // "0". For example, songId 42 requests apiBaseUrl + "/music/view?id=42".
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);
    }
}
