/*
 * Sends a suggestion body by POST to /music/suggestion on a background thread, with a progress
 * dialog shown for the length of the request. Both UI callbacks reach the SuggestionActivity by
 * casting the listener to SuggestionCallback, so the dialog and the form fields belong to that
 * activity.
 */
package app.net.task;

import app.data.AppState;

import app.util.AppUtils;

import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import com.teltezo.oldsong.R;
import com.teltezo.oldsong.SuggestionActivity;

import app.handlers.EmptyDialogClickListener;
import app.handlers.SuggestionCallback;
import app.listener.ItemListener;

import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Posts a suggestion and, on success, clears the form and shows a confirmation dialog. The
 * listener must be a SuggestionCallback.
 */
public class SuggestionTask extends AsyncTask<String, Void, String> {

    public ItemListener listener;
    public RequestBody request;

    public SuggestionTask(ItemListener listener, RequestBody request) {
        this.listener = listener;
        this.request = request;
    }

    @Override
    public void onPreExecute() {
        // Casting here means the listener must be a SuggestionCallback before execute is called,
        // or the task fails on the UI thread.
        SuggestionActivity activity = ((SuggestionCallback) listener).activity;
        activity.progressDialog.show();
        super.onPreExecute();
    }

    @Override
    public String doInBackground(String... args) {
        try {
            String json = AppUtils.postRequest(AppState.apiBaseUrl + "/music/suggestion"+"?app_id="+ "1", request);
            JSONObject jsonObject = new JSONObject(json);
            // A response carrying an id yields "1". JSONObject.get throws when the key is absent,
            // so a missing id ends in the catch and returns "0".
            if (jsonObject.get("id") != null) {
                return "1";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Something went wrong, task failed
        return "0";
    }

    @Override
    public void onPostExecute(String result) {

        SuggestionActivity activity = ((SuggestionCallback) listener).activity;
        // The dialog is dismissed for every result, so a failure leaves the form filled and shows
        // no message.
        activity.progressDialog.dismiss();

        if (result.equals("1")) {

            // The three fields are cleared only on success and before the confirmation dialog
            // appears, so the user sees an empty form behind it.
            activity.titleField.setText("");
            activity.artistField.setText("");
            activity.descriptionField.setText("");

            String msg = activity.getResources().getString(R.string.suggestion_completed);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String title = activity.getString(R.string.upload_success);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setNegativeButton(activity.getString(R.string.ok), new EmptyDialogClickListener(activity));
            builder.show();
        }

        super.onPostExecute(result);
    }


}
