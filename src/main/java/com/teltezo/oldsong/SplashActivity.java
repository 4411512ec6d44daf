/*
 * Shows a full-screen splash, then PreloadTask reads favourites and downloads from MusicDatabase
 * off the main thread. On the main thread it copies them into AppState's shared lists, then waits
 * one second before DismissListener opens MainActivity and finishes the splash. The storage
 * permission check only chooses which message is logged.
 */
package com.teltezo.oldsong;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.listener.DismissListener;
import app.data.AppState;
import app.data.MusicDatabase;
import app.data.NetworkChecker;
import app.model.Song;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Object instance = NetworkChecker.instance;

        SharedPreferences pref = getSharedPreferences("setting", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                Log.i("Splash", " No explanation needed; request the permission");
            }
        }
        else
        {
            Log.i("c","Ele Permission has already been granted");
        }

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        DismissListener listener = new DismissListener() {
            @Override
            public void onDismiss() {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                // finish below removes the splash, so Back from MainActivity does not return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        };

        PreloadTask asyncTask = new PreloadTask(listener, this);
        asyncTask.execute();
    }

    /**
     * A static nested class holds no implicit reference to the activity; it gets its context and
     * callback through the constructor instead.
     */
    public static class PreloadTask extends AsyncTask<String, Integer, Object> {

        public final DismissListener callback;
        public final Context context;
        public final List<Song> favoriteSongs = new ArrayList<>();
        public final List<Song> downloadedSongs = new ArrayList<>();

        public PreloadTask(DismissListener callback, Context context) {
            this.callback = callback;
            this.context = context;
        }

        @Override
        public String doInBackground(String... strings) {

            favoriteSongs.clear();
            downloadedSongs.clear();

            // Favourites and downloads are both read off the main thread.
            ArrayList<Song> favorites = MusicDatabase.getInstance(context).getFavorites();
            // Results go into the task's own lists here and reach AppState only in onPostExecute,
            // so this task changes AppState's lists only on the main thread.
            favoriteSongs.addAll(favorites);
            ArrayList<Song> downloads = MusicDatabase.getInstance(context).getDownloads();
            downloadedSongs.addAll(downloads);

            return "ok";
        }

        @Override
        public void onPostExecute(Object o) {
            String result = (String) o;
            super.onPostExecute(result);

            // doInBackground returns only "ok". A null callback skips both the AppState copy and
            // the move to MainActivity.
            if (result.equalsIgnoreCase("ok")) {
                if (callback != null) {
                    AppState.favorites.clear();
                    AppState.downloads.clear();
                    AppState.favorites.addAll(favoriteSongs);
                    AppState.downloads.addAll(downloadedSongs);
                    // The one-second delay starts after loading ends, so the splash stays visible
                    // at least that long past the database reads.
                    new Handler().postDelayed(() -> callback.onDismiss(), 1000L);
                }
            }
        }
    }
}
