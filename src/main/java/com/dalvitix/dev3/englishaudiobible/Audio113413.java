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
 * Acts as the click listener for the control buttons, as the track click and track menu listener
 * passed to PlaylistAdapter, and as the context menu listener; most methods below read and write
 * the shared fields declared next, so the lifecycle order onCreate, onStart, service connection,
 * onStop decides which of them are set at a given moment.
 */
public class Audio113413 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener,
        ContextMenuHelper.ContextItemCallback {

    /**
     * Keys under which savePlaylistState writes the playlist's playbackState name and current
     * index into the activity's own getPreferences file, next to the "listIndex" scroll position.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Handler used to post track info dialog updates.
     */
    private final Handler handler = new Handler();
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its ScrollView offset. Null until that dialog has been created
     * once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text, saved as "TrackInfoScrollY" and reapplied by
     * a posted scrollTo in onPrepareDialog; reset to 0 whenever new track info is loaded.
     */
    int trackInfoScrollY;
    /**
     * The track info texts are filled by loadTrackInfo or by the missing-asset fallback, saved in
     * onSaveInstanceState and read back in onCreate, so dialog 2 can be shown again after the
     * activity is recreated; a null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status block built in loadTrackInfo from the metadata status, listener
     * counts and bitrate; set to an empty string when there is no metadata.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Set by context group 6 before showDialog(3), consumed by
     * onPrepareDialog(3), and cleared by loadTrackInfo, by cancelling dialog 3 and in onDestroy;
     * it is parcelled as "GettingTrackInfo" so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Background task started by onPrepareDialog(3) for the track info; cancelled with
     * interruption when the spinner dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * URI checked by isNewTrackInfo: a live stream whose URI equals it is not fetched again but
     * shown with empty metadata. Saved under "LastBad7Html"; being volatile, a write from another
     * thread is seen by the main-thread check.
     */
    volatile String lastInvalidHtml;
    /**
     * Index passed to TrackLabels.getLabel when a share text comes out empty; -1 until set.
     */
    int contextTrackIndex = -1;
    /**
     * Whether the playlist is expanded and loaded by the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit track was requested, track 0 is played as soon as both the service
     * and the playlist are available; checked in onServiceConnected and refreshAdapter and cleared
     * after one use.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * The RecyclerView that holds the main list of items.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to manipulate the layout of the RecyclerView.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Saved ActionBar menu item for refreshing.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether we should start the refresh animation in onCreateOptionsMenu (if the refresh MenuItem isn't created yet).
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu should contain the refresh menu item.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track info dialog is currently showing.
     */
    boolean showingTrackInfo;
    /**
     * Playlist containing the list of tracks to be played.
     */
    private Playlist playlist;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index kept across the
     * asynchronous write-settings and storage permission steps; -1 means nothing is pending, and
     * onActivityResult resumes only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private TrackInfoLoader trackInfoLoader;
    /**
     * Service references taken from the ServiceBinder in the connection callbacks; null before the
     * first connection, so nearly every use below is guarded by a null check.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * View references are looked up lazily; onStop drops seekBar and trackTitleView so they are
     * found again in a possibly new view hierarchy.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Toast to be shown when changing shuffle/repeat mode.
     */
    private Toast toast = null;
    /**
     * ARGB colors for active and inactive controls; these defaults stay in use until
     * applyThemeColors reads the toolbar theme, and the inactive color starts equal to the active
     * one.
     */
    private int themeColor = 0xDFFFFFFF;
    private int themeColorInactive = 0xDFFFFFFF;
    /**
     * cacheBound and serviceBound are set in the connection callbacks; serviceBinding is set when
     * bindService is called for the AudioService, so onStart does not bind a second time while a
     * connection is pending. onStop clears them after unbinding.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the track context menu: the sound entries are added only when their switch is
     * true, and their handlers in onContextItemSelected check the same switch again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private static boolean firstLaunch = true;
    /**
     * Connection to the AudioService.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs on connection: stores the service, refreshes the UI from its state, reconciles the
        // service's playlist with this activity's, then carries out a pending auto-play and syncs
        // the shuffle and repeat buttons. Auto-play needs both the service and the playlist, so it
        // is done here or in refreshAdapter, whichever first sees both.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef is dereferenced with get(), so audioService can end up null; the checks
            // that follow allow for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Called before the playlist work so the seek bar, times and buttons show the
            // service's state even when the activity has no playlist yet.
            refreshPlaybackState(); // Initialize the playback state
            checkSeekBar();
            // If the service is paused on this activity's playlist, the current time starts
            // blinking, matching the Paused handling in AudioServiceReceiver.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            // playlist is null until it has been loaded
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's list and its
                // start position is reset to 0.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // updateCacheStates returns false, so auto-resume is turned off here.
                    audioService.setAutoResume(updateCacheStates());
                } else {
                    // When the service already holds this same playlist, the activity adopts the
                    // service's instance and gives it to the adapter, so both show one current
                    // index and one shuffle order. A different playlist in the service is left
                    // alone.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(updateCacheStates());
                        updateCacheStates();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                updateCacheStates();
                // autoPlayTrack comes from the "AutoPlayTrack" intent extra. It is played only if
                // the service is stopped, or paused on another playlist, and it is cleared either
                // way so it happens once. Example: extra 3 with the service stopped plays track 3;
                // with the service playing another list nothing starts, and autoPlayTrack still
                // becomes -1.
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
            // The button icons follow the stored modes, which may have changed while this activity
            // was not bound.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; playTrack checks it and binds again on its next
            // call.
            serviceBound = false;
        }
    };
    /**
     * Connection to the service handling the download and streaming caches.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Selects the shared cache file, then passes this activity's own cache file to
        // loadForMerge. The cache sync task is started after these calls because
        // startPlaylistCacheTask does nothing until cacheService is set, which first happens in
        // this callback.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadForMerge("Audio113413_cache.dat");
            startPlaylistCacheTask();
            updateCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The loader is dropped along with the connection, and the cache states are
            // recomputed.
            trackInfoLoader = null;
            updateCacheStates();
        }
    };
    /**
     * Updates the seek bar and current time while playing.
     */
    private Runnable seekBarUpdater = new Runnable() {
        // Copies the service position into the seek bar and the current-time text, then reposts
        // itself after 1000 ms while the service reports playing, giving a once-a-second update
        // that stops by itself on pause or stop. A position of -1 shows "0:00". With no seek bar
        // reference it does not repost.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                    return;
                }
                checkSeekBar();
            }
        }
    };
    /**
     * Blinks the current time display.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each run toggles the current-time view between visible and invisible; the blinker is
        // started when playback of this playlist pauses and stopped by startTitleBlink. Starting
        // from blinkVisible false, the first run hides the time and the next one shows it.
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
    private boolean blinkVisible = false;
    /**
     * Broadcast receiver that handles updates to the activity from the AudioService.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index requested through the "AutoPlayTrack" extra; -1 means none, and it is reset to
     * -1 once acted on.
     */
    private int autoPlayTrack = -1;
    /**
     * Local broadcasts keep the service and playlist manager messages inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The running cache scan, cancelled and replaced by startPlaylistCacheTask and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Keys in the getPrefs file that hold the enum name of the repeat and shuffle modes; they are
     * turned back into enums with valueOf.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private int bgColor;
    /**
     * Last text given to setTrackTitle, saved as "StatusText"; several checks compare it with the
     * no_track string to decide whether the title may be replaced.
     */
    private String statusText;

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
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
    protected final String getActivityTitle() {
        return getString(R.string.Audio113413_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in this order: inflate the control bar, wire the buttons, set up the list,
     * restore saved dialog and title state, read the auto-play extra, then either build the
     * playlist at once or ask the playlist manager for it. Services are not bound here; onStart
     * does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio113413_activity_title);
        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated control bar keeps the id from its own layout instead of
            // taking a new one.
            controlsViewStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsViewStub.inflate();
            if (inflatedView == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are looked up only if not already cached, the same lazy lookup that
        // setPlayButtonsVisible uses.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Improve performance for fixed-size content
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Becomes true when a track info dialog was showing or a track info fetch was in progress
        // before recreation; it shortens the playlist load age below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is put back into the title view at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was asked for; onServiceConnected or refreshAdapter acts on other
            // values.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already loading or expanding, no new request is made here; otherwise
        // the playlist is either requested from the manager or built right away.
        if (!Audio113413_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio113413_track_types, R.array.Audio113413_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, computed in int arithmetic, which fits well
                // below Integer.MAX_VALUE, then widened to long.
                long maxAgeMillis = 24 * 60 * 60 * 1000; // 1 day in milliseconds
                // While a track info dialog is to be restored, the manager is asked with a maximum
                // age of 0 instead of one day.
                if (showingTrackInfo || trackInfoPending) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four parallel resource
                // arrays, with the stored shuffle and repeat modes and the class name as its id,
                // so the adapter can be filled immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio113413/playlist_254216_214224_113413";
                builder = builder.addTracks(
                        this,
                        R.array.Audio113413_track_files,
                        R.array.Audio113413_track_titles,
                        R.array.Audio113413_track_descriptions,
                        R.array.Audio113413_track_types
                );
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // After recreation these flags come from the bundle instead; only a fresh start
            // recomputes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio113413_track_types, R.array.Audio113413_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the refresh menu item does not exist yet, startRefreshAnimation records the
            // request and onCreateOptionsMenu starts it later.
            if (Audio113413_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Set the hardware buttons to control the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the text color of the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Applies the given color to the playback controls; -1 uses the toolbar theme's color.
     */
    private void applyThemeColors(int themeColorIn) {
        // With -1 the active color comes from the toolbar theme's text color; if that theme
        // attribute does not resolve, the current themeColor is kept. The inactive color starts
        // equal to the active one and is replaced by ThemeUtils.getInactiveColor when the theme
        // resolves.
        int themeRes;
        if (themeColorIn == -1) {
            themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            themeColor = themeColorIn;
        }
        themeColorInactive = themeColor;
        themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            themeColorInactive = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), themeColor);
        }
        // Transport controls, title and times take the active color; shuffle and repeat start in
        // the inactive color, and updateShuffleButton and updateRepeatButton switch them to the
        // active color when their mode is on.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeColor);
        }
        TextView timecurrent = (TextView) findViewById(R.id.time_current);
        if (timecurrent != null) {
            timecurrent.setTextColor(themeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
        }
        TextView timetotal = (TextView) findViewById(R.id.time_total);
        if (timetotal != null) {
            timetotal.setTextColor(themeColor);
        }
    }

    @Override
    protected final void applyColors(int bgColorIn, int themeColorIn) {
        // -1 leaves the control bar background unchanged while the control colors are still
        // reapplied.
        if (bgColorIn != -1) {
            bgColor = bgColorIn;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(bgColor);
            }
        }
        applyThemeColors(themeColorIn);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the services and registers the receivers that onStop releases, then refreshes the
     * playback UI; before the AudioService connects, that refresh shows the disabled "no track"
     * state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The AudioService is bound without being started, and only if no binding exists or is
        // pending; PLAYER_TYPE 0 is passed as an extra.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so one start-stop cycle registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Listens for the outcomes of the LOAD, SAVE and EXPAND requests sent to
        // Audio113413_PlaylistManager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio113413.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113413.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113413.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113413.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackState();
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's status: EXPANDED triggers a new expansion, SAVED a reload allowing one day of age,
     * and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio113413_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000; // 1 day in milliseconds
                loadPlaylist(maxAgeMillis);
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
        // Scroll position and playlist state are written with a synchronous commit on each pause.
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Unbinds the cache service, saves an expandable playlist, cancels the cache scan, unbinds the
     * AudioService, unregisters the three receivers and forgets the views that onStart or later
     * calls look up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unbindService(cacheServiceConnection);
        cacheBound = false;
        // Skipped while the manager is saving or expanding, so a new save request does not overlap
        // one already under way.
        if (playlistExpandable && !Audio113413_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding is included so a connection that is still pending is unbound as well.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Drop the view references so they are looked up again
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels the pending track info task, drops the service reference and stops the blinker
     * before the base class is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate, which is where the dialog, refresh and
     * title state are restored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastInvalidHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate falls back to 0.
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A track-less
     * playlist with this activity's path, modes and id is set as the manager's current playlist
     * before the EXPAND intent is sent; the outcome returns as a PLAYLIST_EXPANDED or ERROR
     * broadcast, and the refresh animation runs until one of them stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113413.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio113413_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio113413/playlist_254216_214224_113413";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio113413_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113413_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113413_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113413_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113413_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113413_playlist.json");
        // Save the new playlist once it's done
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Update the adapter's data with the given playlist.
     */
    private void refreshAdapter() {
        // refreshAdapter can run from onCreate or from a broadcast; without a list view it returns
        // at once, skipping the auto-play below as well.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as its three listeners; later calls only
        // hand it the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio113413));
        } else {
            // We need to tell the adapter that its data changed
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // A new playlist needs a new cache scan, which starts only if the cache service is bound.
        startPlaylistCacheTask();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restores the scroll position saved by savePlaylistState; 0 when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Same rule as in onServiceConnected: whichever of the two first sees both a playlist and
        // a service handles the request and resets autoPlayTrack to -1, so the other one skips it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Tapping a row plays that track and records a Play event; negative positions are ignored.
     */
    @Override
    public final void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio113413_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio113413");
    }

    /**
     * Marks position as current in the activity's playlist, checks through the adapter that an
     * item exists there, then gives the playlist to the service and sends its play action with
     * TRACK_INDEX. Auto-resume is turned off and startPosition reset to 0 before the intent is
     * sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        // An index with no adapter item stops here, after the playlist's current index has already
        // been changed.
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null; // Make sure we find a new one in case there is a new view hierarchy
            // If the service is not bound, the same intent is used to bind it and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    /**
     * Shuffle and repeat live in this named file, separate from the activity's own getPreferences
     * file that holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the activity's playlist and the button, stores it with
     * a synchronous commit, and shows message as a toast when non-empty; the menu items pass null
     * so they change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatButton(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, reshuffling it for SHUFFLE, and to the
     * service's playlist. The service's list is shuffled separately only when it does not match
     * the activity's list or the activity has none, so a matching list is not reshuffled a second
     * time. The mode is then stored and shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentList = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentList != null) {
            currentList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !currentList.matches(playlist) : true)) {
                currentList.shuffle();
            }
        }
        updateShuffleButton(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Enum.valueOf never returns null, so the fallback chain below runs only if getPrefs returns
     * null; an unknown stored name makes valueOf throw IllegalArgumentException instead.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
     * Same pattern as getRepeatMode, with SEQUENTIAL as the value used when nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION), plus
     * the playlist's state name and current index, with a synchronous commit.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // Save the state of the playlist as well
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the menu, shows share as an action icon or removes it, and keeps the refresh item
     * only when needRefreshAction is set. A refresh animation requested before the menu existed is
     * started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is the handle the animation methods use; it is set to null when the item
        // is removed, so they fall back to the startProgressWhenReady flag.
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

    /**
     * Checks the submenu entries that match the stored modes; any shuffle mode other than
     * SEQUENTIAL checks the "on" entry. Example: a stored repeat mode of ONE_TRACK checks
     * repeat_mode_single.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleMenu = shuffleMode.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem item = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatMenu = repeatMode.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                }
                MenuItem item = repeatMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set itemHandled return true; the shuffle entries, and the repeat entries when
     * there is no playlist, leave it false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        switch (item.getItemId()) {
            // Shows the no_current_track toast and does nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position, then re-expands the playlist through the manager and
                // records the refresh twice in Analytics, with and without this activity's name.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio113413_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio113413");
                Analytics.trackEvent("Audio", "Refresh", null);
                itemHandled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                itemHandled = true;
                break;
            // Builds share text in order of preference: the service's now-playing text (unless it
            // equals no_track) plus the URI when the current item is remote, otherwise the label
            // of the activity playlist's current item, and if still empty a label from
            // TrackLabels.
            case R.id.share:
                String trackName = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            trackName = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += audioItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        trackName = getTrackLabel(playlist.getCurrentItem());
                    }
                }
                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, TrackLabels.getLabel(this, contextTrackIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(intent);
                itemHandled = true;
                break;
            default:
        }
        return itemHandled || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service is holding this activity's playlist, as isSameAs decides, whether or
     * not it is playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for one track. Each added item uses the track position as its
     * item id and an action code as its group id, which onContextItemSelected switches on; an
     * invalid position or a null playlist gives an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                String title = audioItem.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; the notification and alarm entries need
            // only their switch.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            // The cache entries depend on the item, both services and whether this track is the
            // service's current one on this playlist.
            PlaylistAdapter.addCacheMenuItems(menu, position, audioItem, cacheService, audioService, isPlaylistPlaying() && playlist.isCurrentIndex(position));
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the track position from the item id and the action from the group id. A handled group
     * returns true even when a precondition fails and nothing happens; unknown groups and id -1 go
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Download and play: builds an AudioService PLAY intent for this track and
                // playlist, with a second PendingIntent that gives the service an intent to load
                // the saved playlist file, and passes it to the cache service together with the
                // download request. Live streams and non-downloadable items are skipped.
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Get the unique request code
                                int requestCode = RequestCodes.next();
                                Playlist requestPlaylist = playlist;
                                String requestTitle = audioItem.title;
                                // Intent to start playback of the clicked track
                                Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                                if (requestPlaylist != null) {
                                    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", requestPlaylist.id);
                                }
                                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio113413_PlaylistManager.getActionPrefix());
                                if (requestTitle != null && !requestTitle.isEmpty()) {
                                    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", requestTitle);
                                }
                                // Give the AudioService an intent to load the playlist
                                Intent loadIntent = Audio113413_PlaylistManager.createLoadIntent(this, "Audio113413_playlist.json");
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next, and both are created immutable.
                                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                                if (pendingIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // request goes out as a DOWNLOAD intent with AUTOPLAY set,
                                    // which also starts the service.
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        // Download the item and play it when caching is complete
                                        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getString(R.string.Audio113413_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio113413");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Download only: the same path without a play intent, and with AUTOPLAY false in
                // the intent fallback.
                case 12: // Download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Cache the item without autoplay
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false);
                                } else {
                                    Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling requires a bound cache service; there is no intent fallback for it.
                case 13: // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Deletes the cached file directly, or through a DELETE intent when the cache
                // service is not bound.
                case 19: // Delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track and log a Play event.
                case 14:
                    playTrack(index);
                    getEventName();
                    getString(R.string.Audio113413_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio113413");
                    break;
                case 15:
                    playTrack(index);
                    getEventName();
                    getString(R.string.Audio113413_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio113413");
                    break;
                // Pause and stop act only when the service holds this playlist and the chosen
                // track is its current one; auto-resume is switched off and startPosition reset
                // first.
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // For the current track the service seeks to 0 and the cache progress is reset if
                // the cache is bound; for another track only the cache progress is reset, which
                // needs the cache service. The list is redrawn when anything was reset.
                case 18: // Reset the saved position
                    if (audioService != null && playlist != null) {
                        boolean reloadCache = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            reloadCache = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            reloadCache = true;
                        }
                        if (reloadCache) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Stores the item and shows spinner dialog 3; onPrepareDialog(3) starts the fetch,
                // and loadTrackInfo later swaps the spinner for dialog 2.
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Sound entries: on Android M and later the write-settings permission comes first,
                // then the storage permission, then setSoundFromTrack. The group codes 1 to 3 are
                // reused as permission request codes.
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // Shares getTrackLabel of the chosen track as plain text, with TrackLabels as the
                // fallback for an empty label; a missing item or playlist shows an error toast
                // instead.
                case 4: // Share
                    Intent sendIntent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String trackName = getTrackLabel(audioItem);
                                if (trackName.length() == 0) {
                                    trackName = getString(R.string.listening_to, TrackLabels.getLabel(this, contextTrackIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Stores type and track, then needs WRITE_EXTERNAL_STORAGE: if granted it sets the sound at
     * once and clears the pending values; if not, it either explains first and asks after OK, or
     * asks directly, using type as the request code so onRequestPermissionsResult knows which
     * sound to set.
     */
    private void requestRingtonePermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The dialog's OK requests with pendingRequestCode, which still holds type;
                // Cancel, any other button and dismissal clear both pending values.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio113413.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The alarm request (3) maps to ringtone type 4
            switch (type) {
                case 1:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both OK and Cancel; it tells them apart by the which argument.
     */
    private void showConfirmDialog(String s, final DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(s)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm, using the track index
     * stored before the request. The pending values are cleared afterwards whatever the outcome,
     * including for codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to open the system write-settings page for this package; the result returns to
     * onActivityResult with request code 50, which continues with the storage permission if
     * writing is now allowed.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Finishes a track info fetch: clears the pending task and item, then on the handler's thread
     * removes spinner dialog 3, fills the fields and shows dialog 2. A null metadata or the
     * ShoutcastMetadata.empty() instance gives a title-only dialog; otherwise the song title is
     * appended and the status block is built.
     */
    void loadTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3); // Get rid of the spinner
                    // Compared by reference with empty(), so only that instance counts as empty
                    // here.
                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title "T" and song title "S" give "T", a blank line,
                            // then "S", using the platform line separator.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline (a non-zero status means online), current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether this URI differs from
                    // lastInvalidHtml.
                    if (isNewTrackInfo(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for a null URI or one equal to lastInvalidHtml, true otherwise.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastInvalidHtml);
    }

    /**
     * Creates the two managed dialogs: 2 shows track details and clears showingTrackInfo when
     * closed, so it is not restored after recreation; 3 is an indeterminate spinner whose
     * cancellation cancels the running fetch and removes dialog 3 so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // Track details
                // A new view is inflated each time dialog 2 is created, replacing the
                // trackInfoView reference.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3: // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Managed dialogs are prepared on each show. For 2 it copies the stored texts into the view;
     * for 3 it starts the fetch, so showing dialog 3 is what launches a track info request.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The artist, album, year, status and description sections follow one rule: heading,
            // divider and text are visible when the value is non-empty and GONE otherwise; an
            // empty title shows track_has_no_title instead.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the text has been laid out
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams get a metadata fetch unless their URI equals lastInvalidHtml, in which
            // case empty metadata is shown at once; assets are read through an
            // AssetFileDescriptor; other tracks are fetched remotely. A null pendingItem posts the
            // failure task instead.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        pendingItem = item;
                        TrackInfoLoader.ResultListener metadataListener = new Audio113413TrackDownloadListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(metadataListener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // No need to load it again
                        loadTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    MetadataCallback trackInfoListener = new Audio113413TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        pendingTask = assetTask;
                        try {
                            String filename = item.uri;
                            // Example: folder "f" and uri "a.mp3" open "f/a.mp3"; a null or empty
                            // folder opens "a.mp3".
                            String filepath = playlist != null ? playlist.folder : null;
                            String filespec = filename;
                            if (filepath != null && !"".equals(filepath)) {
                                filespec = filepath + "/" + filespec;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filespec)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // We must remove the dialog before showing it
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3); // Get rid of the spinner
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                        Analytics.trackEvent("Audio", "Show Track Info", "Missing asset file");
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoListener);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    // We must remove the dialog before showing it
                    handler.post(new Audio113413TrackInfoFailedTask(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Request code 50 is the write-settings page opened by requestWriteSettingsPermission; if
     * writing is now allowed and a sound request is pending, the storage permission step follows,
     * otherwise the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE counts as absent.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when setting a ringtone; each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setSoundFromTrack(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selected = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (selected != null) {
                    if (!selected.type.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", selected);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any type other than the three RingtoneManager constants; setSoundFromTrack is
     * called only with those three in this class.
     */
    private String getTypeLabel(int type) {
        String label = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Returns a "label" representation of the track suitable for use in a sentence like "X is listening to _".
     */
    private String getTrackLabel(AudioItem item) {
        // Example: title "T" with artist "A" and year "Y" but no album gives "T (A, Y)"; with
        // album "B" as well, "T (B, A, Y)". A remote item appends a space and its URI. With no
        // title the URI is used alone, and with neither the name is empty. The result is wrapped
        // in the listening_to string.
        String trackName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String year = item.year;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasMetadata = hasAlbum || hasArtist || hasYear;
                if (hasMetadata) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackName = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Handles the control bar. Play gives the service this playlist and plays its current index;
     * previous and next go through the service when it holds this playlist and otherwise only move
     * the selection in the list; shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        // The playlist's current index is sent as it is; 0 is used only when there
                        // is no playlist.
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio113413_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio113413");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // If this playlist is playing, go to the previous track, otherwise just change the currently selected track
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // If this playlist is playing, go to the next track, otherwise just change the currently selected track
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                }
            }
        }
    }

    /**
     * If the refresh item exists its action view is expanded now; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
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

    /**
     * Refresh the state of the playback UI component.
     */
    private void refreshPlaybackState() {
        // The seek bar is looked up again on each call because onStop drops it. With no seek bar
        // nothing is refreshed, not even the list.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service holds this playlist the bar is enabled and filled from the service;
            // otherwise the bar, times, buttons and title are reset to a disabled "no track"
            // state.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status text
                    // exists or the status is no_track, so a text set earlier by a broadcast is
                    // kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The updater is posted only while playing; from there it reposts itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    // Nothing is loaded in the player
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each such refresh. A user drag seeks the service
                // only while it still holds this playlist; the time text follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(seekPosition);
                                }
                                setCurrentTime(TimeFormatter.format(seekPosition));
                            }
                        }
                    }
                });
                // This branch returns, so the list is not redrawn here; the STATE_CHANGED handler
                // redraws it after a state change.
                setPlayButtonsVisible(audioService.isPlaying());
                return;
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // startTitleBlink stops the blinker and leaves the time visible.
                startTitleBlink();
            }
            // Manually refresh the list because there is no state change to handle
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, accepting one no older than maxAgeMillis;
     * PlaylistManagerReceiver handles PLAYLIST_LOADED and answers PLAYLIST_NOT_LOADED with
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113413.PlaylistManager.action.LOAD", null, this, Audio113413_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113413_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is published as the manager's current playlist before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113413.PlaylistManager.action.SAVE", null, this, Audio113413_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113413_playlist.json");
        Audio113413_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Set the visibility of the play/pause buttons.
     */
    private void setPlayButtonsVisible(boolean isPlaying) {
        // A playing flag counts only if the service holds this playlist. Example: with the service
        // playing another list, play is shown and pause hidden.
        isPlaying = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and uses the active color; other modes set the shuffle icon
     * in the inactive color.
     */
    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon, in the
     * active and the inactive color respectively.
     */
    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * One Toast is created lazily and reused, with its text replaced before each show.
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

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is kept even when no title view is found, so it can be saved and compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops the blinker and makes the current time visible; does nothing until currentTimeView has
     * been looked up by setCurrentTime.
     */
    private void startTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands the given playlist to the AudioService, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newList) {
        // If the service has no playlist, newList is simply handed over. Otherwise, when the old
        // list does not match the activity's playlist and is not the same playlist as newList, the
        // method returns without touching the service; if it is the same, the service's current
        // track is located and selected in newList. The service's state is copied into newList
        // before handing it over.
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();
                if (!oldList.matches(playlist)) {
                    if (!oldList.isSameAs(newList)) {
                        return;
                    }
                    int newIndex = oldList.getCurrentIndex();
                    // The old index is kept while it still points at the service's current item;
                    // otherwise the item is looked up in newList by identity, then by URI.
                    // Example: old index -1 and the current item found at 6 in newList selects
                    // index 6; if it is not found, newList's index stays as it is.
                    if (newIndex == -1 || !AudioItem.areSame(oldList.getItem(newIndex), audioService.getCurrentItem())) {
                        // Reference to the selected track changed
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            newIndex = newList.indexOf(currentTrack);
                            if (newIndex == -1) {
                                newIndex = newList.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // Preserve the index
                    if (newList.isValidIndex(newIndex)) {
                        newList.setCurrentIndex(newIndex);
                    }
                }
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    private static boolean checkPlaybackState() {
        return true;
    }

    private static boolean checkSeekBar() {
        return false;
    }

    private static boolean checkNowPlayingText() {
        return true;
    }

    /**
     * Returns false and changes nothing; onServiceConnected passes its result to setAutoResume.
     */
    private static boolean updateCacheStates() {
        return false;
    }

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // A running scan is cancelled with interruption and replaced; the new task gets the
        // activity reference before execute because doInBackground reads everything through it.
        if (cacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Background scan of the playlist against the cache: doInBackground runs on a worker thread,
     * reads the activity's fields directly and returns whether any cache entry changed;
     * onPostExecute then redraws the list on the main thread unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio113413 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Object[] params) {
            Playlist syncPlaylist = activity.playlist;
            boolean anyChanges = false;
            if (syncPlaylist != null && activity.cacheService != null) {
                boolean cacheLimited = CacheSettings.isCacheEnabled();
                boolean downloadDependenciesFirst = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean syncPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Get the current track if the current playlist is playing, otherwise use an "empty" instance
                    AudioItem currentItem = syncPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int cnt = activity.playlist.size();
                    // The loop checks isCancelled, so a replaced or stopped scan ends early.
                    for (int i = 0; i < cnt && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean syncSelected = item.isSameAs(currentItem);
                            if (activity.cacheService.hasEntry(filename)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filename);
                                if (cacheItem.cached) {
                                    boolean originalCachedFileExists = false;
                                    if (cacheLimited) {
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String cachePath = activity.cacheService.getPath(filename);
                                            originalCachedFileExists = new File(cachePath).exists();
                                        }
                                    }
                                    // Example: caching enabled and the file at getPath missing, so
                                    // the entry loses its cached flag and anyChanges becomes true.
                                    if (!cacheLimited || !originalCachedFileExists) {
                                        activity.cacheService.setInCache(filename, false);
                                        anyChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean originalCachedFileExists = false;
                                    if (cacheLimited) {
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String cachePath = activity.cacheService.getPath(filename);
                                            originalCachedFileExists = new File(cachePath).exists();
                                        }
                                    }
                                    if (cacheLimited && originalCachedFileExists) {
                                        activity.cacheService.setInCache(filename, true);
                                    } else {
                                        activity.cacheService.setState(filename, CacheItem.CacheState.NONE);
                                    }
                                    anyChanges = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadDependenciesFirst && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (syncPlaylistPlaying && syncSelected) {
                                        // Do nothing
                                    } else {
                                        activity.cacheService.setState(filename, CacheItem.CacheState.STOPPED);
                                        anyChanges = true;
                                    }
                                }
                            }
                            // Make the UI match reality
                            if (syncPlaylistPlaying && syncSelected) {
                                // The state is set even if unchanged, so anyChanges is true
                                // whenever this playlist's current track is playing or paused, and
                                // the list is redrawn.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(filename, CacheItem.CacheState.PLAYING);
                                    }
                                    anyChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(filename, CacheItem.CacheState.PAUSED);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached and DOWNLOADED reconciliation runs;
                    // playback states are left untouched.
                    int cnt = activity.playlist.size();
                    for (int i = 0; i < cnt && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.cacheService.hasEntry(filename)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filename);
                                if (cacheItem.cached) {
                                    boolean originalCachedFileExists = false;
                                    if (cacheLimited) {
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String cachePath = activity.cacheService.getPath(filename);
                                            originalCachedFileExists = new File(cachePath).exists();
                                        }
                                    }
                                    if (!cacheLimited || !originalCachedFileExists) {
                                        activity.cacheService.setInCache(filename, false);
                                        anyChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean originalCachedFileExists = false;
                                    if (cacheLimited) {
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String cachePath = activity.cacheService.getPath(filename);
                                            originalCachedFileExists = new File(cachePath).exists();
                                        }
                                    }
                                    if (cacheLimited && originalCachedFileExists) {
                                        activity.cacheService.setInCache(filename, true);
                                    } else {
                                        activity.cacheService.setState(filename, CacheItem.CacheState.NONE);
                                    }
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(anyChanges);
        }
    }

    /**
     * BroadcastReceiver for handling intents coming from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores broadcasts unless the service holds this playlist, then updates the control bar
         * for state, position, now-playing text and error broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                // Only handle broadcasts for this activity's playlist
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                // STATE carries an AudioService.PlaybackState name; valueOf throws for a missing
                // or unknown name.
                String stateString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button, stops blinking and resets the progress,
                    // with the title taken from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and shows play; a title other than no_track is
                    // blanked.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonsVisible(false);
                        startTitleBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing reruns the full refresh, which also schedules the seek bar updater.
                    case Playing:
                        checkPlaybackState();
                        refreshPlaybackState();
                        setPlayButtonsVisible(true);
                        startTitleBlink();
                        break;
                    // Paused shows play and starts the time blinking.
                    case Paused:
                        setPlayButtonsVisible(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after each state change so the rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Only a cached seek bar is moved; the broadcast carries the position directly.
                if (seekBar != null) {
                    int seekTo = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    setCurrentTime(TimeFormatter.format(seekTo));
                } else {
                    checkSeekBar();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                checkNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. Non-empty text arriving while the
                // service is stopped is blanked when the title currently shows something other
                // than no_track. Example: status "Track A", service Stopped, text "Track B" gives
                // an empty title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                // Show the last error in the track title
                String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the playlist manager: a loaded or expanded list replaces the activity's
         * playlist and is passed to the service and the adapter, a missing saved file triggers
         * expansion, and an expansion error stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED adopts the manager's playlist with the stored modes, syncs it to the service,
            // rebuilds the list, saves it back and refreshes the playback UI.
            if ("com.dalvitix.dev3.englishaudiobible.Audio113413.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new list to the service only if it has no playlist or is playing this one
                boolean modifiedList = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // modifiedList was computed against the old playlist, before it is replaced below;
                // comparing after the swap would test newList instead.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio113413_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // The freshly loaded list is written back through a SAVE request.
                    savePlaylist();
                    if (modifiedList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    checkPlaybackState();
                    refreshPlaybackState();
                    checkSeekBar();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                    updateCacheStates();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file was loaded, so the list is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113413.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the new list to the service only if it has no playlist or is playing this one
                boolean differentialPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // As with LOADED, the flag above is computed before playlist is replaced.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Set the new playlist for the activity
                Playlist newList = Audio113413_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    if (differentialPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateCacheStates();
                }
                // The animation stops even when the manager has no playlist to give.
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113413.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113413.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, stopping the animation; the status must name
                // a PlaylistStatus constant or valueOf throws.
                String errorStatusStr = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (errorStatusStr != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorStatusStr);
                    switch (errorStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver for handling intents coming from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCacheStates();
        }
    }
}
