/*
 * Shows one playlist of audio tracks in a list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback by binding to AudioService and sending it intents.
 * AudioCacheService is also bound so rows can show download state and the context menu can offer
 * cache actions. The playlist is built at once from resource arrays, or, when the arrays mark it
 * as expandable, it is loaded or expanded by Audio113937_PlaylistManager. The manager's results
 * come back as local broadcasts that PlaylistManagerReceiver adopts. AudioServiceReceiver keeps
 * the seek bar, times and title in step with the service, but only while the service is playing
 * this activity's playlist. Bindings and receivers are set up in onStart and released in onStop,
 * and CacheSyncTask reconciles cache entries with files on disk and with playback state off the UI
 * thread.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the control buttons, row clicks, row menus and context-menu
 * callbacks, so all user input is routed through the handler methods below.
 */
public class Audio113937 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {
    /**
     * The helper is static, so every instance of this activity shares it. isHelperEnabled queries
     * it with the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private static boolean sFirstLaunch = true;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * True only between the cache connection's onServiceConnected and either onStop or a
     * disconnect.
     */
    private boolean cacheServiceBound;
    private TrackInfoLoader trackInfoLoader;

    /**
     * The playlist the list shows. It is null until onCreate builds it or a manager broadcast
     * delivers it, which is why nearly every method checks it first. It may be replaced by the
     * service's own instance when both are the same playlist.
     */
    private Playlist playlist;
    /**
     * Set when the activity is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean configurationChanging;

    private MenuItem refreshMenuItem;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and is carried through saved instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh animation was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once the item is available.
     */
    private boolean startProgressWhenReady;

    private View trackInfoView;
    private boolean playlistIsExpandable;
    /**
     * At most one scan is kept running. startPlaylistCacheTask cancels the previous task before it
     * starts a new one, and onStop cancels whatever is still running.
     */
    private CacheSyncTask cacheSyncTask;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * When set, track 0 is started once the service and playlist are both ready. onCreate resets
     * it on every creation.
     */
    private boolean autoStartPending;
    /**
     * Used only as the index passed to TrackLabels.getLabel when no share text could be built from
     * the service or the playlist.
     */
    int currentTrackIndex = -1;

    /**
     * The context-menu group id (1 ringtone, 2 notification, 3 alarm) that waits on a permission
     * flow. -1 means no flow is pending.
     */
    private int pendingPermissionType = -1;
    /**
     * The track that the pending sound action applies to, -1 when none. It is set together with
     * pendingPermissionType, and both are reset together once the flow ends in any way.
     */
    private int pendingTrackIndex = -1;
    /**
     * True from onServiceConnected until onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. Together with
     * serviceBound it makes onStart bind only once and onStop unbind whenever a bind was made.
     */
    private boolean serviceBindRequested = false;
    /**
     * Starting values. applyThemeColors replaces them from the toolbar theme or from the colors
     * passed to applyColors.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Set only when applyColors receives a toolbar background other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * True while the track-info dialog (id 2) is open. It is saved across recreation so the dialog
     * content and scroll position can be restored.
     */
    boolean showingTrackInfo;
    /**
     * With these values the ringtone, notification and alarm entries are not added to the track
     * context menu, while the share entry is. The selection handlers check the same flags again.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Replaced in onStart by PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView currentTimeView;
    /**
     * The item whose info is being fetched behind progress dialog 3. It is saved as a Parcelable,
     * so a recreated activity prepares the dialog again and refetches.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * These fields hold the text shown by the track-info dialog. showTrackInfo fills them,
     * onPrepareDialog shows each section only when its field is non-empty, and they round-trip
     * through instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and re-applied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;
    /**
     * Flipped on every blinker tick. Because the flag changes after it is read, the label
     * alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * One Toast is reused, so a quick series of shuffle and repeat taps replaces the text instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * The last text given to setTrackTitle. It is compared with the no_track string to decide
     * whether the title should be refreshed or blanked, and it is saved so a recreated activity
     * shows the same title.
     */
    private String statusText;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Declared volatile so a write from any thread is seen by isTrackInfoStale. It is saved under
     * the key "LastBad7Html", which onCreate must read back with the same spelling.
     */
    volatile String lastBadHtml;
    /**
     * Created during construction, so it posts to the thread that built the activity, the main
     * thread. showTrackInfo and the asset-failure path use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Index from the "AutoPlayTrack" intent extra, with -1 for none. It is consumed once, after
     * the service connects or the playlist view refreshes.
     */
    private int autoPlayTrackIndex = -1;

    /* package */
    static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.AudioActivity";
    /**
     * Repeat and shuffle modes are stored as enum names in the PREFS_NAME file. This file is
     * separate from the activity's own getPreferences file, which holds scroll and track state.
     */
    static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";


    /**
     * On connection, takes the service from the binder's serviceRef, which may yield null; every
     * later use of audioService is null-checked.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed first so they reflect the service before the playlists
            // are reconciled below.
            refreshPlaybackState();

            // If the service is paused on this playlist, the current-time label starts blinking
            // right away, as it does for a Paused broadcast.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }

            // Reconciles the two playlists. If the service holds a non-empty playlist that
            // isSameAs ours, the activity and adapter adopt the service's instance so both share
            // one current index and state. If the service holds none or an empty one, ours is
            // handed over. A different non-empty service playlist leaves both sides unchanged.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                boolean playlistsMatch = false;
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) playlistsMatch = true;
                    else {
                        playlistsMatch = false;
                    }
                    if (playlistsMatch) {
                        playlist = serviceList;
                        // startPosition 0 and setAutoResume(false) are applied together wherever
                        // this activity hands the service a playlist to play.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(serviceList);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // An intent-requested track plays only when the service is stopped, or paused on
                // another playlist, so a session already on this playlist is not restarted. The
                // index is cleared either way so it fires only once. For example, AutoPlayTrack 3
                // with the service paused on this playlist plays nothing and resets the index to
                // -1.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }
            // Indicator buttons are redrawn from the stored preferences once a service exists to
            // compare with.
            updateShuffleButton(getPlaylistMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // serviceRef.get() is used without a null check here. selectCache and loadForMerge are
            // called before the scan, so it runs against this activity's merged cache data.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio113937_cache.dat");
            // The scan did nothing while the cache service was unbound, so it is started again now
            // that audioCacheService is set.
            startPlaylistCacheTask();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            // trackInfoLoader is dropped together with the cache binding.
            trackInfoLoader = null;
        }
    };

    // Toggles the current time label to make it blink while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            // The label is found lazily by setCurrentTime. Until that happens, a tick does nothing
            // and leaves blinkVisible unchanged.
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
     * Refreshes the seek bar and current time, then posts itself again 1000 ms later while the
     * service reports playing. The chain ends on the first tick after playback stops, or when
     * onStop clears seekBar. A position of -1 from the service is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                final int currentTime = audioService.getCurrentPosition();
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setCurrentTime(TimeFormatter.format(currentTime));
                } else {
                    seekBar.setProgress(currentTime);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public final String[] getActivityClasses() {
        // The activity-class list comes from a resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }


    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio113937_activity_title);
    }

    @Override
    protected final boolean isHelperEnabled() {
        // Asks the shared static helper, using the key "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }


    @Override
    protected final boolean isRootActivity() {
        // Marks this activity as a non-root screen for the base class.
        return false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The base onCreate runs first. The layout must be set before the stub and buttons below
        // are looked up.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio113937_activity_title);
        // The controls stub is inflated with the music_controls layout. With NO_ID, the inflated
        // view keeps the id from its own layout. If inflation yields nothing, the stub is hidden.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayButtons toggles them often.
        // Previous, next, shuffle and repeat only need their listener set.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton controlBtn = (ImageButton) findViewById(R.id.prev);
        if (controlBtn != null) {
            controlBtn.setOnClickListener(this);
        }
        controlBtn = (ImageButton) findViewById(R.id.next);
        if (controlBtn != null) {
            controlBtn.setOnClickListener(this);
        }

        controlBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (controlBtn != null) {
            controlBtn.setOnClickListener(this);
        }

        controlBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (controlBtn != null) {
            controlBtn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, which lets the adapter's
        // notifyDataSetChanged calls skip a relayout of the list itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a saved info fetch was in progress. That forces the playlist reload
        // below to use a maximum age of zero.
        boolean getTrackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) getTrackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restoring through setTrackTitle both shows the text and caches trackTitleView.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was asked for. The value is acted on in onServiceConnected or
            // refreshPlaylistView.
            final int extra = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlayTrackIndex = extra;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;

        // If the manager is idle, an expandable playlist is loaded from its saved file, and any
        // other playlist is built synchronously from the resource arrays. If the manager is
        // already loading or expanding, no second request is made; the result arrives through
        // PlaylistManagerReceiver after onStart registers it.
        if (!Audio113937_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio113937_track_types, R.array.Audio113937_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The maximum age is 86400000 ms (24 hours) normally, and 0 when the info dialog
                // is showing or an info fetch was pending.
                long maxaAge = showingTrackInfo || getTrackInfoPending ? 0 : 86400000;
                loadPlaylist(maxaAge);
            } else {
                // Builds the playlist directly. Track data comes from four parallel resource
                // arrays, the modes come from preferences, and the id is this class's name.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio113937/playlist_254216_214224_113937";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio113937_track_files, R.array.Audio113937_track_titles, R.array.Audio113937_track_descriptions, R.array.Audio113937_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = this.getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh launch the flags are computed again. A recreated activity already
            // restored them from the bundle.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio113937_track_types, R.array.Audio113937_track_files);
                // Schedules the refresh spinner while an expansion runs. If the menu does not
                // exist yet, startRefreshAnimation defers it through startProgressWhenReady.
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio113937_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 means no explicit toolbar color, so applyThemeColors derives the colors from the
        // toolbar theme.
        final int toolbarBackgroundColor = -1;
        applyThemeColors(toolbarBackgroundColor);
    }


    /**
     * With -1, the primary color becomes the toolbar theme's text color, or stays as it was if
     * there is no toolbar theme. Otherwise the given value is used. The secondary color is the
     * theme's inactive variant of the primary color, or equals it when there is no theme.
     * Transport buttons and texts get the primary color, while shuffle and repeat start in the
     * secondary color until updateShuffleButton and updateRepeatButton mark an active mode with
     * the primary color.
     */
    private void applyThemeColors(int toolbarBackgroundColor) {
        if (toolbarBackgroundColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = toolbarBackgroundColor;
        }

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton!= null) {
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyColors(int toolbarBackgroundColor, int toolbarForegroundColor) {
        // The background color is applied to the controls only when one is given. The foreground
        // color, or -1 for the theme default, becomes the primary color.
        if (toolbarBackgroundColor != -1) {
            controlsBackgroundColor = toolbarBackgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(toolbarForegroundColor);
    }

    private static String getEventName() {
        // Always returns "audio_event", because "Audio" is lower-cased before the suffix is added.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        // The cache bind here is unconditional and is paired with the unconditional unbind in
        // onStop.
        startService(cacheIntent);
        bindService(cacheIntent, audioCacheServiceConnection, BIND_AUTO_CREATE);
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binds without starting the service, with player type 0, and only once per start cycle.
        // playTrack and the play button later start it with intents.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent i = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and sets
        // the field back to null, so registrations stay paired.
        if (audioServiceReceiver == null) {
            // This is our Intent filter to listen to all the broadcasts we are expecting.
            IntentFilter filter = new IntentFilter();
            // These are the messages published by the service:
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Subscribe our BroadcastReceiver to the publishing service.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // This is our Intent filter to listen to all the broadcasts we are expecting.
            IntentFilter ringtoneFilter = new IntentFilter();
            // These are the messages published by the service:
            ringtoneFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Subscribe our BroadcastReceiver to the publishing service.
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113937.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113937.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113937.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Subscribe our BroadcastReceiver to the publishing service.
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Redraws the controls from whatever service state is already known. It runs again when
        // the binding completes.
        refreshPlaybackState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. An EXPANDED status re-expands, a SAVED status reloads
        // the file with a 24-hour maximum age, and any other status does nothing.
        if (playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio113937_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED) loadPlaylist(86400000);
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
        // Persists the list scroll position and playback state each time the screen leaves the
        // foreground.
        savePlaylistState();
        configurationChanging = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The cache is unbound before the playlist is handed to the manager, so the scan and cache
        // actions stop once the screen is hidden.
        unbindService(audioCacheServiceConnection);
        cacheServiceBound = false;
        // An expandable playlist is handed to the manager for saving unless it reports saving or
        // expanding.
        if (playlistIsExpandable && !Audio113937_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The scan reads this activity's fields from a background thread, so it is cancelled
        // before bindings and views are released.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even if the connection never arrived, because bindService was already called.
        // Both flags are reset so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing seekBar ends the progressUpdater chain. Clearing the title view makes
        // refreshPlaybackState look both views up again and refresh the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The info fetch is cancelled and the references are dropped before the base class tears
        // the activity down. The blinker is stopped so it no longer touches the label.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the flag again.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here mirror the ones onCreate reads. The scroll position is captured
        // only when the info dialog is open and its view exists.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    private void expandPlaylist() {
        // Builds a playlist with path, modes and id but adds no tracks here, and stores it as the
        // manager's current playlist. The manager service then expands it from the four resource
        // arrays and saves it to the JSON file. It reports back with PLAYLIST_EXPANDED, which
        // stops the spinner started at the end.
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113937.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio113937_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio113937/playlist_254216_214224_113937";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Audio113937_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113937_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113937_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113937_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113937_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113937_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        // The first call creates the adapter with this activity as all three listeners, and later
        // calls only swap the playlist into it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio113937));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Each view refresh rescans the cache. The scan does nothing until the cache service is
        // bound.
        startPlaylistCacheTask();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restores the first fully visible row that savePlaylistState stored, or row 0 when
            // nothing was saved.
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Covers the case where the service connected before the playlist existed. The auto-play
        // rules match onServiceConnected: play only if the service is stopped or paused on another
        // playlist, and clear the request either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                Playlist serviceList = audioService.getPlaylist();
                boolean playlistsMatch = playlist.isSameAs(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoStartPending = false;
            } else if (autoStartPending) {
                Playlist serviceList = audioService.getPlaylist();
                boolean playlistsMatch = playlist.isSameAs(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
                autoStartPending = false;
            }
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored. A valid click plays
        // the track and records a "Play" analytics event.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getString(R.string.Audio113937_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio113937");
        }
    }

    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            // The playlist's current index is moved even when the lookup below fails and nothing
            // is sent to the service.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        // The playlist is handed to the service before the play intent, so TRACK_INDEX refers to
        // this playlist. Clearing trackTitleView makes the next refresh replace the title with the
        // service's now-playing text.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;

            // The play intent doubles as the bind intent when no connection exists yet. Otherwise
            // the controls are refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The mode is applied to the service, the local playlist and the indicator, then stored by
     * name with commit, which writes synchronously. The toast appears only for a non-empty
     * message, which the menu path never passes.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatButton(mode);

        final SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Switching to SHUFFLE reorders the local playlist. The service's playlist is shuffled only
     * when its order differs from ours. When the service already uses our instance it was just
     * shuffled, so it is not shuffled twice. Switching to SEQUENTIAL only changes the mode and
     * does not reorder anything.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = playlist != null ? !serviceList.hasSameOrder(playlist) : true;
                if (shuffle) serviceList.shuffle();
            }
        }

        updateShuffleButton(mode);
        final SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            // The stored enum name defaults to OFF. Enum.valueOf throws IllegalArgumentException
            // if the stored text is not a constant name. The fallbacks below apply only when no
            // preferences object is returned.
            mode = Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            // The same lookup as getRepeatMode, with SEQUENTIAL as the default.
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, with NO_POSITION saved as 0. The playback
            // state name and current index are added only when a playlist exists. These go to the
            // activity's own preferences, not to PREFS_NAME.
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION) scrollPosition = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPosition);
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
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is always shown as an icon. Otherwise it is
        // removed.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and referenced only for expandable playlists, so
        // startRefreshAnimation has an item to expand. A spinner request made before the menu
        // existed is honoured here.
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
        MenuItem shuffleSettings = menu.findItem(R.id.shuffle_mode);
        if (shuffleSettings != null) {
            SubMenu subMenu = shuffleSettings.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" item. Repeat defaults to the OFF
                // item for any mode not listed.
                Playlist.ShuffleMode mode = getPlaylistMode();
                int modeMenuId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedOption = subMenu.findItem(modeMenuId);
                if (selectedOption != null) {
                    selectedOption.setChecked(true);
                }
            }
        }

        MenuItem repeatSettings = menu.findItem(R.id.repeat_mode);
        if (repeatSettings != null) {
            SubMenu subMenu = repeatSettings.getSubMenu();
            if (subMenu != null) {
                int modeMenuId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)  {
                    case ONE_TRACK:
                        modeMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                    case OFF:
                        modeMenuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedOption = subMenu.findItem(modeMenuId);
                if (selectedOption != null) {
                    selectedOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                // Share text is chosen in order: the service's now-playing text (unless it is the
                // no_track string) followed by the URI of a remote item; then buildTrackLabel for
                // the playlist's current item; then the label for currentTrackIndex. For example,
                // a remote item titled "Luke 2" gives the listening_to text for "Luke 2", a space,
                // then its URI.
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (listeningTo.length() > 0) listeningTo += " ";
                        listeningTo += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildTrackLabel(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                this.startActivity(sharingIntent);

                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // handled is left false for both shuffle items, so the item is also passed to the
            // superclass.
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null );
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null );
                break;
            }

            // Repeat items act only when a playlist exists. Otherwise they fall through to the
            // superclass.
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
            case R.id.refresh: {
                // Saves the scroll position before expanding, so the rebuilt list can scroll back
                // to it.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                getEventName();
                getString(R.string.Audio113937_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio113937");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            }
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist() {
        // True only when the service and playlist both exist and the service's playlist isSameAs
        // ours. The receivers, the transport buttons and the controls use it as their gate.
        return audioService != null && playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // An invalid index produces no items at all. An index whose item is null gets a generic
        // header but no info entry.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // The group id encodes the action and the item id carries the track index.
            // ContextMenu.NONE is 0, so 1 is ringtone, 2 notification, 3 alarm, 4 share and 6
            // info; PlaylistAdapter.addCacheMenuItems adds 11 to 19. onContextItemSelected decodes both.
            menu.add(ContextMenu.NONE + 6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(ContextMenu.NONE + 1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(ContextMenu.NONE + 2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(ContextMenu.NONE + 3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        // The last argument tells the cache items whether this row is the track the service is
        // currently playing from this playlist.
        PlaylistAdapter.addCacheMenuItems(menu, trackIndex, audioItem, audioCacheService, audioService, isPlayingPlaylist() && playlist.isCurrentIndex(trackIndex));
        if (shareEnabled) {
            menu.add(ContextMenu.NONE + 4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // The item id carries the track index and the group id carries the action, as encoded in
        // onCreateTrackContextMenu. An id of -1 goes straight to the superclass.
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            final int itemId = item.getGroupId();
            boolean requestRingtonePermission;
            switch (itemId) {
                case ContextMenu.NONE + 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The info action only records the item and shows progress dialog 3.
                            // onPrepareDialog for id 3 starts the actual fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case ContextMenu.NONE + 1: {
                    if (ringtoneEnabled) {
                        // Each sound action first needs WRITE_SETTINGS. Without it, the system
                        // settings screen is offered; with it, the flow moves on to the storage
                        // permission and then setAsSound.
                        requestRingtonePermission = canWriteSettings();

                        if (!requestRingtonePermission) {
                            requestWriteSettingsPermission(itemId, trackIndex);
                        } else requestStoragePermission(itemId, trackIndex);
                    }
                    break;
                }

                case ContextMenu.NONE + 2: {
                    if (notificationSoundEnabled) {
                        requestRingtonePermission = canWriteSettings();
                        if (!requestRingtonePermission) {
                            requestWriteSettingsPermission(itemId, trackIndex);
                        } else requestStoragePermission(itemId, trackIndex);
                    }
                    break;
                }

                case ContextMenu.NONE + 3: {
                    if (alarmSoundEnabled) {
                        boolean requestAlarmPermission = canWriteSettings();
                        if (!requestAlarmPermission) {
                            requestWriteSettingsPermission(itemId, trackIndex);
                        } else requestStoragePermission(itemId, trackIndex);
                    }
                    break;
                }

                case ContextMenu.NONE + 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String listeningTo = buildTrackLabel(audioItem);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);

                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the row's track and record a "Play" event.
                case ContextMenu.NONE + 14: {
                    playTrack(trackIndex);
                    getEventName();
                    getString(R.string.Audio113937_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio113937");
                    break;
                }

                case ContextMenu.NONE + 15: {
                    playTrack(trackIndex);
                    getEventName();
                    getString(R.string.Audio113937_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio113937");
                    break;
                }

                case ContextMenu.NONE + 18: {
                    // Resets a track's saved progress. If the row is the current track of the
                    // playing playlist, the service is also rewound to 0. In both branches the
                    // cache progress is set to 0 and the rows are redrawn.
                    boolean restartRequired = false;
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.isSameAs(audioService.getPlaylist());
                        if (currentTrack && playlist.isCurrentIndex(trackIndex)) {
                            restartRequired = true;
                        } else {
                            restartRequired = false;
                        }

                        if (restartRequired) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            restartRequired = true;
                        }
                        if (restartRequired) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Pause and stop act only on the row that is the service's current track of this
                // playlist. Other rows do nothing.
                case ContextMenu.NONE + 16: {
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.isSameAs(audioService.getPlaylist());
                        boolean startService = currentTrack && playlist.isCurrentIndex(trackIndex) ? true : false;
                        if (startService) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(svcIntent);
                        }
                    }
                    break;
                }

                case ContextMenu.NONE + 17: {
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.isSameAs(audioService.getPlaylist());
                        boolean startService = currentTrack && playlist.isCurrentIndex(trackIndex) ? true : false;
                        if (startService) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(svcIntent);
                        }
                    }
                    break;
                }

                case ContextMenu.NONE + 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null &&
                                audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code. Intents that differ
                            // only in extras would otherwise match an existing PendingIntent, and
                            // without FLAG_UPDATE_CURRENT its older extras, such as a previous track index, would
                            // be used.
                            int requestCode = RequestCodes.next();
                            // playlistCopy refers to the same playlist object, and only its id is
                            // read. The play PendingIntent carries the track index, playlist id,
                            // manager prefix, title and a nested PendingIntent that loads the
                            // playlist file.
                            Playlist playlistCopy = this.playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                            if (playlistCopy != null) {
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlistCopy.id);
                            }
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio113937_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio113937_PlaylistManager.buildLoadIntent(this, "Audio113937_playlist.json");
                            // The nested load intent gets its own request code. FLAG_IMMUTABLE
                            // fixes the extras of both intents when they are created.
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                            if (playIntent != null) {
                                // A bound cache service downloads directly with the play intent.
                                // Otherwise a DOWNLOAD intent with AUTOPLAY true and the same
                                // PendingIntent is sent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getString(R.string.Audio113937_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio113937");
                            } else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case ContextMenu.NONE + 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Download without playback is offered only for downloadable items that
                        // are not live streams. The bound service is used when available,
                        // otherwise a DOWNLOAD intent with AUTOPLAY false.
                        if (audioItem != null &&
                                audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case ContextMenu.NONE + 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deleting goes through the bound service, or through a DELETE
                                // intent when it is not bound.
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case ContextMenu.NONE + 13: {
                    // Cancelling needs the bound service and has no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    private void requestStoragePermission(int itemId, final int trackIndex) {
        // The pending fields are stored first, so the later permission result knows which sound to
        // set and for which track.
        pendingPermissionType = itemId;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The group id (1 to 3) is used as the permission request code, and
            // onRequestPermissionsResult maps it back to a sound type. Declining or cancelling the
            // rationale dialog clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio113937.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, itemId);
            }
        } else {
            // With the permission already granted, the sound is set at once and the pending state
            // is cleared.
            switch (itemId) {
                case ContextMenu.NONE + 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case ContextMenu.NONE + 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ContextMenu.NONE + 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String text, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button id passed to it.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the group id set in requestStoragePermission. A grant sets the sound
        // for pendingTrackIndex. The pending state is cleared afterwards in every case, including
        // denial and codes handled by the superclass.
        switch (requestCode) {
            case ContextMenu.NONE + 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ContextMenu.NONE + 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ContextMenu.NONE + 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Distinct from the request codes 1 to 3, and checked in onActivityResult.
     */
    private final static int MANAGE_WRITE_REQUEST_CODE = 50;

    private void requestWriteSettingsPermission(final int itemId, final int trackIndex) {
        // OK opens the system screen for this package's write-settings permission, and
        // onActivityResult continues the flow. Cancel or dismissal clears the pending state.
        pendingPermissionType = itemId;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                                Audio113937.this.startActivityForResult(intent, MANAGE_WRITE_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        boolean writeSettings = true;
        // Before Android M the permission is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettings = Settings.System.canWrite(this);
        }
        return writeSettings;
    }


    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata result) {
        // The task and pending item are cleared before anything else. The dialog work is posted to
        // the handler, so it runs on the main thread whichever thread calls this method.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    // The result is compared by reference with ShoutcastMetadata.empty(). If the
                    // metadata has a song title it is added after two line breaks; for example
                    // "Station" and "Psalm 23" give "Station", a blank line, then "Psalm 23". The
                    // status line depends on whether status is non-zero, and the listener, peak,
                    // maximum and bitrate lines follow.
                    if (result != null && result != ShoutcastMetadata.empty()) {
                        final String lineBreak = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineBreak + lineBreak + result.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast = getString((result.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        trackInfoShoutcast += lineBreak + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        trackInfoShoutcast += lineBreak + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        trackInfoShoutcast += lineBreak + getString(R.string.metadata_max_listeners, result.maxListeners);
                        trackInfoShoutcast += lineBreak + getString(R.string.metadata_bitrate, result.bitrate);

                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked, so onPrepareDialog hides those
                    // sections. The scroll position starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // Logged as "Valid" when the URI is not the one held in lastBadHtml.
                    if (isTrackInfoStale(audioItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True for any non-null URI except lastBadHtml; a null URI gives false.
     */
    private boolean isTrackInfoStale(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach it. Closing with OK or cancelling clears
                // showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // Cancelling the progress dialog cancels the fetch. removeDialog makes the next
                // showDialog(3) build a fresh dialog, and that runs the fetch again.
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section's heading, divider and text are shown only when its field is non-empty
            // and hidden otherwise. An empty title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll position is applied in a posted runnable, so it runs
                            // after the restored text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // The fetch is started each time dialog 3 is prepared, using the pending item.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams are only queried when their URI is not lastBadHtml; otherwise the
                // dialog shows the empty result at once.
                if (audioItem.type.isLiveStream()) {
                    if (isTrackInfoStale(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        TrackInfoLoader.ResultListener listener = new Audio113937TrackDownloadListener(this, audioItem);

                        final TrackInfoTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    }
                } else {
                    // Non-live items use an asset task or a remote task, depending on whether the
                    // item is an asset.
                    pendingTrackInfoItem = audioItem;
                    MetadataCallback listener = new Audio113937TrackInfoCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            // Asset paths are prefixed with the playlist folder when one is set.
                            // For example, folder "audio" and URI "gen1.mp3" open
                            // "audio/gen1.mp3".
                            String audioFileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                audioFileName = folder + "/" + audioFileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(audioFileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        final RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item, a failure task is posted and an error event is recorded.
                if (handler != null) {
                    handler.post(new Audio113937TrackInfoFailedTask(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is not used. canWrite is checked again instead, and
        // the flow continues to the storage step only if it is now granted and a request is still
        // pending.
        if (requestCode == MANAGE_WRITE_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);


    }

    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // With no TelephonyManager the device is treated as a phone. Otherwise, phone type NONE
        // means there is no telephony.
        if (tm != null) {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            return true;
        }
    }


    private void setAsSound(final int trackIndex, final int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        // Requires mounted external storage. Live streams are rejected, and a ringtone is rejected
        // on devices without telephony. Otherwise the item, playlist folder and sound type are
        // handed to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                // Throws for any type other than ringtone, notification or alarm. The callers here
                // pass only those three.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private String buildTrackLabel(AudioItem audioItem) {
        String trackLabel = "";
        // The title is followed by the artist, album and year that are present, in parentheses and
        // joined by ", ". For example, artist "Narrator" and album "NT" with title "John 3" give
        // "John 3 (Narrator, NT)". A remote item then adds a space and its URI. With no title the
        // URI alone is used, and with neither the label is empty.
        if (audioItem != null) {
            trackLabel = audioItem.title;
            if (trackLabel != null && trackLabel.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    trackLabel += " (";

                    if (haveArtist) {
                        trackLabel += artist;

                        if (haveAlbum) {
                            trackLabel += ", " + album;
                        }

                        if (haveYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackLabel += album;

                        if (haveYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (haveYear) {
                        trackLabel += year;
                    }

                    trackLabel += ")";
                }

                if (audioItem.isRemote()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                trackLabel = audioItem.uri;
            } else {
                trackLabel = "";
            }
        }
        // The label is always wrapped in the listening_to string, even when empty or when the item
        // is null.
        trackLabel = getString(R.string.listening_to, trackLabel);
        return trackLabel;
    }

    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();

            // Play hands the playlist to the service and plays its current index, or index 0 when
            // there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio113937_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio113937");
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, the service is told to move to the
                // previous track. Otherwise only the local current index moves and the rows are
                // redrawn.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and shows a toast describing
                // the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }

        }
    }


    private void startRefreshAnimation() {
        // Expands the refresh item's action view if the menu exists. Otherwise it sets
        // startProgressWhenReady so onCreateOptionsMenu starts the spinner later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void refreshPlaybackState() {
        // The seek bar is looked up again on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Live controls are shown only when the service is playing this playlist. Otherwise
            // the controls reset to an idle state showing the no_track title.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced by the service's text only when there is no cached
                    // title view, no status, or the status is the no_track placeholder. This keeps
                    // error messages and blanked titles in place.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int progress = audioService.getCurrentPosition();
                    // -1 from the service means unknown. Both the position and the duration then
                    // show 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second progress chain while playback is running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only drags by the user seek, and only while this playlist is the one
                        // playing. Otherwise the label just follows the thumb.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // startBlinking stops the blinker and leaves the time label visible.
                startBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private void loadPlaylist(long maxitemAgeMillis) {
        // The manager loads the saved JSON if it is no older than the given age in milliseconds.
        // It replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver
        // expand instead.
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113937.PlaylistManager.action.LOAD", null, this, Audio113937_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113937_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxitemAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113937.PlaylistManager.action.SAVE", null, this, Audio113937_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113937_playlist.json");
        // The manager reads the playlist to save from its static current-playlist slot, so the
        // slot must be filled before the service is started.
        Audio113937_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean playing) {
        // The pause button is shown only while playing this activity's own playlist. Otherwise
        // play is shown, so exactly one of the two is visible whenever both views exist.
        boolean showPauseButton = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
        }
    }

    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        ImageButton buttonImage = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (buttonImage != null) {
            // Any mode other than SHUFFLE falls to the SEQUENTIAL look. SHUFFLE keeps the current
            // drawable and only switches to the primary color.
            switch (mode) {
                default:
                case SEQUENTIAL:
                    buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    buttonImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView buttonImage = (ImageView) findViewById(R.id.indicator_repeat);

        if (buttonImage != null) {
            // ONE_TRACK uses its own icon. For ALL_TRACKS, the second setColorFilter replaces the
            // first, so the final tint is the primary color.
            switch (mode) {
                case OFF:
                    buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    buttonImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    buttonImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    buttonImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                // Created on first use with empty text, then reused for every later message.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private void setTotalTime(String totalTime) {
        // The view is looked up only while the field is null, and later calls reuse it.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the title view cannot be found, so the saved state still
        // matches the intended title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            // Does nothing until the time label has been looked up at least once.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // The cache service resolves the file path, and the check is whether that file exists on
        // disk. A null or empty name, or an unbound service, gives false.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this activity's playlist, so
         * another playlist's playback leaves these controls alone.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) return;
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
                // name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        startBlinking();
                        // When stopped, the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                        }
                        break;
                    case Preparing:
                        // While preparing, the pause button is shown ahead of playback and the
                        // time is reset.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        refreshPlaybackState();
                        updatePlayButtons(true);
                        startBlinking();
                        break;
                }

                // Each state change redraws every row so per-track playback markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is treated as 0.
                    final int progress = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text received while the
                // service is stopped becomes "", unless the title already shows the placeholder.
                // For example, "Mark 1" arriving after a stop blanks a title that read "Mark 1".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                // Error messages take the place of the track title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Whether the service follows this playlist is decided before the playlist field is
            // replaced. It is true when the service has no playlist or the same one, and false
            // when the service is not bound.
            if ("com.dalvitix.dev3.englishaudiobible.Audio113937.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final boolean playlistsMatch;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    playlistsMatch = false;
                } else {
                    playlistsMatch = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The loaded playlist takes the stored repeat and shuffle modes, is reconciled
                // with the service, redrawn, and handed back to the manager to save.
                Playlist newPlaylist = Audio113937_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    loadedPlaylistApply(newPlaylist);

                    refreshPlaylistView();
                    updateShuffleButton(getPlaylistMode());
                    updateRepeatButton(getRepeatMode());

                    savePlaylist();

                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackState();

                    // As on connection, a paused session on this playlist restarts the blinking
                    // time label.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved playlist is rebuilt by expanding it.
                expandPlaylist();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113937.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that there is no save (the expand request already
                // asked the manager to save) and no playback refresh. The spinner stops even when
                // no playlist came back.
                final boolean playlistsMatch;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    playlistsMatch = false;
                } else {
                    playlistsMatch = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio113937_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    loadedPlaylistApply(newPlaylist);

                    refreshPlaylistView();
                    updateShuffleButton(getPlaylistMode());
                    updateRepeatButton(getRepeatMode());

                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113937.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113937.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String result = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (result != null) {
                    // Enum.valueOf throws if the STATUS text is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING has an effect, which is stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(result);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }

        // Carries the service's current track and state over to a freshly loaded playlist
        private void loadedPlaylistApply(Playlist newPlaylist) {
            // When this is called the playlist field already holds newPlaylist. If the service's
            // list neither matches nor isSameAs it, the method returns without touching the
            // service. In every other case the new playlist gets the service's state and is handed
            // to the service.
            if (audioService != null && newPlaylist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null) {
                    Playlist.prepare();
                    if (!serviceList.matches(playlist)) {
                        if (!serviceList.isSameAs(newPlaylist)) {
                            return;
                        }
                        // The service list's index is kept only if it still points at the
                        // service's current item. Otherwise the item is searched for in the new
                        // list, first as an item and then by URI, and -1 is used when it is not
                        // found.
                        int currentTrackIndex = serviceList.getCurrentIndex();
                        if (currentTrackIndex == -1
                                || !AudioItem.areSame(serviceList.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if (serviceItem != null) {
                                currentTrackIndex = newPlaylist.indexOf(serviceItem);
                                if (currentTrackIndex == -1) {
                                    currentTrackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                                }
                            } else currentTrackIndex = -1;
                        }
                        // An index not found in the new list leaves its current index unchanged.
                        if (newPlaylist.isValidIndex(currentTrackIndex)) {
                            newPlaylist.setCurrentIndex(currentTrackIndex);
                        }
                    }
                    newPlaylist.playbackState = audioService.getState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.startPosition = 0;
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // Does nothing until the cache service is bound. The cache connection calls this method
        // again once it is.
        if (audioCacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Runs on a background thread and reads the owner's playlist and services directly. It returns
     * a Boolean telling whether any cache entry changed, and onPostExecute redraws the list only
     * for a task that was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio113937 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                // The local names do not describe their values: deleteFile holds whether caching
                // is enabled, and downloadItem holds whether auto-download is enabled.
                boolean deleteFile = CacheSettings.isCacheEnabled();
                boolean downloadItem = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // old is true when the service is playing this playlist. In that case rows are
                    // compared with the service's current item; otherwise they are compared with
                    // the placeholder from AudioItem.empty().
                    boolean old = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem serviceItem = old ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int totalitemCount = owner.playlist.size();
                    // The loop also checks isCancelled, so a cancelled scan stops partway through.
                    for (int serviceItemIndex = 0; serviceItemIndex < totalitemCount && !isCancelled(); ++serviceItemIndex) {
                        AudioItem item = owner.playlist.getItem(serviceItemIndex);
                        if (item != null) {
                            String audioUri = item.uri;
                            boolean currentTrack = item.isSameAs(serviceItem);
                            if (owner.audioCacheService.hasEntry(audioUri)) {
                                CacheItem ci = owner.audioCacheService.getItem(audioUri);
                                // A downloaded entry stays downloaded only when caching is on
                                // and its file exists.
                                if (ci.cached) {
                                    if (!(deleteFile && owner.isCachedFileAvailable(audioUri))) {
                                        owner.audioCacheService.setInCache(audioUri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (deleteFile && owner.isCachedFileAvailable(audioUri)) {
                                        owner.audioCacheService.setInCache(audioUri, true);
                                    } else {
                                        owner.audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state comes from the snapshot read before the updates above, so
                                // a row reset to NONE in this pass is still handled by its earlier
                                // state.
                                CacheItem.CacheState state = ci.state;
                                // Queued entries are downloaded when auto-download is on, but only
                                // for downloadable items that are not live streams.
                                if (downloadItem && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!old || !currentTrack)) {
                                    owner.audioCacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's row takes the service's live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. This flags a change on
                            // every pass, so the list redraws while audio is active.
                            if (old && currentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(audioUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setState(audioUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(audioUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service, only the cached and downloaded flags are
                    // reconciled with the files on disk.
                    int totalitemCount = owner.playlist.size();
                    for (int serviceItemIndex = 0; serviceItemIndex < totalitemCount && !isCancelled(); ++serviceItemIndex) {
                        AudioItem item = owner.playlist.getItem(serviceItemIndex);
                        if (item != null) {
                            String audioUrl = item.uri;
                            if (owner.audioCacheService.hasEntry(audioUrl)) {
                                CacheItem ci = owner.audioCacheService.getItem(audioUrl);
                                if (ci.cached) {
                                    if (!(deleteFile && owner.isCachedFileAvailable(audioUrl))) {
                                        owner.audioCacheService.setInCache(audioUrl, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (deleteFile && owner.isCachedFileAvailable(audioUrl)) {
                                        owner.audioCacheService.setInCache(audioUrl, true);
                                    } else {
                                        owner.audioCacheService.setState(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            // The Boolean returned by doInBackground decides whether the rows need a redraw.
            boolean changed = ((Boolean) o).booleanValue();
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
