/*
 * Shows one playlist of audio tracks and controls playback through a bound AudioService and
 * downloads through a bound AudioCacheService. The list is either built here from resource arrays
 * or loaded and expanded by Audio26570_PlaylistManager, whose results come back as local
 * broadcasts. Playback state also arrives by local broadcast and is mirrored in the seek bar,
 * times, title and buttons. onCreate requests the list, onStart binds the services and registers
 * the receivers, and onStop reverses both. Context menu actions chain permission checks into
 * SetRingtoneService, start cache downloads, or open a track info dialog filled by background
 * loaders.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The control bar buttons, playlist row taps and track context menus all call back into this class
 * through the listener interfaces it implements, so it is both the screen and the dispatcher for
 * every command those views send.
 */
public class Audio26570 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener,
        ContextMenuHelper.ContextItemCallback
{
    private static boolean firstLaunch = true;
    /**
     * Static, so one helper instance is shared by every instance of this activity, including the
     * instances created on recreation.
     */
    private static ActivityHelper andromoHelper = new ActivityHelper();

    @Override
    protected final boolean isHelperEnabled() {
        return andromoHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isRootActivity() {
        return false;
    }

    @Override
    protected final String getActivityType() {
        // Used as the category argument of every Analytics.trackEvent call in this class.
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio26570_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Obtained in onCreate, before onStart and onStop use it to register and unregister the three
     * local receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field, so each start and stop pair registers each receiver
     * exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background scan that reconciles cache entries with files and playback;
     * startPlaylistCacheTask replaces it and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill its sections and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Text and scroll position of the track info dialog. loadTrackInfo writes them,
     * onPrepareDialog shows them, and they are carried across recreation under matching keys in
     * the saved instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. Non-null marks a fetch in
     * progress; it is parceled into the saved state, and when onCreate finds it there it loads an
     * expandable playlist with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info loader. onDestroy and a cancel of the progress dialog cancel it, and
     * loadTrackInfo clears it as soon as a result arrives.
     */
    TrackInfoTask trackInfoLoader;

    /**
     * Uri of the last live stream whose metadata fetch came back null or empty; isNewInfoUrl
     * compares against it so that stream is not fetched again. Volatile, so a write made on one
     * thread is visible to readers on another.
     */
    volatile String lastBadInfoUrl;

    /**
     * playlistExpandable means the list comes through the playlist manager service instead of
     * being built here from resource arrays. When autoPlayPending is true, track 0 is played once
     * both the playlist and the playback service are ready.
     */
    private boolean playlistExpandable, autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configurationRetained;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu runs, and also when the refresh item was removed; while it is
     * null, startRefreshAnimation records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records a refresh animation requested before the menu existed;
     * needRefreshAction decides whether the refresh item stays in the menu. Both survive
     * recreation in the saved state.
     */
    private boolean startProgressWhenReady, needRefreshAction;

    /**
     * True while the track info dialog is meant to be open; its OK button and its cancel both
     * clear it.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    private TrackInfoLoader metadataFetcher;

    /**
     * Passed to TrackLabels.getLabel to build the fallback share text when no other text is found.
     */
    int currentTrackIndex = -1;


    /**
     * Pending ringtone request carried across the permission dialogs and the system settings
     * screen: type 1 ringtone, 2 notification sound, 3 alarm sound, plus the playlist index of the
     * track. Both are -1 when nothing is pending.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;

    /**
     * Overwritten on every onStart from PodcastPreferences.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast.
     */
    private Toast toast = null;

    /**
     * Accent color for active controls and muted color for inactive indicators; applyThemeColors
     * recomputes both, from onCreate and from applyColors.
     */
    private int accentColor = -536870913;
    /**
     * Background of the music controls bar, set only when applyColors receives a color other than
     * -1.
     */
    private int controlsBackgroundColor;
    private int mutedColor = -536870913;

    /**
     * serviceBindRequested is set when bindService is called and serviceBound only when the
     * connection arrives. onStart binds only while both are false, so a second start before the
     * connection arrives does not bind twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set and cleared together with the cache service connection.
     */
    private boolean cacheBound;

    /**
     * These flags gate the ringtone, notification sound, alarm sound and share entries of the
     * track context menu and also the matching handlers in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether the share item is kept in the options menu or removed from it.
     */
    private boolean shareMenuVisible = true;

    /**
     * Views found on demand and cached. onStop nulls trackTitleView and seekBar so the next use
     * after a restart looks them up again.
     */
    private android.widget.SeekBar seekBar;
    private android.widget.TextView currentTimeView;
    private android.widget.TextView totalTimeView;
    private android.widget.TextView trackTitleView;

    private android.widget.ImageButton playButton;
    private android.widget.ImageButton pauseButton;

    /**
     * Last text given to setTrackTitle, stored even when the title view is missing; it is saved in
     * the instance state and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;

    /**
     * Visibility the next blink tick gives the current time label; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it from loader
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Read once in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track to play on launch, from the AutoPlayTrack extra; -1 means none, and it is reset to -1
     * after the first auto play attempt.
     */
    private int autoPlayTrackIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here, before onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio26570_activity_title);

        // The controls layout is inflated into the stub. With an inflated id of NO_ID the inflated
        // root keeps the id from its own layout; if nothing was inflated the stub is hidden
        // instead.
        android.view.ViewStub musicControls = (android.view.ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(android.view.View.NO_ID);
            android.view.View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(android.view.View.GONE);
            }
        }

        // Found only if not cached yet; updatePlayPauseButtons performs the same lazy lookup
        // later, so either order works.
        if (playButton == null) {
            playButton = (android.widget.ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        android.widget.ImageButton prevButton = (android.widget.ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        android.widget.ImageButton nextButton = (android.widget.ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        android.widget.ImageButton shuffleButton = (android.widget.ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        android.widget.ImageButton repeatButton = (android.widget.ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter the size of the
        // list view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track info fetch was in progress at save time, which changes the max
        // age used for the playlist load below.
        boolean showingInfoFromState = false;
        // Keys mirror those written in onSaveInstanceState; a key missing from the bundle reads
        // back as false, null or the given default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingInfoFromState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is shown at once; refreshPlaybackUi in onStart may replace it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // Restored here, but recomputed below whenever the playlist manager is idle.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        android.content.Intent intent = getIntent();
        final boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack selects a track to start on launch; it is -1 when the extra is absent.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Cleared on every create.
        autoPlayPending = false;

        // When the manager is idle this instance decides how to obtain the list; when a load or
        // expand is already underway, its result arrives later through PlaylistManagerReceiver.
        if (!Audio26570_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio26570_track_types, R.array.Audio26570_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age passed with the load: 0 while the info dialog is open or an info fetch
                // was in progress, else 24*60*60*1000 = 86,400,000 ms, one day.
                loadPlaylist(showingTrackInfo || showingInfoFromState? 0 : 24*60*60*1000);
            }
            else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // shuffle and repeat taken from the stored preferences, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio26570/playlist_254216_214224_26570";
                builder = builder.addTracks(this, R.array.Audio26570_track_files,
                    R.array.Audio26570_track_titles,
                    R.array.Audio26570_track_descriptions,
                    R.array.Audio26570_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The id is the activity class name, the same id requestPlaylistExpand gives the
                // list it hands to the manager.
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // A load or expand started earlier is still running. Only a fresh start recomputes
            // expandability, since saved state already carries it after recreation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio26570_track_types, R.array.Audio26570_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the options menu does not exist yet, this only sets startProgressWhenReady, and
            // onCreateOptionsMenu starts the animation later.
            if (Audio26570_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);

    }

    /**
     * Derives accentColor and mutedColor and tints the controls: play, pause, previous, next, the
     * title and both time labels get the accent, while shuffle and repeat get the muted color,
     * which updateShuffleIcon and updateRepeatIcon later change by mode.
     */
    private void applyThemeColors(int color) {
        // -1 takes the color from the toolbar theme
        if (color == -1) {
            // If the toolbar theme attribute resolves to 0, accentColor keeps its previous value.
            int resourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                Context context = ThemeUtils.getThemedContext(this, resourceId);
                accentColor = ThemeUtils.getTextColor(context);
            }
        } else {
            accentColor = color;
        }

        // mutedColor equals the accent unless the toolbar theme resolves, in which case
        // ThemeUtils.getInactiveColor computes it from the accent.
        mutedColor = accentColor;
        int resourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            Context context = ThemeUtils.getThemedContext(this, resourceId);
            mutedColor = ThemeUtils.getInactiveColor(context, accentColor);
        }

        android.widget.ImageView imageView = (android.widget.ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (android.widget.ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        android.widget.TextView textView = (android.widget.TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (android.widget.TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (android.widget.ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (android.widget.ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (android.widget.ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(mutedColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (android.widget.ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(mutedColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (android.widget.TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

    }

    @Override
    protected final void applyColors(final int color, int accentColor) {
        if (color != -1) {
            controlsBackgroundColor = color;
            // Looked up as a LinearLayout under the music_controls id; nothing is painted if it is
            // not found.
            android.widget.LinearLayout bottom = (android.widget.LinearLayout) findViewById(R.id.music_controls);
            if (bottom != null) {
                bottom.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(accentColor);

    }

    /**
     * Returns "audio_event": "Audio" lowercased, followed by the "_event" suffix.
     */
    private static String buildEventName() {
        StringBuilder sb = new StringBuilder();
        sb.append("Audio".toLowerCase());
        sb.append("_event");
        return sb.toString();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerMode = com.dalvitix.dev3.englishaudiobible.PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and PLAYER_TYPE 0
            // travel in the bind intent.
            android.content.Intent intent = new android.content.Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        android.content.Intent cacheIntent = new android.content.Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR
            // from the playback service all go to AudioServiceReceiver.
            android.content.IntentFilter intentFilter = new android.content.IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Results reported by SetRingtoneService.
            android.content.IntentFilter intentFilter = new android.content.IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Results of the load, save and expand requests sent to the playlist manager service.
            android.content.IntentFilter intentFilter = new android.content.IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio26570.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26570.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26570.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // If audioService is still null here, this shows the no track state; onServiceConnected
        // refreshes again once the service arrives.
        refreshPlaybackUi();

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio26570_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {

        super.onPause();

        savePlaybackState();
        configurationRetained = false;

    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable) {
            // Skipped while the manager is saving or expanding; each expand request this class
            // sends asks the manager to save afterwards.
            if (!Audio26570_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelled before the cache service is unbound, since the scan calls into that service;
        // cancel(true) also interrupts the worker thread.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // onStart binds the cache connection on every start, so it is unbound on every stop.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forces fresh view lookups after a restart.
        trackTitleView = null;
        seekBar = null;

        // Also drops any recorded animation request.
        stopRefreshAnimation();

    }

    @Override
    protected void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadInfoUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Scroll is read from the live dialog only while it is showing; otherwise TrackInfoScrollY
        // is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to expand the playlist from the four resource arrays and save it
     * to Audio26570_playlist.json afterwards. The result returns as a PLAYLIST_EXPANDED or ERROR
     * broadcast, and the refresh animation runs meanwhile.
     */
    private void requestPlaylistExpand() {
        android.content.Intent intent = new android.content.Intent("com.dalvitix.dev3.englishaudiobible.Audio26570.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio26570_PlaylistManager.class);
        // A list built without adding tracks, carrying the path, load mode, play modes and id,
        // goes into the manager's static slot before the service starts; the track data travels
        // only as resource ids in the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio26570/playlist_254216_214224_26570";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio26570_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio26570_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio26570_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio26570_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio26570_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26570_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, starts a cache scan, restores the saved scroll position and,
     * when the playback service is bound, carries out a pending auto play.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null)
            return;

        // The adapter is created on the first call; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio26570);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Does nothing while the cache service is not bound; cacheConnection starts the scan once
        // it is.
        startPlaylistCacheTask();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row stored by savePlaybackState, 0 when nothing
            // was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Without a bound service nothing plays here, and onServiceConnected repeats the auto play
        // check. Example: autoPlayTrackIndex 3 with the service paused on a different list plays
        // track 3; paused on this same list plays nothing; either way the index is reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                // Plays only when the service is stopped, or when it is paused on a different
                // playlist. A pause on this same playlist is not overridden.
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onTrackClicked(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        String eventName = buildEventName();
        String activityTitle = getString(R.string.Audio26570_activity_title);
        Analytics.trackEvent(getActivityType(), "Play", "Audio26570");
    }

    private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // The play action string and the class come from the service itself; TRACK_INDEX picks
            // the track.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // When the connection is down it is bound again and onServiceConnected refreshes the
            // UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Repeat and shuffle modes live in a preferences file with a fixed name, unlike the scroll
     * position and playback state, which savePlaybackState keeps in this activity's own
     * getPreferences file.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when hasSameOrder reports an order
                // different from this playlist's, or when this activity has no playlist at all.
                boolean otherList = playlist != null? !servicePlaylist.hasSameOrder(playlist) : true;
                if (otherList) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Stored preference first, with OFF when the key is missing. Enum.valueOf never returns null
     * (it throws on an unknown name), so the fallbacks below run only when getPlayerPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and as the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePlaybackState() {
        // Stores the first fully visible row and, when a playlist exists, its playback state name
        // and current index, in this activity's private preferences.
        if (layoutManager != null) {
            int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // INVALID_POSITION is -1, the value returned when no row is fully visible, so 0 is
            // stored instead.
            if (firstCompletelyVisible == android.widget.ListView.INVALID_POSITION)
                firstCompletelyVisible = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with the share icon, or removed when
        // shareMenuVisible is false.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for lists that come through the manager; an animation
        // requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle_mode_on entry.
                MenuItem selectionItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectionItem != null) {
                    selectionItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Stays on the off entry if the switch matches none of the three cases.
                int selectedItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF: selectedItemId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: selectedItemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: selectedItemId = R.id.repeat_mode_all; break;
                }
                MenuItem selectionItem = subMenu.findItem(selectedItemId);
                if (selectionItem != null) {
                    selectionItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        boolean handled = false;

        switch (menuItem.getItemId()) {

            // Shows the no_current_track message and does nothing else.
            case R.id.goto_current_track: {
                android.widget.Toast.makeText(this, R.string.no_current_track, android.widget.Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Saves scroll and state, then re-expands the playlist from resources; Refresh is
            // logged twice, once with the activity label and once with a null label.
            case R.id.refresh: {
                savePlaybackState();
                requestPlaylistExpand();
                String eventName = buildEventName() ;
                String activityTitle = getString(R.string.Audio26570_activity_title);
                Analytics.trackEvent(getActivityType(), "Refresh", "Audio26570");
                Analytics.trackEvent(getActivityType(), "Refresh", null);
                handled = true;
                break;
            }

            // Repeat choices count as handled only when a playlist exists; otherwise the item goes
            // on to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // handled stays false after a shuffle choice, so super.onOptionsItemSelected also
            // receives the item once the mode is set.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // Share text priority: the service's now playing text in the listening_to format, plus
            // the uri for a remote item; else the current playlist item through buildShareText;
            // else a TrackLabels label. Example: status "Track A" on a remote item with uri U
            // gives the formatted "Track A", a space, then U.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0 &&
                            !status.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, status);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // Sends the service's stop action as a start command; without a service nothing is
            // sent.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new android.content.Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    /**
     * True when a service is bound and holds a playlist that isSameAs this one, whether it is
     * playing, paused or stopped; most UI updates below are gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, final int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        // menu group ids: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
        AudioItem item = playlist.getItem(trackIndex);
        // Only a found item gets its title as header and the track info entry.
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires a phone radio, as hasTelephony checks.
        if (ringtoneAllowed && hasTelephony()) {
            contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        // The adapter helper adds further entries from the item, both services and whether this
        // row is the current track of the list the service holds.
        PlaylistAdapter.addCacheMenuItems(contextMenu, trackIndex, item, audioCacheService, audioService, isCurrentPlaylistPlaying() && playlist.isCurrentIndex(trackIndex));
        if (shareAllowed) {
            contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        int position = menuItem.getItemId();
        // An item id of -1 is not a track position, so the base class handles it.
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {

            // Ringtone, notification and alarm share one chain: without system settings write
            // access the settings screen opens first (request code 50), then storage permission is
            // checked, then setAsRingtone runs.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }

            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }

            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }

            // Shares the selected row, not the playing track, falling back to a TrackLabels label
            // when buildShareText returns empty text.
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String text = buildShareText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                        }
                    } else {
                        android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            case 11: {
                // Download then play, only for a remote track that is not a live stream: the play
                // intent is wrapped in a PendingIntent and handed to the cache service with the
                // download.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next().
                        // Without FLAG_UPDATE_CURRENT, an equal intent under a reused code returns the existing
                        // PendingIntent with its old extras.
                        int pendingIntentRequestCode = RequestCodes.next();
                        final Playlist targetPlaylist = playlist;
                        final String title = item.title;
                        android.content.Intent playIntent = new android.content.Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                        if (targetPlaylist != null) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", targetPlaylist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio26570_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                        }
                        // The load request for the saved playlist file is wrapped in its own
                        // PendingIntent under a fresh request code and attached to the play
                        // intent.
                        final android.content.Intent loadIntent = Audio26570_PlaylistManager.createLoadIntent(this,
                                "Audio26570_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(
                                this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent playAllPendingIntent = android.app.PendingIntent.getService(
                            this, pendingIntentRequestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playAllPendingIntent != null) {
                            // With the cache service bound the call is direct; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent starts
                            // it through the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, playAllPendingIntent);
                            } else {
                                android.content.Intent downloadIntent = new android.content.Intent(
                                    "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", playAllPendingIntent);
                                startService(downloadIntent);
                            }

                            String eventName = buildEventName() ;
                            String activityTitle = getString(R.string.Audio26570_activity_title);
                            Analytics.trackEvent(getActivityType(), "Play", "Audio26570");
                        } else {
                            android.widget.Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service, android.widget.Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                // Download only, for remote tracks that are not live streams, either directly or
                // through a DOWNLOAD intent with AUTOPLAY false.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false);
                        } else {
                            android.content.Intent intent = new android.content.Intent(
                                "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancelling requires the bound cache service; without it the choice is ignored.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }

            case 14: {
                // Groups 14 and 15 both play the row and log a Play event.
                playTrackAt(position);
                String eventName = buildEventName();
                String activityTitle = getString(R.string.Audio26570_activity_title);
                Analytics.trackEvent(getActivityType(), "Play", "Audio26570");
                break;
            }

            case 15: {
                playTrackAt(position);
                String eventName = buildEventName();
                String activityTitle = getString(R.string.Audio26570_activity_title);
                Analytics.trackEvent(getActivityType(), "Play", "Audio26570");
                break;
            }

            case 16: {
                // Pause and stop act only when the row is the current track of the list the
                // service holds; both reset the start position and turn auto resume off first.
                if (audioService != null && playlist != null) {
                    boolean shouldProceed = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (shouldProceed) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        android.content.Intent intent = new android.content.Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null) {
                    boolean shouldProceed = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (shouldProceed) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        android.content.Intent intent = new android.content.Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 18: {
                // Restart from the beginning: for the service's current track it seeks to 0 and
                // clears stored progress; for another row it clears stored progress if the cache
                // service is bound. The list is redrawn when either happened.
                if (audioService != null && playlist != null) {
                    boolean shouldProceed = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (shouldProceed) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        shouldProceed = true;
                    }
                    if (shouldProceed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 6: {
                // onPrepareDialog for id 3 starts the info fetch from pendingTrackInfoItem, so the
                // item is set before the dialog is shown.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingTrackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            }

            case 19: {
                // Deletes the cached file, directly or through a DELETE intent when the cache
                // service is not bound.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            android.content.Intent intent = new android.content.Intent(
                                "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default: return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    private void requestStoragePermission(final int requestType, final int itemIndex) {

        permissionRequestType = requestType;
        permissionTrackIndex = itemIndex;

        int permission = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a dialog explains the need first; OK requests the
            // permission, while the cancel button or dismissing the dialog drops the pending
            // request.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                int description = R.string.file_save_permission_request;
                String dialogText = getString(description);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                android.support.v4.app.ActivityCompat.requestPermissions(Audio26570.this,
                                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                            default:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                };

                showPermissionDialog(dialogText, okListener, cancelListener);
            } else {
                android.support.v4.app.ActivityCompat.requestPermissions(this,
                    new String [] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Permission already held: act at once and clear the pending request.
            switch (requestType) {
                case 1: {
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String description,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(description).
                setPositiveButton(android.R.string.ok, okListener).
                setNegativeButton(android.R.string.cancel, okListener).
                setOnCancelListener(cancelListener);

        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(final int requestType, final int itemIndex) {

        permissionRequestType = requestType;
        permissionTrackIndex = itemIndex;

        int description = R.string.write_settings_permission_request;
        String dialogText = getString(description);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        android.content.Intent intent = new android.content.Intent(
                            android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(android.net.Uri.parse("package:com.example.englishaudiobible"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                        break;
                    default:
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        };

        showPermissionDialog(dialogText, okListener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; earlier versions grant the setting through
        // the manifest, so true is returned.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        return true;
    }

    void loadTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {

        // Cleared at once, before the posted work runs, so a cancel of the progress dialog in
        // between finds no loader to cancel.
        trackInfoLoader = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String newline = System.getProperty("line.separator");

                    // This is a reference comparison: only the instance from
                    // ShoutcastMetadata.empty() means no metadata.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        // Example: item title "Live" and song title "Song" give "Live", two line
                        // separators, then "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // One line each for online status, current and unique listeners, peak
                        // listeners, max listeners and bitrate, joined by the line separator; a
                        // status of 0 reads as offline.
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(
                                metadata.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                newline);
                        sb.append(getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) +
                                newline);
                        sb.append(getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners) +
                                newline);
                        sb.append(getString(
                                R.string.metadata_max_listeners,
                                metadata.maxListeners) +
                                newline);
                        sb.append(getString(
                                R.string.metadata_bitrate,
                                metadata.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied on every call, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // For a live stream whose fetch just failed, lastBadInfoUrl already equals
                    // item.uri, so the Invalid 7.html label is logged.
                    boolean newInfoUrl = isNewInfoUrl(item.uri);

                    if (newInfoUrl) {
                        Analytics.trackEvent(getActivityType(), "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent(getActivityType(), "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for a null uri or for the last uri whose fetch failed; true for any other uri.
     */
    private boolean isNewInfoUrl(String uri) {
        return uri != null && !uri.equals(lastBadInfoUrl);
    }

    @Override
    protected android.app.Dialog onCreateDialog(int id) {

        android.app.Dialog dialog = null;

        switch (id) {

            case 2:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();

                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the loader and removes the dialog, so the next showDialog(3)
                // builds a new one and prepares a new fetch; with no loader running it does
                // nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled unless the info is meant to be showing and the view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            // Each section shows its heading, divider and text only for non-empty content and is
            // GONE otherwise.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    return;
                }

                // The scroll restore is posted so it runs after the dialog's layout; it happens
                // only when there is a description to show.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }

            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Preparing the progress dialog starts the fetch for pendingTrackInfoItem. With no
            // item, the dialog removal and the error toast are posted, since the dialog is still
            // being shown while this runs.
            if (pendingTrackInfoItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            String text = getString(R.string.error_could_not_get_selected_item);
                            android.widget.Toast.makeText(Audio26570.this, text, android.widget.Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.trackEvent(getActivityType(), "Show Track Info", "Error (AudioItem null)");
            } else if (pendingTrackInfoItem.type.isLiveStream()){
                final AudioItem item = pendingTrackInfoItem;
                if (!isNewInfoUrl(item.uri)) {
                    loadTrackInfo(item, ShoutcastMetadata.empty());
                } else {
                    pendingTrackInfoItem = item;
                    final TrackInfoLoader.ResultListener listener = new TrackInfoLoader.ResultListener() {
                        @Override
                        public final void onError(String url, int code) {
                        }

                        @Override
                        public final void onResult(ShoutcastMetadata info) {
                            boolean isValid = info != null && info != ShoutcastMetadata.empty();

                            if (isValid) {
                                lastBadInfoUrl = null;
                            } else {
                                lastBadInfoUrl = item.uri;
                            }
                            loadTrackInfo(item, info);
                        }
                    };
                    MetadataFetchTask task = new MetadataFetchTask(listener);
                    trackInfoLoader = task;
                    task.execute(new String[]{item.uri});
                }
            } else {
                final AudioItem item = pendingTrackInfoItem;
                pendingTrackInfoItem = item;
                final MetadataCallback listener = new Audio26570TrackInfoCallback(this, item);
                // Asset tracks are opened from the app's assets under the playlist folder when one
                // is set. Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                // empty folder uses the uri alone.
                if (item.isAsset()) {
                    AssetInfoTask loader = new AssetInfoTask(listener);
                    trackInfoLoader = loader;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder)? folder + "/" + uri : uri;
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                        loader.execute(assetFileDescriptor);
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        trackInfoLoader = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    String text = getString(R.string.unable_to_load_info, item.title);
                                    android.widget.Toast.makeText(Audio26570.this, text, android.widget.Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                } else {
                    // The info of any other track is read from its uri by RemoteInfoTask.
                    RemoteInfoTask loader = new RemoteInfoTask(listener);
                    trackInfoLoader = loader;
                    loader.execute(new String[] {item.uri});
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (permissionRequestType != -1 && permissionTrackIndex != -1) {
                        requestStoragePermission(permissionRequestType, permissionTrackIndex);
                    }
                } else {
                    permissionRequestType = -1;
                    permissionTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasTelephony() {
        // False only when the device reports PHONE_TYPE_NONE; true also when no TelephonyManager
        // is returned.
        android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    private void setAsRingtone(int itemIndex, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, an item at a valid index, not a
        // live stream, and a phone radio for the ringtone type; each failure shows a toast and
        // stops. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            android.widget.Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }
        } else {
            android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        if (item == null) {
            android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
            return;
        } else {
            if (item.type.isLiveStream()) {
                android.widget.Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType)), android.widget.Toast.LENGTH_LONG).show();
                return;
            }
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            android.widget.Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
        return;
    }

    private String getRingtoneTypeName(int type) {
        // Each caller in this class passes one of the three handled RingtoneManager types; any
        // other value throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private String buildShareText(AudioItem item) {
        // Builds the title with its details in brackets, plus the uri for remote items, or the uri
        // alone without a title, and passes the result through the listening_to format. Example:
        // title "T", artist "A", no album, year "Y" gives "T (A, Y)"; a null item formats an empty
        // string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // The title is non-empty here, so remote items always get a space and the uri
                // after it.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Returns false when the cache service is not bound or the path is empty. The path is the cache
     * entry's own file name, which the cache service always stores as a full path.
     */
    private boolean localFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track where the lists match
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match this one but is the same list as the new
                // one, the new list takes over the service's current track; a different list
                // altogether leaves the service untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentSvcIndex = servicePlaylist.getCurrentIndex();
                    // If the service's index is -1 or no longer points at its current item, that
                    // item is searched in the new list, first with indexOf, then with indexOfUri.
                    // Example: indexOf returns -1 but the uri is found at 2, so the new list's
                    // current index becomes 2.
                    if (currentSvcIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentSvcIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentSvcIndex = newPlaylist.indexOf(item);
                            if (currentSvcIndex == -1) {
                                currentSvcIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentSvcIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentSvcIndex)) {
                        newPlaylist.setCurrentIndex(currentSvcIndex);
                    }
                }
                // The new list copies the service's playback state before being handed over with
                // start position 0.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors playback service broadcasts in the controls and in the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();

            // Broadcasts concerning a list other than this one are ignored.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                int pt = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or names no known state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and resets progress and time to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        // Playing runs a full refresh, which also schedules the once per second
                        // progress updates.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    }
                    // Paused shows the play button and starts the blinking of the current time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // The seek bar may have been dropped in onStop, so it is looked up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // The title is blanked when it holds text other than no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // The rows are redrawn on every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while no seek bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTime(timeText);
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the service is stopped, new text blanks the
                // title unless the title is unset or already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                // Playback errors replace the title line.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's results; the loaded and expanded cases both adopt the manager's list,
     * apply the stored play modes, hand it to the service and redraw.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev3.englishaudiobible.Audio26570.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when a service is bound and holds
                // either no list or one that isSameAs the old list.
                boolean isSame = audioService != null && (
                        audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio26570_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Synced before refreshPlaylistView, whose auto play check compares this list
                    // with the one the service holds.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The freshly loaded list is written back to the playlist file through the
                    // manager.
                    savePlaylist();
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // Restarts the time blink if the service is paused on this list.
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio26570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the list from the resource arrays.
                requestPlaylistExpand();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio26570.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSame = audioService != null && (
                        audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio26570_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Same adoption as for a load, without the save the expand request already
                    // asked the manager for.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a list was delivered.
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio26570.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio26570.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on an unknown status name; only an expand error stops the refresh
                // animation.
                String status = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and drops any recorded request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Set by the connections below; onDestroy clears audioService.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Connection for AudioService, whose binder exposes the service through serviceRef.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder audioServiceBinder = (ServiceBinder) service;
            audioService = (AudioService) audioServiceBinder.serviceRef.get();
            serviceBound = true;
            // Refreshed before the lists are reconciled below.
            refreshPlaybackUi();
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            // Reconciles lists: an empty service receives this one, and a service holding the same
            // list keeps its own instance, which this activity and its adapter then adopt, so both
            // work on one object.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Same auto play sources and the same check of the service's state as
                    // refreshPlaylistView.
                    if (autoPlayTrackIndex >= 0) {
                        if (audioService.isStopped() ||
                                (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                            playTrackAt(autoPlayTrackIndex);
                        }
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        if (audioCacheService != null) {
            // A running scan is cancelled, and its result is then dropped by the isCancelled check
            // in onPostExecute.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Selects the shared cache file, calls loadForMerge with this activity's own cache file,
        // then starts a scan. refreshPlaylistView also starts one, so whichever of playlist and
        // cache service arrives last triggers a scan with both present.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio26570_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The metadata fetcher is dropped together with the connection.
            metadataFetcher = null;
        }
    };

    /**
     * Background pass that brings each playlist item's cache entry into line with the files on
     * disk and with what the service is playing; it returns true when any entry changed, so
     * onPostExecute redraws the list.
     */
    final class CacheSyncTask extends android.os.AsyncTask<Object, Void, Boolean> {

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean viewsNeedRefresh = false;

            // With no playlist or no cache service there is nothing to check, and false is
            // returned.
            if (playlist == null || audioCacheService == null) {
                return new Boolean(viewsNeedRefresh);
            }

            // With external caching off no file counts as present, so cached entries lose their
            // mark and DOWNLOADED entries fall back to NONE.
            boolean keepOnExternal = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            if (audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // The current item is taken from the service only when it holds this list;
                // otherwise AudioItem.empty() is compared.
                AudioItem currentItem = isSamePlaylist? audioService.getCurrentItem() : AudioItem.empty();
                int count = playlist.size();
                // isCancelled is checked before each item, so a cancel from onStop or from a newer
                // scan ends the loop between items.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean current = item.isSameAs(currentItem);
                        if (audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            // A cached entry whose file is gone loses its cached mark.
                            if (cacheItem.cached) {
                                boolean fileExists = keepOnExternal && localFileExists(cacheItem.fileName);
                                if (!fileExists) {
                                    audioCacheService.setInCache(uri, false);
                                    viewsNeedRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = keepOnExternal && localFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    audioCacheService.setInCache(uri, true);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                viewsNeedRefresh = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto download on, queued entries of remote tracks that are not
                            // live streams start downloading.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    audioCacheService.download(item.uri, false);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                // Entries still marked PLAYING or STREAMING that are not the
                                // service's current track of this list become STOPPED.
                                if (!isSamePlaylist || !current) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    viewsNeedRefresh = true;
                                }
                            }
                        }
                        // The service's current track of this list is marked STREAMING or PLAYING
                        // while playing and PAUSED while paused, whether or not it had a cache
                        // entry.
                        if (isSamePlaylist && current) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                viewsNeedRefresh = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                viewsNeedRefresh = true;
                            }
                        }
                    }
                }
            } else {
                // Without a playback service only the file checks run.
                int count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                boolean fileExists = keepOnExternal && localFileExists(cacheItem.fileName);
                                if (!fileExists) {
                                    audioCacheService.setInCache(uri, false);
                                    viewsNeedRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = keepOnExternal && localFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    audioCacheService.setInCache(uri, true);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                viewsNeedRefresh = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(viewsNeedRefresh);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            if (isCancelled()) {
                return;
            }

            // true means at least one entry changed during the scan.
            boolean needRefresh = result;
            if (needRefresh) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // Play hands this playlist to the service and plays its current index, or
                        // index 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        String eventName = buildEventName() ;
                        String activityTitle = getString(R.string.Audio26570_activity_title);
                        Analytics.trackEvent(getActivityType(), "Play", "Audio26570");
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        android.content.Intent intent = new android.content.Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // Previous and next go to the service when it holds this list; otherwise only
                    // this list's current index moves and the rows are redrawn, without starting
                    // playback.
                    if (isCurrentPlaylistPlaying()) {
                        android.content.Intent intent = new android.content.Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isCurrentPlaylistPlaying()) {
                        android.content.Intent intent = new android.content.Intent(
                            audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
                    // state.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                    // each step.
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        }
                    }
                    break;
                }
            }
        }
    }

    private void refreshPlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set from the service only when the view is not cached yet or
                    // the title is unset or no_track, so text from recent broadcasts is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String statusText = audioService.getNowPlayingText();
                        setTrackTitle(statusText);
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    // A position or duration of -1 shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String timeText = TimeFormatter.format(currentPosition);
                        setCurrentTime(timeText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String timeText = TimeFormatter.format(duration);
                        setTotalTime(timeText);
                    } else {
                        setTotalTime("0:00");
                    }
                    // While playing, progressUpdater takes over the progress display after 1000
                    // ms.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it holds this list; the time label
                // follows the thumb either way while a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                String timeText = TimeFormatter.format(progress);

                                setCurrentTime(timeText);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Updates the bar and time once a second and reposts itself only while the service is playing,
     * so the chain ends on pause or stop; a null seek bar also ends it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    String timeText = TimeFormatter.format(currentPosition);
                    setCurrentTime(timeText);
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Asks the manager to load Audio26570_playlist.json, passing maxTimeMillis as the
     * MAX_AGE_MILLISECS extra; the answer arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
     * ERROR.
     */
    private void loadPlaylist(long maxTimeMillis) {
        android.content.Intent intent = new android.content.Intent(
            "com.dalvitix.dev3.englishaudiobible.Audio26570.PlaylistManager.action.LOAD", null, this,
                Audio26570_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio26570_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxTimeMillis);
        startService(intent);
    }

    /**
     * The list goes into the manager's static slot while the intent carries only the file name, so
     * the slot is set before the service is started.
     */
    private void savePlaylist() {
        android.content.Intent intent = new android.content.Intent("com.dalvitix.dev3.englishaudiobible.Audio26570.PlaylistManager.action.SAVE",
                null, this, Audio26570_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio26570_playlist.json");
        Audio26570_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and leaves the time visible; it needs currentTimeView, which setCurrentTime
     * looks up.
     */
    private void resetTimeBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * An unknown mode falls into SEQUENTIAL, which restores the shuffle drawable in the muted
     * color; SHUFFLE keeps the drawable and only recolors it with the accent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(
                        mutedColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(
                        accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK has its own drawable; ALL_TRACKS uses the OFF drawable in the accent color, so
     * only the color tells those two apart.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        android.widget.ImageView imageView = (android.widget.ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                        mutedColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(
                        accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                        ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // This SRC_IN accent filter replaces the filter set just before.
                    imageView.setColorFilter(
                        accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                        mutedColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Shows pause only when playing and the service holds this list; exactly one of the two
     * buttons is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (android.widget.ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each tick flips the time label between VISIBLE and INVISIBLE, which keeps its space in the
     * layout; it is started on pause and stopped by resetTimeBlink and onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Null or empty messages are ignored; one Toast is reused, so a new message replaces the
     * previous text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Finds the view once and caches it; nothing is shown if the layout has no such view.
     */
    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = (android.widget.TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Same lazy lookup as setTotalTime; resetTimeBlink relies on the view cached here.
     */
    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (android.widget.TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so the saved state and the no_track
     * comparisons stay current.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (android.widget.TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }
}
