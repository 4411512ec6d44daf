/*
 * Calls the /music/download endpoint for one file id on a background thread. It logs when a
 * response body arrives and only checks that body for null.
 */
package app.net.task;

import app.data.AppState;

import app.util.AppUtils;

import android.os.AsyncTask;
import android.util.Log;

public class UpdateDownloadTask extends AsyncTask<String, Void, String> {

    public static final String TAG = UpdateDownloadTask.class.getSimpleName(); // Used for logging

    public String fileId;

    public UpdateDownloadTask(String fileId) {
        this.fileId = fileId;
    }

    @Override
    public void onPreExecute() {

        super.onPreExecute();
    }

    @Override
    public String doInBackground(String... args) {
        try {
            // The task returns "1" whenever fetchUrl returns without throwing, whether the body is
            // null or not. onPostExecute does nothing with the result.
            String json = AppUtils.fetchUrl(AppState.apiBaseUrl + "/music/download?id="+fileId);
            if (json != null){
                Log.i(TAG, "Update download finished");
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
        super.onPostExecute(result);
    }


}
