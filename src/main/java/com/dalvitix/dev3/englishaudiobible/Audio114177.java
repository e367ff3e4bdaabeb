/*
 * Shows one audio playlist as a scrolling track list with a play, pause, previous and next control
 * bar, and steers a bound playback service and a bound cache service from that screen. The
 * playlist is either built in place from string-array resources or, when those resources make it
 * expandable, handed to a playlist-manager service that loads, expands and saves a JSON file and
 * answers through local broadcasts. onStart binds both services and registers three local
 * receivers, and onStop saves the expandable playlist, unbinds and unregisters them again. The
 * service keeps its own playlist object, so isPlayingCurrentPlaylist gates most UI updates and
 * broadcasts about another playlist are dropped. Shuffle and repeat modes live in shared
 * preferences, a track-info dialog gathers metadata on background tasks, and the ringtone-style
 * settings go through write-settings and storage permission steps.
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
 * Acts as the listener for the control buttons, for the playlist adapter's track clicks and row
 * menus, and for the context-menu helper, so every user action on the screen lands in one of the
 * handlers below.
 */
public class Audio114177 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {

    //==========================================================================
    // Static Data Members
    //==========================================================================

    private static boolean firstLaunch = true;

    /**
     * Shared by all instances because it is static; isHelperEnabled asks it with the key "none" to
     * decide whether the base class enables its helper.
     */
    private static AndromoActivity.ActivityHelper andromoHelper = new AndromoActivity.ActivityHelper();

    //==========================================================================
    // Data Members
    //==========================================================================

    private SeekBar seekBar;
    /**
     * True when the track resources describe an expandable playlist; it is written to the saved
     * state and decides whether onStop saves the playlist file and onRestart reloads or re-expands
     * it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first point that has both a playlist and a bound service plays track 0;
     * onCreate sets it false and every consumer clears it after use.
     */
    private boolean playFirstOnLoad;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * Obtained in onCreate; all three receivers are registered with it in onStart and unregistered
     * in onStop, so broadcasts reach this screen only while it is started.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Filled from the binder in onServiceConnected and set to null only in onDestroy, so after
     * onStop it can still refer to the service even though the activity is unbound; nearly every
     * method checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Refresh item from the options menu, kept only while needsRefresh is true;
     * expandRefreshAction and collapseRefreshAction work on it when it exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Decides whether the refresh item stays in the options menu; it is true for expandable
     * playlists and saved across recreation.
     */
    private boolean needsRefresh;
    /**
     * True between onServiceConnected and onStop or a disconnect; playTrack binds again when it is
     * false.
     */
    private boolean serviceBound;
    /**
     * Set before each bindService call and cleared in onStop, so onStart does not bind twice while
     * a connection is still pending.
     */
    private boolean bindingRequested;
    /*package*/ boolean showingTrackInfo;
    /**
     * The playlist this screen shows; it may be swapped for the service's own instance when both
     * describe the same list, and CacheSyncTask reads it from a background thread.
     */
    private Playlist currentPlaylist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheClient;
    /*package*/ int selectedTrack = -1;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) carried across the permission dialogs
     * and the system settings screen; -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index paired with pendingPermissionRequest; both are reset to -1 together whenever a
     * request finishes or is cancelled.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed in onStart from the stored default play mode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showStatusToast so a new status replaces the text of the old toast instead of
     * stacking another toast.
     */
    private Toast statusToast = null;
    /**
     * Holds its initial value until applyThemeColors derives it from the toolbar theme or takes
     * the colour passed in.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the track context
     * menu and the matching branches of onContextItemSelected; with these initial values only
     * share is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Created with no looper argument, so it posts to the thread that constructs the activity;
     * task callbacks use it to change dialogs on that thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent; onServiceConnected or
     * refreshTrackList consume it once and reset it to -1 so a later reconnect does not replay it.
     */
    private int autoPlayTrackIndex = -1;
    private int toolbarColor;
    /**
     * The time and title views are looked up lazily by their setters and cached here; onStop drops
     * trackTitleView so it is found again later.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle; saved in the instance state and compared with the
     * no-track string to tell whether a real title or message is showing.
     */
    private String statusText;

    // Cached controls from the music controls bar.
    private ImageButton playButton;
    /**
     * Play and pause share one place in the control bar; setPlayPauseVisibility shows one and
     * hides the other.
     */
    private ImageButton pauseButton;

    // Track info dialog data members
    /*package*/ int trackInfoScrollY;
    /*package*/ String trackInfoTitle;
    /*package*/ String trackInfoAlbum;
    /*package*/ String trackInfoArtist;
    /*package*/ String trackInfoYear;
    /*package*/ String trackInfoDescription;
    /*package*/ String trackInfoShoutcast;
    /*package*/ volatile String lastInvalidPageHtml;
    /*package*/ AudioItem pendingTrackInfoItem;
    /*package*/ TrackInfoTask trackInfoTask;

    /**
     * Refreshes the cache state of the items in the playlist.
     */
    private CacheSyncTask metadataTask;

    /**
     * The cache service connection.
     */
    private boolean cacheBound;
    /**
     * Set in cacheConnection.onServiceConnected; onServiceDisconnected leaves it in place and only
     * clears cacheBound, so code here tests cacheService itself for null.
     */
    private AudioCacheService cacheService;

    //==========================================================================
    // Service Connection Data Members and Methods
    //==========================================================================

    private ServiceConnection playbackConnection = new ServiceConnection() {
        /**
         * Called when the client connects to the playback service.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Keep a reference to the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs after audioService is stored because refreshControls reads it to fill the seek
            // bar, times and title.
            refreshControls();

            // If we're currently paused, ensure the UI is blinking.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // Associate this activity with the current playlist
            if (currentPlaylist != null && audioService != null) {
                // The playlist the service already holds; if it is empty or missing, the else
                // branch hands ours to the service instead.
                Playlist optimalPlaylist = audioService.getPlaylist();
                if (optimalPlaylist != null && optimalPlaylist.size() != 0) {
                    // Use the service's playlist if it matches ours.
                    if (currentPlaylist.isSameAs(optimalPlaylist)) {
                        // Adopting the service's instance means index and state changes the
                        // service makes are seen by the list without copying.
                        currentPlaylist = optimalPlaylist;

                        // Start position and auto-resume are reset in both branches, before any
                        // autoplay below can ask the service to play.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(optimalPlaylist);
                        }
                    }
                } else {
                    // Otherwise, give the service our playlist.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Play the specifically requested track, or the first track.
                if (autoPlayTrackIndex >= 0) {
                    // Autoplay fires only when the service is stopped, or paused on a different
                    // playlist; for example AutoPlayTrack = 3 while the service is paused on this
                    // same playlist leaves playback alone, yet the index is still cleared.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !currentPlaylist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    // Cleared alongside the autoplay index so refreshTrackList does not start a
                    // second play of track 0.
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }

            // Repaints the shuffle and repeat indicators from the stored preferences now that the
            // service can also be asked for its modes.
            updateModeIcons();
        }

        /**
         * Called when the client disconnects from the playback service.
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioService keeps its last reference here; only the flag drops, so the next
            // playTrack binds again.
            serviceBound = false;
        }
    };

    /**
     * The cache service connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Selects the audio cache index before loading the per-playlist metadata file for merging,
        // and only then scans the playlist, since the scan queries entries the service has just
        // loaded.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get a reference to the cache service
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Set the cache service index filename.
            cacheService.selectCache("audio_cache.dat");

            // Set the cache metadata index filename.
            cacheService.loadForMerge("Audio114177_cache.dat");
            // The scan needs cacheService, so a playlist that arrived before this connection gets
            // its cache states reconciled only from here.
            startPlaylistCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheService is left set, so calls made through it after a disconnect still reach
            // the old service object.
            cacheBound = false;
            cacheClient = null;
        }
    };

    //==========================================================================
    // Broadcast Receiver Types
    //==========================================================================

    /**
     * Receives broadcasts from the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both recognised actions are accepted with no effect, and any other action is ignored as
         * well.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing
            } else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
                // nothing
            }
        }
    }

    /**
     * Receives events from the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the manager's action name and returns after each handled action, so at
         * most one branch runs per broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev3.englishaudiobible.Audio114177.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The flag ends false when there is no service or when the service holds a
                // different non-null playlist; with a bound service holding no playlist it stays
                // true, so the setPlaylist call below is never reached with a null service.
                boolean isSameTrackAsPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)) {
                    isSameTrackAsPlaying = false;
                }
                // Modes come from the stored preferences before currentPlaylist is replaced, so
                // the user's choices override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Reads the playlist that the manager publishes statically; a null result leaves
                // the screen unchanged.
                Playlist loadedPlaylist = Audio114177_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Associate this activity with the loaded playlist
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // The service is synchronised before the list redraws, so rows reflect the
                    // current track the service reports.
                    syncServicePlaylist(currentPlaylist);
                    refreshTrackList();
                    updateModeIcons();
                    // Saves the freshly loaded playlist with the modes just applied, handing it to
                    // the manager through savePlaylistFile.
                    savePlaylistFile();

                    // Ensure the service's player items point to the correct instances
                    if (isSameTrackAsPlaying) {
                        // Makes the service hold the same instance the list shows, so later index
                        // changes on either side stay in step.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    // Re-reads position, duration and title now that the playlist the service
                    // plays may have changed.
                    refreshControls();

                    // If we're currently paused, ensure the UI is blinking.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.Audio114177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no saved file to load, the playlist is rebuilt from the track resources;
                // the manager answers later with PLAYLIST_EXPANDED.
                expandPlaylist();
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.Audio114177.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as PLAYLIST_LOADED except that nothing is saved here, because
                // expandPlaylist asks the manager to save after expanding.
                boolean isSameTrackAsPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)) {
                    isSameTrackAsPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio114177_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Associate this activity with the loaded playlist
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);
                    refreshTrackList();
                    updateModeIcons();

                    // Ensure the service's player items point to the correct instances
                    if (isSameTrackAsPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                // Hides the refresh progress even when no playlist came back, so the spinner does
                // not stay up after a failed expansion.
                collapseRefreshAction();
                return;
            }
            // The combined test passes just for the ERROR action; the status extra then decides
            // the reaction.
            if (!"com.dalvitix.dev3.englishaudiobible.Audio114177.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.dalvitix.dev3.englishaudiobible.Audio114177.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusText = intent.getStringExtra(
                        "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        // Saving and loading errors end quietly; only an expanding error needs the
                        // refresh progress hidden.
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Cache service broadcast receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Receives changes in the audio service's state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to state, position, now-playing text and error broadcasts from the playback
         * service, after first dropping any broadcast that is not about this screen's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Return right away if not playing current playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // Each state sets play or pause visibility, blinking and the seek bar, then the whole
            // list is redrawn below so row indicators follow the new state.
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                // Update certain views depending on the state of
                // the playback service.
                String stateText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                // A missing state extra makes valueOf throw NullPointerException, and an unknown
                // name throws IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing resets the bar to zero before the new track's duration is known
                    // and shows the service's now-playing text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped clears the title only when it shows something other than the
                    // no-track text, so an earlier track name or error message disappears while
                    // "no track" stays.
                    case Stopped:
                        resetSeekBar();
                        setPlayPauseVisibility(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing calls refreshControls, which sets the seek bar maximum to the new
                    // duration and restarts the one-second progress updater.
                    case Playing:
                        refreshControls();
                        setPlayPauseVisibility(true);
                        stopTitleBlink();
                        break;
                    // Paused makes the current-time text blink through titleBlinker until a later
                    // state stops it.
                    case Paused:
                        setPlayPauseVisibility(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // Update the entire list.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }
            // Position values use the same units as the duration passed to setMax in
            // refreshControls, so progress maps straight onto the bar.
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Get the latest seek position now that it's changed.
                    int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);

                    // Update the seekbar progress to the position set by the intent.
                    seekBar.setProgress(position);

                    // Update the current time text to the latest position.
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // An empty or missing text becomes the no-track string; a non-empty one is blanked
            // when the service is stopped and the title already shows something else, so a stopped
            // player does not show a stale name.
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // The combined test passes just for the ERROR action, so TRACK_CHANGED broadcasts end
            // here with no effect.
            if (!"com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    //==========================================================================
    // Playback Control Animation Data Members and Methods
    //==========================================================================

    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time view; blinkVisible starts false, so the first tick hides
     * the time and the next shows it, and stopTitleBlink forces it visible again.
     */
    private BlinkTimer titleBlinker =
            new BlinkTimer(new Runnable() {
                /**
                 * Called when timer interval expires; toggles the current
                 * time display.
                 */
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

    //==========================================================================
    // Base Implementation Methods
    //==========================================================================

    @Override
    protected final boolean isRootActivity() {
        // Marks this screen as a non-root activity for the base class.
        return false;
    }

    @Override
    protected final String getActivityType() {
        // Type name the base class uses for this activity; buildEventName and the analytics calls
        // use the same "Audio" text.
        return "Audio";
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //==========================================================================
    // Base Activity Method Overrides
    //==========================================================================

    @Override
    public final String[] getActivityClasses() {
        // Class names come from a string-array resource so the base class can map screens without
        // hard-coding them here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isHelperEnabled() {
        // The helper is queried with the fixed key "none".
        return andromoHelper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio114177_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: inflates the control bar, wires the buttons, restores saved state, and
     * chooses how the playlist is obtained, either loading or expanding through the manager or
     * building it from resources right away.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Fetched before any receiver registration, which happens later in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio114177_activity_title);

        // The control bar lives in a ViewStub so its layout is chosen here and inflated once.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // Set the XML layout to inflate into the stub, and finally inflate
            // the view for use in the activity.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared in the inflated layout instead of replacing it with a
            // stub-assigned id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Initialize the controls
        if (playButton == null) {
            // The play and pause buttons are cached in fields because setPlayPauseVisibility
            // toggles them often; the other buttons are only wired once.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Cache the recycler view so we're not constantly querying the view hierarchy.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        // There is no null check before these calls, so the layout must contain the recycler view
        // or onCreate fails here.
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this); // layout manager
        trackList.setLayoutManager(trackLayoutManager);

        // If we have a saved state, restore our stored values.
        boolean trackInfoPending;
        // trackInfoPending becomes true when the dialog was showing or a metadata fetch was in
        // progress, and it keeps loadPlaylistFile below from accepting a cached file while that
        // dialog is restored.
        if (state != null) {
            trackInfoPending = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastInvalidPageHtml = state.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, before the service connects and refreshControls
            // may replace it.
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Reflect the refresh action's progress if needed.
            refreshPending = state.getBoolean("StartProgressWhenActionReady");
            // refreshPending and needsRefresh restore the refresh action's state;
            // onCreateOptionsMenu reads both when the menu is built.
            needsRefresh = state.getBoolean("NeedRefreshAction");

            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Get the extra track index to force autoplay
        Intent callingIntent = this.getIntent();
        if (callingIntent != null) {
            // -1 means no track was requested; a valid index is consumed once the service and
            // playlist are ready.
            autoPlayTrackIndex = callingIntent.getIntExtra("AutoPlayTrack", -1);
            callingIntent.getBooleanExtra("fromNotification", false);
        }
        // Forced false on every creation, so only an explicit autoplay index starts playback.
        playFirstOnLoad = false;

        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so the screen only restores the refresh progress instead of starting another
        // request.
        if (!Audio114177_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio114177_track_types,
                                            R.array.Audio114177_track_files);
            // The expandable case defers the playlist to the manager: loadPlaylistFile gets an age
            // limit of 86,400,000 ms (24 × 60 × 60 × 1000) normally, or 0 while the track-info
            // dialog is being restored.
            if (playlistExpandable) {
                needsRefresh = true;

                // Use the cached playlist for up to a day, unless we are
                // restoring the track info dialog.
                loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Build the static playlist defined in XML.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The static playlist is built synchronously from the four parallel resource
                // arrays, so the list can be filled in this same call.
                expander.path = "Audio114177/playlist_254216_214224_114177";
                expander = expander.addTracks(
                        this,
                        R.array.Audio114177_track_files,
                        R.array.Audio114177_track_titles,
                        R.array.Audio114177_track_descriptions,
                        R.array.Audio114177_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.id = this.getClass().getName();
                // Shuffle and repeat modes and the class name as id are set before build, so the
                // built playlist already carries the stored modes.
                currentPlaylist = expander.build();

                // Use our static playlist
                refreshTrackList();
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation the bundle has already
            // restored them.
            if (state == null) {
                boolean hasAssets =
                        Playlist.isExpandable(this, R.array.Audio114177_track_types,
                                   R.array.Audio114177_track_files);
                needsRefresh = hasAssets;
                playlistExpandable = hasAssets;
            }

            // Resumes the spinner; the menu does not exist yet, so expandRefreshAction only sets
            // refreshPending for onCreateOptionsMenu to replay.
            if (Audio114177_PlaylistManager.isExpanding(this)) {
                // resume updating progress UI
                expandRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing
        // plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display manager
        WindowManager wman = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        // The display can be null, in which case displayRotation stays -1.
        Display display = wman.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Picks the primary colour (the toolbar theme's text colour when themeColor is -1, else
     * themeColor) and a secondary inactive colour, then tints each control-bar view; SRC_IN keeps
     * each icon's shape and alpha but replaces its colour.
     */
    private void applyThemeColors(int themeColor) {
        int toolbarTheme;

        if (themeColor == -1) {
            // Derive the primary color from the toolbar theme.
            toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means no toolbar theme was found, so the previous primaryColor is
            // kept.
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = themeColor;
        }

        // Secondary starts equal to primary, so without a toolbar theme the shuffle and repeat
        // indicators use the same colour as the other controls.
        secondaryColor = primaryColor;

        // Derive the secondary color from the toolbar theme and the primary color.
        toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                                          primaryColor);
        }

        ImageView playBtn = (ImageView)findViewById(R.id.play);
        if (playBtn != null) {
            // The views are looked up again rather than taken from the cached fields, so theming
            // works even before those fields are set.
            playBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseBtn = (ImageView)findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currTitle = (TextView)findViewById(R.id.track_title);
        if (currTitle != null) {
            currTitle.setTextColor(primaryColor);
        }

        TextView currTime = (TextView)findViewById(R.id.time_current);
        if (currTime != null) {
            currTime.setTextColor(primaryColor);
        }

        ImageView playPrevious = (ImageView)findViewById(R.id.prev);
        if (playPrevious != null) {
            playPrevious.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView playNext = (ImageView)findViewById(R.id.next);
        if (playNext != null) {
            playNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Set the color of views that need to be themed.
     */
    @Override
    protected final void applyColors(int color, int themeColor) {
        // A colour of -1 leaves the control bar background untouched and only re-themes the
        // controls.
        if (color != -1) {
            toolbarColor = color;

            // Set the music controls color.
            LinearLayout controlsBar = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(toolbarColor);
            }
        }

        // Every call re-tints the controls, with themeColor passed through so -1 again means the
        // toolbar theme decides.
        applyThemeColors(themeColor);
    }

    /**
     * Lower-cases the activity type and appends a suffix, giving "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds to the playback service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        // Binds the playback service once, starts and binds the cache service, registers the three
        // local receivers if they are not yet registered, and refreshes the controls from whatever
        // service reference is held.
        super.onStart();

        // Refresh the last-used audio player type.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Attempt to connect to the playback service.
        if (!serviceBound && !bindingRequested) {
            // Marked before bindService so a second onStart or a playTrack during the pending
            // connection does not bind again.
            bindingRequested = true;
            Intent bindAudioServiceIntent = new Intent(
                    "com.dalvitix.dev3.englishaudiobible.audio.action.START",
                    null, this, AudioService.class);
            // Player type 0 is sent with the bind intent; the same extra and value appear on the
            // play intents.
            bindAudioServiceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(bindAudioServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        // Started before being bound so the service outlives the unbind in onStop.
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

        // Set up broadcast receivers
        if (audioReceiver == null) {
            // The receiver is registered only when the field is null; onStop nulls it after
            // unregistering, so start and stop pair up one to one.
            IntentFilter filter =
                    new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(
                        audioReceiver, filter);
            }
        }
        // Both ringtone actions are listened for, though the receiver ignores them.
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver, filter);
            }
        }
        // One filter covers all five manager actions; PlaylistManagerReceiver then dispatches by
        // action.
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio114177.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114177.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114177.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver, filter);
            }
        }

        // Run even if the service has not connected yet; with no service the controls fall back to
        // their idle state.
        refreshControls();
    }

    @Override
    protected void onRestart() {
        // On return to this screen only expandable playlists are refreshed from the manager, based
        // on the status it last reached.
        super.onRestart();

        if (playlistExpandable) {
            // Ads are refreshed only for expandable playlists.
            AdManager.refresh();
            // EXPANDED re-runs the expansion; SAVED reloads the file with a one-day age limit; any
            // other status does nothing.
            PlaylistStatus status = Audio114177_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Use the cached playlist for up to a day.
                loadPlaylistFile(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Override to save state upon pause.
     */
    @Override
    protected void onPause() {
        // Saves the list scroll position and current track to this activity's preferences so
        // refreshTrackList can restore the scroll later.
        super.onPause();

        savePlaybackState();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Override to unbind from the service.
     */
    @Override
    protected void onStop() {
        // Saves the expandable playlist, cancels the cache scan, unbinds both services,
        // unregisters the receivers, and forgets cached views that must be looked up again after
        // the next start.
        super.onStop();

        // Persist the expandable playlist unless the manager is already busy with it.
        if (playlistExpandable) {
            // Skipped while the manager is saving or expanding, so two writes of the same file do
            // not overlap.
            if (!Audio114177_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        // Cancelling stops the loop in doInBackground at its next check and makes onPostExecute
        // skip the redraw.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbind from the service
        if (serviceBound || bindingRequested) {
            // A pending bind is unbound too, which also cancels a connection that has not arrived
            // yet.
            unbindService(playbackConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        // onStart binds the cache service on every start, so it is unbound on every stop without
        // checking cacheBound.
        unbindService(cacheConnection);
        cacheBound = false;

        // Clear broadcast receivers
        if (audioReceiver != null) {
            // Each receiver is nulled after unregistering, so the next onStart registers a fresh
            // one.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these makes setTrackTitle and refreshControls look the views up again, and the
        // progress updater stops reposting once seekBar is null.
        trackTitleView = null;
        seekBar = null;

        // Hides any refresh spinner; refreshPending is cleared too, so the spinner is not replayed
        // unless a new request sets it.
        collapseRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Cancel the track info task if it's still running.
        if (trackInfoTask != null) {
            // A still-running metadata task is cancelled so its callback does not try to show a
            // dialog on a destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // Clearing the reference makes later callbacks and runnables see no service.
        audioService = null;

        // The blink timer must be stopped, or it keeps toggling the time view after the activity
        // is gone.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before the framework keeps state across a configuration change; onPause resets
        // it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save state variables.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        // Stores the track-info dialog, the refresh action and the title text under the same keys
        // onCreate reads back.
        super.onSaveInstanceState(state);

        // ----------------------------------------------------------------
        // GENERAL STATE
        // ----------------------------------------------------------------

        if (pendingTrackInfoItem != null) {
            // The pending item is stored only while a fetch is in progress; onCreate treats its
            // presence as a reason to restore the dialog.
            state.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
        }
        // Stored even when null, so a restored activity compares against the same value.
        state.putString("LastBad7Html", lastInvalidPageHtml);

        // ----------------------------------------------------------------
        // TRACK INFO STATE
        // ----------------------------------------------------------------

        state.putBoolean("ShowingTrackInfo",
                showingTrackInfo);
        // The scroll offset is taken from the live dialog view, so it is only refreshed while the
        // dialog is showing; otherwise the last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                state.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }

        // The dialog fields are saved whether or not the dialog is showing, so a later showDialog
        // after recreation has its text.
        state.putString("TrackInfoTitle",
                trackInfoTitle);
        state.putString("TrackInfoAlbum",
                trackInfoAlbum);
        state.putString("TrackInfoArtist",
                trackInfoArtist);
        state.putString("TrackInfoYear",
                trackInfoYear);
        state.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        state.putString("TrackInfoDescription",
                trackInfoDescription);

        // ----------------------------------------------------------------
        // TOOLBAR STATE
        // ----------------------------------------------------------------

        state.putBoolean("StartProgressWhenActionReady",
                refreshPending);
        // The refresh action's visibility and its pending progress travel with the state so the
        // menu looks the same after recreation.
        state.putBoolean("NeedRefreshAction",
                needsRefresh);
        state.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        // ----------------------------------------------------------------
        // PLAYBACK CONTROL STATE
        // ----------------------------------------------------------------

        state.putString("StatusText",
                statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    //==========================================================================
    // Event Handlers
    //==========================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, keeps or removes share and refresh according to the flags,
        // and replays a pending refresh spinner.
        MenuInflater menuInflater = this.getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share button optionally.
        if (shareMenuEnabled) {
            // Share is pinned to the action bar with a fixed icon when enabled, and removed when
            // not.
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

        // Keep the refresh action only when the playlist can be refreshed.
        if (needsRefresh) {
            // The item is kept in a field so later expand and collapse calls can animate its
            // action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed is shown now that the item is available.
            if (refreshPending) {
                expandRefreshAction();
            }
        } else {
            // Nulling the field makes later expand calls set refreshPending instead of touching a
            // removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class adds its own items after this menu has been filled.
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int selectedOption = -1;
                Playlist.ShuffleMode mode = getPlaylistMode();
                // SEQUENTIAL checks "off"; any other shuffle mode checks "on".
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Check mode off
                    selectedOption = R.id.shuffle_mode_off;
                } else {
                    // By default, check shuffle mode now
                    if (selectedOption == -1) {
                        selectedOption = R.id.shuffle_mode_on;
                    }
                }

                // Actually check the selected mode
                MenuItem selectedItem = shuffleSubMenu.findItem(selectedOption);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int selectedOption;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    // The default case shares the OFF branch, so an unexpected repeat mode still
                    // checks the "off" entry.
                    default:
                    case OFF:
                        // Check mode off
                        selectedOption = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        // Check mode single
                        selectedOption = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        // Check mode all
                        selectedOption = R.id.repeat_mode_all;
                        break;
                }

                // Actually check the selected mode
                MenuItem selectedItem = repeatSubMenu.findItem(selectedOption);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that leave this false also pass the item to the base class at the end; the shuffle
        // entries are handled here and still reach it.
        boolean itemHandled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
            {
                // This entry only shows a toast and does not move the list.
                Toast t = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                t.show();
                itemHandled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position and current track are saved before the playlist is replaced
                // by the expansion.
                savePlaybackState();
                expandPlaylist();

                buildEventName();
                getString(R.string.Audio114177_activity_title);
                // Two analytics events are recorded, one naming this screen and one without a
                // label.
                Analytics.trackEvent("Audio", "Refresh", "Audio114177");
                Analytics.trackEvent("Audio", "Refresh", null);

                itemHandled = true;
                break;
            }
            case R.id.share:
            {
                // The share text is built from the best source available: the service's
                // now-playing text and remote URI, or the playlist's current item, or finally a
                // label for selectedTrack.
                String fmt = "";
                // The service is preferred when it holds a track, even if that track belongs to
                // another playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 &&
                        !name.equals(getString(R.string.no_track))) {
                        fmt = getString(R.string.listening_to, name);
                    }
                    // Only remote items have their URI appended; for example a now-playing text
                    // "Genesis 1" for a remote item gives the listening-to text followed by a
                    // space and its URI.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (fmt.length() > 0) {
                                fmt += " ";
                            }
                            fmt += currentItem.uri;
                        }
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem currentItem = currentPlaylist.getCurrentItem();
                    fmt = describeItem(currentItem);
                }
                // A still-empty text falls back to a label looked up for selectedTrack.
                if (fmt.length() == 0) {
                    fmt = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedTrack));
                }
                // A plain-text send intent lets the user pick any app that accepts shared text.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, fmt);
                startActivity(shareIntent);
                itemHandled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                // Shuffle changes go through setShuffleMode with no toast, unlike the shuffle
                // button, which shows one.
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat changes are applied only when a playlist exists, and only then is the
                // item counted as handled.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            }
            case R.id.stop:
            {
                // Stopping goes through a start intent with the service's stop action rather than
                // a direct call, and the item counts as handled even with no service.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                itemHandled = true;
                break;
            }
        }

        // Unhandled items fall through to the base class.
        return itemHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Negative positions are ignored; any other position is played and recorded as an analytics
     * play event.
     */
    @Override
    public final void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        String lastScreenSnapshot = buildEventName();
        String activityName = getString(R.string.Audio114177_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio114177");
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when a service reference exists, a playlist is shown, and the service's
        // playlist is the same list; most broadcast and control handling depends on this.
        return (audioService != null &&
                (currentPlaylist != null &&
                 currentPlaylist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Handler for long-clicks on items in the track list.
     * @param menu the menu to modify, as provided by the OS
     * @param position the position of the item in the list to act upon
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Only valid rows get a menu; each entry carries the row's position as its item id and its
        // action as the group id, which onContextItemSelected reads back.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; a missing item still gets the
                // other entries under a generic header.
                menu.add(CONTEXT_MENU_VIEW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, as checked by hasPhoneService.
            if (ringtoneAllowed) {
                // Don't show set ringtone if the device has no phone radio.
                if (hasPhoneService()) {
                    menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            // The adapter adds download, play, pause, stop, reset and delete entries; the last
            // flag tells it this row is the track the service is playing from this playlist.
            PlaylistAdapter.addCacheMenuItems(menu, position, item, cacheService, audioService, isPlayingCurrentPlaylist() && currentPlaylist.isCurrentIndex(position));

            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Defines what we should do when an item in a context menu is selected.
     *
     * @param item the menu item the user selected
     * @return whether or not the event was consumed
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track position and the group id the action; ids of -1 are passed
        // to the base class.
        int index = item.getItemId();
        if (index != -1) {
            int requestMenu = item.getGroupId();
            // Every group other than track info is handled in the switch; track info is handled in
            // the else branch further down.
            if (requestMenu != CONTEXT_MENU_VIEW_TRACK_INFO) {
                Intent shareIntent = null;
                boolean needUpdate = false;
                switch (requestMenu) {
                    case CONTEXT_MENU_SET_RINGTONE:
                    {
                        if (ringtoneAllowed) {
                            // With the write-settings grant present the flow moves on to the
                            // storage permission; otherwise the settings screen is requested first
                            // and onActivityResult resumes it.
                            if (canWriteSettings()) {
                                requestStoragePermission(1, index);
                            } else {
                                requestWriteSettingsPermission(1, index);
                            }
                        }
                        break;
                    }
                    case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    {
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, index);
                            } else {
                                requestWriteSettingsPermission(2, index);
                            }
                        }
                        break;
                    }
                    case CONTEXT_MENU_SET_ALARM_SOUND:
                    {
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, index);
                            } else {
                                requestWriteSettingsPermission(3, index);
                            }
                        }
                        break;
                    }
                    case CONTEXT_MENU_SHARE:
                    {
                        if (shareAllowed) {
                            if (currentPlaylist != null) {
                                // The share text for a row is built from that row's item, with
                                // selectedTrack's label as the fallback when describeItem returns
                                // empty text.
                                AudioItem audioItem = currentPlaylist.getItem(index);
                                if (audioItem != null) {
                                    // Build the message with as much information as
                                    // we have at our disposal.
                                    String fmt = describeItem(audioItem);
                                    if (fmt.length() == 0) {
                                        fmt = getString(R.string.listening_to,
                                                TrackLabels.getLabel(this, selectedTrack));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, fmt);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    }
                    case CONTEXT_MENU_CACHE_ACTIONS_COMBINED_GROUP_ID:
                    {
                        // Download the track and play it when ready.
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(index);
                            // Only remote items that are not live streams can be downloaded and
                            // played afterwards.
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // The play intent and the playlist-load intent get separate
                                // request codes from RequestCodes.next, so the two PendingIntents
                                // stay distinct.
                                int reqCode = RequestCodes.next();
                                Playlist playlist = currentPlaylist;
                                String trackName = audioItem.title;

                                // Intent to be launched if/when content downloads
                                Intent playTrackIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY",
                                                                    null, this, AudioService.class);
                                // The play intent carries the track index, playlist id, manager
                                // prefix and title so the service can find and play the track once
                                // the download finishes, even with this screen closed.
                                playTrackIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
                                                         index);
                                playTrackIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playTrackIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                playTrackIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                                         Audio114177_PlaylistManager.getActionPrefix());
                                if (trackName != null && !trackName.isEmpty()) {
                                    playTrackIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE",
                                            trackName);
                                }

                                // Lets the player reload the playlist.
                                Intent loadPlaylistIntent = Audio114177_PlaylistManager.createLoadIntent(this,
                                        "Audio114177_playlist.json");
                                // Lets the playback service ask the manager to load the saved
                                // playlist file before it plays.
                                playTrackIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(),
                                                                 loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));
                                // Both PendingIntents are immutable, so whoever fires them cannot
                                // change their extras.
                                PendingIntent playTrackPendingIntent =
                                        PendingIntent.getService(this, reqCode,
                                                                 playTrackIntent, PendingIntent.FLAG_IMMUTABLE);

                                // A null PendingIntent shows the "unable to start audio service"
                                // toast and skips the download and analytics.
                                if (playTrackPendingIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // request is sent as a DOWNLOAD intent with the URI and
                                    // autoplay extras, which starts the service if needed.
                                    if (cacheService != null) {
                                        cacheService.startDownload(
                                                audioItem.uri, false,
                                                true,
                                                playTrackPendingIntent);
                                    } else {
                                        Intent cacheIntent = new Intent(
                                            "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra(
                                            "com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
                                            audioItem.uri);
                                        cacheIntent.putExtra(
                                            "com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY",
                                            true);
                                        cacheIntent.putExtra(
                                            "com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT",
                                            playTrackPendingIntent);
                                        startService(cacheIntent);
                                    }

                                    String lastScreenSnapshot = buildEventName();
                                    String activityName = getString(R.string.Audio114177_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio114177");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                   Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        break;
                    }
                    case CONTEXT_MENU_CACHE_ACTIONS_START_GROUP_ID:
                    {
                        // Download the track without playing it.
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(index);
                            if (audioItem != null && audioItem.isRemote() &&
                                !audioItem.type.isLiveStream())
                            {
                                // Download without autoplay uses the same two paths, direct call
                                // or DOWNLOAD intent, with autoplay false.
                                if (cacheService != null) {
                                    cacheService.download(
                                            audioItem.uri, false);
                                } else {
                                    Intent cacheIntent = new Intent(
                                        "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra(
                                        "com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
                                        audioItem.uri);
                                    cacheIntent.putExtra(
                                        "com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY",
                                        false);
                                    startService(cacheIntent);
                                }
                            }
                        }

                        break;
                    }
                    case CONTEXT_MENU_CACHE_ACTIONS_STOP_GROUP_ID:
                    {
                        // Stop downloading the track.
                        if (currentPlaylist != null && cacheService != null) {
                            // Cancelling needs a bound cache service; without one this entry does
                            // nothing.
                            AudioItem audioItem = currentPlaylist.getItem(index);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }

                        break;
                    }
                    case CONTEXT_MENU_STANDARD_PLAYER_ACTIONS_GROUP_ID:
                    {
                        playTrack(index);

                        String lastScreenSnapshot = buildEventName();
                        String activityName = getString(R.string.Audio114177_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio114177");

                        break;
                    }
                    case CONTEXT_MENU_STANDARD_PLAY_GROUP_ID:
                    {
                        playTrack(index);

                        String lastScreenSnapshot = buildEventName();
                        String activityName = getString(R.string.Audio114177_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio114177");

                        break;
                    }
                    case CONTEXT_MENU_STANDARD_PAUSE_GROUP_ID:
                    {
                        // Pause and stop act only when this row is the current track of the
                        // playlist the service is playing; other rows are ignored.
                        if (audioService != null && currentPlaylist != null
                                && currentPlaylist.isSameAs(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(index)) {
                            // The start position and auto-resume are reset before the pause intent
                            // is sent.
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(
                                    audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                        }
                        break;
                    }
                    case CONTEXT_MENU_STANDARD_STOP_GROUP_ID:
                    {
                        if (audioService != null && currentPlaylist != null
                                && currentPlaylist.isSameAs(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(
                                    audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                        }
                        break;
                    }
                    case CONTEXT_MENU_RESET_POSITION_GROUP_ID:
                    {
                        // Rewind the track to its beginning.
                        if (audioService != null && currentPlaylist != null) {
                            // For the playing track the player seeks to 0 and the stored progress
                            // is reset; for any other row only the stored progress is reset, which
                            // needs the cache service.
                            if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(currentPlaylist.getUri(index), 0);
                                }
                                needUpdate = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(currentPlaylist.getUri(index), 0);
                                needUpdate = true;
                            }
                            // The list is redrawn only when something was reset, so rows showing
                            // progress update.
                            if (needUpdate) {
                                RecyclerView.Adapter adapter = trackList.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    case CONTEXT_MENU_CACHE_ACTIONS_DELETE_GROUP_ID:
                    {
                        // Delete the cached copy of the track.
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(index);
                            if (audioItem != null) {
                                // Deletes through the bound service, or sends a DELETE intent with
                                // the URI when the service is not bound.
                                if (cacheService != null) {
                                    cacheService.deleteCachedFile(
                                            audioItem.uri);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra(
                                            "com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
                                            audioItem.uri);
                                    startService(cacheIntent);
                                }
                            }
                        }

                        break;
                    }
                    default:
                        // Groups this screen does not know go to the base class and return its
                        // answer.
                        return super.onContextItemSelected(item);
                }
            } else if (currentPlaylist != null) {
                // The item is stored before showDialog because onPrepareDialog reads
                // pendingTrackInfoItem to start the fetch.
                AudioItem audioItem = currentPlaylist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_INITIAL_TRACK_INFO);
                }
            }
            // Every group handled here reports the event as consumed, even when its conditions
            // stopped it from acting.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Stores the pending request, then either acts at once when the storage permission is granted,
     * or asks for it (after a rationale dialog when the platform suggests one); the answer arrives
     * in onRequestPermissionsResult with the same code.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        // Writing audio files needs the storage permission.
        this.pendingPermissionRequest = requestCode;
        // The index must be stored before any dialog, because the permission result only carries
        // the request code.
        this.pendingTrackIndex = trackIndex;

        // WRITE_EXTERNAL_STORAGE is checked because applySoundSetting works with audio files on
        // external storage.
        boolean havePermission =
            (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);

        if (!havePermission) {
            // The rationale dialog is shown only when the platform says the user declined before;
            // otherwise the system prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Display a dialog giving context, and asking for permission if appropriate.
                String message = getString(R.string.file_save_permission_request);
                // The positive button asks for the permission with the stored code; the negative
                // button, any other button and cancelling all clear the pending request.
                showPermissionDialog(
                    message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the permission
                                    ActivityCompat.requestPermissions(
                                        Audio114177.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio114177.this.pendingPermissionRequest);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Cancel pending permission request
                                    Audio114177.this.pendingPermissionRequest = -1;
                                    Audio114177.this.pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Cancel pending permission request
                            Audio114177.this.pendingPermissionRequest = -1;
                            Audio114177.this.pendingTrackIndex = -1;
                        }
                    });
            } else {
                // Request the permission directly
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Perform the desired action
            switch (requestCode) {
                // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; other codes
                // do nothing and just clear the pending state.
                case 1:
                    applySoundSetting(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applySoundSetting(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applySoundSetting(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear pending permission request
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons, which tells them apart by the which argument, and a
     * separate cancel listener handles back presses and outside taps.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        // Build a dialog asking the user to confirm or cancel the permission
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this);
        // OK and Cancel use the platform's own strings so they match the device language.
        alertDialog.setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener);

        // Display the permission rationale dialog
        alertDialog.create().show();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults)
    {
        // For codes 1, 2 and 3, acts on the stored track index only when the first result is a
        // grant; an empty result array, as when the prompt is interrupted, counts as a refusal.
        switch (requestCode) {
            case 1:
                // Change ringtone with permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The track index comes from the field set before the prompt, since the result
                    // itself carries none.
                    applySoundSetting(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // Change notification sound with permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySoundSetting(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // Change alarm sound with permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySoundSetting(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Unknown codes go to the base class, but the pending state below is still cleared.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Clear pending permission request
        pendingPermissionRequest = -1;
        // Cleared for every request code so a stale index cannot be reused by a later result.
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending action and shows a dialog that opens the system settings screen;
     * onActivityResult checks the grant on return and continues with the storage step.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;

        // Display a dialog giving context, and asking for permission if appropriate.
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
            message,
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request the settings permission
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:com.example.dev3.englishaudiobible"));
                            // The answer comes back through onActivityResult with
                            // REQUEST_WRITE_SETTINGS, where canWriteSettings is checked again.
                            startActivityForResult(settingsIntent,
                                                   REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Cancel pending permission request
                            Audio114177.this.pendingPermissionRequest = -1;
                            Audio114177.this.pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancel pending permission request
                    Audio114177.this.pendingPermissionRequest = -1;
                    Audio114177.this.pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Returns whether this app may change system settings such as the ringtone.
     */
    private boolean canWriteSettings() {
        // Android 6+ requires a grant to change system settings such as the ringtone.
        boolean canWriteSettings;

        // Before API 23 (M) there is no such grant to check, so the result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    //==========================================================================
    // Playlist Track Info Data Members and Types
    //==========================================================================

    private View trackInfoView;

    /**
     * Called by task callbacks with the item and its metadata; it clears the task state at once
     * and posts the dialog change to the main thread so it runs where dialogs may be touched.
     */
    void showTrackInfo(
            final AudioItem item, final ShoutcastMetadata metadata) {
        // Clearing these first means a save during the hop does not parcel the item as still being
        // fetched.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing the progress dialog, not just dismissing it, makes the next
                    // track-info request build a fresh one.
                    removeDialog(DIALOG_INITIAL_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    // The scroll offset resets to 0 because this is a new dialog, unlike one
                    // restored after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether the URI equals the value in
                    // lastInvalidPageHtml.
                    if (differsFromLastHtml(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and, when real metadata is present, adds the song
     * title and stream status lines; artist, album and year are always blanked here, so the dialog
     * hides those sections.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        // The empty metadata is compared by reference to the shared ShoutcastMetadata.empty()
        // instance.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            // Uses the platform line separator so the lines break the same way on every device.
            String newLine = System.getProperty("line.separator");
            // With a song title the dialog title becomes item title, two line breaks, then song
            // title; for example "Radio" and "Hymn" give "Radio\n\nHymn".
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle =
                        item.title + newLine + newLine +
                        metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Builds five lines: online or offline depending on a non-zero status, current and
            // unique listeners, peak listeners, max listeners, and bitrate.
            trackInfoShoutcast =
                getString(metadata.status !=
                        0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newLine +
                getString(R.string.metadata_current_listeners,
                        metadata.currentListeners, metadata.uniqueListeners) + newLine +
                getString(R.string.metadata_peak_listeners,
                        metadata.peakListeners) + newLine +
                getString(R.string.metadata_max_listeners,
                        metadata.maxListeners) + newLine +
                getString(R.string.metadata_bitrate,
                        metadata.bitrate);
        } else {
            // Without metadata only the item title is used and the stream section is left empty,
            // so it is hidden.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // These three fields are blanked on every call, so their sections never show for dialogs
        // filled here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A null URL counts as not differing, so the caller treats it like the stored value and skips
     * fetching.
     */
    private boolean differsFromLastHtml(String url) {
        // True when the URL is not the one whose metadata page last failed.
        return url != null && !url.equals(lastInvalidPageHtml);
    }


    /**
     * Called to create a dialog to be shown
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the track-info dialog or the indeterminate progress dialog shown while metadata
        // is fetched; other ids go to the base class.
        Dialog rc = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.track_info_dialog_title);
                dialogBuilder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo so the dialog is not restored after
                // recreation.
                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                rc = dialogBuilder.create();
                break;
            }
            case DIALOG_INITIAL_TRACK_INFO: {
                // The progress dialog is indeterminate because the fetch reports no progress.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch, forgets the pending item and removes
                        // the progress dialog; with no task running the back press only dismisses
                        // it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_INITIAL_TRACK_INFO);
                        }
                    }
                });
                rc = pd;
                break;
            }
            default: {
                // Unknown ids are handed to the base class.
                rc = super.onCreateDialog(id);
                break;
            }
        }

        return rc;
    }

    /**
     * Optionally called should a dialog be shown again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on each showDialog: for the progress dialog it starts the fetch that suits the
        // item, and for the info dialog it fills and shows or hides each section.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_INITIAL_TRACK_INFO: {
                // The item was set by onContextItemSelected, or by onCreate on restore; null means
                // there is nothing to look up.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams fetch a metadata page with their own task and listener, unlike
                    // files, which read tags through a MetadataCallback.
                    if (item.type.isLiveStream()) {
                        // Fetch the stream's metadata page unless it failed last time.
                        if (differsFromLastHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            // The listener receives the activity and the item so it can call
                            // showTrackInfo when the fetch finishes.
                            TrackInfoLoader.ResultListener handler = new Audio114177TrackDownloadListener(this, item);
                            MetadataFetchTask fetcher = new MetadataFetchTask(handler);
                            trackInfoTask = fetcher;
                            // The task is kept in trackInfoTask so cancelling the progress dialog
                            // or destroying the activity can stop it.
                            fetcher.execute(new String[]{item.uri});
                            return;
                        }
                        // A stream whose URI matches lastInvalidPageHtml skips the fetch and shows
                        // the dialog with the empty metadata instance, which fillTrackInfo
                        // recognises.
                        showTrackInfo(item, ShoutcastMetadata.empty());
                        return;
                    }
                    pendingTrackInfoItem = item;
                    MetadataCallback handler = new Audio114177TrackInfoCallback(this, item);
                    // Bundled asset tracks are read through an asset file descriptor; anything
                    // else is read remotely by URI.
                    if (item.isAsset()) {
                        // Read the metadata from the bundled asset file.
                        AssetInfoTask task = new AssetInfoTask(handler);
                        trackInfoTask = task;
                        try {
                            String assetUri = item.uri;
                            String path = currentPlaylist != null ? currentPlaylist.folder : null;
                            // The asset path is the playlist folder plus the track URI; for
                            // example folder "books" and URI "a.mp3" give "books/a.mp3", while a
                            // null or empty folder leaves just "a.mp3".
                            String fullPath = path != null && !"".equals(path) ? path + "/" + assetUri : assetUri;
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fullPath)});
                            return;
                        } catch (IOException ioex) {
                            // A missing asset clears the task state and posts an error task to the
                            // main thread instead of leaving the progress dialog waiting.
                            ioex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio114177TrackInfoErrorTask(this, item));
                            }
                            return;
                        }
                    }
                    // Non-asset, non-stream items are fetched by URI on a remote task.
                    RemoteInfoTask task = new RemoteInfoTask(handler);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                // With no item, a failure task is posted and the event is recorded, since there is
                // nothing to fetch.
                if (mainHandler != null) {
                    mainHandler.post(new Audio114177TrackInfoFailedTask(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                break;
            }
            case DIALOG_TRACK_INFO: {
                // Fills the dialog only while it is meant to be shown and its view exists; each
                // section hides its heading, divider and text when its field is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    View v;

                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the "no title" string instead of leaving the title
                        // blank.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            titleText.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleText.setText(trackInfoTitle);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText  = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is restored only inside the description
                            // branch, because that is the section that grows long.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after layout, when the ScrollView
                                // knows its content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Override to track permission activity results.
     *
     * @param requestCode the request code passed when starting the activity
     * @param resultCode the result returned by the activity
     * @param intentData the data returned by the activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        // Only the write-settings request is handled here; every result still goes on to the base
        // class.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // Retry the pending action if settings may now be written.
                if (canWriteSettings()) {
                    // With the grant present, the same action resumes at the storage step using
                    // the stored code and index; without it, both are reset to -1.
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    // Cancel pending settings permission request
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // Called after the switch, so the base class also sees REQUEST_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, intentData);
    }

    //==========================================================================
    // Ringtone Methods
    //==========================================================================

    private boolean hasPhoneService() {
        // Returns whether the device has a phone radio; a missing telephony service counts as
        // having one.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Assume a phone radio if the telephony manager is unavailable.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that a phone radio exists; then hands the
     * item, folder and type to SetRingtoneService, and each failed check shows its own toast.
     */
    private void applySoundSetting(int trackIndex, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem item;
                // Out-of-range indexes give a null item, which falls through to the "could not get
                // selected item" toast.
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    item = currentPlaylist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams are refused because there is no file to use as a sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item itself, the playlist folder and the
                    // RingtoneManager type; it reports back through RINGTONE_SET or ERROR
                    // broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER",
                            currentPlaylist.folder);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int soundType) {
        // Maps TYPE_ALARM, TYPE_RINGTONE and TYPE_NOTIFICATION to display names; any other type
        // throws IllegalArgumentException.
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return getString(R.string.alarm_sound);
    }

    //==========================================================================
    // Media Playback Control Methods
    //==========================================================================

    private void playTrack(int index) {
        // Notify playlist
        if (currentPlaylist != null) {
            // playTrack moves the playlist cursor first, even with no service, then sends the
            // service a play intent for the index, and binds if the service is not bound yet.
            currentPlaylist.setCurrentIndex(index);
        }

        // The adapter item confirms the index exists; a missing adapter, an invalid index or no
        // service stops here after the cursor has moved.
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;
        if (selectedItem == null ||
            audioService == null) {
            return;
        }

        // Update state
        audioService.setPlaylist(currentPlaylist);
        // The service gets our playlist, a start position of 0 and auto-resume off before the play
        // intent is sent.
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
                        index);
        // startService also creates the service if it is not running, so playback does not depend
        // on the bind below.
        startService(intent);
        // Dropping the cached title view makes refreshControls re-read the now-playing text for
        // the new track.
        trackTitleView = null;

        // With no bound service the same intent is used to bind; onServiceConnected then refreshes
        // the controls.
        if (!serviceBound) {
            bindingRequested = true;
            bindService(intent, playbackConnection,
                        Context.BIND_AUTO_CREATE);
        } else {
            // Update the UI as well.
            refreshControls();
        }
    }

    //==========================================================================
    // State Restore Methods
    //==========================================================================

    private SharedPreferences getPrefs() {
        // A named preferences file holds the shuffle and repeat modes, kept apart from
        // getPreferences, which savePlaybackState uses.
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the playlist, updates the icon, stores the mode
     * name, and shows the toast when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Set repeat mode on playlist in memory
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // Save repeat mode
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                // commit writes synchronously, so getRepeatMode reads the new value right after.
                editor.commit();
            }
        }

        // Show status toast
        if (toastMessage != null && toastMessage.length() > 0) {
            showStatusToast(toastMessage);
        }
    }

    /**
     * Applies the shuffle mode to our playlist and to the service's playlist, updates the icon,
     * stores the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist audioPlaylist;

        // Set playlist mode on playlist in memory
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            // Choosing SHUFFLE reshuffles every time it is applied, including when it was already
            // on.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from ours, so a
                // shared instance that was just shuffled is not shuffled a second time.
                if (currentPlaylist == null || !audioPlaylist.hasSameOrder(currentPlaylist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        // Update shuffle indicator
        updateShuffleIcon(mode);

        // Save playlist mode
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Show status toast
        if (toastMessage != null && toastMessage.length() > 0) {
            showStatusToast(toastMessage);
        }
    }

    /**
     * Reads the repeat mode name from preferences with OFF as the default; a stored name that is
     * not a constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        // Falls back to the playlist's mode, then the service's, then OFF, whenever no mode was
        // read from preferences.
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Reads the shuffle mode the same way, with SEQUENTIAL as the default and the same fallback
     * order.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in this activity's own preferences; refreshTrackList restores the row.
     */
    private void savePlaybackState() {
        if (trackLayoutManager != null) {
            // Remember the first fully visible list position.
            int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list, is stored as row 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    // The list box view state.
                    editor.putInt("listIndex", listIndex);

                    if (currentPlaylist != null) {
                        // Written only when a playlist exists, so the previous values stay
                        // otherwise.
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    // commit writes synchronously before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Points the playback service at the given playlist, keeping the
     * service's current track when the playlists match.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // With no service or a null argument nothing happens; with a service that has no playlist
        // yet, the given playlist is handed over directly.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare is called before the two playlists are compared.
                Playlist.prepare();
                // When the service's playlist does not match ours but describes the same list as
                // the argument, the current track is carried over; when it describes a different
                // list the method returns early and the service keeps its own playlist.
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's index is used when it still points at the item the service is
                    // playing; otherwise the item is searched for in the new list.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        // Find the index of the current track
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The item is looked up by identity first, then by URI; for example a
                            // reloaded list with fresh objects usually matches only by URI.
                            currentTrackIndex = playlist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // Only a valid index is applied, so -1 leaves the new playlist's cursor where
                    // it was.
                    if (playlist.isValidIndex(currentTrackIndex)) {
                        playlist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new playlist takes the service's state so savePlaybackState stores what the
                // service is doing.
                playlist.playbackState = audioService.getState();
            }
            // The service now points at the given instance, with its start position reset.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    //==========================================================================
    // Shuffle & Repeat State Indicator Methods
    //==========================================================================

    private void updateModeIcons() {
        // Both indicators are repainted from the modes getPlaylistMode and getRepeatMode return.
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Tints the shuffle indicator, secondary colour when sequential and primary when shuffled; the
     * drawable is only set in the sequential case.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                default:
                // The default case shares the SEQUENTIAL branch, so an unknown mode looks like
                // shuffle off.
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Swaps the repeat drawable between the plain and repeat-one icons and tints it secondary for
     * OFF and primary otherwise.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                default:
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ALL_TRACKS uses the plain repeat drawable, like OFF, and differs from it only in
                // colour.
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    //==========================================================================
    // Menu and Dialog Identifiers
    //==========================================================================

    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    /**
     * Context-menu group ids; each entry also carries its track position as the item id, and
     * onContextItemSelected switches on the group.
     */
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_VIEW_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_ACTIONS_COMBINED_GROUP_ID = 11;
    private static final int CONTEXT_MENU_CACHE_ACTIONS_START_GROUP_ID = 12;
    private static final int CONTEXT_MENU_CACHE_ACTIONS_STOP_GROUP_ID = 13;
    private static final int CONTEXT_MENU_STANDARD_PLAYER_ACTIONS_GROUP_ID = 14;
    private static final int CONTEXT_MENU_STANDARD_PLAY_GROUP_ID = 15;
    private static final int CONTEXT_MENU_STANDARD_PAUSE_GROUP_ID = 16;
    private static final int CONTEXT_MENU_STANDARD_STOP_GROUP_ID = 17;
    private static final int CONTEXT_MENU_RESET_POSITION_GROUP_ID = 18;
    private static final int CONTEXT_MENU_CACHE_ACTIONS_DELETE_GROUP_ID = 19;
    /**
     * Ids for the managed dialogs shown through showDialog and built in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_INITIAL_TRACK_INFO = 3;
    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Preferences
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Keys under which getPrefs stores the mode enum names.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    //==========================================================================
    // Toolbar Methods
    //==========================================================================

    private void expandRefreshAction() {
        // Show refresh progress indicator if we have an action view
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // The request has been shown, so it is cleared; without the menu item it is kept in
            // refreshPending for onCreateOptionsMenu.
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the action view if the item exists, and in every case clears refreshPending so a
     * later menu does not replay it.
     */
    private void collapseRefreshAction() {
        // Hide refresh progress indicator if we have an action view
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshPending = false;
    }

    /**
     * Rebuilds the control bar from the service: it enables the seek bar and fills times and title
     * when the service plays this playlist, and otherwise resets everything to the idle state.
     */
    private void refreshControls() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Controls are live only for this screen's playlist; another playlist playing in the
            // service leaves the bar idle.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the duration, so positions from the service map
                    // directly onto it.
                    seekBar.setMax(audioService.getDuration());
                    // Query the service for updated status.
                    if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        // The title is re-read only when the view was dropped or shows nothing
                        // real, so an error message set by a broadcast survives a refresh.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getCurrentPosition();
                    // -1 from the service means no position, shown as 0:00.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The updater reposts itself every second while the service plays, so one
                        // post here keeps the bar moving.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh; it seeks only for user drags and only
                // while the service plays this playlist, though the time text follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar sb, int newVal, boolean fromUser) {
                                // If the user is changing the slider, seek accordingly
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingCurrentPlaylist()) {
                                            audioService.seekTo(newVal);
                                        }
                                        setCurrentTimeText(TimeFormatter.format(newVal));
                                    }
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {}

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {}
                        });
                // Play or pause visibility follows whether the service is playing right now.
                setPlayPauseVisibility(audioService.isPlaying());
            } else {
                // The idle state also redraws the list so rows drop any playing indicator.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Refresh the list to reflect the current play status.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes a new playlist, with its path, modes and id but no tracks added here, as the
     * manager's current playlist, then asks the manager to expand it from the four resource arrays
     * and save it; the answer comes as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent =
            new Intent("com.dalvitix.dev3.englishaudiobible.Audio114177.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio114177_PlaylistManager.class);
        // The expander is set up like the static playlist in onCreate, except that addTracks is
        // left to the manager.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio114177/playlist_254216_214224_114177";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The manager takes its starting playlist from this static setter rather than from the
        // intent.
        Audio114177_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio114177_track_files);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio114177_track_titles);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio114177_track_descriptions);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio114177_track_types);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio114177_playlist.json");
        // Asks the manager to save the expanded list, which is why the EXPANDED handler does not
        // save it again.
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Shows refresh progress, or remembers to show it once the menu exists.
        expandRefreshAction();
    }

    /**
     * Sends a LOAD request for the playlist file with the given age limit; the result arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        // Load the playlist file, accepting a cached copy up to the given age.
        Intent loadIntent =
            new Intent("com.dalvitix.dev3.englishaudiobible.Audio114177.PlaylistManager.action.LOAD",
                null, this, Audio114177_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio114177_playlist.json");
        loadIntent.putExtra(
                "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Hands currentPlaylist to the manager through its static setter, then sends a SAVE request
     * for the same file name that load and expand use.
     */
    private void savePlaylistFile() {
        Intent saveIntent =
            new Intent("com.dalvitix.dev3.englishaudiobible.Audio114177.PlaylistManager.action.SAVE",
                null, this, Audio114177_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio114177_playlist.json");
        // Must be set before the intent is sent, because the manager saves whatever it holds as
        // current.
        Audio114177_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    /**
     * Attaches or updates the adapter, restarts the cache scan, restores the saved scroll row, and
     * runs a one-time autoplay when the service is available.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }

        // The adapter is created once with this activity as its click, menu and context listeners;
        // later calls only swap the playlist.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(
                    new PlaylistAdapter(
                            this, this, this, currentPlaylist,
                            R.layout.audio_list_row_audio114177));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // The cache scan is restarted because the list of URIs may have changed.
        startPlaylistCacheTask();
        // Restore the saved scroll position.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // The row saved by savePlaybackState is restored, defaulting to 0.
            int listIndex = settings.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both a playlist and a service; otherwise the index and flag are left for
        // onServiceConnected.
        if (currentPlaylist != null && audioService != null) {
            // The rule matches onServiceConnected: play when the service is stopped or paused on
            // another playlist; for example AutoPlayTrack = 2 with the service stopped plays row
            // 2.
            if (autoPlayTrackIndex >= 0) {
                boolean isSameAudioItem =
                        currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    ((audioService.isPaused()) && !(isSameAudioItem)))
                {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else {
                // With no autoplay index and the flag off, the method ends here.
                if (!playFirstOnLoad) {
                    return;
                }
                boolean isSameAudioItem =
                        currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    ((audioService.isPaused()) && !(isSameAudioItem)))
                {
                    playTrack(0);
                }
            }
            // Cleared whenever a playlist and service were present, so the first track is not
            // started twice.
            playFirstOnLoad = false;
        }
    }

    //==========================================================================
    // Status Toast
    //==========================================================================

    private void showStatusToast(String text) {
        // Ensure we got a message to show
        if (text != null && text.length() > 0) {
            // Ensure the toast exists.
            if (statusToast == null) {
                // The toast is created once with empty text and reused, so rapid taps replace its
                // message.
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    //==========================================================================
    // Helper Methods
    //==========================================================================

    /**
     * Builds a "listening to" message describing the audio item.
     *
     * @param audioItem the track or stream to describe
     * @return a listening to message describing the audio item
     */
    private String describeItem(AudioItem audioItem) {
        // Builds the share text: the URI alone when there is no title; otherwise the title, any
        // extra fields in parentheses, and the URI for remote items, all wrapped in the
        // listening-to string.
        String texta = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // An item with no title and no URI gives the listening-to string around empty text.
            if (title == null || title.length() == 0) {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    texta = audioItem.uri;
                }
            } else {
                // The extras read from the album and artist fields; for example title "Ruth" with
                // artist "Reader" and no album gives "Ruth (Reader)".
                String album = audioItem.album;
                String composer = audioItem.artist;
                String genre = audioItem.album;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasComposer = composer != null && composer.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                // Extras are joined with ", " after an opening parenthesis, and the closing
                // parenthesis is added once below.
                if (hasAlbum || hasComposer || hasGenre) {
                    String extraText = "";
                    if (hasAlbum) {
                        extraText = title + " (" + album;
                        if (hasComposer) {
                            extraText += ", " + composer;
                        }
                        if (hasGenre) {
                            extraText += ", " + genre;
                        }
                    } else if (hasComposer) {
                        extraText = title + " (" + composer;
                        if (hasGenre) {
                            extraText += ", " + genre;
                        }
                    } else if (hasGenre) {
                        extraText = title + " (" + genre;
                    }
                    extraText += ")";

                    title = extraText;
                }

                texta = title;
                // Remote items get their URI after a space; local items show only the text.
                if (audioItem.isRemote()) {
                    if (texta.length() > 0) {
                        texta += " ";
                    }
                    texta += audioItem.uri;
                }
            }
        }

        // Always returns a formatted string, never an empty one, since the listening-to string
        // wraps even empty text.
        return getString(R.string.listening_to, texta);
    }

    /**
     * Handles clicks on the music control buttons.
     */
    @Override
    public void onClick(View v) {
        // Routes control-bar clicks by view id: play, pause and stop go to the service; previous
        // and next go to the service or move the playlist cursor; shuffle toggles; repeat cycles.
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            // Start playing the current track of the playlist.
            if (audioService != null) {
                // Play hands our playlist to the service and plays its current index, or 0 when
                // there is no playlist.
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
                                currentPlaylist != null ?
                                currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);

                // Analytics
                String lastScreenSnapshot = buildEventName();
                String activityName = getString(R.string.Audio114177_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio114177");
            }
        } else if (id == R.id.pause) {
            // Signal the service to pause playback.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            // Signal the service to stop.
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Signal the service to jump to the previous track.
            if (isPlayingCurrentPlaylist()) {
                // When the service is playing this playlist the service moves; otherwise only the
                // cursor moves, and the list is redrawn to show it.
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else {
                // Move the playlist's position instead.
                if (currentPlaylist != null) {
                    // Moving the cursor does not start playback; a later play press starts from
                    // the new index.
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Signal the service to jump to the next track.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else {
                // Move the playlist's position instead.
                if (currentPlaylist != null) {
                    // next is called with MANUAL as the reason, unlike advances the player makes
                    // on its own.
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle shuffled state and show a status toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on and switches off.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle the repeat mode and show a status toast.
            Playlist.RepeatMode newRepeatMode;
            String statusText;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    statusText = getString(R.string.repeating_current_song);
                    setRepeatMode(newRepeatMode, statusText);
                    break;
                }
                case ONE_TRACK:
                {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    statusText = getString(R.string.repeating_all_songs);
                    setRepeatMode(newRepeatMode, statusText);
                    break;
                }
                case ALL_TRACKS:
                {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    statusText = getString(R.string.repeat_is_off);
                    setRepeatMode(newRepeatMode, statusText);
                    break;
                }
                default:
                    break;
            }
        }
    }

    //==========================================================================
    // Media Playback Control Animation Methods
    //==========================================================================

    private void startTitleBlink() {
        // Starts the blink timer that toggles the current-time view.
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stops blinking only once the time view has been found, and then leaves the time visible so
     * it is not stuck hidden mid-blink.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The pause button shows only when playing is true and the service plays this playlist; in
     * every other case the play button shows.
     */
    private void setPlayPauseVisibility(boolean playing) {
        boolean active = playing && isPlayingCurrentPlaylist();
        // Show the pause button instead of the play button when playing.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The total-time view is looked up on first use and cached; a missing view makes this a no-op.
     */
    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * The current-time view is cached the same way and is also what titleBlinker toggles.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Records the text in statusText before touching the view, so the value is kept and saved even
     * when the view is missing.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * Resets the bar and the current time to zero, looking the bar up again if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file at the path the service
     * gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    //==========================================================================
    // Media Playback Control Sync Methods
    //==========================================================================

    /**
     * Periodically updates the seek bar while playback goes along.
     */
    private Runnable progressUpdater = new Runnable() {
        // Updates the bar and time every second while the service plays and reposts itself; it
        // stops when playback stops or when onStop nulls seekBar.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // A -1 position is passed to the bar as is and the time shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    //==========================================================================
    // Cache State Synchronization
    //==========================================================================

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // Starts a fresh scan only with a bound cache service, cancelling a scan still running so
        // two never update cache states together.
        if (cacheService != null) {
            if (metadataTask != null) {
                metadataTask.cancel(true);
            }
            metadataTask = new CacheSyncTask();
            // The task reads the activity through this field on its worker thread.
            metadataTask.activity = this;
            metadataTask.execute();
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the
     * cached files and the player's state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Reconciles each track's cache entry with the file on disk and with what the player is
         * doing, then redraws the list if anything changed; set up by startPlaylistCacheTask.
         */
        Audio114177 activity;

        /**
         * Redraws the whole list only when the scan changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Runs on a worker thread and reads activity fields directly; it returns a Boolean telling
         * onPostExecute whether to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // Both cache settings are read once per scan; without cache storage every cached
                // flag is cleared.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                // With a service, each track also gets download queueing and playing-state checks;
                // without one, only the cached flags are reconciled.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, the empty item is used, so no track here
                    // is taken as playing.
                    AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    // The loop checks isCancelled on every pass so a cancelled scan stops early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isPlayingItem = track.isSameAs(playingItem);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A track flagged as cached whose file is gone, or whose storage
                                // is off, loses the flag; for example cached = true with the file
                                // deleted leads to setInCache(uri, false) and a redraw.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setInCache(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry not yet flagged becomes cached when its
                                    // file exists, and is reset to NONE otherwise; either way the
                                    // list needs redrawing.
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setInCache(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued remote non-stream tracks are downloaded when
                                // auto-download is allowed; these calls do not set changed.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isPlayingItem)) {
                                    // A PLAYING or STREAMING state left on a track that is no
                                    // longer playing is turned into STOPPED.
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing track gets STREAMING or PLAYING while the service plays,
                            // or PAUSED when paused; when neither, the track is skipped and
                            // changed is left as it was.
                            if (playingThisPlaylist && isPlayingItem) {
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
                    // Without a service, only the cached flag and the downloaded state are
                    // reconciled, with the same rules as above.
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A cached entry whose file still exists is skipped; one whose
                                // file is missing loses the flag.
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setInCache(uri, false);
                                } else {
                                    // Entries that are neither cached nor downloaded are left
                                    // alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setInCache(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the two updates above, so changed is
                                // set only when an entry was rewritten.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The Boolean is unboxed in onPostExecute, which cancellation skips.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}
    }

}
