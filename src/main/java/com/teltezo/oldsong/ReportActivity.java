/*
 * Shows the song at AppState.currentIndex in the shared AppState.playlist, with its stats, image
 * and category, above a text box for writing a report about it. Everything is set up in onCreate.
 * The submit button's click handler rejects blank text and, while the player is active, warns when
 * there is no connection.
 */
package com.teltezo.oldsong;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.data.AppState;
import app.data.NetworkChecker;
import app.model.Song;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class ReportActivity extends AppCompatActivity {
    public Button submitButton;
    public EditText reportText;
    public ProgressDialog progressDialog;
    public NetworkChecker networkChecker;
    public Song song;
    public TextView viewsView, downloadsView, songNameView, durationView, avgRateView, categoryView;
    public ImageView songImage;
    public Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        // The song comes from shared state, so currentIndex must be a valid index into playlist
        // before this screen opens; otherwise get throws IndexOutOfBoundsException.
        song = AppState.playlist.get(AppState.currentIndex);

        networkChecker = new NetworkChecker(this);
        networkChecker.setupWindow(getWindow());
        networkChecker.setupWindow(getWindow());
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));

        toolbar = findViewById(R.id.toolbar_about);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        submitButton = findViewById(R.id.button_report_submit);
        reportText = findViewById(R.id.et_report);
        viewsView = findViewById(R.id.tv_report_song_views);
        downloadsView = findViewById(R.id.tv_report_song_downloads);
        songNameView = findViewById(R.id.tv_report_song_name);
        durationView = findViewById(R.id.tv_report_song_duration);
        avgRateView = findViewById(R.id.tv_report_song_avg_rate);
        categoryView = findViewById(R.id.tv_report_song_cat);
        songImage = findViewById(R.id.iv_report_song);

        RatingBar ratingBar = findViewById(R.id.rb_report_song);

        // Rounded background in the primary colour for the submit button
        int color = getResources().getColor(R.color.colorPrimary);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.mutate();
        // GradientDrawable takes the radius in pixels, so the rounding is 10 px whatever the
        // screen density.
        background.setCornerRadius(10.0F);
        submitButton.setBackground(background);

        // Views and downloads are stored as strings. Double.parseDouble throws
        // NumberFormatException on non-numeric text and NullPointerException on null, so both must
        // hold a number such as "1500".
        viewsView.setText(networkChecker.formatNumber(Double.parseDouble(song.views)));
        downloadsView.setText(networkChecker.formatNumber(Double.parseDouble(song.downloads)));
        songNameView.setText(song.title);
        durationView.setText(song.duration);

        // Picasso loads the singer image asynchronously and shows the placeholder until it
        // arrives. The null callback means success or failure goes unreported.
        RequestCreator imageRequest = Picasso.get().load(song.singerImage);
        imageRequest.placeholder(R.drawable.placeholder_song);
        imageRequest.into(songImage, null);

        // Bold, applied on top of the view's current typeface.
        avgRateView.setTypeface(avgRateView.getTypeface(), Typeface.BOLD);

        // The album name wins whenever it is non-null, even when it is empty. The singer is shown
        // only when album is null.
        if (song.album != null) {
            categoryView.setText(song.album);
        } else {
            categoryView.setText(song.singer);
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes whitespace-only input count as empty, so "   " shows the
                // enter_report toast.
                if (reportText.getText().toString().trim().isEmpty()) {
                    Toast.makeText(ReportActivity.this, getString(R.string.enter_report), Toast.LENGTH_SHORT).show();
                } else if (AppState.isPlayerActive) {
                    if (!networkChecker.isConnected()) {
                        Toast.makeText(ReportActivity.this, getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in onCreate, is routed to the normal back handling. The
        // super call still runs afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
