/*
 * Shows one audio playlist as a track list with a control bar, and drives playback, downloads and
 * ringtone setting through services. onStart binds AudioService and AudioCacheService and
 * registers local broadcast receivers, and onStop undoes each of these. The playlist, audioService
 * and cacheService fields are the state every handler shares. The playlist is either built at once
 * from resource arrays, or loaded or expanded by Audio34175_PlaylistManager, whose result
 * broadcast installs it, syncs it with the service and refreshes the list. Buttons, menu and
 * context items become intents to the services, state broadcasts update the controls, and a
 * CacheSyncTask reconciles cache entries in the background.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Audio list activity
 */
public class Audio34175 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {

    /**
     * Permission request codes for the three sound types. The chosen code is kept in
     * permissionRequest through the write-settings screen and the storage permission prompt, and
     * onRequestPermissionsResult and requestRingtonePermission map it back to a RingtoneManager
     * type.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it and, if
     * writing is now allowed, resumes the pending storage permission step.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Context menu group ids. onContextItemSelected switches on the group id and reads the track
     * position from the item id. Groups 11 to 19 are never added by the menu.add calls in this
     * class; the only other call that receives the menu is PlaylistAdapter.addCacheMenuItems.
     */
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION = 2;
    private static final int CONTEXT_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_RESUME = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESTART = 18;
    private static final int CONTEXT_DELETE = 19;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. They share numbers
     * with the context groups, but they are a separate id space.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean firstStart = true;
    /**
     * Static, so one helper serves every instance of this activity; isHelperEnabled queries it
     * with the key "none".
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Background of the inflated control bar, set by applyColors whenever the app color is not -1.
     */
    private int controlsBackgroundColor;
    /**
     * Last text given to setTrackTitle, kept even when no title view was found. It survives
     * recreation through the saved state. updateControls and the AudioService receiver compare it
     * with the no_track string to decide whether the title may be replaced or blanked.
     */
    private String statusText;

    /** AudioService bound to this activity */
    private AudioService audioService;
    /**
     * Each receiver field is created and registered in onStart only while it is null, and is
     * unregistered and cleared in onStop, so one start registers each receiver once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;

    /** AudioCacheService bound to this activity */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Broadcast manager */
    private LocalBroadcastManager broadcastManager;
    /**
     * startPlaylistCacheTask cancels the task held here before replacing it, and onStop cancels
     * and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track-info dialog, inflated by onCreateDialog. onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Texts of the track-info dialog and its scroll offset. They are saved and restored with the
     * instance state, so a dialog shown before recreation is refilled with the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set from the context menu before showDialog and
     * cleared by showTrackInfo or a cancel. When restored non-null, it also makes
     * initializePlaylist request the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so that the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * URI compared by isDifferentHtml; a live stream whose URI equals it skips the metadata fetch
     * and shows empty stream info. Declared volatile, so a write from another thread is seen by
     * the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track type and file arrays call for the playlist manager. It gates saving in
     * onStop, reloading in onRestart and the refresh menu item, and it survives recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next sync in onServiceConnected or refreshAdapter plays track 0, provided the
     * service is stopped or paused on another list.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item; null before the options menu exists or when the menu has no refresh
     * action. markRefreshPending and hideRefresh act on it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh progress request made while refreshItem was still null;
     * onCreateOptionsMenu replays it once the item exists. It is saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up. It is cleared by the dialog's OK and cancel
     * handlers, saved with the instance state, and makes initializePlaylist pass a maximum age of
     * 0.
     */
    boolean showingTrackInfo;
    /**
     * The list shown here. Playlist-manager broadcasts replace it, and onServiceConnected may swap
     * it for the service's own object when both are the same list, so that both then hold one
     * object.
     */
    private Playlist playlist;
    private TrackInfoLoader playlistTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int currentIndex = -1;
    /**
     * Request code and track position of the ringtone flow in progress; -1 means none. Every
     * outcome of the dialogs, the settings screen and the permission prompt resets both.
     */
    private int permissionRequest = -1;
    private int permissionIndex = -1;

    /** Streaming options */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * showToast reuses one Toast, so a new message replaces the text of the one on screen instead
     * of queuing another.
     */
    private Toast toast = null;

    /** Colors */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators. It is derived from primaryColor by
     * ThemeUtils.getInactiveColor when a toolbar theme exists, and otherwise equals primaryColor.
     */
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. bindRequested is
     * set before bindService, so onStart does not bind twice, and onStop unbinds even when the
     * connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the context menu entries and their handlers; while they are false, the
     * ringtone, notification and alarm entries are not offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /** Iff true, this player allows sharing tracks from the context menu */
    private boolean shareEnabled = true;
    /** Iff true, this player allows sharing the current track from the options menu */
    private boolean shareMenuEnabled = true;
    /**
     * Visibility to apply at the next blink tick; the blink runnable flips it after each use.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its posts run on the main thread; showTrackInfo and the
     * track-info error paths rely on it for view work.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display when onCreate ran, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    /** Auto-play */
    private int autoPlayIndex = -1;

    /**
     * Receives the AudioService binding. On connect it shares the playlist with the service,
     * resumes the pause blink and consumes any pending autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get AudioService instance
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs even when the service reference came back null, which leaves the controls in
            // their no-track state.
            updateControls();
            // A paused track of this list keeps the time blinking after the activity returns.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Make sure our playlist is in sync with audio service
            if (playlist != null && audioService != null) {
                // Three cases. If the service holds the same list, this activity adopts the
                // service's object and points the adapter at it. If the service holds nothing, it
                // receives this list. If it holds a different non-empty list, that list is left
                // untouched.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Service is empty, so assign our list
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // An autoplay index from the launching intent plays only when the service is
                // stopped, or paused on another list, so a paused track of this same list is not
                // restarted. The index is then cleared so it is consumed once. For example,
                // AutoPlayTrack 3 with the service stopped calls playTrackAt(3).
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn from the stored preferences after binding.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding. It selects the shared cache file, loads this
     * playlist's cache file for merging and starts the first cache scan.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get AudioCacheService instance
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache is selected and this activity's cache file loaded before the scan starts,
            // because startPlaylistCacheTask reads entries through cacheService.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadForMerge("Audio34175_cache.dat");
            // This is the first point at which cacheService is set, so refreshAdapter calls made
            // earlier could not start a scan.
            startPlaylistCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistTask = null;
        }
    };

    /** Blinks the current time while playback is paused */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick shows the time if blinkVisible is true and hides it otherwise, then
                // flips the flag, so successive ticks alternate between visible and invisible. The
                // tick interval is set inside BlinkTimer.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Updates the seek bar once a second while playing */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Shows the service position and reposts this runnable after 1000 ms while the
                    // service is playing, so a pause or stop ends the chain. A position of -1
                    // means none, and the time then reads 0:00.
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected final boolean isHelperEnabled() {
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio34175_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, restores saved fields and reads the autoplay extra. It then initializes
     * the playlist, which depends on the restored showingTrackInfo and pendingItem. Theme colors
     * are applied last, after the control bar has been inflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio34175_activity_title);
        // The control bar is inflated from a stub. With the inflated id set to NO_ID, the inflated
        // root keeps its own id, which applyColors looks up as R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because setPlayButtonVisibility toggles
        // them. Every button routes clicks to onClick, which dispatches by view id.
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
        // The layout must contain R.id.recycler; recyclerView is used without null checks
        // throughout this class.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The keys here match those written in onSaveInstanceState, including the "LastBad7Html"
        // spelling.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the title text that was on screen back, which also refills statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay; onServiceConnected or refreshAdapter consumes a non-negative
            // index.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        initializePlaylist(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Load playlist
     */
    private void initializePlaylist(Bundle savedInstanceState) {
        // While the playlist manager is idle, the list is built here: expandable lists are
        // requested from the manager and arrive later by broadcast, and fixed lists are built
        // synchronously. While the manager is busy, its pending result arrives through
        // PlaylistManagerReceiver once onStart registers it.
        if (!Audio34175_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio34175_track_types,
                    R.array.Audio34175_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes a maximum age of 0 instead of one day (86,400,000 ms) when a track-info
                // dialog is showing or a fetch is pending.
                long timeToLive = showingTrackInfo || pendingItem != null ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(timeToLive);
            } else {
                // Builds the list from four parallel resource arrays (files, titles, descriptions,
                // types) under the same asset path that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio34175/playlist_254216_214224_34175";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio34175_track_files,
                        R.array.Audio34175_track_titles,
                        R.array.Audio34175_track_descriptions,
                        R.array.Audio34175_track_types);
                // Shuffle and repeat come from the stored preferences. The class name as id is the
                // same value that expandPlaylist sets.
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                // Shows the list at once and starts a cache scan.
                refreshAdapter();
            }
        } else {
            // Restore state
            if (savedInstanceState == null) {
                // A restored instance already has playlistExpandable and needRefreshAction from
                // the bundle, so they are recomputed only on a fresh start.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio34175_track_types,
                        R.array.Audio34175_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows refresh progress now, or as soon as the menu appears.
            if (Audio34175_PlaylistManager.isExpanding(this))
                markRefreshPending();
        }
    }

    private void applyThemeColors(int actionBarColor) {
        // With -1, the primary color is the text color of the toolbar theme, and it keeps its
        // previous value if no theme is set; any other value is used directly. Playback buttons,
        // title and times take the primary color, and the shuffle and repeat indicators take the
        // secondary one. updateShuffleIcon and updateRepeatIcon later retint those two indicators
        // by mode.
        if (actionBarColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            primaryColor = actionBarColor;
        }
        secondaryColor = primaryColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if(playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if(pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView trackPosition = (TextView) findViewById(R.id.time_current);
        if(trackPosition != null) {
            trackPosition.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if(prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if(nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackLength = (TextView) findViewById(R.id.time_total);
        if(trackLength != null) {
            trackLength.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyColors(int appDefColor, int actionBarColor) {
        // -1 leaves the control bar background unchanged. The action bar color is passed on to
        // applyThemeColors, where -1 again means theme-derived.
        if (appDefColor != -1) {
            controlsBackgroundColor = appDefColor;
            LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(actionBarColor);
    }

    /** Event category prefix */
    private static String getEventPrefix() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart(){
        super.onStart();

        // The default play mode is read again on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds only when the service is neither connected nor already requested. The binding
        // intent carries the START action and player type 0.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this,
                    AudioService.class);
            i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        // This bind has no guard, matching the unconditional unbind in onStop.
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

        // Bind broadcast receivers
        if (audioServiceReceiver == null) {
            // The three receivers listen on the local broadcast manager, so they receive only
            // broadcasts sent within this app's process.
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
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio34175.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34175.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34175.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34175.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the controls from whatever service state is known at this point; with no service
        // yet, they show the no-track state.
        updateControls();
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        // Only expandable playlists react here. A list the manager expanded in the background is
        // expanded again, which also saves it because the expand request asks for a save. A saved
        // list is reloaded with a maximum age of one day.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio34175_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // The playlist was expanded in the background, so expand and save it here
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Reload a saved playlist unless it is older than a day
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Save list position
        saveListState();
        retainingConfig = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save playlist if it is not already being saved or expanded
        if (playlistExpandable && !Audio34175_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stops the cache scan, which reads cacheService and would otherwise keep running after
        // the unbind below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind activity from AudioService
        if (serviceBound || bindRequested) {
            // bindRequested covers a bind still waiting for its connection, which also has to be
            // unbound.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unbound unconditionally because onStart binds it on every start.
        unbindService(cacheConnection);
        cacheBound = false;

        // Unbind broadcast receivers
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

        // Unref objects
        trackTitleView = null;
        // With trackTitleView null, the next setTrackTitle looks the view up again and
        // updateControls refills the title from the service; updateControls also finds the seek
        // bar afresh.
        seekBar = null;

        // Clears any refresh progress and any pending request to show it.
        hideRefresh();
    }

    @Override
    protected void onDestroy(){
        // Cancels an outstanding track-info fetch, drops the service reference and stops the pause
        // blink, all before super.onDestroy.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem goes into the bundle only when it is set, and the scroll offset only while
        // the dialog is showing; otherwise the restore side reads null and 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live dialog so that the restored dialog opens
                // at the same place.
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

    /** Refresh playlist and possibly download new items */
    private void expandPlaylist() {
        // Asks the playlist manager to expand the list from the resource arrays and then save it
        // as Audio34175_playlist.json. The skeleton list, with path, load mode, modes and the
        // class-name id, goes into the manager's static slot before startService. The finished
        // list returns through a PLAYLIST_EXPANDED broadcast, and the refresh item shows progress
        // until then.
        Intent intent =  new Intent("com.dalvitix.dev3.englishaudiobible.Audio34175.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio34175_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = "Audio34175/playlist_254216_214224_34175";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio34175_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio34175_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio34175_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio34175_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio34175_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio34175_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        markRefreshPending();
    }

    private void refreshAdapter() {
        // Puts the current playlist into the list view, rescans the cache, restores the saved
        // scroll position and then settles any autoplay request.
        if (recyclerView == null)
            return;
        // The adapter is created once and afterwards only repointed, so its row layout and
        // listeners persist across playlist changes.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio34175));
        } else {
            PlaylistAdapter alAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (alAdapter != null) {
                alAdapter.setPlaylist(playlist);
            }
        }
        startPlaylistCacheTask();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by saveListState; with no saved value the list starts at row 0.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        // Autoplay needs both a list and the service; otherwise the request waits for
        // onServiceConnected. An explicit index takes priority over autoPlayPending. Either one
        // plays only when the service is stopped, or paused on a different list, since && binds
        // before ||.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                // Check if we are showing the same list that AudioService is set to
                boolean isLoadedPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isLoadedPlaylist) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!autoPlayPending) {
                    // Returns before the flag reset, leaving autoPlayPending false as it was.
                    return;
                }
                boolean isLoadedPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isLoadedPlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        // Track this action
        getEventPrefix();
        getString(R.string.Audio34175_activity_title);
        // Logs the same Audio, Play, Audio34175 event as the other play paths.
        Analytics.trackEvent("Audio", "Play", "Audio34175");
    }

    private void playTrackAt(int position) {
        // Select item in list
        if (playlist != null) {
            // The index is set on this list even when nothing can be played yet, so the row
            // selection moves. With both an item and a service, the list is handed over and played
            // through a started-service intent, which keeps the service running independently of
            // the binding.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (null != item && null != audioService) {
            // Set playlist to the one we are looking at, and reset to beginning
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // The play action comes from the service, and TRACK_INDEX selects the row to play.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clear title view reference so next go-around gets reset
            trackTitleView = null;

            // When the service is not bound, the play intent doubles as the bind intent, and
            // updateControls then runs from onServiceConnected instead of here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    // Preferences
    private SharedPreferences getPrefs() {
        // Named preference file holding the shuffle and repeat settings. It is separate from
        // getPreferences, which holds this activity's list position and playback snapshot.
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // Applies the mode to the service, this list, the indicator and the stored preference, in
        // that order. commit writes synchronously, and the toast shows only for non-empty text.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // Store setting in preferences
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        // Show toast if requested
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        // Shuffles this list first. The service list is shuffled too when there is no list here,
        // or when its order differs from this list's. When it already has the same order, for
        // instance because it is the same object, no second shuffle happens.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        // Store setting in preferences
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        // Show toast if requested
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored name is parsed with valueOf, which throws IllegalArgumentException for a name
        // that is not a RepeatMode constant; a missing key gives OFF. The fallbacks to the
        // playlist and then the service run only when no preferences object is returned.
        SharedPreferences settings = getPrefs();
        Playlist.RepeatMode mode = null;
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
        // Same scheme as getRepeatMode: valueOf throws for an unknown stored name, a missing key
        // gives SEQUENTIAL, and the playlist and service fallbacks apply only without a
        // preferences object.
        SharedPreferences settings = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void saveListState() {
        // Saves the first fully visible row, or 0 when no row is fully visible (NO_POSITION). It
        // also saves this list's playback state name and current index, all to the activity's
        // private preferences.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor ed = settings.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)  {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is pinned to the toolbar with its icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Provide a refresh item only when the playlist can be refreshed
        if (needRefreshAction) {
            // Keeps a reference so markRefreshPending can show progress on the item, and replays a
            // request made before the menu existed.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                markRefreshPending();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflated menu to the base activity's createOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set "checked" state for shuffle/repeat
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Checks the shuffle entry from the stored mode each time the menu opens:
                // SEQUENTIAL selects off, and any other mode selects on.
                int subMenuId = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(subMenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // OFF and any unlisted mode check the off entry.
                int subMenuId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        subMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(subMenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Save current list position
                saveListState();
                expandPlaylist();

                // Track this action
                getEventPrefix();
                getString(R.string.Audio34175_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio34175");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries act only once a playlist exists; otherwise handled stays false
                // and the base class receives the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Builds the message in three tiers. First the service's now-playing text, unless
                // it is empty or the no_track string, plus the URI of a remote current item. Else
                // the description of this list's current item. Else a generic label. For example,
                // now-playing text "Song" with a remote item gives the listening_to text for
                // "Song", a space and the item URI.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Check for track
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    // Check for live streams
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getTrackDescription(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop is sent to the service as a started-service intent.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    // True if the audio service is playing this activity's playlist
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /** Setup context menu if available */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the track position and its group id is the action;
        // onContextItemSelected reads both back. An invalid position produces no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony.
            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            // The adapter adds the cache entries for this track, given whether it is the current
            // track of the list the service plays.
            PlaylistAdapter.addCacheMenuItems(menu, position, item, cacheService, audioService, isPlayingPlaylist() && playlist.isCurrentIndex(position));
            if (shareEnabled) {
                menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /** Handle selection from context menu if available */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items with id -1 carry no position and go to the base class.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        int itemGroupId = item.getGroupId();
        switch (itemGroupId) {
            // Sound entries first make sure settings can be written. If not, the write-settings
            // screen is requested, and the storage permission step follows from onActivityResult.
            case CONTEXT_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    }
                }
                break;
            case CONTEXT_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    }
                }
                break;
            case CONTEXT_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    }
                }
                break;
            case CONTEXT_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String message = getTrackDescription(selectedItem);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case CONTEXT_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // The fetch itself starts in onPrepareDialog for the progress dialog,
                        // which reads pendingItem.
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Download then play: the cache service gets a PendingIntent to fire when
                        // the file is ready. It targets AudioService with the track index, player
                        // type 0, playlist id, the manager's action prefix, the title, and a
                        // nested PendingIntent that loads Audio34175_playlist.json, so playback
                        // can start without this activity. Each PendingIntent takes its own
                        // RequestCodes.next() value, which keeps the two distinct.
                        int playPendingIntentRequest = RequestCodes.next();
                        final Playlist pl = playlist;
                        String trackTitle = selectedItem.title;
                        Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio34175_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio34175_PlaylistManager.createLoadIntent(this, "Audio34175_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent playPendingIntent =
                                PendingIntent.getService(this, playPendingIntentRequest, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carrying the autoplay PendingIntent starts the service.
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
                            } else {
                                // Start AudioCacheService to cache this media file
                                Intent i = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", selectedItem.uri);
                                i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(i);
                            }
                            // Track this action
                            getEventPrefix();
                            getString(R.string.Audio34175_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio34175");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    // Live streams and items that are not downloadable are skipped.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri, false);
                        } else {
                            // Start AudioCacheService to cache this media file
                            Intent i = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", selectedItem.uri);
                            i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;
            case CONTEXT_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case CONTEXT_PLAY:
            // Play and resume both go through playTrackAt.
            case CONTEXT_RESUME:
                playTrackAt(position);
                // Track this action
                getEventPrefix();
                getString(R.string.Audio34175_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio34175");
                break;
            case CONTEXT_PAUSE:
                // Pause and stop act only on the track the service is currently playing from this
                // list, so choosing them on another row does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_RESTART:
                // Restart: for the current track, the service seeks to 0 and the saved progress is
                // reset. For any other track, only the saved progress is reset, which needs the
                // bound cache service. Rows are redrawn only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        positionReset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_DELETE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            // Start AudioCacheService to delete this media file
                            Intent i = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", selectedItem.uri);
                            startService(i);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, including groups whose enable flag was off.
        return true;
    }

    private void requestRingtonePermission(int requestCode, int position) {
        // The request is stored before asking, because the permission callback and the rationale
        // dialog read it back from the fields. If permission is already granted, the sound is set
        // at once and the request cleared; otherwise the result arrives in
        // onRequestPermissionsResult.
        permissionRequest = requestCode;
        permissionIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears when the system reports that an explanation is due; its
            // OK button sends the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user before asking again for the permission
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio34175.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel and any other button end the flow.
                            default:
                                permissionRequest = -1;
                                permissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission granted
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequest = -1;
            permissionIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument; dismissing
        // the dialog goes to the cancel listener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Maps the request code to a sound type and uses the position stored in permissionIndex.
        // An empty grantResults array, as from an interrupted request, or a denial does nothing.
        // Both fields are cleared afterwards in every case.
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permissionRequest = -1;
        permissionIndex = -1;
    }

    private void requestWriteSettings(int requestCode, int position) {
        // Explains the need, then on OK opens the system screen for this package's write-settings
        // access; the outcome returns to onActivityResult under REQUEST_WRITE_SETTINGS.
        permissionRequest = requestCode;
        permissionIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequest = -1;
                        permissionIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequest = -1;
                permissionIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 (M), write-settings access needs no runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Shows stream details for item. pendingTask and pendingItem are cleared at once, and all view
     * work goes through the handler. Only the exact instance returned by ShoutcastMetadata.empty()
     * counts as no result; any other result fills the stream section.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog so that the next request builds it again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // If we have a result, update fields
                    if (result != null && result != ShoutcastMetadata.empty()) {
                        // Example: for item "Station" with song title "Track", the dialog title is
                        // "Station", two line separators, then "Track".
                        String newLine = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online and zero as offline. Current and
                        // unique listeners, peak, maximum and bitrate follow, each on its own
                        // line.
                        trackInfoShoutcast = getString(result.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info has no artist, album or year, so those sections hide; the scroll
                    // starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label depends on whether the URI differs from lastBadHtml.
                    if (isDifferentHtml(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * A null URI counts as not different.
     */
    private boolean isDifferentHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Each dialog is created once per id until removeDialog drops it. The info dialog's view
        // is kept in trackInfoView, and the progress dialog is removed after each use, so it is
        // created again next time.
        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Both OK and cancel clear showingTrackInfo, so
                                        // onSaveInstanceState then stores false.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = dialogBuilder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch only while one is
                        // pending, and then removes the dialog so it is rebuilt for the next
                        // request.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView tv;
        View header;
        View divider;
        // Runs before each show of a managed dialog.
        switch(id) {
            case DIALOG_TRACK_INFO:
                final ScrollView scrollView;
                // Each section (artist, album, year, stream, description) shows its heading,
                // divider and text only when its text is non-empty, and hides all three otherwise;
                // a missing title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    TextView textView;
                    header = trackInfoView.findViewById(R.id.artist_heading);
                    divider = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a post, after the text has
                            // been laid out.
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // For the progress dialog, this starts the fetch for pendingItem. Live streams
                // query stream metadata unless their URI equals lastBadHtml. Asset files read tags
                // from the bundled asset, and other files read tags from their URI.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        // Live stream
                        if (isDifferentHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoLoader.ResultListener streamHandler = new Audio34175TrackDownloadListener(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(streamHandler);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // showTrackInfo runs synchronously here but does its view work through
                            // the handler.
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        // The tags fill artist, album and year; the task reports on the main thread.
                        MetadataCallback fileHandler = new Audio34175TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(fileHandler);
                            pendingTask = task;
                            try {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path is prefixed with the playlist folder when that
                                // folder is non-empty; for example, folder "audio" and uri "a.mp3"
                                // give "audio/a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                                return;
                            } catch (IOException e) {
                                // An asset that cannot be opened clears the pending fetch and
                                // posts the error task; the return also skips the remote path.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio34175TrackInfoErrorTask(this, item));
                                }
                                return;
                            }
                        }
                        // Files that are not assets are read by URI.
                        RemoteInfoTask task = new RemoteInfoTask(fileHandler);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                } else {
                    // With no pending item, the failure task is posted and the event logged.
                    if (handler != null) {
                        handler.post(new Audio34175TrackInfoFailedTask(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen returns, the stored ringtone request continues if access
        // is now granted, and is cleared otherwise.
        switch(requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (permissionRequest != -1 && permissionIndex != -1) {
                        requestRingtonePermission(permissionRequest, permissionIndex);
                    }
                } else {
                    permissionRequest = -1;
                    permissionIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony manager we assume a phone; otherwise the device must have a phone type
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setAsSound(int position, int type) {
        // Checks, in order, that external storage is mounted, that a playlist exists, that the
        // index is valid, that the item is not a live stream and, for ringtones, that telephony
        // exists; the first failure is toasted. Otherwise SetRingtoneService receives the item,
        // the playlist folder and the sound type.
        boolean isSdPresent = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (isSdPresent) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
                if (selectedItem != null) {
                    if (!selectedItem.type.isLiveStream()) {
                        // Ringtones can't be set on devices without telephony
                        if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            i.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types used by the sound entries have names; any other
        // type throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private String getTrackDescription(AudioItem selectedItem) {
        // Title followed by any of artist, album and year in parentheses, comma separated and in
        // that order, plus the URI for remote items. For example, title "A", artist "B", empty
        // album and year "2001" give "A (B, 2001)". Without a title the URI alone is used. In
        // every case the result is wrapped in the listening_to string.
        String message = "";
        if (selectedItem != null && selectedItem.title != null && selectedItem.title.length() > 0) {
            String trackDescription = selectedItem.title;
            // Add the item's details in parentheses
            String topic = selectedItem.artist;
            String verse = selectedItem.album;
            String year = selectedItem.year;
            boolean hasTopic = (topic != null && topic.length() > 0);
            boolean hasVerse = (verse != null && verse.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasTopic || hasVerse || hasYear) {
                trackDescription += " (";
                if (hasTopic) {
                    trackDescription += topic;
                    if (hasVerse) {
                        trackDescription += ", " + verse;
                    }
                    if (hasYear) {
                        trackDescription += ", " + year;
                    }
                } else if (hasVerse) {
                    trackDescription += verse;
                    if (hasYear) {
                        trackDescription += ", " + year;
                    }
                } else if (hasYear) {
                    trackDescription += year;
                }
                trackDescription += ")";
            }
            // Append the URI if the item allows sharing it
            if (selectedItem.isRemote()) {
                if (trackDescription.length() > 0)
                    trackDescription += " ";
                trackDescription += selectedItem.uri;
            }
            message = trackDescription;
        } else {
            if (selectedItem != null && selectedItem.uri != null && selectedItem.uri.length() > 0) {
                message = selectedItem.uri;
            }
        }
        return getString(R.string.listening_to, message);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this list to the service and starts it at this list's current index, or
            // at 0 when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    // Track this action
                    getEventPrefix();
                    getString(R.string.Audio34175_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio34175");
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
                // When the service plays this list, it moves tracks itself; otherwise only this
                // list's current index moves and the rows are redrawn.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                switch (getRepeatMode()) {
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

    /** Show progress on the refresh item in the toolbar (if used) */
    private void markRefreshPending() {
        // If the refresh item exists, its action view is expanded to show progress. Otherwise the
        // request is remembered in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /** Remove progress from the refresh item in the toolbar (if used) */
    private void hideRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Also drops a remembered request, so a later menu creation does not show progress.
        startProgressWhenReady = false;
    }

    /** Sync the seek bar, times and buttons with the audio service */
    private void updateControls() {
        // The seek bar is looked up on each call because onStop clears it. When the service is
        // absent or holds another list, every control is reset and the rows are redrawn. Otherwise
        // duration, position, title and play state come from the service.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (null == audioService || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    int progress;
                    // The title is refreshed only when no title view is cached, no text is
                    // recorded, or the text reads no_track. An error message or newer now-playing
                    // text set by a broadcast therefore stays.
                    if (trackTitleView == null || (null == statusText)
                            || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 from the service means unknown and is shown as 0:00.
                    if ((progress = audioService.getCurrentPosition()) != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    if ((progress = audioService.getDuration()) != -1) {
                        setTotalTime(TimeFormatter.format(progress));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second progress chain.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only user drags seek, and only while the
                // service holds this list; the time text follows the drag whenever the service
                // exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seek, int i, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                // Seek to the specified position
                                audioService.seekTo(i);
                            }
                            setCurrentTime(TimeFormatter.format(i));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seek) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seek) {
                    }
                });
                // The final button state follows the live playing state.
                setPlayButtonVisibility(audioService.isPlaying());
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load Audio34175_playlist.json with the given maximum age. The answer
        // is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to
        // expandPlaylist.
        Intent intent =  new Intent("com.dalvitix.dev3.englishaudiobible.Audio34175.PlaylistManager.action.LOAD", null,
                this, Audio34175_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio34175_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /** Save playlist to file */
    private void savePlaylist() {
        Intent intent =  new Intent("com.dalvitix.dev3.englishaudiobible.Audio34175.PlaylistManager.action.SAVE", null,
                this, Audio34175_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio34175_playlist.json");
        // The list to save goes into the manager's static slot before the SAVE intent is sent.
        Audio34175_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayButtonVisibility(boolean showPauseButton) {
        // Shows pause only when asked to and the service holds this list; otherwise shows play.
        // When both buttons exist, exactly one of them is visible.
        boolean isPlayingPlaylist = showPauseButton && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Shuffle keeps its drawable and takes the primary tint; sequential and any other mode
        // reset the drawable and take the secondary tint.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            // ONE_TRACK uses the repeat-one drawable, while OFF and ALL_TRACKS use the plain one.
            // In ALL_TRACKS the later setColorFilter call replaces the first, so the primary tint
            // applies.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void showToast(String message) {
        // Null or empty text shows nothing.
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

    private void setTrackTitle(String title) {
        // statusText records the text even when the view cannot be found.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /** Stop blinking the current time and make it visible */
    private void resetTitleBlink() {
        // Does nothing until the time view has been looked up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // True if the cache holds an existing file for the given key
    private boolean hasCachedFile(String key) {
        // Checks the disk; CacheSyncTask calls this from a background thread. Null or empty keys
        // count as not cached.
        return cacheService != null && key != null && key.length() > 0
                && new File(cacheService.getPath(key)).exists();
    }

    /** Match the loaded playlist's current track and state to the audio service, then hand it over */
    private void syncServicePlaylist(Playlist loaded) {
        // Matches the loaded list to the service before handing it over. If the service list does
        // not match the loaded one but isSameAs it, the service's current track is located in the
        // loaded list, first by item and then by URI, and made current. For example, service index
        // 4 whose item is not the one playing triggers that search. A service list that is a
        // different list ends the method without a hand-over. Otherwise the service's playback
        // state is copied onto the loaded list, which then goes to the service.
        if (audioService != null && loaded != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(loaded)) {
                        return;
                    }
                    int serviceIndex = serviceList.getCurrentIndex();
                    if (serviceIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
                        // Find the playing track in the reloaded list
                        AudioItem servicePlaying = audioService.getCurrentItem();
                        if (servicePlaying != null) {
                            serviceIndex = loaded.indexOf(servicePlaying);
                            if (serviceIndex == -1) {
                                serviceIndex = loaded.indexOfUri(servicePlaying.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(serviceIndex)) {
                        loaded.setCurrentIndex(serviceIndex);
                    }
                }
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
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

    /** BroadcastReceiver class to handle receiving messages from SetRingtoneService */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** BroadcastReceiver class to handle receiving messages from the playlist manager */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A loaded list replaces the shown one, takes the stored modes, is synced with the
            // service, shown, handed over when allowed and then saved again.
            if ("com.dalvitix.dev3.englishaudiobible.Audio34175.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service if it has none or was using ours
                boolean setPlaylist = true;
                // Decided before playlist is replaced, because it compares the service list with
                // the list shown until now; audioService is non-null whenever the flag stays true.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    setPlaylist = false;
                }
                // The stored shuffle and repeat modes override whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Audio34175_PlaylistManager.getCurrentPlaylist();
                if (null != pl) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    // Update view
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save playlist
                    savePlaylist();

                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Redraws the controls and restarts the pause blink for a paused track of this
                    // list.
                    updateControls();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand from scratch
                expandPlaylist();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34175.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a load, but without saving, since the expand request already
                // asked the manager to save. The refresh progress ends even when no list came
                // back.
                boolean setPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    setPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Audio34175_PlaylistManager.getCurrentPlaylist();
                if (null != pl) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Update view
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefresh();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34175.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34175.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // The status name is parsed with valueOf; only an expansion error changes the
                    // screen, by ending the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** BroadcastReceiver class for messages from AudioCacheService */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** BroadcastReceiver class to handle receiving messages from AudioService */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Make sure we are playing our playlist
            if (!isPlayingPlaylist())
                return;

            // State changes update the controls and then redraw the rows. Preparing shows the new
            // title and the pause button with the time reset. Stopped resets everything and blanks
            // the title. Playing refreshes through updateControls, which restarts the progress
            // chain. Paused shows play and starts the blink.
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonVisibility(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // The seek bar may have been cleared by onStop, so it is looked up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonVisibility(false);
                        resetTitleBlink();
                        // Blank out the title unless it already shows "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateControls();
                        setPlayButtonVisibility(true);
                        resetTitleBlink();
                        break;

                    case Paused:
                        setPlayButtonVisibility(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Moves the bar to SEEK_POSITION, defaulting to 0.
                    int progress = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }

            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While stopped, a title already blanked stays
                    // blank instead of taking the new text.
                    if (null == nowPlayingText || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        // Keep the title blank while stopped
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);

            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on a track change

            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (message != null) {
                    // The error text stays in the title, because updateControls replaces only
                    // no_track or missing text.
                    setTrackTitle(message);
                }
            }
        }
    }

    /** Syncs the cache states of the playlist's tracks with the audio service */
    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        if (cacheService != null) {
            if (cacheSyncTask != null) {
                // cancel(true) requests cancellation; the old task stops at its next isCancelled
                // check.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The task reaches the activity's fields through this reference.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Background scan that reconciles each playlist track's cache entry with the files on disk,
     * the cache settings and the service's playback, and returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio34175 activity;

        @Override
        protected final void onPostExecute(Object object) {
            // A true result redraws the rows.
            Boolean changed = (Boolean) object;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist activityPlaylist = activity.playlist;
            boolean changed = false;
            if (activityPlaylist != null && activity.cacheService != null) {
                // autoCache holds CacheSettings.isCacheEnabled and cacheWhat holds
                // CacheSettings.isAutoDownloadEnabled.
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean cacheWhat = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // isUriPlaying counts only when isServicePlaylist is true, so the empty item
                    // used for another list affects nothing.
                    AudioItem serviceItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isUriPlaying = audioItem.isSameAs(serviceItem);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A track marked cached loses the mark when caching is off or its
                                // file is gone. A DOWNLOADED track not yet marked becomes cached
                                // when caching is on and the file exists; otherwise its state
                                // returns to NONE.
                                if (cacheItem.cached) {
                                    if (!(autoCache && activity.hasCachedFile(uri))) {
                                        activity.cacheService.setInCache(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && activity.hasCachedFile(uri)) {
                                        activity.cacheService.setInCache(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued tracks that are downloadable and
                                // not live streams start downloading. A track shown as playing or
                                // streaming that is not the service's current track of this list
                                // becomes STOPPED.
                                if (cacheWhat && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isUriPlaying)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED; a
                            // stopped service leaves it as it is and does not count as a change.
                            if (isServicePlaylist && isUriPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the cached mark and the DOWNLOADED state are
                    // reconciled, with the same rules as above.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (autoCache && activity.hasCachedFile(uri)) {
                                        continue;
                                    }
                                    activity.cacheService.setInCache(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCache && activity.hasCachedFile(uri)) {
                                        activity.cacheService.setInCache(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The boxed result goes to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
