package app.net.task;

import app.data.AppState;

import app.util.AppUtils;

import android.os.AsyncTask;

import androidx.appcompat.app.AlertController;

import com.teltezo.oldsong.R;
import com.teltezo.oldsong.SuggestionActivity;

import app.callback.SuggestionDoneClickListener;
import app.callback.SuggestionUploadListener;
import app.listener.ItemListener;

import o.g0;

import org.json.JSONObject;

/**
 * Posts a suggestion and, on success, clears the form and shows a confirmation dialog. The
 * listener must be a SuggestionUploadListener.
 */
public class SuggestionTask extends AsyncTask<String, Void, String> {

    public ItemListener listener;
    public g0 request;

    public SuggestionTask(ItemListener listener, g0 request) {
        this.listener = listener;
        this.request = request;
    }

    @Override
    public void onPreExecute() {
        SuggestionActivity activity = ((SuggestionUploadListener) listener).activity;
        // The progress dialog stays open until onPostExecute dismisses it.
        activity.progressDialog.show();
        super.onPreExecute();
    }

    @Override
    public String doInBackground(String... args) {
        try {
            String json = AppUtils.postRequest(AppState.apiBaseUrl + "/music/suggestion"+"?app_id="+ "1", request);
            JSONObject jsonObject = new JSONObject(json);
            // JSONObject.get throws when "id" is missing, so a missing id ends in "0" through the
            // catch rather than through this check.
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

        SuggestionActivity listener1 = ((SuggestionUploadListener) listener).activity;
        // The dialog is dismissed for every result. On failure nothing else is shown and the form
        // keeps its text.
        listener1.progressDialog.dismiss();

        if (result.equals("1")) {

            // The inputs are cleared only after the server has returned an id.
            listener1.titleInput.setText("");
            listener1.singerInput.setText("");
            listener1.commentInput.setText("");

            SuggestionActivity activity = listener1;
            String msg = activity.getResources().getString(R.string.suggestion_completed);
            h.b.k.i_2.a builder = new h.b.k.i_2.a(activity);
            String title = activity.getString(R.string.upload_success);
            AlertController.b mAlertParams = builder.a;
            mAlertParams.f = title;
            mAlertParams.h = msg;
            builder.b(activity.getString(R.string.ok), new SuggestionDoneClickListener(activity));
            builder.c();
        }

        super.onPostExecute(result);
    }


}
