/*
 * Collects a song suggestion and sends it as a multipart form through SuggestionTask, with
 * SuggestionCallback receiving the result. The click handler checks title, then description, then
 * connectivity, and shows a toast for the first one that fails. Artist is optional and may be sent
 * empty.
 */
package com.teltezo.oldsong;

import android.app.ProgressDialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.handlers.SuggestionCallback;
import app.data.AppState;
import app.data.NetworkChecker;
import app.net.task.SuggestionTask;

import okhttp3.MultipartBody;

public class SuggestionActivity extends AppCompatActivity {

    public ProgressDialog progressDialog;
    public EditText titleField, artistField, descriptionField;
    public NetworkChecker networkChecker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion);

        networkChecker = new NetworkChecker(this);
        networkChecker.setupWindow(getWindow());
        networkChecker.setupWindow(getWindow());

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));

        Toolbar toolbar = findViewById(R.id.toolbar_sugg);
        setSupportActionBar(toolbar);
        // The toolbar has just been set as the action bar, so getSupportActionBar returns it here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Button button = findViewById(R.id.button_sugg_submit);

        descriptionField = findViewById(R.id.et_description);
        titleField = findViewById(R.id.et_title);
        artistField = findViewById(R.id.et_artist);

        // Rounded background in the primary colour for the submit button
        int color = getResources().getColor(R.color.colorPrimary);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.mutate();
        // The radius is in pixels, so the visible rounding varies with screen density.
        drawable.setCornerRadius(10.0F);
        button.setBackground(drawable);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only an exactly empty field is rejected; a title of spaces passes.
                if (!titleField.getText().toString().equals("")) {

                    if (!descriptionField.getText().toString().equals("")) {

                        if (networkChecker.isConnected()) {
                            SuggestionCallback callback = new SuggestionCallback(SuggestionActivity.this);
                            // name and title both take the title field's text.
                            String name = titleField.getText().toString();
                            String title = titleField.getText().toString();
                            String singer = artistField.getText().toString();
                            String description = descriptionField.getText().toString();
                            // The value comes from AppState.instanceId as it is at click time.
                            String instanceId = AppState.instanceId;
                            // thumbnail is sent as an empty part.
                            MultipartBody body = new MultipartBody.Builder()
                                    .setType(MultipartBody.FORM)
                                    .addFormDataPart("thumbnail", "")
                                    .addFormDataPart("instance_id", instanceId)
                                    .addFormDataPart("name", name)
                                    .addFormDataPart("title", title)
                                    .addFormDataPart("singer", singer)
                                    .addFormDataPart("description", description)
                                    .build();

                            // A new task is built per click, so each valid tap sends another
                            // request.
                            new SuggestionTask(callback, body).execute();
                        } else {
                            Toast.makeText(SuggestionActivity.this, getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(SuggestionActivity.this, getString(R.string.enter_song_desc), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(SuggestionActivity.this, getString(R.string.enter_song_title), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's home arrow behaves like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
