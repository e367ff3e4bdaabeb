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
 * The activity is its own click listener for the transport buttons and its own track, track-menu
 * and context-menu listener, so the adapter created in refreshAdapter reports back here by
 * receiving this three times.
 */
public class Audio34192 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {
    private static boolean initialized = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isHelperEnabled asks it
     * with the key "none".
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Starts at -1 and is passed to TrackLabels.getLabel when no share text could be built from
     * the service or the playlist.
     */
    int currentIndex = -1;
    /**
     * A permission request remembers the sound group (1 ringtone, 2 notification, 3 alarm) and the
     * track index here while the settings screen or the permission dialog is open; -1 in either
     * field means nothing is waiting, and onActivityResult only continues when both are set.
     */
    private int pendingGroup = -1;
    private int pendingItemId = -1;

    /**
     * Inflated by onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState, which reads the scroll offset of its ScrollView.
     */
    View trackInfoView;
    /**
     * Scroll offset of the track info text, saved across recreation and re-applied after the
     * dialog is filled; each fresh info load resets it to 0 so new text opens at the top.
     */
    int trackInfoScrollY;
    // Track info kept across configuration changes
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    /**
     * Multi-line listener and bitrate summary built only for live streams in loadTrackInfo; it is
     * empty for other tracks, which hides that section of the dialog.
     */
    String trackShoutcast;
    String trackDescription;

    /**
     * Item whose info is being fetched behind the progress dialog (id 3). It is saved as a
     * Parcelable, and a non-null value on restore marks the screen as showing track info, which
     * forces a fresh playlist load.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and
     * each result path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A URI equal to this value is not fetched again as a live stream; isNewHtml compares against
     * it. Being volatile, a write from another thread is visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be on screen; its OK button and cancel both
     * clear it, and a true value at creation makes onCreate ask for a playlist with a max age of
     * 0.
     */
    boolean showingTrackInfo;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is kept and reused by showToast, so a quick run of shuffle or repeat toggles
     * replaces the shown text instead of queuing several toasts.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int bgColor;
    /**
     * serviceBound becomes true only in onServiceConnected, bindRequested as soon as bindService
     * is called; onStop unbinds when either is set, so a bind that has not connected yet is also
     * undone, and both are reset so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context-menu entries and the handlers for ringtone, notification sound,
     * alarm sound and share; with the first three false, groups 1 to 3 never appear and their
     * handlers do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decided from the track resources in onCreate and saved across recreation. When true, the
     * playlist comes from the manager service, the refresh action is kept, onStop saves the
     * playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both the playlist and the service exist; onServiceConnected
     * or refreshAdapter consumes it and resets it to false.
     */
    private boolean startPlaying;
    private boolean retainingInstance;
    /**
     * Set when the refresh animation is asked for before the options menu has created refreshItem;
     * onCreateOptionsMenu then starts it. Saved across recreation so a running expand keeps its
     * spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable and is saved
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with the no_track string to decide whether a stopped state should blank the
     * title.
     */
    private String statusText;
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected or refreshAdapter first sees both a playlist and a service consumes it
     * and resets it to -1.
     */
    private int autoPlayIndex = -1;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the service is read through it, and
            // the code below checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first so the seek bar, times and title reflect the service
            // before the playlist is reconciled below.
            updateControls();
            // A service paused on this playlist stops the time blinker, so the elapsed time stays
            // steadily visible.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null)
                        blinkHelper.stop();
                }
            }

            // Three cases: a service with no tracks is handed this playlist from position 0
            // without auto-resume; a service already on an equivalent playlist lends its own
            // instance, so the list shows its current index and shuffle order; a service playing
            // some other playlist is left untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play only takes a stopped service, or one paused on another playlist. For
                // example, with the service playing any track the request is dropped; either way
                // the index goes back to -1 and startPlaying is cleared, so the request is never
                // replayed on a later connection.
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    startPlaying = false;
                } else if (startPlaying) {
                    playTrack(0);
                    startPlaying = false;
                }
            }

            // Indicators are drawn from the stored preferences, which may differ from the modes
            // inside the service's playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache file is selected and the per-screen cache file merged before the scan
            // starts, so the scan sees the merged entries; cacheService must be set first because
            // startPlaylistCacheTask does nothing while it is null.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadForMerge("Audio34192_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clearing cacheBound and cacheHelper here leaves cacheService set, so calls that
            // check it for null still reach the last bound instance.
            cacheHelper = null;
        }
    };

    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    private CacheStatusTask cacheTask;
    private TrackInfoLoader cacheHelper;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;

    private boolean blinkState = false;
    /**
     * Each tick flips the current-time label between visible and invisible; resetTimeBlink and the
     * paused branches stop it.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // blinkState names the visibility to apply on this tick and then flips, so two
                // ticks in a row give visible, then invisible.
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    private final Handler handler = new Handler();
    /**
     * Polls the service for the play position and re-posts itself on the seek bar every 1000 ms
     * while the service is playing; once playback stops, the chain ends after one last update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, so the label falls back to
                    // 0:00.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager service. LOADED and EXPANDED carry a new playlist through the
     * static Audio34192_PlaylistManager.getCurrentPlaylist(), not through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.dalvitix.dev3.englishaudiobible.Audio34192.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no playlist or
                // is on the old one, so the service follows the refreshed list; false when it is
                // playing another playlist, which is then left alone.
                boolean playThis = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                // The modes are read from preferences before the swap, so the loaded playlist
                // takes the user's current shuffle and repeat choice rather than whatever was
                // stored with it.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                newPlaylist = Audio34192_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before the adapter refresh so that the current
                    // index it copies from the service is already set when the rows are bound.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Will save playlist.
                    savePlaylist();

                    if (playThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null)
                                blinkHelper.stop();
                        }
                    }
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was found, so the tracks are rebuilt from the resource
                // arrays; the answer comes back later as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34192.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same order as the LOADED branch, except that no save is requested here, because
                // the expand intent already asks the manager to save.
                boolean playThis = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                newPlaylist = Audio34192_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh spinner stops whether or not the manager supplied a playlist.
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34192.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34192.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode;

                // The extra must name a PlaylistStatus constant; Enum.valueOf throws for an
                // unknown name, and a missing extra skips the switch.
                statusCode = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Only an expand failure ends the refresh animation; save and load
                            // errors leave the screen as it is.
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String metadata;

            // Broadcasts are ignored unless the service is playing this playlist, so playback
            // started from another screen does not move these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                // Enum.valueOf throws for a null or unknown state name, so the service must always
                // send a valid STATE extra.
                String stateName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        // seekBar is null after onStop, so it is looked up again before being
                        // reset.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        } else {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        resetTimeBlink();

                        // A stop blanks the title only when it shows real text; when it already
                        // reads the no_track string it is kept. For example, "Psalm 23" becomes
                        // "", while the no_track text stays.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        // updateControls sets the seek bar range and times and starts the progress
                        // poller, which the Stopped and Preparing cases do not do.
                        updateControls();
                        updatePlayPauseButtons(true);

                        resetTimeBlink();

                        break;

                    case Preparing:
                        if (audioService != null) {
                            // While preparing, the title comes straight from the service and the
                            // pause button is shown, so a tap during buffering pauses instead of
                            // starting a second play.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        resetTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null)
                            blinkHelper.stop();

                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so that the row indicators follow the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit as getCurrentPosition and is formatted the
                    // same way as in the poller.
                    int time = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTime(TimeFormatter.format(time));
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                metadata = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text that arrives while
                // stopped is blanked when the title currently shows real text, matching the
                // Stopped branch above.
                if ((metadata == null) || (metadata.length() == 0)) {
                    metadata = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        metadata = "";
                    }
                }
                setTrackTitle(metadata);
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    // An error message takes the title line; a broadcast with no message changes
                    // nothing.
                    setTrackTitle(errorText);
                }
            }
        }
    }

    @Override
    protected final boolean isHelperEnabled() {
        // Asks the shared static helper with the key "none".
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final boolean isRootActivity() {
        return false;
    }

    @Override
    protected final  String getActivityTitle() {
        return getString(R.string.Audio34192_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean wasShowingTrackInfo = false;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio34192_activity_title);

        // The controls layout is inflated into the stub; with an inflated id of View.NO_ID the
        // inflated root keeps the id from its own layout. The stub is hidden if inflation returns
        // null.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields for updatePlayPauseButtons; the other
        // buttons only need their listener.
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up the RecyclerView
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Keys read here must match those written in onSaveInstanceState, including the spelling
        // "LastBad7Html".
        if (savedInstanceState != null) {
            // Retrieve some instance data.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means an info fetch was under way, which later forces a fresh playlist
            // load.
            if (trackInfoItem != null) {
                wasShowingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore some state.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved title is shown at once, before any service connection, so the text
                // does not flash on rotation.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Inspect the intent.
        Intent intent = getIntent();

        if (intent != null) {
            // -1 means no auto-play was requested.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaying = false;

        // When the manager is already loading or expanding, a result will come back by broadcast.
        // On a fresh start the flags are only recomputed; on a restore they come from the saved
        // state, and the spinner restarts if an expand is running.
        if (!Audio34192_PlaylistManager.isLoadingOrExpanding(this)) {
            /*
             * Create a playlist using the indicated settings.
             */
            playlistExpandable = Playlist.
                    isExpandable(this, R.array.Audio34192_track_types, R.array.Audio34192_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Only use cached version if not restoring instance or showing track info.
                long maxAge = 86400000L;
                if (wasShowingTrackInfo || showingTrackInfo) {
                    maxAge = 0L;
                }

                loadPlaylist(maxAge);
            } else {
                // Without expandable resources the list is built synchronously from the same four
                // arrays, with the same path and the class name as its id, which are also the
                // values expandPlaylist sets.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio34192/playlist_254216_214224_34192";
                expander = expander.addTracks(this, R.array.Audio34192_track_files,
                        R.array.Audio34192_track_titles, R.array.Audio34192_track_descriptions,
                        R.array.Audio34192_track_types);

                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.
                        isExpandable(this, R.array.Audio34192_track_types, R.array.Audio34192_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio34192_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyColorTheme to derive the colours from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * With -1, the primary colour becomes the toolbar theme's text colour when that theme
     * attribute resolves, otherwise it keeps its current value; any other value is used as given.
     * The secondary colour is the theme's inactive variant of the primary colour, or the primary
     * colour itself when there is no theme.
     */
    private void applyColorTheme(int newTheme) {
        if (newTheme == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            primaryColor = newTheme;
        }

        secondaryColor = primaryColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        // Transport buttons and texts take the primary colour; shuffle and repeat start in the
        // secondary colour until their indicator methods recolour the active mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyColors(int color, int themeColor) {
        // A color of -1 keeps the controls background and only re-applies the theme colours.
        if (color != -1) {
            bgColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(bgColor);
            }
        }
        applyColorTheme(themeColor);
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is re-read on each start, so a changed preference applies after
        // returning to this screen.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Only one bind is issued per start-stop cycle, and it is marked as requested before the
        // connection arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Bind to AudioService.
            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is created only when null; onStop unregisters and nulls all three, so
        // every onStart registers fresh ones exactly once.
        if (audioReceiver == null) {
            IntentFilter filter;

            // Set up a broadcastReceiver for audio service events.
            filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Set up a broadcastReceiver for changes in playlist manager state.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio34192.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34192.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34192.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Called at the end so the controls show the no-track state while the service is still
        // connecting.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only the manager's last status decides: EXPANDED re-expands from resources, SAVED
        // reloads the file with a one-day age; any other status leaves the playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio34192_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        super.onPause();
        // The list position and current track are stored on every pause, so refreshAdapter can
        // scroll back to them.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A save is skipped while the manager is busy, so it does not overlap a running save or
        // expand.
        if (playlistExpandable && !Audio34192_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The scan reads cacheService, which is unbound just below, so it is cancelled and dropped
        // first.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache service is bound unconditionally in onStart, so it is unbound unconditionally
        // here.
        unbindService(cacheConnection);

        if (audioReceiver != null) {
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

        // The views are dropped so that the next setTrackTitle and updateControls look them up
        // again in the current layout.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch and clearing the item keep a late result from showing a dialog on a
        // finished screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the info dialog is up; otherwise the restore
        // reads its default of 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackTitle);
        state.putString("TrackInfoAlbum", trackAlbum);
        state.putString("TrackInfoArtist", trackArtist);
        state.putString("TrackInfoYear", trackYear);
        state.putString("TrackInfoShoutcast", trackShoutcast);
        state.putString("TrackInfoDescription", trackDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * An empty playlist with the path, modes and id is placed in the manager's static slot, and
     * the intent carries the four resource-array ids, the file name and a request to save after
     * expanding; PlaylistManagerReceiver takes the result as PLAYLIST_EXPANDED or an ERROR with
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34192.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio34192_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio34192/playlist_254216_214224_34192";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = Audio34192.this.getClass().getName();
        Audio34192_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio34192_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio34192_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio34192_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio34192_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34192_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu is not built yet, this only records the request for onCreateOptionsMenu.
        startRefreshAnimation();
    }

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        if (cacheService != null) {
            // A scan already running is cancelled, so at most one CacheStatusTask from this screen
            // is active at a time.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheStatusTask();
            // The task reads the playlist and the services through this reference, so it is set
            // before execute.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * The first call creates the adapter with this activity as all three listeners; later calls
     * only swap its playlist. Either way a cache scan starts, the list scrolls to the row saved by
     * savePlaylistState (0 if none), and a pending auto-play or start request is honoured.
     */
    private void refreshAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audio34192));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startPlaylistCacheTask();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The position comes from the activity-private preferences written in
            // savePlaylistState, not from the file that holds the shuffle and repeat modes.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play only takes over a service that is stopped or is paused on a
                // different playlist. A service already playing, or paused on this playlist, is
                // not interrupted.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (!startPlaying) {
                return;
            } else {
                // startPlaying obeys the same rule as auto-play: it starts track 0 only on a
                // stopped service or one paused on another playlist.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared after either request so a later refresh does not start playback again.
            startPlaying = false;
        }
    }

    @Override
    public final void onTrackClicked(int index) {
        // A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getString(R.string.Audio34192_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio34192");
    }

    /**
     * The local current index is moved first, even with no service. Then, when the adapter has the
     * item and a service exists, the service gets this playlist from position 0 without
     * auto-resume and a play intent for the index; starting the service, not just binding it,
     * keeps playback going after onStop unbinds.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view makes updateControls treat the title as unknown and refresh
            // it from the service.
            trackTitleView = null;

            // If the service is not bound yet, binding with the play intent connects it;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Repeat and shuffle modes live in this named file, separate from getPreferences, which keeps
     * the list position per activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * The mode is pushed to the service, the playlist, the indicator and the preferences in that
     * order; commit writes synchronously, so getRepeatMode reads the new value straight away.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;

        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String statusText) {
        Playlist servicePlaylist;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reshuffles the local playlist each time; turning it off only
            // changes the mode.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // A service playlist whose order already matches the local one is not shuffled a
            // second time; with no local playlist it is always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;

        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * The stored name decides, with OFF as its default; the fallback to the playlist, then the
     * service, then OFF is reached only when getPrefs returns null. Enum.valueOf throws if the
     * stored name is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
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

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default and the "PLAYLIST_MODE" key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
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
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        int listIndex;

        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, as with an empty or not yet
            // laid-out list, becomes 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Playback state and current index are stored alongside, but only when a
                    // playlist exists.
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

        // When sharing is enabled the share item always sits on the action bar with its own icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem;

            shareItem = menu.findItem(R.id.share);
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

        // refreshItem is captured so that startRefreshAnimation can expand it; a start that was
        // deferred before the menu existed begins here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu itemMenu = item.getSubMenu();
            if (itemMenu != null) {
                int id;

                // Anything other than SEQUENTIAL checks the on entry.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                item = itemMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu itemMenu = item.getSubMenu();
            if (itemMenu != null) {
                int id = R.id.repeat_mode_off;

                Playlist.RepeatMode mode = getRepeatMode();
                // ONE_TRACK maps to repeat_mode_single; an unlisted mode leaves the off entry
                // checked.
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = itemMenu.findItem(id);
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
            case R.id.share:
                String trackText = "";
                Intent sendIntent = null;

                // Share text priority: the service's now-playing text as "listening to …" plus the
                // URI of a remote item; otherwise a description of the playlist's current item;
                // otherwise the track label. For example, a local track with empty now-playing
                // text leaves the text empty and falls to the label.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle;

                    trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += currentItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        trackText = describeItem(playlist.getCurrentItem());
                    }
                }

                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to,
                            TrackLabels.getLabel(this, currentIndex));
                }

                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(sendIntent);

                handled = true;

                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                handled = true;

                break;

            // Only shows a toast; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items leave handled false, so the selection is also passed to
                // super.onOptionsItemSelected.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a playlist; without one the item falls through
                // to super.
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:

                // The list position is saved first so that refreshAdapter scrolls back to it when
                // the expanded playlist arrives.
                savePlaylistState();

                expandPlaylist();


                getEventName();
                getString(R.string.Audio34192_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio34192");
                Analytics.trackEvent("Audio", "Refresh", null);

                handled = true;

                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private boolean isPlayingThisPlaylist() {
        // False when either the service or the playlist is missing, so callers may rely on
        // audioService being non-null after a true result.
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The menu item id carries the track position, and the group id selects the action handled
        // in onContextItemSelected; an invalid position leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // The ringtone entry appears only on devices that report telephony.
                if (hasTelephony()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            // The cache and playback entries come from the adapter helper, which is told whether
            // this row is the track now playing on this playlist; it is also called when the item
            // is null.
            PlaylistAdapter.addCacheMenuItems(menu, position, item, cacheService, audioService, isPlayingThisPlaylist() && playlist.isCurrentIndex(position));
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An id of -1 carries no track and goes to the superclass.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Group 12 downloads without playing. Live streams and non-downloadable
                        // items are skipped; with the cache service unbound, a started DOWNLOAD
                        // intent does the same work.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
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
                    break;

                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Group 11 downloads and then plays: a PLAY intent naming the index,
                            // playlist id, manager prefix and title, plus a PendingIntent that
                            // reloads the saved playlist file, is wrapped in an immutable
                            // PendingIntent and handed to the cache service to fire after the
                            // download.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null,
                                    this, AudioService.class);

                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio34192_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                            }
                            Intent serviceIntent = Audio34192_PlaylistManager.createLoadIntent(this, "Audio34192_playlist.json");
                            // Each PendingIntent gets its own request code from RequestCodes.next.
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            serviceIntent, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getString(R.string.Audio34192_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio34192");
                            } else {
                                // A null PendingIntent means the play request could not be built,
                                // so the user is told instead.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Group 19 deletes the cached file, directly or through a DELETE
                                // intent when the cache service is unbound.
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Group 13 cancels a download only through a bound cache service.
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case 14:
                    playTrack(itemId);
                    getEventName();
                    getString(R.string.Audio34192_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio34192");
                    break;

                case 15:
                    playTrack(itemId);
                    getEventName();
                    getString(R.string.Audio34192_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio34192");
                    break;

                case 16:
                    if (audioService != null && (playlist != null)) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // Groups 16 and 17 pause or stop only when the chosen row is the service's
                        // current track on this playlist; for any other row nothing is sent.
                        if ((samePlaylist && playlist.isCurrentIndex(itemId))) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && (playlist != null)) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if ((samePlaylist && playlist.isCurrentIndex(itemId))) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && (playlist != null)) {
                        boolean changed = false;
                        // Group 18 rewinds: the current track seeks to 0 and its saved progress is
                        // reset; another track only has its saved progress reset, which needs the
                        // cache service. The list redraws only when something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored for onPrepareDialog, which starts the fetch when
                            // dialog 3 is shown.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String trackText;

                                trackText = describeItem(audioItem);
                                // describeItem wraps its text in the listening_to string, so this
                                // fallback applies only when that result is empty.
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to,
                                            TrackLabels.getLabel(this, currentIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;

                case 1:
                    if (ringtoneEnabled) {
                        // Setting a sound is a two-step chain: first the system write-settings
                        // grant, continued in onActivityResult, then the storage permission; when
                        // settings are already writable, the chain starts at the storage step.
                        if (!canWriteSettings()) {
                            requestWriteSettings(1, itemId);
                        } else {
                            requestStoragePermission(1, itemId);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(2, itemId);
                        } else {
                            requestStoragePermission(2, itemId);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(3, itemId);
                        } else {
                            requestStoragePermission(3, itemId);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * When storage is already granted, the sound is set at once and the pending values are
     * cleared. Otherwise the request code equals the sound group, so onRequestPermissionsResult
     * can map 1, 2 or 3 back to a sound type; a rationale dialog may come first.
     */
    private void requestStoragePermission(int soundType, int itemId) {
        pendingGroup = soundType;
        pendingItemId = itemId;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        // Only OK requests the permission; cancel, any other button and dismissing
                        // the dialog all drop the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio34192.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroup);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGroup = -1;
                                pendingItemId = -1;
                                break;

                            default:
                                pendingGroup = -1;
                                pendingItemId = -1;
                                break;
                        }

                    }

                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingItemId = -1;
                    }

                };

                showPermissionRationale(getString(R.string.file_save_permission_request),
                        listener, cancelListener);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);

            }
        } else {
            switch (soundType) {
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingGroup = -1;
            pendingItemId = -1;
        }
    }

    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The granted sound is applied to pendingItemId; the pending values are cleared after
        // every result, including a denial and request codes handled by the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingGroup = -1;
        pendingItemId = -1;
    }

    private void requestWriteSettings(int soundType, int itemId) {
        pendingGroup = soundType;
        pendingItemId = itemId;

        // OK opens the system screen for this package's write-settings grant with request code 50,
        // and onActivityResult continues from there.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent;

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingGroup = -1;
                        pendingItemId = -1;
                        break;

                    default:
                        pendingGroup = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingGroup = -1;
                pendingItemId = -1;
            }
        };

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no separate grant, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Called with live-stream metadata. It clears the fetch state, then on the UI thread closes
     * the progress dialog, fills the fields and shows dialog 2. For example, item "Radio" with
     * song "Song" gives "Radio", two line separators, then "Song".
     */
    void loadTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // Comparing by reference to ShoutcastMetadata.empty() treats that returned
                    // object as no metadata, as does null.
                    if ((metadata != null) && (metadata != ShoutcastMetadata.empty())) {
                        String LS = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackTitle = item.title + LS + LS + metadata.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // The summary lists online status, current and unique listeners, peak,
                        // maximum and bitrate, one per line, with no separator after the last.
                        trackShoutcast = "";
                        trackShoutcast +=
                                getString(metadata.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + LS;
                        trackShoutcast += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + LS;
                        trackShoutcast += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + LS;
                        trackShoutcast += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + LS;
                        trackShoutcast += getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for streams.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    if (isNewHtml(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private boolean isNewHtml(final String uri) {
        // A null URI never counts as new; while lastBadHtml is null, any non-null URI does.
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {
            case 2:
                // Managed dialogs are created once per id and then reused, so this view stays the
                // one that onPrepareDialog fills and onSaveInstanceState reads.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the spinner cancels the fetch and removes dialog 3, so the next
                // request builds a new one; with no task running, it is only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface progressDialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        View line;

        // Each section (artist, album, year, stream summary, description) shows its heading,
        // divider and text only when its value is non-empty, and is hidden otherwise; the title
        // always shows, falling back to the track_has_no_title text.
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                View view;

                TextView valueView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (valueView != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        valueView.setText(trackTitle);
                    } else {
                        valueView.setText(getString(R.string.track_has_no_title));
                    }
                }

                view = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackDescription);
                        valueView.setVisibility(View.VISIBLE);
                    } else {
                        // Both description branches can return here, so the scroll restore below
                        // runs only when a description is shown in a found view.
                        return;
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                    return;
                }

                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The scroll is posted to run later on the UI thread, after the text set above
                    // has been applied.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams whose URI is new are fetched by MetadataFetchTask; a stream equal
                // to lastBadHtml goes straight to loadTrackInfo with the empty metadata, which
                // shows only the item's title and description.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;

                        TrackInfoLoader.ResultListener listener = new Audio34192TrackDownloadListener(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;

                        fetchTask.execute(new String[] {item.uri});
                        return;
                    }
                    loadTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }

                trackInfoItem = item;
                // Used for non-stream items: on the UI thread it closes the spinner, copies the
                // tag fields, falls back to the item title when the tag has none, and shows dialog
                // 2; a null result shows only the item's title and description.
                MetadataCallback listener = new MetadataCallback() {
                    @Override
                    public final void onMetadata(final TrackMetadata info) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    if (info != null) {
                                        trackTitle = info.title;
                                        trackArtist = info.artist;
                                        trackAlbum = info.album;
                                        trackYear = info.year;
                                        trackShoutcast = "";
                                        trackDescription = item.description;

                                        if ((trackTitle == null) || (trackTitle.length() == 0)) {
                                            trackTitle = item.title;
                                        }
                                    } else {
                                        trackTitle = item.title;
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = item.description;
                                    }
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String path = item.uri;
                        // A playlist folder prefixes the asset path; for example, folder "audio"
                        // and uri "a.mp3" give "audio/a.mp3", while a null or empty folder leaves
                        // the uri unchanged.
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }

                        // openFd throws IOException when the asset is missing or stored
                        // compressed. The catch below then closes the progress dialog and shows the
                        // item's own title and description.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio34192TrackInfoErrorTask(this, item));
                        }
                        return;
                    }
                }
                // Anything that is neither a stream nor an asset is read remotely from its URI.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // No item to fetch: the failure task is posted and the case is recorded.
            if (handler != null) {
                handler.post(new Audio34192TrackInfoFailedTask(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onActivityResult(final int request, final int result, final Intent data) {
        // Returning from the write-settings screen continues to the storage step only if the grant
        // was given and a request is still pending; otherwise the pending values are dropped.
        if (request == 50) {
            if (canWriteSettings()) {
                if ((pendingGroup != -1) && (pendingItemId != -1)) {
                    requestStoragePermission(pendingGroup, pendingItemId);
                }
            } else {
                pendingGroup = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(request, result, data);
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a phone type of NONE returns
        // false.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setAsSound(int trackIndex, int type) {
        // The checks run in order: storage mounted, playlist present, index valid, not a live
        // stream, and, for ringtones, telephony present; only then is SetRingtoneService started
        // with the item, its folder and the sound type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * For example, title "Genesis 1", album "Genesis", no artist and year "2001" give "Genesis 1
     * (Genesis, 2001)"; a remote item then gets a space and its URI, and an item without a title
     * falls back to its URI. The result is always wrapped in the listening_to string, even for a
     * null item.
     */
    private String describeItem(AudioItem item) {
        String trackText = "";

        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                trackText = trackTitle;

                String albumTitle = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbumTitle = (albumTitle != null) && (albumTitle.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbumTitle || hasArtist || hasYear) {
                    trackText += " (";

                    if (hasAlbumTitle) {
                        trackText += albumTitle;
                        if (hasArtist) {
                            trackText += ", " + artist;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackText += artist;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }

                    trackText += ")";
                }

                if (item.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id;

            id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Play starts the playlist's current index, or 0 without a playlist; unlike
                    // playTrack, it does not turn off auto-resume.
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio34192_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio34192");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, previous and next are sent to the service;
                // otherwise only the local current index moves and the list redraws, and nothing
                // plays.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        // Update the adapter.
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        // Update the adapter.
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and each change is confirmed
                // with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
        // Expanding the refresh item shows its action view as the spinner; without the item, the
        // request is stored in startProgressWhenReady instead.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // Cleared even when there is no item, so a stopped refresh is not restarted when the menu
        // is built later.
        startProgressWhenReady = false;
    }

    private void updateControls() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // With a track loaded, the range is the track duration and the poller starts while
                // playing; the title is replaced only when the title view is uncached, no text was
                // set, or it shows the no_track string, so an error message or other set text is
                // kept.
                if (audioService.hasTrack()) {
                    int time;
                    seekBar.setMax(audioService.getDuration());
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    time = audioService.getCurrentPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    time = audioService.getDuration();
                    if (time != -1) {
                        setTotalTime(TimeFormatter.format(time));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Called when the user moves the play head.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only seek when the user drags the play head
                                // and this playlist is playing.
                                if (fromUser && (audioService != null)) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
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
            } else {
                // Without the service on this playlist, the controls reset to the no-track state
                // and the list redraws so no row stays marked as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager reads the named file if it is younger than maxAgeMillis; PlaylistManagerReceiver
     * takes the result as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34192.PlaylistManager.action.LOAD", null,
                this, Audio34192_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34192_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist( ) {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34192.PlaylistManager.action.SAVE", null,
                this, Audio34192_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34192_playlist.json");
        // The intent carries only the file name, so the playlist to save is handed over through
        // the manager's static slot first.
        Audio34192_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers assign the field before calling, so playlist and newPlaylist are
                // the same object here. A service playlist that matches it is only handed over;
                // one that is not the same playlist returns early and keeps its own list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept while its item still agrees with the
                    // service's current item; otherwise the item is searched in the new list,
                    // first by item and then by URI. For example, a track that moved from 4 to 5
                    // after a refresh is found at 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes over the service's playback state, so the list shows the
                // same play or pause state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this playlist; a true argument while another
        // playlist plays still shows play.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE only recolours the current icon with the primary colour; the other cases
                // reset the icon and use the secondary colour.
                case SHUFFLE:
                    view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                // Both repeating modes use the primary colour with their own icons; OFF and
                // unknown modes use the secondary colour.
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(final String message) {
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

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        statusText = text;
        // The view is looked up lazily and cached; statusText is updated even when the view cannot
        // be found, so the text is still saved in onSaveInstanceState.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void resetTimeBlink() {
        // Does nothing until setCurrentTime has cached the time view, since the blink only acts on
        // that view.
        if ((blinkHelper != null) && (currentTimeView != null)) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Background pass that reconciles each track's cache entry with files on disk and with the
     * service's playback; a true result redraws the list on the UI thread.
     */
    final class CacheStatusTask extends AsyncTask<Object, Object, Boolean> {
        Audio34192 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean dirty) {
            // A cancelled scan is discarded even if it changed entries.
            if (!isCancelled() && dirty) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected Boolean doInBackground(Object... dummy) {
            int size;
            AudioItem item;
            AudioItem serviceItem;
            boolean sameTrack;
            boolean sameAsPlaylist;
            CacheItem cacheItem;
            boolean dirty = false;
            boolean pathOkay;
            String cacheKey;
            boolean useCache = false;
            boolean autoDownload = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                useCache = CacheSettings.isCacheEnabled();
                autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    sameAsPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing, so no item
                    // counts as the current track.
                    serviceItem = (sameAsPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            cacheKey = item.uri;
                            sameTrack = item.isSameAs(serviceItem);
                            // A cached entry whose file is gone, whose name is empty, or with
                            // caching disabled is marked as not cached. A DOWNLOADED entry becomes
                            // cached when its file exists and returns to NONE otherwise.
                            if (activity.cacheService.hasEntry(cacheKey)) {
                                cacheItem = activity.cacheService.getItem(cacheKey);
                                if (cacheItem.cached) {
                                    pathOkay = useCache && (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.cacheService.getPath(cacheKey)).exists();
                                    if (!pathOkay) {
                                        activity.cacheService.setInCache(cacheKey, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    pathOkay = useCache && (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.cacheService.getPath(cacheKey)).exists();
                                    if (pathOkay) {
                                        activity.cacheService.setInCache(cacheKey, true);
                                    } else {
                                        activity.cacheService.setState(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED entries start downloading here;
                                // PLAYING or STREAMING entries that are not the service's current
                                // track on this playlist become STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!sameAsPlaylist || !sameTrack) {
                                        activity.cacheService.setState(cacheKey, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // The current track's state is rewritten, and the list marked for a
                            // redraw, on every scan while playing or paused, even when unchanged.
                            if (sameAsPlaylist && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(cacheKey, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(cacheKey, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(cacheKey, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a bound audio service, only the file checks run; no playback states
                    // are changed.
                    size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            cacheKey = item.uri;
                            if (activity.cacheService.hasEntry(cacheKey)) {
                                cacheItem = activity.cacheService.getItem(cacheKey);
                                if (cacheItem.cached) {
                                    pathOkay = useCache && (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.cacheService.getPath(cacheKey)).exists();
                                    if (!pathOkay) {
                                        activity.cacheService.setInCache(cacheKey, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    pathOkay = useCache && (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.cacheService.getPath(cacheKey)).exists();
                                    if (pathOkay) {
                                        activity.cacheService.setInCache(cacheKey, true);
                                    } else {
                                        activity.cacheService.setState(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return dirty;
        }
    }
}
