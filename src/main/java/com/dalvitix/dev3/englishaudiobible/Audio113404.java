/*
 * Shows a playlist of audio tracks and drives playback of it through a bound AudioService.
 * Downloads and cached files go through a bound AudioCacheService. The playlist is either built at
 * once from parallel resource arrays or, when it is expandable, loaded and expanded in the
 * background by Audio113404_PlaylistManager. Results from that manager, from the player and from
 * the ringtone setter come back as local broadcasts. Service bindings and receivers are made in
 * onStart and released in onStop, so audioService, audioCacheService and playlist can each be null
 * at almost any point, and nearly every method checks them first. CacheSyncTask reconciles cache
 * entries with the files on disk on a background thread and redraws the list when anything
 * changed.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.AdapterView;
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
 * The activity is its own listener for control clicks, row clicks, row context menus and context
 * item callbacks. Rows pass their adapter position back through onTrackClicked and
 * onCreateTrackContextMenu.
 */
public class Audio113404 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener,
    ContextMenuHelper.ContextItemCallback {
    /**
     * Obtained in onCreate and used only for in-process broadcasts. All three receivers are
     * registered with it in onStart and unregistered with it in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one helper. isHelperEnabled queries it
     * with the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * The last text given to setTrackTitle. It is saved in the instance state so a recreated
     * activity shows the same title. refreshPlaybackUi and the Stopped handling compare it with
     * the no_track string to decide whether the title may be replaced.
     */
    private String statusText;
    /**
     * The background colour last passed to applyColors; -1 there leaves it unchanged.
     */
    private int musicControlsColor;
    /**
     * Each receiver field is non-null only between onStart and onStop. The null checks in onStart
     * therefore keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set by cacheConnection once the cache service binds. While this is null, cache actions fall
     * back to sending intents, and the cache scan does not start.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * At most one scan runs at a time. startPlaylistCacheTask cancels the old one before starting
     * a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    // Top-level views
    private View trackInfoView;

    // Saved state
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog (id 2). They are filled by setTrackInfo or by the
     * tag-reading callback, read in onPrepareDialog, and saved and restored with the instance
     * state so a reopened dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while the progress dialog (id 3) is up. It is saved as
     * a Parcelable, so after recreation onPrepareDialog for id 3 can start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask pendingTask;

    /**
     * True when the playlist has to be built by the playlist manager rather than straight from the
     * resource arrays. It also decides whether the playlist is saved in onStop and reloaded in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both the service and the playlist are ready.
     * onServiceConnected and refreshPlaylistView both clear it after acting on it.
     */
    private boolean autoPlayPending;

    // State
    private boolean retainingConfig;

    // List
    protected RecyclerView recyclerView;
    /**
     * Used both to lay out the list and to read and restore the scroll position stored under
     * "listIndex".
     */
    protected LinearLayoutManager layoutManager;

    // Action bar
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is requested before the options menu exists. onCreateOptionsMenu
     * sees it and shows the progress once the refresh item can be found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept. It is true only for expandable playlists.
     */
    private boolean needRefresh;

    // Common
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It may be replaced by the service's own instance in
     * onServiceConnected when the two are the same list, and by the manager's loaded or expanded
     * playlist in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * Passed to TrackLabels.getLabel to build fallback share text when no other text could be
     * built.
     */
    int currentTrackIndex = -1;
    /**
     * The media type being set (1 ringtone, 2 notification, 3 alarm). It is carried through the
     * rationale dialog, the system settings screen and the permission result. -1 means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist position that goes with pendingRequestCode; -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Starting value only. applyThemeColors, run at the end of onCreate, replaces both colours
     * with theme-derived ones whenever the toolbar theme attribute resolves.
     */
    private int themeColor = -536870913;
    private int themeColorInactive = -536870913;
    /**
     * serviceBound is true between onServiceConnected and unbinding. serviceBinding is true from
     * bindService until onStop. Together they keep onStart from binding twice and tell onStop
     * whether unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Dropped when the cache service disconnects.
     */
    private TrackInfoLoader trackInfoLoader;

    /**
     * These views are looked up lazily and cached. onStop clears seekBar and trackTitleView so
     * they are found again, which also stops progressUpdater from rescheduling itself.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Settings
    private boolean ringtoneEnabled = false;
    /**
     * These flags decide which context-menu entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Toggled on each blinker tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, on the main thread, so runnables posted to it run
     * on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * The URI of the last live stream whose metadata came back empty or null. isNewTrackInfo
     * compares against it to skip fetching again. It is volatile because the fetch callback writes
     * it, and it is saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Taken from the "AutoPlayTrack" intent extra, -1 when absent. It is played once the service
     * connects or the playlist view is refreshed, then reset to -1 whether or not it played.
     */
    private int autoPlayTrack = -1;

    // Services

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on each successful bind: it takes the service instance, refreshes the controls and
        // reconciles the activity playlist with the service playlist before acting on any pending
        // auto-play request.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service. get() may return null, which is why
            // every later step checks audioService.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Refreshed before the playlist reconciliation below, so the controls first show
            // whatever the service is already doing.
            refreshPlaybackUi();

            // A paused service that is on this playlist makes the current time blink to mark the
            // pause.
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinkCurrentTime();
                    }
                }
            }

            // If the service has no playlist yet, it is given this one from position 0 without
            // auto-resume.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service playlist isn't defined, so set it from the activity playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // If the service already holds the same list, the activity adopts the
                    // service's instance, so both share one current index and playback state, and
                    // the adapter is pointed at it.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter =
                            (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An auto-play request only starts a track when the service is stopped, or is
                // paused on a different playlist, so audio that is already playing from this list
                // is not restarted. Example: AutoPlayTrack=3 while this list plays track 1 leaves
                // track 1 playing and drops the request.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The shuffle and repeat icons can only be coloured now, because getRepeatMode and
            // getShuffleMode may fall back on the service.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, so code
            // that checks it may still see the old instance.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The index files are loaded before the scan starts, so that CacheSyncTask finds the
            // entries. startPlaylistCacheTask does nothing while audioCacheService is null, so it
            // has to run after the assignment above.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // Preload the cache index (if any)
            audioCacheService.selectCache("audio_cache.dat");

            // Preload the seek index (if any)
            audioCacheService.loadForMerge("Audio113404_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // The loader is dropped together with the binding.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    // Seekbar

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Called repeatedly by BlinkTimer. Each call shows or hides the current-time view and
        // flips blinkVisible for the next call.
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
     * Reposts itself every 1000 ms while the service reports playing. The chain ends when playback
     * stops, when audioService is null, or when seekBar has been cleared in onStop. A position of
     * -1 from the service is treated as unknown and shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Keep updating once a second while playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected final boolean isHelperEnabled() {
        // Asks the shared helper whether the feature keyed "none" is enabled for this activity.
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // The activity class names come from a resource array rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio113404_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: the controls are inflated and wired first, then the list is set up, saved
     * state is restored, the intent is read, and only then is the playlist built or loaded. Ads,
     * rotation and colours come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio113404_activity_title);

        // The stub is replaced by the music_controls layout. NO_ID lets the inflated root keep the
        // id from its own layout, which applyColors looks up as R.id.music_controls.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            //noinspection ConstantConditions
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Click handlers for control buttons
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that changes to the items do not change its own size, so
        // it can skip a full relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The local flag becomes true if the info dialog was showing or if an info fetch was still
        // pending. The field only records the former. Both feed the max-age choice below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the previous title back without waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags are restored here and saved again in onSaveInstanceState.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Load or build the playlist unless the playlist manager is already busy with it
        if (!Audio113404_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable lists go through the manager; the others are built on the spot below.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio113404_track_types, R.array.Audio113404_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // The max age is 86,400,000 ms, that is 24 hours, unless track info was showing or
                // being fetched before recreation, in which case 0 is passed instead.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo
                    ? 86400000L
                    : 0L);
            } else {
                // This is a playlist based on the track arrays in the resources
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio113404/playlist_254216_214224_113404";
                Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this,
                    R.array.Audio113404_track_files,
                    R.array.Audio113404_track_titles,
                    R.array.Audio113404_track_descriptions,
                    R.array.Audio113404_track_types);
                // The shuffle and repeat modes come from the saved preferences, so the new
                // playlist starts in the modes the user last chose.
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                // The id is the class name, the same value expandPlaylist uses.
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags cannot come from the bundle, so they are worked out here.
            // After a restore, onCreate already read them from savedInstanceState.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio113404_track_types, R.array.Audio113404_track_files);
            }
            // Progress is shown only while the manager is expanding, not while it is just loading.
            if (Audio113404_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is up.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * themeColor -1 means the text colour of the toolbar theme is used; any other value is used as
     * given. The inactive colour is derived from the themed context and the active colour. Shuffle
     * and repeat start with the inactive colour; updateShuffleIcon and updateRepeatIcon later
     * switch them to the active colour according to the mode.
     */
    private void applyThemeColors(int themeColor) {

        // Theme color will be -1 if none has been set
        if (themeColor == -1) {
            // Get the theme colors from the toolbar theme
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // An attribute id of 0 means the theme does not define a toolbar theme, and the
            // previous colour is kept.
            if (attr != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            this.themeColor = themeColor;
        }
        // Falls back to the active colour when no toolbar theme gives an inactive one.
        themeColorInactive = this.themeColor;
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            themeColorInactive = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attr), this.themeColor);
        }

        // Apply static theme colors to the music controls
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view = findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(this.themeColor);
        }
        view = findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(this.themeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(this.themeColor);
        }
    }

    @Override
    protected final void applyColors(int backgroundColor, int themeColor) {
        // A background colour of -1 leaves the controls background unchanged. The theme colour is
        // passed on to applyThemeColors either way.
        if (backgroundColor != -1) {
            musicControlsColor = backgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(musicControlsColor);
            }
        }
        applyThemeColors(themeColor);
    }

    /**
     * Builds "audio_event": "Audio" lowercased is "audio", and "_event" is appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player, starts and binds the cache service, registers the three broadcast
     * receivers, then refreshes the controls. Each step is undone in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type which was stored earlier
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Start and bind to the player service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this,
                AudioService.class);
            // Player type 0 is sent with every start and play intent in this class.
            startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

        // Register for broadcasts from the player service
        if (audioServiceReceiver == null) {
            IntentFilter playerIntentFilter =
                new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            playerIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            playerIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            playerIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            playerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, playerIntentFilter);
            }
        }

        // Register for broadcasts from the ringtone setter
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter =
                new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }

        // Register for broadcasts from the playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter =
                new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio113404.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction(
                "com.dalvitix.dev3.englishaudiobible.Audio113404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction(
                "com.dalvitix.dev3.englishaudiobible.Audio113404.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction(
                "com.dalvitix.dev3.englishaudiobible.Audio113404.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction(
                "com.dalvitix.dev3.englishaudiobible.Audio113404.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                    playlistManagerIntentFilter);
            }
        }

        // This may use an audioService kept from an earlier binding. onServiceConnected refreshes
        // the controls again once the new binding is up.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio113404_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // The scroll position and playback state are saved whenever the activity leaves the
        // foreground, so refreshPlaylistView can restore them later.
        super.onPause();

        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public final void refreshAds() {
        // Reloads the ad into the same layout used in onCreate.
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        // Undoes onStart: the playlist is saved, the cache scan cancelled, both services unbound
        // and all receivers unregistered.
        super.onStop();

        if (playlistExpandable) {
            // A save is skipped while the manager is saving or expanding. An expansion started by
            // expandPlaylist saves the file itself because it carries SAVE_AFTER_EXPANDING.
            if (!Audio113404_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A connection is unbound even if it is still binding, because bindService has already
        // registered it.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbound without a check, since onStart binds the cache connection on every start.
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these makes the next refreshPlaybackUi look them up again and reload the title
        // from the service. It also stops progressUpdater, which checks seekBar.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Cancels any track-info fetch and stops the blinker before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is running, so onCreate can tell from its presence that the
        // progress dialog was up.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll offset is read from its view only while the dialog is showing.
        // Otherwise the value restored earlier is not written.
        if (showingTrackInfo) {
            // Record the scroll position of the track info dialog
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // Save the track info so it can be shown again after a restore
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds an expander holding only the path, modes and id, and hands it to the manager as its
     * current playlist. The intent carries the ids of the four track arrays and the JSON filename.
     * SAVE_AFTER_EXPANDING makes the manager write the file too. The result arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113404.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio113404_PlaylistManager.class);

        // Create the playlist expander
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio113404/playlist_254216_214224_113404";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        Audio113404_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio113404_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio113404_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio113404_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio113404_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
            "Audio113404_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * Attaches the playlist to the list, starts a fresh cache scan, restores the saved scroll
     * position and then retries any auto-play request. It is safe to call repeatedly: the adapter
     * is created once and afterwards only given the new playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Connect the adapter to the current list
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio113404));
        } else {
            // Refresh the list items
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // A new playlist can carry different cache entries, so the scan is started again.
        startPlaylistCacheTask();

        // Restore the scroll position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Reads the first completely visible row saved by savePlaybackState, or 0 if nothing
            // was saved.
            int scrollPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        // If auto-play has been requested and there is not a different track
        // being played, try again to play a track.
        if (playlist != null && audioService != null) {
            // The same rule as in onServiceConnected: play only when the service is stopped or
            // paused on another list. The request is dropped either way.
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            // Reached from both auto-play branches; the plain else returns before it.
            autoPlayPending = false;
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        // The event name and title are computed here, but only the fixed strings reach Analytics.
        getEventName();
        getString(R.string.Audio113404_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio113404");
    }

    /**
     * Sets the current index, then tells the service to play that index through startService, so
     * playback is not tied to the binding. Nothing is sent when the adapter has no item at that
     * index or the service is not bound yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Force the title to be reset from the service
            trackTitleView = null;

            // If the service has not yet been bound, bind it now
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * One fixed preferences file holds the shuffle and repeat modes, so they survive restarts and
     * are shared by every instance of this activity.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity",
            MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the activity playlist, updates the icon, persists the
     * mode's enum name, and shows the toast text if any. commit writes synchronously, so a
     * getRepeatMode call right after already sees the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save the new mode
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

    /**
     * Shuffles the activity playlist, then also the service playlist, which may be a separate
     * object. The order check keeps a service playlist whose order already matches this one from
     * being shuffled a second time. The mode is then persisted and the toast shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The playlist managed by the audio service might not be the same playlist
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            boolean updateNeeded =
                playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (updateNeeded) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save the new mode
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The saved name wins. valueOf throws IllegalArgumentException if the stored string is not a
     * RepeatMode constant. With nothing stored, the default name "OFF" gives OFF. The playlist and
     * service fallbacks are reached only when no preferences object was returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode settingMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            settingMode =
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (settingMode == null) {
            if (playlist != null) {
                settingMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    settingMode = audioService.getRepeatMode();
                } else {
                    settingMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return settingMode;
    }

    /**
     * Same lookup as getRepeatMode: the saved name, defaulting to SEQUENTIAL, with valueOf
     * throwing on an unknown stored name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode settingMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            settingMode =
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (settingMode == null) {
            if (playlist != null) {
                settingMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    settingMode = audioService.getShuffleMode();
                } else {
                    settingMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return settingMode;
    }

    /**
     * Stores the list position and, when there is a playlist, its playback state name and current
     * index in the activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // Saving the first partly visible position would cause the list to scroll when rotating
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        // If there are no visible positions, default to the first row
        if (listIndex == AdapterView.INVALID_POSITION) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Inflates the menu. Share is kept as an always-shown action with its icon unless sharing
     * through the menu is turned off. Refresh is kept only when needRefresh is set, and the item
     * is remembered so progress can expand it. A progress request that came before the menu
     * existed is carried out here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked submenu entries follow the saved modes
        // even after they were changed from the control bar.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                int selectedMenuItemId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedMenuItemId = R.id.shuffle_mode_off;
                } else {
                    selectedMenuItemId = R.id.shuffle_mode_on;
                }
                MenuItem selectedWatchMode = submenu.findItem(selectedMenuItemId);
                if (selectedWatchMode != null) {
                    selectedWatchMode.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedMenuItemId;
                // Any mode other than ONE_TRACK and ALL_TRACKS marks the Off entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedMenuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedMenuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        selectedMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedWatchMode = submenu.findItem(selectedMenuItemId);
                if (selectedWatchMode != null) {
                    selectedWatchMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            // Only shows a message; no navigation happens.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            // While the service has a track, the text is the now-playing title, unless it is empty
            // or the no_track string, followed by the URI when the item is remote. Otherwise the
            // activity's current item is used. If still empty, a fallback label is used.
            case R.id.share: {
                String s = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Add the title of the track being played
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, trackTitle);
                    }

                    // Add the address of the track being played
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = buildShareText(playlist.getCurrentItem());
                }
                if (s.length() == 0) {
                    s = getString(R.string.listening_to,
                        TrackLabels.getLabel(this, currentTrackIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(intent);
                handled = true;
            }
            break;

            case R.id.refresh: {
                // Saving first keeps the scroll position, which refreshPlaylistView restores once
                // the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();

                // Log/track event
                getEventName();
                getString(R.string.Audio113404_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio113404");
                Analytics.trackEvent("Audio", "Refresh", null);

                handled = true;
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
            }
            break;

            // The repeat entries are handled only when a playlist exists. Otherwise handled stays
            // false and the superclass gets the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            // handled is not set for the shuffle entries, so super.onOptionsItemSelected also runs
            // for them.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * True only when the service is bound, a playlist exists and the service is playing the same
     * list. It gates the controls, the seek bar and every player broadcast.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(
            audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            // The last argument tells the helper whether this row is the track the service is
            // playing.
            PlaylistAdapter.addCacheMenuItems(menu, position, item, audioCacheService, audioService, isPlayingPlaylist() && playlist.isCurrentIndex(position));
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position set when the entry was added.
        int position = menuItem.getItemId();
        if (position == -1) {
            // If the user clicked on a context menu header view, this value will be -1.
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // Pause, stop and reset apply only when this row is the current track of the playlist
            // the service is playing.
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    boolean isPlayingTrack = playlist.isSameAs(
                        audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);
                    if (isPlayingTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                    }
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean isPlayingTrack = playlist.isSameAs(
                        audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);
                    if (isPlayingTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                    }
                }
                break;

            // For the playing track the player also seeks to 0. In both branches the stored
            // progress for the URI is set to 0 and the list is redrawn, so the row's progress
            // display updates.
            case 18: // Reset position
                if (audioService != null && playlist != null) {
                    boolean isPlayingTrack = playlist.isSameAs(
                        audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);
                    if (isPlayingTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        AudioCacheService service =
                            audioCacheService != null ? audioCacheService : null;
                        if (service != null) {
                            service.setProgress(playlist.getUri(position), 0);
                        }

                        // Force the view to be redrawn
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        AudioCacheService service =
                            audioCacheService != null ? audioCacheService : null;
                        if (service != null) {
                            service.setProgress(playlist.getUri(position), 0);

                            // Force the view to be redrawn
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            // With the cache service bound it is called directly. Otherwise the service is started
            // with a DELETE intent carrying the URI.
            case 19: // Delete cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {

                        AudioCacheService service =
                            audioCacheService != null ? audioCacheService : null;
                        if (service != null) {
                            service.deleteCachedFile(item.uri);
                        } else {
                            // The cache service is not bound, so send it the request
                            Intent audioIntent =
                                new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            audioIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                            startService(audioIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound service; without it nothing is done.
            case 13: // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 12: // Download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Live streams and items that are not downloadable are skipped.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        AudioCacheService service =
                            audioCacheService != null ? audioCacheService : null;
                        if (service != null) {
                            service.download(item.uri, false);
                        } else {
                            // The cache service is not bound, so send it the request
                            Intent audioIntent =
                                new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            audioIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                            audioIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                            startService(audioIntent);
                        }
                    }
                }
                break;

            // Builds a PLAY intent for the audio service, wraps it in a PendingIntent, and hands
            // it to the cache service to fire once the download completes. The playlist id, the
            // manager prefix and a second PendingIntent that loads the playlist file let the
            // service find the playlist without this activity.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        PendingIntent pendingIntent;
                        Intent audioIntent;

                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // PendingIntents whose intents compare equal and share a request code are
                        // the same PendingIntent, so reusing a code would replace an earlier
                        // download's intent.
                        int serviceRequestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;

                        String title = item.title;

                        // Intent for the audio service to play the track once it's downloaded
                        audioIntent =
                            new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this,
                                AudioService.class);
                        audioIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
                        audioIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            audioIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID",
                                playlist.id);
                        }
                        audioIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio113404_PlaylistManager.getActionPrefix());
                        // The title is added only when it is non-empty.
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                        }

                        // Let the service reload the playlist if necessary
                        Intent loadPlaylistIntent =
                            Audio113404_PlaylistManager.createLoadIntent(this,
                                "Audio113404_playlist.json");
                        audioIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                RequestCodes.next(),
                                loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));

                        pendingIntent =
                            PendingIntent.getService(this, serviceRequestCode, audioIntent, PendingIntent.FLAG_IMMUTABLE);

                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        } else {
                            // Start downloading using the bound cache service if possible,
                            // otherwise send the request to the cache service.
                            AudioCacheService service = audioCacheService != null ? audioCacheService : null;
                            // The bound service is used when available. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY set carries the PendingIntent.
                            if (service != null) {
                                service.startDownload(item.uri, false, true, pendingIntent);
                            } else {
                                Intent audioIntent2 =
                                    new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                audioIntent2.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
                                    item.uri);
                                audioIntent2.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                audioIntent2.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                                startService(audioIntent2);
                            }

                            // Log/track event
                            getEventName();
                            getString(R.string.Audio113404_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio113404");
                        }
                    }
                }
                break;

            case 14: // Play
                playTrack(position);

                // Log/track event
                getEventName();
                getString(R.string.Audio113404_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113404");
                break;

            case 15: // Play
                playTrack(position);

                // Log/track event
                getEventName();
                getString(R.string.Audio113404_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113404");
                break;

            // Sets the pending item and shows the progress dialog; onPrepareDialog for id 3 then
            // starts the fetch.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Setting a system sound needs the write-settings permission first, then storage
            // permission. Both paths record the media type and position as pending.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        ensureWriteSettings(1, position);
                    } else {
                        ensureStoragePermission(1, position);
                    }
                }
                break;

            case 2: // Notification
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        ensureWriteSettings(2, position);
                    } else {
                        ensureStoragePermission(2, position);
                    }
                }
                break;

            case 3: // Alarm
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        ensureWriteSettings(3, position);
                    } else {
                        ensureStoragePermission(3, position);
                    }
                }
                break;

            // Share text comes from buildShareText for the chosen row. Toasts report a missing
            // playlist or item, and nothing is sent.
            case 4: // Share
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String s = buildShareText(item);
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to,
                                    TrackLabels.getLabel(this, currentTrackIndex));
                            }
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, s);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    /**
     * Records the request as pending and, if storage permission is already granted, sets the sound
     * at once and clears the pending state. Otherwise it asks for the permission, with a rationale
     * dialog first when the system says one should be shown. The media type doubles as the
     * permission request code, so onRequestPermissionsResult can map 1, 2 and 3 back to the sound
     * type.
     */
    private void ensureStoragePermission(int mediaType, int position) {
        pendingRequestCode = mediaType;
        pendingTrackIndex = position;
        int hasWriteContactsPermission = ContextCompat
            .checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
                .shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK requests the permission using the still-pending code. Cancel
                            // clears the pending request.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio113404.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    mediaType
                );
            }
        } else {
            switch (mediaType) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener is attached to both buttons and branches on which button was pressed. The
     * cancel listener covers dismissal by back or by touching outside.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * An empty result array means the request was interrupted, and it is treated as a denial. The
     * pending request is cleared in every case, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the request as pending and explains why write-settings access is needed. OK opens
     * the system screen for this package with request code 50, and onActivityResult continues from
     * there. Cancel or dismissal clears the pending state.
     */
    private void ensureWriteSettings(int mediaType, int position) {
        pendingRequestCode = mediaType;
        pendingTrackIndex = position;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Before API 23 there is no runtime check for writing settings, so the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Pending state is cleared at once so a recreation does not restart the fetch. The dialog work
     * is posted to the main-thread handler, so this method may be called from any thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {

        // Clear state before calling showDialog
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public final void run() {

                        // Remove the progress dialog
                        removeDialog(3);

                        setTrackInfo(item, metadata);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);

                        // After an empty result the URI has just been stored in lastBadHtml, so
                        // that case is logged as invalid. Other results are logged as valid.
                        if (isNewTrackInfo(item.uri)) {
                            Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                            return;
                        }
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            );
        }
    }

    /**
     * True for a non-null URI that differs from the last one that returned no metadata; null gives
     * false.
     */
    private boolean isNewTrackInfo(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Managed dialogs are created once per id and reused, so per-show content is filled in
     * onPrepareDialog. removeDialog(3) discards the progress dialog, so the next showDialog(3)
     * creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog,
                            int which) {
                            // OK and cancel both clear the flag, so the dialog is not reopened
                            // after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            break;

            case 3: {
                ProgressDialog progressDialog;
                dialog = progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and discards the
                        // dialog. It does nothing while no task is running.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For id 2 the stored strings are written into the dialog. Each of artist, album, year, stream
     * status and description is a heading, a line and a text view, shown only when its string is
     * non-empty and hidden with GONE otherwise. For id 3 the fetch for pendingItem is started
     * here.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // If there is no track info, the dialog will not be filled in
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView textView =
                (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or missing title shows the track_has_no_title string.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            View spacerView;
            View lineView;

            // The heading, separator line and text of one section are shown or hidden together, so
            // empty sections leave no gap.
            spacerView =
                trackInfoView.findViewById(R.id.artist_heading);
            lineView =
                trackInfoView.findViewById(R.id.artist_line);
            textView =
                (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (spacerView != null) {
                    spacerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (spacerView != null) {
                    spacerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            spacerView =
                trackInfoView.findViewById(R.id.album_heading);
            lineView =
                trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (spacerView != null) {
                    spacerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (spacerView != null) {
                    spacerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            spacerView =
                trackInfoView.findViewById(R.id.year_heading);
            lineView =
                trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (spacerView != null) {
                    spacerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (spacerView != null) {
                    spacerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            spacerView =
                trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView =
                trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (spacerView != null) {
                    spacerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (spacerView != null) {
                    spacerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            spacerView =
                trackInfoView.findViewById(R.id.description_heading);
            lineView =
                trackInfoView.findViewById(R.id.description_line);
            textView =
                (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (spacerView != null) {
                    spacerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView =
                        (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    // The scroll is posted because the description has not been laid out yet, and
                    // scrolling before layout would be clamped. Only this branch restores the
                    // offset.
                    if (scrollView != null) {
                        // Restore the saved scroll position
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (spacerView != null) {
                    spacerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // For a live stream, stream metadata is fetched unless this URI already came back
                // empty. A known-bad URI shows the plain title at once, without a network call.
                if (item.type.isLiveStream()) {
                    // Fetch the stream metadata of a live stream
                    if (isNewTrackInfo(item.uri)) {
                        pendingItem = item;
                        TrackInfoLoader.ResultListener taskCompletion = new TrackInfoLoader.ResultListener() {
                            @Override
                            public final void onError(String url, int code) {
                            }

                            @Override
                            public final void onResult(ShoutcastMetadata result) {
                                // A null or empty result records the URI as bad and passes null,
                                // so setTrackInfo uses just the item title. A real result clears
                                // the bad marker.
                                ShoutcastMetadata metadata = result;
                                if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                                    lastBadHtml = item.uri;
                                    metadata = null;
                                } else {
                                    lastBadHtml = null;
                                }
                                showTrackInfo(item, metadata);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(taskCompletion);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    // Read the tags of a local or remote file
                    pendingItem = item;
                    // Tags are read from the file. The callback removes the progress dialog,
                    // clears the pending state and shows the info dialog, with the item's title
                    // used when the tags have no title and empty artist, album and year when there
                    // are no tags.
                    MetadataCallback taskCompletion = new MetadataCallback() {
                        @Override
                        public final void onMetadata(TrackMetadata result) {
                            // Remove the progress dialog
                            removeDialog(3);

                            pendingTask = null;
                            pendingItem = null;
                            TrackMetadata trackInfo = result;
                            if (trackInfo != null) {
                                String trackTitle = trackInfo.title;
                                if (trackTitle == null || trackTitle.length() == 0) {
                                    trackTitle = item.title;
                                }
                                trackInfoTitle = trackTitle;
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                                trackInfoDescription = item.description;
                            } else {
                                trackInfoTitle = item.title;
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoDescription = item.description;
                            }
                            trackInfoShoutcast = "";
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(taskCompletion);
                        pendingTask = task;
                        try {
                            String filename = item.uri;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder "audio" and URI "t1.mp3" open "audio/t1.mp3".
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                filename = assetFolder + "/" + filename;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(taskCompletion);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No pending item, for instance after a recreation without one, just dismisses the
                // progress dialog and logs the case.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. The permission is checked directly
        // rather than from resultCode. If granted, the flow goes on to the storage permission;
        // otherwise the pending request is dropped.
        if (requestCode == 50) {
            // User returned from the Settings screen
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Ringtone

    private boolean isPhoneCapable() {
        // A missing TelephonyManager is treated as phone-capable. Only an explicit PHONE_TYPE_NONE
        // counts as no telephony.
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid item, a non-live item
     * and, for ringtones, telephony. A toast explains the first check that fails. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setRingtone(int position, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                        Toast.LENGTH_LONG).show();
                    return;
                } else {
                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this class are accepted; any other value
     * throws.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    // Text for sharing

    private String buildShareText(AudioItem item) {
        // Appends artist, album and year in brackets, then the URI for remote items, and wraps the
        // result in the listening_to string. Example: title "Psalm 1", artist "A", no album, year
        // "1999" gives "Psalm 1 (A, 1999)". With no title, the URI alone is used.
        String s = "";

        if (item != null) {
            // Get the track title
            s = item.title;
            if (s != null && s.length() > 0) {
                // Append extended track info
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    s += " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }

                // Append the URL
                if (item.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                // There is no track title, so use the URL if there is one
                s = "";

                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, s);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands the activity playlist to the service and plays its current index, or
                // 0 when there is no playlist.
                if (audioService != null) {
                    // Tell the service to play the current track
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Log/track event
                    getEventName();
                    getString(R.string.Audio113404_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio113404");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this playlist, previous and next go through the service.
                // Otherwise only the local current index moves and the list is redrawn, without
                // any playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS and back
                // to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * If the refresh item exists, its action view is expanded now. If not, the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the remembered request too, so a menu created later does not expand the item.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on each call, because onStop clears it. Without a service
     * playing this playlist, the controls are reset to zero, no_track and the play button.
     * Otherwise max, title, position and duration come from the service, the once-a-second updater
     * is started while playing, and drag seeking is wired.
     */
    private void refreshPlaybackUi() {
        // Update the UI
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            startBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when the view was not cached or when
                // the current text is empty or no_track. A title already set from a broadcast is
                // kept.
                if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentTime = audioService.getCurrentPosition();
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setCurrentTime(TimeFormatter.format(currentTime));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // A duration of -1 from the service is shown as 0:00.
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                // Start updating the seekbar
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is set on each refresh. Drags seek the service only while it plays this
            // playlist, but the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                    if (fromUser) {
                        // The user dragged the slider, so let the service seek and update the UI
                        if (audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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

            // Set up the playback controls
            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    // Playlist preferences

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved JSON playlist, giving it the maximum age in
        // milliseconds. The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113404.PlaylistManager.action.LOAD", null,
            this, Audio113404_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
            "Audio113404_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113404.PlaylistManager.action.SAVE", null,
            this, Audio113404_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
            "Audio113404_playlist.json");
        // The playlist is handed over through the manager's static setter before the save intent
        // is sent, because the intent carries only the filename.
        Audio113404_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Counts as playing only when this playlist is the one playing. Exactly one of the play and
     * pause buttons is visible.
     */
    private void setPlayPauseVisible(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE gets the active colour and keeps its current drawable. Any other mode resets the
     * drawable and uses the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL:
                //noinspection deprecation
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                //noinspection deprecation
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and ONE_TRACK get the active
     * colour, while OFF and any other mode get the inactive one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage == null) {
            return;
        }
        switch (repeatMode) {
            case OFF:
                //noinspection deprecation
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                //noinspection deprecation
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // The SRC_IN filter set on the next line replaces this one, so ALL_TRACKS ends up
                // drawn in themeColor.
                repeatImage.setColorFilter(
                    ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                //noinspection deprecation
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                //noinspection deprecation
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Empty text is ignored. Otherwise the single Toast is created once and its text swapped, so
     * rapid taps replace the message instead of queueing it.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // Save the status text
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stops the blinking and leaves the current time visible. It is used on Playing, Preparing and
     * Stopped, and when the controls are reset.
     */
    private void startBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise the cache
     * service maps the name to a path and the file's existence is checked.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * With real stream metadata, the song title is placed under the item title after a blank line.
     * The stream section then lists five lines: online or offline (status not 0 counts as online),
     * current and unique listeners, peak, maximum and bitrate. Without metadata, only the item
     * title is used. Artist, album and year are always cleared.
     */
    private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator +
                    metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast =
                getString(metadata.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                    lineSeparator +
                    getString(R.string.metadata_current_listeners,
                        metadata.currentListeners, metadata.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Returns the seek bar and time label to zero, looking up the seek bar if onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Starts the blinking of the current time, used while playback is paused.
     */
    private void blinkCurrentTime() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // Keeps the service playlist and the given playlist on the same track
    private void syncServicePlaylist(Playlist playlist) {
        // If the service playlist does not match the activity's but is the same list as the one
        // given, the given playlist's current index is moved to the service's current item. The
        // service's playback state is then copied, and the playlist handed to the service. Both
        // callers assign the field first, so this.playlist and the argument are the same object
        // there.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    // A service playlist for a different list returns early, before the service is
                    // given this playlist.
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service index is kept unless it is -1 or points at a different item than
                    // the service is playing, for example after a reorder. Then the item is
                    // searched for in the given list, first by item and then by URI. Example:
                    // index 5 holds another item and the playing item is found at 7, so 7 is used.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                        audioService.getCurrentItem())) {
                        AudioItem serviceAudioItem = audioService.getCurrentItem();
                        if (serviceAudioItem != null) {
                            trackIndex = playlist.indexOf(serviceAudioItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(serviceAudioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The icons are recoloured from the effective modes, which the preferences decide first.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected final boolean isRootActivity() {
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for the two ringtone-service broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Nothing is done for either broadcast
            if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns the manager's broadcasts into playlist swaps. LOADED and EXPANDED adopt the manager's
     * current playlist, NOT_LOADED starts an expansion, and an error during expansion hides the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.Audio113404.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                // Keep the current modes for the newly loaded playlist
                Playlist.RepeatMode originalRepeatMode = getRepeatMode();
                Playlist.ShuffleMode originalShuffleMode = getShuffleMode();
                boolean originalServicePlaylistMatchesOurs = audioService
                    != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));

                // Get a reference to the newly-loaded playlist
                Playlist loadedPlaylist = Audio113404_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist keeps the user's current modes rather than the ones
                    // stored in the file.
                    playlist = loadedPlaylist;

                    // Restore the saved modes to the new playlist
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;

                    // The service position is synced first, then the list view, then the icons.
                    // The list is then saved back to file.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Save the list to file
                    savePlaylist();
                    // A service that was following the old playlist is moved onto the new
                    // instance.
                    if (originalServicePlaylistMatchesOurs) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // A paused service that is on this playlist makes the current time blink, as
                    // in onServiceConnected.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            blinkCurrentTime();
                        }
                    }
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // There is no usable saved playlist, so build a fresh one
                expandPlaylist();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113404.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                // Keep the current modes for the newly expanded playlist
                Playlist.RepeatMode originalRepeatMode = getRepeatMode();
                // Same handover as the LOADED branch, without saving, since the expansion already
                // saves when asked to. The refresh progress is hidden whether or not a playlist
                // came back.
                Playlist.ShuffleMode originalShuffleMode = getShuffleMode();
                boolean originalServicePlaylistMatchesOurs = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));

                // Get a reference to the newly-expanded playlist
                Playlist loadedPlaylist = Audio113404_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (originalServicePlaylistMatchesOurs) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshProgress();

            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113404.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
                // Nothing to do after saving
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113404.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
                // The STATUS extra is a PlaylistStatus name, and valueOf throws on an unknown
                // name. Only an expansion error changes anything, by hiding the progress.
                String statusName = intent.getStringExtra(
                    "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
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
     * Player broadcasts are ignored unless the service is playing this playlist, so events for
     * another list do not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                // STATE carries a PlaybackState name, which valueOf turns back into the enum.
                String s = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(s);
                switch (playerState) {
                    // Playing does a full refresh, which also starts the once-a-second progress
                    // updates, and keeps the time steady.
                    case Playing:
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        startBlink();
                        break;

                    case Paused:
                        setPlayPauseVisible(false);
                        blinkCurrentTime();
                        break;

                    // While preparing, the title is taken from the service, pause is shown and
                    // progress is reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the progress and shows play. A real title is cleared, but the
                    // no_track text is left in place.
                    case Stopped:
                        resetSeekBar();

                        setPlayPauseVisible(false);
                        startBlink();

                        if (statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // The list is redrawn after each state change so the row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position is applied only while the seek bar is attached, that is
                // between onStart and onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text while the service is
                // stopped clears a title that is still showing instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // While stopped, clear a title that is still shown
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String message = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Display the error in place of the track title
                    setTrackTitle(message);
                }
            }
        }
    }
    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // Needs the bound cache service. cancel(true) on the old task is noticed by its loop
        // through isCancelled(), so two scans do not keep writing at once.
        if (audioCacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The activity is set before execute because doInBackground reads all its state
            // through this field.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }


    /**
     * Runs doInBackground on a background thread and onPostExecute on the main thread. The boolean
     * result says whether any cache entry changed and the list needs a redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio113404 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The local copy is used only for the null check; the loops read activity.playlist.
            Playlist playlist = activity.playlist;
            boolean syncRequired = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Whether caching is on decides if files on disk count as cached. Auto-download
                // decides whether queued entries are downloaded now.
                boolean doDownload = CacheSettings.isCacheEnabled();
                boolean forceDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service is playing another list, the empty item is compared
                    // instead, so no row counts as the current track.
                    boolean matches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem previousItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    syncRequired = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean currentAudioItem = audioItem.isSameAs(previousItem);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry marked cached loses the mark when its file is gone or
                                // caching is off.
                                if (cacheItem.cached) {
                                    // Clear the downloaded flag if the file is gone or caching is off
                                    if (!(doDownload && activity.cachedFileExists(uri))) {
                                        activity.audioCacheService.setInCache(uri, false);
                                        syncRequired = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (doDownload && activity.cachedFileExists(uri)) {
                                        activity.audioCacheService.setInCache(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri,
                                            CacheItem.CacheState.NONE);
                                    }
                                    syncRequired = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable items that are not
                                // live streams are downloaded now.
                                if (forceDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false);
                                    }
                                }
                                // Items shown as playing that are not being played are stopped
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!matches || !currentAudioItem)) {
                                    activity.audioCacheService.setState(uri,
                                        CacheItem.CacheState.STOPPED);
                                    syncRequired = true;
                                }
                            }

                            // Make the cache state of the current item match the service state
                            if (matches && currentAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService
                                            .setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService
                                            .setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    syncRequired = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService
                                        .setState(uri, CacheItem.CacheState.PAUSED);
                                    syncRequired = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached marks are reconciled. Example: cached and
                    // the file exists leads to continue, no change. Cached with no file clears the
                    // mark. Not cached and not DOWNLOADED leads to continue. DOWNLOADED is
                    // promoted or reset as above.
                    int itemCount = activity.playlist.size();
                    syncRequired = false;
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (doDownload && activity.cachedFileExists(uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setInCache(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (doDownload && activity.cachedFileExists(uri)) {
                                        activity.audioCacheService.setInCache(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri,
                                            CacheItem.CacheState.NONE);
                                    }
                                }
                                syncRequired = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // A missing playlist or cache service returns false, so nothing is redrawn.
            return syncRequired;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. The list is redrawn only if the scan was not cancelled and
            // changed something.
            boolean syncRequired = (Boolean)result;
            if (!isCancelled()) {
                if (syncRequired) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
