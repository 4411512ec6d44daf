/*
 * Plays audio in the background with one ExoPlayer, working through the shared queue in AppState
 * in response to start commands from the app and from notification buttons. onCreate builds the
 * player, its data source and extractor factories and a wake lock, and registers listeners for
 * phone state, noisy audio and audio focus. onStartCommand maps action strings onto playCurrent,
 * togglePlayPause, playNext, a previous-song step and stopPlayback. playCurrent either resumes the
 * URL already loaded or prepares a new progressive source, and onPlayerStateChanged finishes a
 * song start once the player is ready: it posts EventBus events, builds or refreshes the
 * foreground notification, and runs RecentSaveTask to load album art and record the song in the
 * recent table. Play and buffer state reach the UI through EventBus posts and the current
 * activity's updateRotation.
 */
package com.teltezo.oldsong;

import org.greenrobot.eventbus.EventBus;
import app.util.AppUtils;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.teltezo.utils.MediaButtonIntentReceiver;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import app.net.task.ViewCountTask;
import app.model.Category;
import app.model.LabeledFlag;
import app.model.Song;
import app.data.AppState;
import app.core.data.LocalFileDataSource;
import app.data.MusicDatabase;
import app.data.NetworkChecker;

import java.io.File;
import java.util.Random;

/**
 * All commands are handled in the overridden onStartCommand, on the main thread, without calling
 * the IntentService version, so no intent is queued for the worker thread and onHandleIntent never
 * receives one.
 */
public class PlayerService extends IntentService implements Player.EventListener {

    public static final String TAG = PlayerService.class.getSimpleName();
    public Context context;
    public static PlayerService instance = null;

    /**
     * Set when playCurrent prepares a new source and cleared by the first READY callback that has
     * playWhenReady set. Only that callback treats the event as a song start, posting the song and
     * building or refreshing the notification. Resuming a song whose URL is already loaded never
     * sets it.
     */
    public Boolean pendingPlay = false;
    /**
     * Static, so isPlaying can be asked without an instance. stopPlayback releases it and sets it
     * to null, after which any method that uses it throws inside its own catch block.
     */
    public static SimpleExoPlayer player = null;

    public DefaultBandwidthMeter bandwidthMeter;
    public NetworkChecker networkChecker;

    /**
     * The URL of the source last handed to the player. playCurrent compares it, ignoring case, to
     * decide between resuming and reloading. playNext, the previous action and the error path in
     * playCurrent clear it so that the next call reloads.
     */
    public String currentUrl = "";
    public ComponentName mediaButtonReceiver;
    public AudioManager audioManager;
    public DataSource.Factory dataSourceFactory;
    public ExtractorsFactory extractorsFactory;
    public NotificationManager notificationManager;
    /**
     * Stays null until the first song becomes ready. Its nullness is what picks the build branch
     * or the refresh branch in onPlayerStateChanged, and updateNotification relies on it already
     * being built.
     */
    public NotificationCompat.Builder notificationBuilder;
    public PowerManager.WakeLock wakeLock;
    public MediaSessionCompat mediaSession;
    /**
     * Custom layouts, used only below Android O; on O and later the notification uses MediaStyle
     * actions instead.
     */
    public RemoteViews notificationView, smallNotificationView;
    public Bitmap albumArt;
    public PlayerService() {
        super(PlayerService.class.getName());
    }
    /**
     * Reports playWhenReady rather than the actual output, so it is already true while a requested
     * song is still buffering, and false once stopPlayback has set player to null.
     */
    public static Boolean isPlaying() {
        return player != null && player.getPlayWhenReady();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        // Handles the end of a track in this order: repeat takes priority over shuffle, and with
        // neither enabled the queue advances.
        if (playbackState == Player.STATE_ENDED) {
            if (AppState.repeatEnabled) {
                player.seekTo(0L);
                playCurrent();
            } else if (AppState.shuffleEnabled) {
                int max = AppState.playlist.size() - 1;
                int min = 0;
                // Picks uniformly over the whole queue, the current song included. With 5 songs,
                // max is 4 and nextInt(5) yields 0 to 4. An empty queue gives nextInt(0), which
                // throws.
                int nextNo = min + (new Random()).nextInt(max - min + 1);
                AppState.currentIndex = nextNo;
                player.seekTo(0L);
                playCurrent();
            } else {
                // playNext plays the next song itself.
                playNext();
            }
            // With repeat, the URL is unchanged, so playCurrent takes the same-URL path and the
            // source is not reloaded. A shuffle pick of the current index does the same, which is
            // why the shuffle branch also seeks back to the start.
        }

        // Fires for the first ready after a new source and again for any later ready while
        // playWhenReady is set, for example after a seek or a resume. Only the pendingPlay case
        // treats it as a new song.
        if (playbackState == Player.STATE_READY && playWhenReady) {
            if (pendingPlay) {
                pendingPlay = false;
                AppState.playbackStarted = true;
                postBufferState(false);
                // Posts the Song itself, so subscribers can show the item now playing.
                EventBus.getDefault().post(AppState.playlist.get(AppState.currentIndex));
                // The first song to start builds the notification and puts the service in the
                // foreground. Each later song reuses the same builder and only swaps its text.
                if (notificationBuilder == null) {
                    notificationView = new RemoteViews(getPackageName(), R.layout.layout_notification);
                    smallNotificationView = new RemoteViews(getPackageName(), R.layout.layout_noti_small);
                    Intent notificationIntent = new Intent(this, SplashActivity.class);
                    notificationIntent.setAction("android.intent.action.MAIN");
                    notificationIntent.addCategory("android.intent.category.LAUNCHER");
                    notificationIntent.putExtra("isnoti", true);
                    // All of these PendingIntents share request code 0. They stay distinct because
                    // their intents carry different actions, and the close intent's
                    // FLAG_CANCEL_CURRENT replaces any earlier one that has the same action.
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // These service intents come back into onStartCommand, whose switch must keep
                    // matching these exact action strings.
                    Intent previousIntent = new Intent(this, PlayerService.class);
                    previousIntent.setAction("action.ACTION_PREVIOUS");
                    PendingIntent previousPendingIntent = PendingIntent.getService(this, 0,
                            previousIntent, 0);

                    Intent toggleIntent = new Intent(this, PlayerService.class);
                    toggleIntent.setAction("action.ACTION_TOGGLE");
                    PendingIntent togglePendingIntent = PendingIntent.getService(this, 0,
                            toggleIntent, 0);

                    Intent nextIntent = new Intent(this, PlayerService.class);
                    nextIntent.setAction("action.ACTION_NEXT");
                    PendingIntent nextPendingIntent = PendingIntent.getService(this, 0,
                            nextIntent, 0);

                    Intent closeIntent = new Intent(this, PlayerService.class);
                    closeIntent.setAction("action.ACTION_STOP");
                    PendingIntent closePendingIntent = PendingIntent.getService(this, 0,
                            closeIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                    // The channel is left null here and set by setChannelId below; on O and later
                    // the channel itself is created just after.
                    notificationBuilder = new NotificationCompat.Builder(context, null);
                    notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
                    notificationBuilder.setContentTitle(getString(R.string.app_name));
                    notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
                    notificationBuilder.setContentIntent(pendingIntent);
                    notificationBuilder.setSmallIcon(R.mipmap.ic_notification);
                    notificationBuilder.setTicker(AppState.playlist.get(AppState.currentIndex).title);
                    notificationBuilder.setChannelId("success_reveal");
                    notificationBuilder.setOnlyAlertOnce(true);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        CharSequence name = getString(R.string.app_name);
                        String id = "success_reveal";
                        int importance = NotificationManager.IMPORTANCE_LOW;
                        NotificationChannel mChannel = new NotificationChannel(id, name, importance);
                        notificationManager.createNotificationChannel(mChannel);


                        // The media session exists only on O and later; onDestroy releases it only
                        // when it is not null.
                        mediaSession = new MediaSessionCompat(context, getString(R.string.app_name));

                        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

                        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
                        mediaStyle.setMediaSession(mediaSession.getSessionToken());
                        if (Build.VERSION.SDK_INT < 21) {
                            mediaStyle.setShowCancelButton(true);
                        }
                        // Indexes 0, 1 and 2 are previous, toggle and next in the order the
                        // actions are added below, so close shows only in the expanded view.
                        mediaStyle.setShowActionsInCompactView(0, 1, 2);

                        // Cancel button sends a media STOP key event (ACTION_DOWN only) to the media
                        // button receiver; it is null when no unique receiver is declared.
                        PendingIntent stopIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP);
                        mediaStyle.setCancelButtonIntent(stopIntent);
                        notificationBuilder.setStyle(mediaStyle);

                        NotificationCompat.Action previousAction = new NotificationCompat.Action(R.mipmap.ic_noti_previous, "Previous",
                                previousPendingIntent);
                        notificationBuilder.addAction(previousAction);

                        // The toggle must stay the second action, because updateNotification
                        // removes and reinserts whatever action sits at index 1.
                        NotificationCompat.Action pauseAction = new NotificationCompat.Action(R.mipmap.ic_noti_pause, "Pause",
                                togglePendingIntent);
                        notificationBuilder.addAction(pauseAction);

                        NotificationCompat.Action nextAction = new NotificationCompat.Action(R.mipmap.ic_noti_next, "Next",
                                nextPendingIntent);
                        notificationBuilder.addAction(nextAction);

                        NotificationCompat.Action closeAction = new NotificationCompat.Action(R.mipmap.ic_noti_close, "Close",
                                closePendingIntent);
                        notificationBuilder.addAction(closeAction);

                        // Replaces the app-name title set earlier with the song title, leaving the
                        // app name only in the ticker-free fallback.
                        notificationBuilder.setContentTitle(AppState.playlist.get(AppState.currentIndex).title);
                        notificationBuilder.setContentText(AppState.playlist.get(AppState.currentIndex).albumAndSinger());
                    } else {

                        // Below O, the buttons are wired directly on the custom layouts to the
                        // same service intents.
                        notificationView.setOnClickPendingIntent(R.id.imageView_noti_play, togglePendingIntent);
                        notificationView.setOnClickPendingIntent(R.id.imageView_noti_next, nextPendingIntent);
                        notificationView.setOnClickPendingIntent(R.id.imageView_noti_prev, previousPendingIntent);
                        notificationView.setOnClickPendingIntent(R.id.imageView_noti_close, closePendingIntent);
                        smallNotificationView.setOnClickPendingIntent(R.id.status_bar_collapse, closePendingIntent);

                        notificationView.setImageViewResource(R.id.imageView_noti_play, android.R.drawable.ic_media_pause);
                        notificationView.setTextViewText(R.id.textView_noti_name, AppState.playlist.get(AppState.currentIndex).title);
                        smallNotificationView.setTextViewText(R.id.status_bar_track_name, AppState.playlist.get(AppState.currentIndex).title);
                        notificationView.setTextViewText(R.id.textView_noti_artist, AppState.playlist.get(AppState.currentIndex).singer);
                        smallNotificationView.setTextViewText(R.id.status_bar_artist_name, AppState.playlist.get(AppState.currentIndex).albumAndSinger());

                        notificationBuilder.setCustomContentView(smallNotificationView);
                        notificationBuilder.setCustomBigContentView(notificationView);
                    }
                    // Uses notification id 101, the same id that updateNotification and
                    // RecentSaveTask post under, so their posts replace this notification rather
                    // than adding another.
                    startForeground(101, notificationBuilder.build());

                    // Starts the task after the builder exists, because the task writes album art
                    // into it.
                    new RecentSaveTask().execute();
                    notifyActivity();
                } else {

                    // Refreshes only the text for the new song; the toggle icon is reset by
                    // updateNotification just below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        notificationBuilder.setContentTitle(AppState.playlist.get(AppState.currentIndex).title);
                        notificationBuilder.setContentText(AppState.playlist.get(AppState.currentIndex).albumAndSinger());
                    } else {
                        notificationView.setTextViewText(R.id.textView_noti_name, AppState.playlist.get(AppState.currentIndex).title);
                        notificationView.setTextViewText(R.id.textView_noti_artist, AppState.playlist.get(AppState.currentIndex).singer);
                        smallNotificationView.setTextViewText(R.id.status_bar_artist_name, AppState.playlist.get(AppState.currentIndex).singer);
                        smallNotificationView.setTextViewText(R.id.status_bar_track_name, AppState.playlist.get(AppState.currentIndex).title);
                    }

                    new RecentSaveTask().execute();
                    updateNotification(player.getPlayWhenReady());
                    notifyActivity();
                }
            } else {
                // A ready state that is not a song start, such as a resume after pause, only needs
                // the toggle icon refreshed.
                updateNotification(player.getPlayWhenReady());
            }
        }

        // This runs on every state change. The lock is held while playWhenReady is set and released
        // on pause, stop and destroy.
        boolean held = wakeLock.isHeld();
        if (playWhenReady) {
            if (!held) {
                wakeLock.acquire();
            }
        } else if (held) {
            wakeLock.release();
        }
    }

    /**
     * Posts an empty Category, lets the activity update its rotation, and then posts the play flag
     * labelled "playicon". Any exception is logged and dropped, so a failed post never stops the
     * caller.
     */
    public final void postPlayState(Boolean isPlaying) {
        try {
            EventBus.getDefault().post(new Category("", "", "", ""));
            notifyActivity();
            EventBus.getDefault().post(new LabeledFlag(isPlaying, "playicon"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The empty Category is posted only when buffering ends, alongside the flag labelled "buffer"
     * that is always posted.
     */
    public final void postBufferState(Boolean isBuffering) {
        if (!isBuffering) {
            EventBus.getDefault().post(new Category("", "", "", ""));
        }

        EventBus.getDefault().post(new LabeledFlag(isBuffering, "buffer"));
    }

    /**
     * playCount rises on every call, including a plain resume or a repeat of the same song.
     */
    public final void playCurrent() {
        AppState.playCount++;
        Song playerItem = AppState.playlist.get(AppState.currentIndex);
        // With an unchanged URL the loaded source is kept and playback simply resumes from the
        // current position, with no buffering state and no pendingPlay.
        boolean sameUrl = currentUrl.equalsIgnoreCase(playerItem.fileUrl);
        if (sameUrl) {
            player.setPlayWhenReady(true);
            postPlayState(player.getPlayWhenReady());
            updateNotification(player.getPlayWhenReady());
        } else {
            pendingPlay = true;
            postBufferState(pendingPlay);
            try {

                currentUrl = AppState.playlist.get(AppState.currentIndex).fileUrl;

                // When connected, the network factory is used. When offline with the song
                // downloaded, the file is read from disk. When offline without a download, the
                // network factory is still used.
                if (networkChecker.isConnected()) {
                    dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "successreveal"), bandwidthMeter);
                } else {
                    if (networkChecker.isDownloaded(playerItem.songId)) {
                        // Each createDataSource call builds a fresh LocalFileDataSource on
                        // currentUrl taken as a file path, so a downloaded song's fileUrl has to
                        // be a local path for this branch to read it.
                        dataSourceFactory = () -> new LocalFileDataSource(new File(currentUrl).getAbsolutePath());
                    } else {
                        dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "successreveal"), bandwidthMeter);
                    }
                }

                MediaSource audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(currentUrl)));
                // Preparing a new source replaces whatever was loaded. The READY callback that
                // follows, with pendingPlay set, completes the song start.
                player.prepare(audioSource);
                player.setPlayWhenReady(true);

            } catch (Exception e) {
                // Resets the URL and the pending flag so that the next call retries from scratch,
                // and clears the buffering indicator that was posted above.
                e.printStackTrace();
                currentUrl = "";
                pendingPlay = false;
                postBufferState(false);
            }
        }
    }

    @Override
    public void onCreate() {
        context = this;
        networkChecker = new NetworkChecker(context);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Audio focus is requested once, when the service is created, and not again for each song.
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);

        try {
            registerReceiver(phoneStateReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
            registerReceiver(noisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        bandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
        AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();

        DefaultTrackSelector trackSelector =
                new DefaultTrackSelector(context, adaptiveTrackSelectionFactory);

        // The default network factory serves only until playCurrent picks a factory for each new
        // source.
        dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "successreveal"), bandwidthMeter);
        extractorsFactory = new DefaultExtractorsFactory();

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);
        DefaultLoadControl loadControl = new DefaultLoadControl();
        SimpleExoPlayer exoPlayer = new SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector)
                .setLoadControl(loadControl).setBandwidthMeter(bandwidthMeter).build();
        player = exoPlayer;
        // Routes every player callback to this service, including the end-of-track and ready
        // handling.
        exoPlayer.addListener(this);

        // Because the lock is not reference counted, a single release drops it however many times
        // it was acquired.
        this.wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PlayerService.class.getName());
        this.wakeLock.setReferenceCounted(false);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_STICKY;
        }
        try {
            final String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "action.ACTION_PLAY":
                        playCurrent();
                        break;
                    case "action.ACTION_TOGGLE":
                        togglePlayPause();
                        break;
                    case "action.ACTION_SEEKTO":
                        // Reads a long from the "seekto" extra and passes it on to ExoPlayer
                        // seekTo, which takes milliseconds. Missing extras throw and are caught
                        // below.
                        long position = intent.getExtras().getLong("seekto");
                        player.seekTo((int) position);
                        break;
                    case "action.ACTION_STOP":
                        stopPlayback(intent);
                        break;
                    case "action.ACTION_PREVIOUS":

                        // Requires connectivity even when the target song is downloaded; when
                        // offline, only a toast is shown.
                        if (networkChecker.isConnected()) {
                            postBufferState(true);
                            int prevNo = 0;
                            if (AppState.shuffleEnabled) {
                                prevNo = 0 + (new Random()).nextInt((AppState.playlist.size() - 1) - 0 + 1);
                            } else {
                                // Wraps around to the end of the queue: from index 0 in a 5-song
                                // queue it moves to 4.
                                if (AppState.currentIndex > 0) {
                                    prevNo = AppState.currentIndex - 1;
                                } else {
                                    prevNo = AppState.playlist.size() - 1;
                                }
                            }
                            AppState.currentIndex = prevNo;
                            // As in playNext, the loaded song is not resumed but loaded again.
                            currentUrl = "";
                            playCurrent();
                        } else {
                            Toast.makeText(context, getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case "action.ACTION_NEXT":
                        if (networkChecker.isConnected()) {
                            playNext();
                        } else {
                            Toast.makeText(context, getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                        }
                        break;

                }
            }
        } catch (Exception e) {
            // Commands that arrive after stopPlayback find the static player null and end up here,
            // along with any other failure, and the service stays sticky.
            e.printStackTrace();
            Log.d(TAG, "onStartCommand:  null : " + e.getMessage());
        }
        return START_STICKY;
    }

    @Override
    public void onHandleIntent(Intent intent) {
    }

    /**
     * Posts buffering before choosing the song, because every path through here reloads a source.
     */
    public final void playNext() {
        int nextNo = 0;
        postBufferState(true);
        if (AppState.shuffleEnabled) {
            nextNo = 0 + (new Random()).nextInt((AppState.playlist.size() - 1) - 0 + 1);
        } else {
            // Wraps around to the start: in a 5-song queue, index 4 is followed by 0.
            if (AppState.currentIndex < (AppState.playlist.size() - 1)) {
                nextNo = AppState.currentIndex + 1;
            } else {
                nextNo = 0;
            }
        }
        AppState.currentIndex = nextNo;
        // Forgetting the loaded URL makes a pick of the song already loaded (a one-song queue, a
        // shuffle pick) load it again from its start, which also ends the buffering state.
        currentUrl = "";
        playCurrent();
    }

    /**
     * Flipping playWhenReady also triggers the player's state callback, which takes or releases
     * the wake lock to match. The UI and the notification are updated here directly.
     */
    public final void togglePlayPause() {
        if (player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
        } else {
            player.setPlayWhenReady(true);
        }
        postPlayState(player.getPlayWhenReady());
        updateNotification(player.getPlayWhenReady());
    }

    /**
     * Order matters. The UI is told about the pause before the player is released and set to null,
     * and the listeners are dropped before the service stops. stopForeground(true) removes the
     * notification.
     */
    public final void stopPlayback(Intent intent) {
        try {
            AppState.playbackStarted = false;
            player.setPlayWhenReady(false);
            postPlayState(false);
            player.stop();
            player.release();
            player = null;
            try {
                audioManager.abandonAudioFocus(audioFocusListener);
                audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
                unregisterReceiver(phoneStateReceiver);
                unregisterReceiver(noisyReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            stopService(intent);
            stopForeground(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            if (player != null) {
                player.stop();
                player.release();
            }
            if (mediaSession != null) {
                mediaSession.release();
            }
            try {
                audioManager.abandonAudioFocus(audioFocusListener);
                unregisterReceiver(phoneStateReceiver);
                unregisterReceiver(noisyReceiver);
                audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        player.setPlayWhenReady(false);
        postBufferState(false);
        postPlayState(false);
    }


    /**
     * On O and later, this swaps the action at index 1 in the builder's mActions list for a Play
     * or Pause action that sends the same toggle intent. Below O, it only changes the image on the
     * custom layout. Called before the builder exists, it throws and the exception is logged.
     */
    public final void updateNotification(Boolean isPlaying) {
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.mActions.remove(1);

                Intent toggleIntent = new Intent(this, PlayerService.class);
                toggleIntent.setAction("action.ACTION_TOGGLE");
                PendingIntent togglePendingIntent = PendingIntent.getService(this, 0, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                if (isPlaying) {
                    NotificationCompat.Action pauseAction = new NotificationCompat.Action(R.mipmap.ic_noti_pause, "Pause", togglePendingIntent);
                    notificationBuilder.mActions.add(1, pauseAction);
                } else {
                    NotificationCompat.Action playAction = new NotificationCompat.Action(R.mipmap.ic_noti_play, "Play", togglePendingIntent);
                    notificationBuilder.mActions.add(1, playAction);
                }
            } else {
                if (isPlaying) {
                    notificationView.setImageViewResource(R.id.imageView_noti_play, android.R.drawable.ic_media_pause);
                } else {
                    notificationView.setImageViewResource(R.id.imageView_noti_play, android.R.drawable.ic_media_play);
                }
            }

            // Reposts under id 101, replacing the foreground notification shown by
            // startForeground.
            notificationManager.notify(101, notificationBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs off the main thread: it loads album art into the notification, writes the current song
     * into the recent table, then starts a view-count request. It reads AppState.currentIndex when
     * it runs, not when it was created, so a fast song change records the newer song.
     */
    public class RecentSaveTask extends AsyncTask<String, Void, String> {


        @Override
        public String doInBackground(String... params) {

            try {
                // Tries the thumbnail first and then the cover, and local files before the network
                // when the song is downloaded; the first non-null bitmap wins.
                Song playerItem = AppState.playlist.get(AppState.currentIndex);
                Bitmap bitmap = null;
                try {
                    // Downloaded songs try the local loader first, then fall back to the remote one
                    if (playerItem.downloaded) {
                        bitmap = AppUtils.loadBitmapFromFile(context, playerItem.getThumbnail());
                        if (bitmap == null) {
                            bitmap = AppUtils.loadBitmapFromFile(context, playerItem.getCover());
                        }
                    }
                    if (bitmap == null) {
                        bitmap = AppUtils.loadBitmapFromUrl(context, playerItem.getThumbnail());
                        if (bitmap == null) {
                            bitmap = AppUtils.loadBitmapFromUrl(context, playerItem.getCover());
                        }
                    }
                } catch (Exception e) {
                    // Any load failure leaves the art null, so the notification is reposted
                    // without album art.
                    bitmap = null;
                }
                albumArt = bitmap;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationBuilder.setLargeIcon(albumArt);
                } else {
                    notificationView.setImageViewBitmap(R.id.imageView_noti, albumArt);
                    smallNotificationView.setImageViewBitmap(R.id.status_bar_album_art, albumArt);

                }

                notificationManager.notify(101, notificationBuilder.build());


            } catch (Exception e) {
                e.printStackTrace();
            }

            MusicDatabase db = MusicDatabase.getInstance(context);
            Song playerItem = AppState.playlist.get(AppState.currentIndex);

            Log.i(MusicDatabase.TAG, "Save recent");
            // Keep the recent list bounded by dropping its first row
            Cursor cursor = db.database.query("recent", db.songColumns, null, null, null, null, null);
            // With more than 20 rows, one row is deleted per call, the first one the unordered
            // query returns. For example, 21 rows become 20 and then 21 again after the insert, so
            // the table settles at about 21 rows.
            if (cursor != null && cursor.getCount() > 20) {
                cursor.moveToFirst();
                db.database.delete("recent", "sid=" + cursor.getString(cursor.getColumnIndex("sid")), null);
            }
            if (cursor != null) {
                cursor.close();
            }

            int songId = playerItem.songId;
            // An existing row for the same song is deleted before the insert, so each song appears
            // at most once in the table.
            Cursor existing = db.database.query("recent", db.songColumns, "sid=" + songId, null, null, null, null);
            Boolean exists = existing != null && existing.getCount() > 0;
            if (existing != null) {
                existing.close();
            }
            if (exists) {
                db.database.delete("recent", "sid=" + playerItem.songId, null);
            }

            String url = playerItem.fileUrl;
            String desc = "Please kindly inform to our team if you see any sound / content belong to your right. Thanks";
            // Only the title has its apostrophes replaced before storing; code that reads this
            // table back has to reverse that.
            String title = playerItem.title.replace("'", "%27");
            ContentValues values = new ContentValues();
            values.put("sid", playerItem.songId);
            values.put("album_id", playerItem.albumId);
            values.put("title", title);
            values.put("singer", playerItem.singer);
            values.put("album", playerItem.album);
            values.put("duration", playerItem.duration);
            values.put("url", url);
            values.put("thumbnail_image", playerItem.getThumbnail());
            values.put("cover_image", playerItem.getCover());
            values.put("size", playerItem.size);
            values.put("desc", desc);
            values.put("views", playerItem.views);
            values.put("downloads", playerItem.downloads);
            try {
                db.database.insert("recent", null, values);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Reports the play once the recent row has been written, for every song start this
            // task handles.
            new ViewCountTask(playerItem.songId).execute();

            return null;
        }

        @Override
        public void onPostExecute(String results) {
            super.onPostExecute(results);
        }
    }



    /**
     * Only a call that is ringing or off-hook pauses, and only while playWhenReady is set. A
     * missing state extra throws and is caught.
     */
    public BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("state");

            try {
                // Off-hook or ringing only pauses, and nothing here resumes playback. Like the
                // noisy and focus handlers, it pauses through togglePlayPause, so every UI follows.
                if (player.getPlayWhenReady() && (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) || state.equals(TelephonyManager.EXTRA_STATE_RINGING)))
                    togglePlayPause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Fires when audio output is about to switch to the speaker, for example when headphones are
     * unplugged, and pauses only if playback is active.
     */
    public BroadcastReceiver noisyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                if (player.getPlayWhenReady()) {
                    togglePlayPause();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Both permanent and transient focus loss pause playback. Ducking is ignored, and regaining
     * focus does not resume.
     */
    public AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange -> {

        try {

            if ((focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS)) {
                if (player.getPlayWhenReady()) {
                    togglePlayPause();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    /**
     * Expects AppState.activity to be a BaseActivity. A null activity, a different type or a null
     * player throws, and the exception is logged without interrupting the caller.
     */
    public final void notifyActivity() {
        try {
            BaseActivity baseActivity = (BaseActivity) AppState.activity;
            baseActivity.updateRotation(player.getPlayWhenReady());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These player callbacks are left empty because none of their events need handling here.
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

}
