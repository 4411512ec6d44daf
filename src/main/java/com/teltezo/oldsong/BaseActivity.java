/*
 * Runs the music player screen. It has a navigation drawer and toolbar, a sliding panel that fades
 * between a mini header and a full player, and a pager with one artwork page per entry in
 * AppState.playlist. Playback commands go to PlayerService as intents that carry "action.*"
 * strings. EventBus events for Song, LabeledFlag and SearchFilter come back and are received only
 * between onStart and onStop; they repaint the titles, artwork, play icons, buffering overlay and
 * artwork spin. The activity and its inner adapter share state through static AppState fields such
 * as playlist, currentIndex and the mode flags, while a Handler loop refreshes both seek bars once
 * a second during playback.
 */
package com.teltezo.oldsong;

import org.greenrobot.eventbus.EventBus;
import app.util.AppUtils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.google.android.material.navigation.NavigationView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import app.model.LabeledFlag;
import app.model.ListType;
import app.model.Parameters;
import app.model.SearchFilter;
import app.model.Song;
import app.handlers.BannerAdListener;
import app.handlers.InterstitialListener;
import app.handlers.MenuItemHandler;
import app.handlers.PlaybackListener;
import app.net.task.MusicLoadTask;
import app.data.EmptyAnimatorListener;
import app.data.AppState;
import app.data.MusicDatabase;
import app.data.NetworkChecker;
import app.data.SpinAnimation;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own click listener, and onClick picks a case by view id for each control that
 * onCreate registers with this.
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set to this in onCreate before pagerAdapter is built, because the adapter's constructor
     * reads it to get the inflater.
     */
    public Context context;
    /**
     * Changed only at the two ends of a slide: false at offset 0 and true at full expansion.
     */
    public Boolean isPanelExpanded = false;
    /**
     * First page of LIST_MUSIC with an empty query, built in onCreate and passed to MusicLoadTask
     * when playbackStatus is not "0".
     */
    public Parameters playRequest;
    public InterstitialAd interstitialAd;
    /**
     * False means the next updateRotation(true) must build a new spin on the current page's image.
     * Next and previous taps, the page play overlay and building page 0 all clear it.
     */
    public Boolean isRotationStarted = false;
    /**
     * One adapter per activity. Its playlistId decides whether updateSongViews reattaches it to
     * the pager.
     */
    public SongPagerAdapter pagerAdapter;
    public AdView bannerAd;
    /**
     * Created in onCreate with this activity. It is used here for connectivity checks, duration
     * parsing with toMillis, progress percentages, time formatting, window setup and download
     * checks.
     */
    public NetworkChecker networkChecker;
    public SlidingUpPanelLayout slidingLayout;
    public DrawerLayout drawerLayout;
    public Toolbar toolbar;
    public NavigationView navigationView;
    public ViewPager viewPager;

    public BottomSheetDialog descriptionSheet;
    public RelativeLayout minHeaderLayout;
    public LinearLayout maxHeaderLayout;

    public RelativeLayout loadingLayout;

    /**
     * rotatingImage holds the page image that currently carries the spin, so the spin can be
     * detached before another page starts one.
     */
    public RoundedImageView minSongImage, maxSongImage, rotatingImage;
    public ImageView minPreviousButton, minPlayButton, minNextButton, favButton, optionButton;
    public ImageView shuffleButton, repeatButton, musicPreviousButton, musicNextButton, musicPlayButton;


    public TextView minTitleView, minArtistView, maxTitleView, maxArtistView, musicTitleView, musicArtistView, songCountView, timeView, totalTimeView;
    public SeekBar musicSeekBar, minSeekBar;

    /**
     * Created when the activity is constructed on the main thread, so it posts there and
     * progressRunnable may touch views.
     */
    public Handler handler = new Handler();
    /**
     * updateProgress posts this and onPause removes it, so the once-a-second loop lives only while
     * the screen is resumed and playing.
     */
    public Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Replaced by each createRotateAnimation call. updateRotation pauses and resumes it through
     * its paused and elapsedTime fields instead of cancelling it.
     */
    public SpinAnimation rotateAnimation;

    /**
     * The mini image prefers the thumbnail, then the cover, then the artist placeholder. The full
     * image prefers the cover, then the thumbnail, then the song placeholder. When
     * AppUtils.isNetworkAvailable returns false, both are read from the local file at getThumbnail.
     */
    public void updateSongViews(Song song) {
        minTitleView.setText(song.title);
        minArtistView.setText(song.albumAndSinger());
        maxTitleView.setText(song.title);
        maxArtistView.setText(song.albumAndSinger());
        musicTitleView.setText(song.title);
        musicArtistView.setText(song.albumAndSinger());
        // The count is 1-based. For example, currentIndex 0 in a list of 12 songs shows "1/12".
        songCountView.setText((AppState.currentIndex + 1) + "/" + AppState.playlist.size());
        totalTimeView.setText(song.duration);


        Picasso imgLoader;
        RequestCreator minRequest = null;
        RequestCreator maxRequest = null;
        // The heart icon follows the database row for songId, not the in-memory AppState.favorites
        // list.
        updateFavIcon(MusicDatabase.getInstance(context).isFavorite(song.songId));

        if (AppUtils.isNetworkAvailable(context)) {
            String thumb = song.getThumbnail();
            String cover = song.getCover();
            imgLoader = Picasso.get();
            if (thumb != null) {
                minRequest = imgLoader.load(thumb);
                minRequest.placeholder(R.drawable.placeholder_artist);
                minRequest.error(R.drawable.placeholder_artist);
            } else if (cover != null) {
                minRequest = imgLoader.load(cover);
                minRequest.placeholder(R.drawable.placeholder_song);
                minRequest.error(R.drawable.placeholder_song);
            } else {
                minRequest = imgLoader.load(R.drawable.placeholder_artist);
            }
            // The mini request is issued inside the online branch. The full request is only
            // prepared there and issued once after both branches.
            minRequest.into(minSongImage, null);
            if (cover != null) {
                maxRequest = Picasso.get().load(cover);
                maxRequest.placeholder(R.drawable.placeholder_song);
                maxRequest.error(R.drawable.placeholder_song);
            } else {
                imgLoader = Picasso.get();
                if (thumb != null) {
                    maxRequest = imgLoader.load(thumb);
                    maxRequest.placeholder(R.drawable.placeholder_artist);
                    maxRequest.error(R.drawable.placeholder_artist);
                } else {
                    maxRequest = imgLoader.load(R.drawable.placeholder_song);
                }
            }
        } else {
            // A song with no thumbnail loads no file, so both images show the placeholder.
            Uri uri = song.getThumbnail() == null ? null : Uri.fromFile(new File(song.getThumbnail()));
            minRequest = Picasso.get().load(uri);
            minRequest.placeholder(R.drawable.placeholder_song);
            minRequest.error(R.drawable.placeholder_song);
            minRequest.into(minSongImage, null);
            maxRequest = Picasso.get().load(uri);
            maxRequest.placeholder(R.drawable.placeholder_song);
            maxRequest.error(R.drawable.placeholder_song);
        }
        // Every branch above leaves maxRequest non-null, so this call always has a request to run.
        maxRequest.into(maxSongImage, null);

        // The adapter is reattached in only three cases: there is none yet, AppState.shouldReloadPlaylist
        // is set, or AppState.currentPlaylistId differs from the key the adapter recorded when it last built
        // a page. shouldReloadPlaylist is cleared right away, so one request causes one reattach.
        // AppState.currentPlaylistId must not be null.
        if (viewPager.getAdapter() == null || AppState.shouldReloadPlaylist || !AppState.currentPlaylistId.equals(pagerAdapter.playlistId)) {
            // Reattaching makes the pager rebuild its pages, and instantiateItem then copies
            // currentPlaylistId into pagerAdapter.playlistId, which stops the next call from
            // reattaching again.
            viewPager.setAdapter(pagerAdapter);
            AppState.shouldReloadPlaylist = false;
        }

        // ViewPager throws if its adapter's count changed without being reported. The fallback
        // calls pagerAdapter.notifyDataSetChanged() and retries once, and a second failure is not
        // caught.
        try {
            viewPager.setCurrentItem(AppState.currentIndex);
        } catch (Exception e) {
            pagerAdapter.notifyDataSetChanged();
            viewPager.setCurrentItem(AppState.currentIndex);
        }


    }

    /**
     * Pushes playback position into both seek bars and the time label. It reschedules itself every
     * 1000 ms, but only while PlayerService.player.getPlayWhenReady() and AppState.progressEnabled
     * are both true.
     * Any exception, such as an empty song list, ends the loop until something calls this again.
     */
    public void updateProgress() {
        try {
            // calculateProgress takes the player position and the song length in milliseconds. The
            // result is a percentage, which matches how onStopTrackingTouch turns progress back
            // into a time.
            minSeekBar.setProgress(networkChecker.calculateProgress(PlayerService.player.getCurrentPosition(), networkChecker.toMillis(AppState.playlist.get(AppState.currentIndex).duration)));
            musicSeekBar.setProgress(networkChecker.calculateProgress(PlayerService.player.getCurrentPosition(), networkChecker.toMillis(AppState.playlist.get(AppState.currentIndex).duration)));
            timeView.setText(networkChecker.formatTime(PlayerService.player.getCurrentPosition()));
            // Only the full-size bar shows the buffered share as secondary progress. The mini bar
            // shows position only.
            musicSeekBar.setSecondaryProgress(PlayerService.player.getBufferedPercentage());
            if (PlayerService.player.getPlayWhenReady() && AppState.progressEnabled) {
                // Removing the runnable before posting keeps at most one tick pending, so repeated
                // calls from updatePlayIcon or the loop itself never stack up into several loops.
                handler.removeCallbacks(progressRunnable);
                handler.postDelayed(progressRunnable, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The event is sticky, so the latest flag is sent again on each register in onStart. A
     * "buffer" label with true shows the spinner in place of the play button and disables the
     * transport buttons and the seek bar. With false it restores them and shows the pause icon.
     * Any other label passes the flag straight to updatePlayIcon as the playing state.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onBufferChange(LabeledFlag flag) {
        if (flag.label.equals("buffer")) {
            if (flag.flag) {
                loadingLayout.setVisibility(View.VISIBLE);
                musicPlayButton.setVisibility(View.INVISIBLE);
            } else {
                loadingLayout.setVisibility(View.INVISIBLE);
                musicPlayButton.setVisibility(View.VISIBLE);
                updatePlayIcon(!flag.flag);
            }
            musicNextButton.setEnabled(!flag.flag);
            musicPreviousButton.setEnabled(!flag.flag);
            minNextButton.setEnabled(!flag.flag);
            minPreviousButton.setEnabled(!flag.flag);
            minPlayButton.setEnabled(!flag.flag);
            musicSeekBar.setEnabled(!flag.flag);
        } else {
            updatePlayIcon(flag.flag);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        // Publishes this activity through AppState so other code can reach it. onSongChange sets
        // it again on every song change.
        AppState.activity = this;
        context = this;
        Parameters request = new Parameters();
        request.query = "";
        request.page = 1;
        request.type = ListType.LIST_MUSIC;
        playRequest = request;
        // Must be created before setupWindow, the display lookup and the seek listener, since each
        // of them reads it.
        networkChecker = new NetworkChecker(this);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        LinearLayout adLayout = findViewById(R.id.ll_adView);

        slidingLayout = findViewById(R.id.sliding_layout);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        networkChecker.setupWindow(getWindow());

        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // Register the toggle as a drawer listener and sync its indicator with the drawer state
        drawerLayout.addDrawerListener(toggle);
        // Starts the indicator at 1 or 0 depending on whether the drawer is already open.
        toggle.syncState();

        // Built only after context is assigned, because the adapter's constructor reads context to
        // get the layout inflater.
        pagerAdapter = new SongPagerAdapter();
        navigationView = findViewById(R.id.nav_view);
        viewPager = findViewById(R.id.viewPager_song);
        // Keeps up to five pages on each side attached, so findViewWithTag can find the playing
        // page's image and overlay when it is near the visible one.
        viewPager.setOffscreenPageLimit(5);
        minHeaderLayout = findViewById(R.id.rl_min_header);
        maxHeaderLayout = findViewById(R.id.ll_max_header);

        loadingLayout = findViewById(R.id.rl_music_loading);

        musicSeekBar = findViewById(R.id.seekbar_music);
        minSeekBar = findViewById(R.id.seekbar_min);
        // Clears the bar's padding so the mini seek bar spans the header from edge to edge.
        minSeekBar.setPadding(0, 0, 0, 0);
        RelativeLayout rl = findViewById(R.id.rl);
        // An empty listener still makes this layout clickable, so taps on it are used up here
        // instead of reaching views beneath it.
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        ImageView musicBackground = findViewById(R.id.iv_music_bg);

        musicPlayButton = findViewById(R.id.iv_music_play);
        musicNextButton = findViewById(R.id.iv_music_next);
        musicPreviousButton = findViewById(R.id.iv_music_previous);
        shuffleButton = findViewById(R.id.iv_music_shuffle);
        repeatButton = findViewById(R.id.iv_music_repeat);
        findViewById(R.id.view_music_download);
        findViewById(R.id.view_music_playlist);
        findViewById(R.id.vBgLike);

        minSongImage = findViewById(R.id.iv_min_song);
        maxSongImage = findViewById(R.id.iv_max_song);
        minPreviousButton = findViewById(R.id.iv_min_previous);
        minPlayButton = findViewById(R.id.iv_min_play);
        minNextButton = findViewById(R.id.iv_min_next);
        favButton = findViewById(R.id.iv_max_fav);
        optionButton = findViewById(R.id.iv_max_option);
        ImageView likeView = findViewById(R.id.ivLike);
        timeView = findViewById(R.id.tv_music_time);
        totalTimeView = findViewById(R.id.tv_music_total_time);
        songCountView = findViewById(R.id.tv_music_song_count);
        musicTitleView = findViewById(R.id.tv_music_title);
        musicArtistView = findViewById(R.id.tv_music_artist);
        minTitleView = findViewById(R.id.tv_min_title);
        minArtistView = findViewById(R.id.tv_min_artist);
        maxTitleView = findViewById(R.id.tv_max_title);
        maxArtistView = findViewById(R.id.tv_max_artist);

        optionButton.setColorFilter(Color.WHITE);

        favButton.setOnClickListener(this);
        optionButton.setOnClickListener(this);

        minPlayButton.setOnClickListener(this);
        minNextButton.setOnClickListener(this);
        minPreviousButton.setOnClickListener(this);
        musicPlayButton.setOnClickListener(this);
        musicNextButton.setOnClickListener(this);
        musicPreviousButton.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        ImageView whiteBG = findViewById(R.id.iv_music_white_blur);

        Display display = ((WindowManager)networkChecker.context.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        point.x = display.getWidth();
        point.y = display.getHeight();
        // The white backdrop is half the screen height and pinned to the bottom. For example, a
        // display 1920 px high gives a 960 px tall backdrop.
        int halfScreenHeight = point.y * 50 / 100;
        RelativeLayout.LayoutParams whiteBGParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, halfScreenHeight);
        whiteBGParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        whiteBG.setLayoutParams(whiteBGParam);

        // At offset 0 only the mini header shows, and at 1 only the full header shows. In between,
        // both are visible and cross-fade; offset 0.3, for example, gives the mini header alpha
        // 0.7 and the full header alpha 0.3.
        SlidingUpPanelLayout.PanelSlideListener panelListener = new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                if (slideOffset == 0) {
                    isPanelExpanded = false;
                    minHeaderLayout.setVisibility(View.VISIBLE);
                    maxHeaderLayout.setVisibility(View.INVISIBLE);
                } else if (slideOffset > 0 && slideOffset < 1) {
                    minHeaderLayout.setVisibility(View.VISIBLE);
                    maxHeaderLayout.setVisibility(View.VISIBLE);
                    if (isPanelExpanded) {
                        minHeaderLayout.setAlpha(1 - slideOffset);
                        maxHeaderLayout.setAlpha(0 + slideOffset);
                    } else {
                        minHeaderLayout.setAlpha(1 - slideOffset);
                        maxHeaderLayout.setAlpha(slideOffset);
                    }
                } else {
                    isPanelExpanded = true;
                    minHeaderLayout.setVisibility(View.INVISIBLE);
                    maxHeaderLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // When the panel fully expands, the pager is moved back to the playing song, using
                // the same one-retry fallback as updateSongViews.
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    try {
                        viewPager.setCurrentItem(AppState.currentIndex);
                    } catch (Exception e) {
                        pagerAdapter.notifyDataSetChanged();
                        viewPager.setCurrentItem(AppState.currentIndex);
                    }
                }
            }
        };
        slidingLayout.addPanelSlideListener(panelListener);


        musicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A seek is sent only when the finger lifts. The length is cut to whole seconds
                // first. For a song of 210000 ms, that is 210 s; progress 50 then gives 105 s, and
                // the intent carries 105000 ms. The long cast makes the multiplication use 64-bit
                // arithmetic.
                int progress = seekBar.getProgress();
                try {
                    Intent seekIntent = new Intent(BaseActivity.this, PlayerService.class);
                    seekIntent.setAction("action.ACTION_SEEKTO");
                    int totalDuration = (int) (networkChecker.toMillis(AppState.playlist.get(AppState.currentIndex).duration) / 1000);
                    long seekDuration = ((long) progress * totalDuration) / 100;
                    seekIntent.putExtra("seekto", seekDuration * 1000);
                    startService(seekIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Builds the spin now so rotateAnimation is not null before the first song event reaches
        // updateRotation.
        createRotateAnimation();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // position comes from the pager. The title and artist follow the swiped page, while the
                // count uses getCurrentItem. The play overlay is hidden only on the page of the
                // song actually playing.
                final Song song = AppState.playlist.get(position);
                musicTitleView.setText(song.title);
                musicArtistView.setText(song.albumAndSinger());
                songCountView.setText((viewPager.getCurrentItem() + 1) + "/" + AppState.playlist.size());
                final View view = viewPager.findViewWithTag("myview" + position);
                if (view != null) {
                    ImageView playView = view.findViewById(R.id.iv_vp_play);
                    playView.setVisibility(AppState.currentIndex == position ? View.GONE : View.VISIBLE);
                }
            }
        });
        // Starts the elapsed-time label at zero before any progress tick runs.
        timeView.setText("00:00");
        // With source "0", recent songs are loaded from the database only if the list is empty.
        // The EventBus post is made only when that produced at least one song, and currentIndex must
        // be within it. Any other source fetches the first page of LIST_MUSIC with an empty keyword.
        if (AppState.playbackStatus.equals("0")) {
            if (AppState.playlist.size() == 0) {
                AppState.playlist.addAll(MusicDatabase.getInstance(context).getRecentSongs());
                if (AppState.playlist.size() > 0) {
                    EventBus.getDefault().post(AppState.playlist.get(AppState.currentIndex));
                }
            }
        } else {
            (new MusicLoadTask(new PlaybackListener(BaseActivity.this), playRequest)).execute();
        }
        // The answer to the storage request arrives in onRequestPermissionsResult under
        // AppUtils.STORAGE_PERMISSION_REQUEST.
        AppUtils.checkStoragePermission(context);

        // The interstitial is loaded once here, and onSongChange shows it later when it is due and
        // loaded.
        interstitialAd = new InterstitialAd(context, context.getString(R.string.facebook_ad_interstitial));
        InterstitialListener interstitialAdListener = new InterstitialListener(BaseActivity.this);
        interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(interstitialAdListener).build());

        final LinearLayout adContainer = findViewById(R.id.banner_container);
        // The banner is 50 dp high and goes inside banner_container. onDestroy frees it.
        bannerAd = new AdView(context, context.getString(R.string.facebook_ad_banner), AdSize.BANNER_HEIGHT_50);
        adContainer.addView(bannerAd);
        BannerAdListener bannerAdListener = new BannerAdListener(BaseActivity.this);
        bannerAd.loadAd(bannerAd.buildLoadAdConfig().withAdListener(bannerAdListener).build());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for the headset hook key marks it handled, so the activity's default key
        // handling is skipped.
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The search item is handled here by doing nothing, so it does not reach the
            // superclass.
            case R.id.menu_search_home:
                return true;
            // The toolbar's home or up button behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case AppUtils.STORAGE_PERMISSION_REQUEST:
                // An empty grantResults array, as when the request is cancelled, is treated like a
                // denial, and the toast is shown.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(context, getResources().getString(R.string.err_cannot_use_features), Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // register here is paired with unregister in onStop, which runs before super.onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * This event is sticky, so the last posted song repaints the views each time the activity
     * registers again in onStart.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSongChange(Song song) {
        updateSongViews(song);
        AppState.activity = BaseActivity.this;
        // This only makes the static instance field non-null. A Service built with new is not
        // started or attached by the system.
        if (PlayerService.instance == null) {
            PlayerService.instance = new PlayerService();
        }
        // The service's playing state picks one of the three cases in updateRotation.
        updateRotation(PlayerService.isPlaying());


        // Shows the interstitial when playCount is a multiple of adInterval. For example, with an
        // interval of 3 it shows at counters 0, 3 and 6. adInterval must not be zero. The counter
        // is not changed here, and a due ad that has not finished loading is skipped, not queued.
        boolean isTime = AppState.playCount % AppState.adInterval == 0;
        if (isTime && interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public void onPause() {
        // Stops the progress loop. A later updatePlayIcon or updateProgress call starts it again.
        handler.removeCallbacks(progressRunnable);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Each ad is destroyed only if onCreate got as far as creating it.
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }

    /**
     * Refreshes the pager and the song count after the playlist changes. It then removes the
     * sticky event so a later register does not replay it.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onViewPagerChanged(SearchFilter filter) {
        pagerAdapter.notifyDataSetChanged();
        songCountView.setText((AppState.currentIndex + 1) + "/" + AppState.playlist.size());
        EventBus.getDefault().removeStickyEvent(filter);
    }

    public void createRotateAnimation() {
        // Cancelling first stops the old spin on whichever image holds it before the field is
        // replaced.
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
        }
        // The spin repeats without end. The linear interpolator keeps the speed
        // constant across each loop.
        rotateAnimation = new SpinAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(AppState.rotationDuration);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
    }

    /**
     * The argument is a boxed Boolean and is unboxed in the test, so it must not be null.
     */
    public void updateFavIcon(Boolean fav) {
        if (fav) {
            favButton.setImageDrawable(getResources().getDrawable(R.mipmap.ic_fav_hover));
        } else {
            favButton.setImageDrawable(getResources().getDrawable(R.mipmap.ic_fav));
        }
    }

    public void updatePlayIcon(Boolean playing) {
        if (!playing) {
            musicPlayButton.setImageDrawable(getResources().getDrawable(R.drawable.play));
            minPlayButton.setImageDrawable(getResources().getDrawable(R.mipmap.ic_play_grey));
        } else {
            musicPlayButton.setImageDrawable(getResources().getDrawable(R.drawable.pause));
            minPlayButton.setImageDrawable(getResources().getDrawable(R.mipmap.ic_pause_grey));
        }
        // Calling updateProgress here brings the bars up to date at once and restarts the tick
        // loop when playback resumes.
        updateProgress();
    }

    /**
     * Three cases. When not playing, the spin is paused and its elapsed time reset. On the first
     * play after a track change, a new animation is built and started on the current page's image.
     * When playing and already started, the existing spin is only unpaused.
     */
    public void updateRotation(Boolean isPlaying) {
        try {
            if (!isPlaying) {
                rotateAnimation.elapsedTime = 0;
                rotateAnimation.paused = true;
            } else if (!isRotationStarted) {
                isRotationStarted = true;
                if (rotatingImage != null)
                    rotatingImage.setAnimation(null);
                // The "myview" + index tag must match the one set in
                // SongPagerAdapter.instantiateItem. Pages beyond the offscreen limit are not
                // attached and return null.
                View view = viewPager.findViewWithTag("myview" + AppState.currentIndex);
                // createRotateAnimation cancels the spin that was running, so the image that held
                // it stops too.
                createRotateAnimation();
                if (view != null) {
                    rotatingImage = view.findViewById(R.id.image);
                    rotatingImage.startAnimation(rotateAnimation);
                }
            } else {
                rotateAnimation.paused = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // msg stays empty when an action succeeds. Only a non-empty msg leads to a toast.
        Resources res = getResources();
        String msg = "";
        switch (view.getId()) {
            case R.id.iv_max_option:
                //      Init popup menu
                PopupMenu popup = new PopupMenu(context, optionButton);
                popup.getMenuInflater().inflate(R.menu.popup_base_option, popup.getMenu());

                //      Popup menu configuration
                MenuItem item = AppState.reportEnabled ? popup.getMenu().findItem(R.id.popup_base_report) : popup.getMenu().findItem(R.id.popup_base_report);
                // The report entry is shown only when AppState.reportEnabled is true.
                // MenuItemHandler handles the taps on the menu.
                item.setVisible(AppState.reportEnabled);
                popup.setOnMenuItemClickListener(new MenuItemHandler(this));
                popup.show();

                break;
            case R.id.iv_min_previous:
            // Previous and next each need a non-empty playlist and a connection. Clearing
            // isRotationStarted makes the next playing update build the spin on the new page.
            case R.id.iv_music_previous:
                if (AppState.playlist.size() > 0) {
                    if (networkChecker.isConnected()) {
                        isRotationStarted = false;
                        Intent prevIntent = new Intent(BaseActivity.this, PlayerService.class);
                        prevIntent.setAction("action.ACTION_PREVIOUS");
                        startService(prevIntent);
                    } else {
                        msg = res.getString(R.string.err_internet_not_conn);
                    }
                } else {
                    msg = res.getString(R.string.err_no_songs_selected);
                }
                if (!msg.isEmpty()) {
                    Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_min_play:
            case R.id.iv_music_play:
                if (AppState.playlist.size() > 0) {
                    Intent playIntent = new Intent(BaseActivity.this, PlayerService.class);
                    // After playback has started, play sends a toggle with no connection check.
                    // The first play needs a connection.
                    if (AppState.playbackStarted) {
                        playIntent.setAction("action.ACTION_TOGGLE");
                        startService(playIntent);
                    } else {
                        if (networkChecker.isConnected()) {
                            playIntent.setAction("action.ACTION_PLAY");
                            startService(playIntent);
                        } else {
                            msg = res.getString(R.string.err_internet_not_conn);
                        }
                    }
                } else {
                    msg = res.getString(R.string.err_no_songs_selected);
                }
                if (!msg.isEmpty()) {
                    Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_min_next:
            case R.id.iv_music_next:
                if (AppState.playlist.size() > 0) {
                    if (networkChecker.isConnected()) {
                        isRotationStarted = false;
                        Intent nextIntent = new Intent(BaseActivity.this, PlayerService.class);
                        nextIntent.setAction("action.ACTION_NEXT");
                        startService(nextIntent);
                    } else {
                        msg = res.getString(R.string.err_internet_not_conn);
                    }
                } else {
                    msg = res.getString(R.string.err_no_songs_selected);
                }
                if (!msg.isEmpty()) {
                    Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_music_shuffle:
                // Shuffle is a plain on/off flag in AppState, and the tint shows its state:
                // primary colour when on, grey when off.
                if (AppState.shuffleEnabled) {
                    AppState.shuffleEnabled = false;
                    shuffleButton.setColorFilter(ContextCompat.getColor(this, R.color.grey));
                } else {
                    AppState.shuffleEnabled = true;
                    shuffleButton.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary));
                }
                break;
            case R.id.iv_music_repeat:
                // Repeat is a plain on/off flag in AppState, and the hover icon marks it as on.
                if (AppState.repeatEnabled) {
                    AppState.repeatEnabled = false;
                    repeatButton.setImageDrawable(res.getDrawable(R.mipmap.ic_repeat));
                } else {
                    AppState.repeatEnabled = true;
                    repeatButton.setImageDrawable(res.getDrawable(R.mipmap.ic_repeat_hover));
                }
                break;
            case R.id.iv_max_fav:
                if (AppState.playlist.size() > 0) {
                    // When AppUtils.isNetworkAvailable returns false, a fav tap does nothing and shows no message.
                    if (AppUtils.isNetworkAvailable(context)) {
                        // Spin, then pop the favourite button
                        AnimatorSet animatorSet = new AnimatorSet();
                        // The spin runs 300 ms, then both scale animations run together for 300
                        // ms, so the pop ends 600 ms after the tap.
                        ObjectAnimator rotation = ObjectAnimator.ofFloat(view, "rotation", 0.0f, 360.0f);
                        rotation.setDuration(300);
                        rotation.setInterpolator(NetworkChecker.rotateInterpolator);
                        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 0.2f, 1.0f);
                        scaleX.setDuration(300);
                        scaleX.setInterpolator(NetworkChecker.scaleInterpolator);
                        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 0.2f, 1.0f);
                        scaleY.setDuration(300);
                        scaleY.setInterpolator(NetworkChecker.scaleInterpolator);
                        scaleY.addListener(new EmptyAnimatorListener(networkChecker));
                        animatorSet.play(scaleX).with(scaleY).after(rotation);
                        animatorSet.start();
                        // The selected state of the view flips on every tap with a connection. It
                        // is separate from the database check below.
                        view.setSelected(!view.isSelected());
                        // The current song's favourite state is read from the database and then
                        // flipped. A favourite has its row deleted by sid; otherwise a new row is
                        // inserted.
                        Boolean fav = MusicDatabase.getInstance(context).isFavorite(AppState.playlist.get(AppState.currentIndex).songId);
                        if (fav) {
                            Song song = AppState.playlist.get(AppState.currentIndex);
                            MusicDatabase database = MusicDatabase.getInstance(networkChecker.context);
                            database.database.delete("favorites", "sid=" + song.songId, null);
                            if (AppState.favorites.contains(song)) {
                                AppState.favorites.remove(song);
                            }
                            msg = res.getString(R.string.removed_fav);
                            fav = false;
                        } else {
                            Song song = AppState.playlist.get(AppState.currentIndex);
                            MusicDatabase database = MusicDatabase.getInstance(networkChecker.context);
                            String desc = "Please kindly inform to our team if you see any sound / content belong to your right. Thanks";
                            // Apostrophes in the title, album and singer are stored as %27 in the
                            // favourites row.
                            String title = song.title.replace("'", "%27");
                            String album = song.album.replace("'", "%27");
                            String singer = song.singer.replace("'", "%27");
                            String url = song.fileUrl;
                            ContentValues values = new ContentValues();
                            values.put("sid", Integer.valueOf(song.songId));
                            values.put("album_id", song.albumId);
                            values.put("title", title);
                            values.put("album", album);
                            values.put("singer", singer);
                            values.put("duration", song.duration);
                            values.put("url", url);
                            values.put("thumbnail_image", song.getThumbnail());
                            values.put("cover_image", song.getCover());
                            values.put("size", song.size);
                            values.put("views", song.views);
                            values.put("downloads", song.downloads);
                            values.put("desc", desc);
                            database.database.insert("favorites", null, values);
                            // The contains check, which uses Song.equals, stops the same song
                            // being added twice to AppState.favorites.
                            if (!AppState.favorites.contains(song)) {
                                AppState.favorites.add(song);
                            }
                            msg = res.getString(R.string.added_fav);
                            fav = true;
                        }
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                        updateFavIcon(fav);
                    }
                } else {
                    msg = res.getString(R.string.err_no_songs_selected);
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Builds one artwork page per entry in AppState.playlist. Every page is tagged "myview" +
     * position, which the activity uses to find a page's image and play overlay.
     */
    public class SongPagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;
        /**
         * Empty until the first page is built. After that it holds the AppState.currentPlaylistId
         * in effect when instantiateItem last ran.
         */
        public String playlistId = "";

        public SongPagerAdapter() {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The count is read live from AppState.playlist, so any change to that list must be
            // followed by notifyDataSetChanged.
            return AppState.playlist.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The page view itself is the key object returned from instantiateItem.
            return view.equals(o);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {
            // The view is inflated unattached because it is added to the container by hand further
            // down.
            View imageLayout = inflater.inflate(R.layout.layout_viewpager, container, false);
            final RoundedImageView image = imageLayout.findViewById(R.id.image);
            final ImageView playView = imageLayout.findViewById(R.id.iv_vp_play);
            final ProgressBar loading = imageLayout.findViewById(R.id.loading);
            RequestCreator request = null;
            // Records the playlist this page came from, which updateSongViews compares against to
            // decide on reattaching.
            playlistId = AppState.currentPlaylistId;

            final Song song = AppState.playlist.get(position);
            // The playing song's page hides its play overlay. Other pages keep it visible so they
            // can be started from the pager.
            if (AppState.currentIndex == position) {
                playView.setVisibility(View.GONE);
            }

            // Online, the page tries the thumbnail, then the cover, then the cd drawable, each
            // resized to 300 x 300. Success and error both hide the page spinner.
            if (AppUtils.isNetworkAvailable(context)) {
                final String thumb = AppState.playlist.get(position).getThumbnail();
                final String cover = AppState.playlist.get(position).getCover();
                if (thumb != null) {
                    request = Picasso.get().load(thumb);
                    request.resize(300, 300);
                    request.placeholder(R.drawable.cd);
                    request.error(R.drawable.cd);
                    request.into(image, new Callback() {
                        @Override
                        public void onSuccess() {
                            loading.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception exception) {
                            loading.setVisibility(View.GONE);
                        }
                    });
                } else if (cover != null) {
                    request = Picasso.get().load(cover);
                    request.resize(300, 300);
                    request.placeholder(R.drawable.cd);
                    request.error(R.drawable.cd);
                    request.into(image, new Callback() {
                        @Override
                        public void onSuccess() {
                            loading.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception exception) {
                            loading.setVisibility(View.GONE);
                        }
                    });
                } else {
                    request = Picasso.get().load(R.drawable.cd);
                    request.resize(300, 300);
                    request.into(image, new Callback() {
                        @Override
                        public void onSuccess() {
                            loading.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception exception) {
                            loading.setVisibility(View.GONE);
                        }
                    });
                }
            } else {
                File imageFile = null;
                Uri imageUri = null;
                final String thumb = song.getThumbnail();
                final String cover = song.getCover();
                // Offline, a downloaded song loads a local file from its thumbnail path or,
                // failing that, its cover path; with neither, imageUri stays null. A song that is
                // not downloaded loads its thumbnail string as given. In both cases the spinner is
                // hidden at once, without waiting for the load.
                if (networkChecker.isDownloaded(song.songId)) {
                    if (thumb != null) {
                        imageFile = new File(thumb);
                        imageUri = Uri.fromFile(imageFile);
                    } else if (cover != null) {
                        imageFile = new File(cover);
                        imageUri = Uri.fromFile(imageFile);
                    }
                    request = Picasso.get().load(imageUri);
                } else {
                    request = Picasso.get().load(song.getThumbnail());
                }
                request.placeholder(R.drawable.placeholder_song);
                request.error(R.drawable.placeholder_song);
                request.into(image, null);
                loading.setVisibility(View.GONE);
            }

            // The overlay plays the pager's current item, which becomes currentIndex before the
            // play intent is sent.
            playView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (networkChecker.isConnected()) {
                        AppState.currentIndex = viewPager.getCurrentItem();
                        isRotationStarted = false;
                        Intent playIntent = new Intent(context, PlayerService.class);
                        playIntent.setAction("action.ACTION_PLAY");
                        startService(playIntent);
                        playView.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(BaseActivity.this, getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Building page 0 makes its image the spin target and clears isRotationStarted.
            if (position == 0) {
                isRotationStarted = false;
                rotatingImage = image;
            }
            // This tag is how onPageSelected and updateRotation find the page for a given index.
            imageLayout.setTag("myview" + position);
            // The page view is inserted at index 0 of the container.
            container.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the page view returned by instantiateItem, so removing it from the
            // container frees the page.
            container.removeView((View) object);
        }
    }
}
