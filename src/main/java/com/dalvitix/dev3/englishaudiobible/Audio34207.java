/*
 * Shows one audio playlist as a scrolling list with transport controls, and plays it by sending
 * intents to a bound AudioService while downloads go through a bound AudioCacheService. The
 * playlist is either built in place from resource arrays or, when it is expandable, loaded,
 * expanded and saved in the background by Audio34207_PlaylistManager, which answers with local
 * broadcasts. onStart binds both services and registers three broadcast receivers, and onStop
 * saves the playlist, unbinds and unregisters them, so between those calls the playback UI is
 * refreshed mainly by service connection callbacks and broadcasts. Shuffle and repeat modes
 * persist in a named preferences file and are copied into both the activity's playlist and the
 * service's playlist. A long press on a track offers playback, cache, share and track info
 * actions, and setting the audio as a ringtone, notification or alarm sound after a write-settings
 * and storage permission chain.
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
 * The activity is its own click listener for the control buttons and its own track click, track
 * menu and context item callback for PlaylistAdapter and ContextMenuHelper, so all user input ends
 * up in the methods of this class.
 */
public class Audio34207 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener,
        ContextMenuHelper.ContextItemCallback {

    /**
     * Keeps the controls in step with AudioService broadcasts, but only while the service holds a
     * playlist that isSameAs this activity's one, so broadcasts about another screen's playlist
     * leave this UI alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            boolean pingThisActivity = isPlayingThisPlaylist();

            if (!pingThisActivity) {
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
                // IllegalArgumentException on an unknown name and NullPointerException when the
                // extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Stopped:
                        // seekBar is set to null in onStop and looked up again by
                        // refreshPlaybackUi, so a Stopped broadcast that arrives before the first
                        // refresh looks the view up here itself.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);

                        showTitle();

                        // On stop the title is blanked, unless it already shows the no-track text,
                        // which is left on screen.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;

                    case Preparing:
                        // While the track prepares, the title is taken from the service and the
                        // toggle shows pause, because updatePlayPauseButtons(true) finds the
                        // service on this playlist.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTitle();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

                    case Playing:
                        isPlaybackUiEnabled();
                        // refreshPlaybackUi reads the duration and position again and, since the
                        // service is now playing, schedules progressUpdater to advance the seek
                        // bar every second.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showTitle();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // On pause the blinker makes the elapsed time flash; showTitle, called on
                        // the other states, stops it and leaves the time visible.
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                }

                // Every state change rebinds all rows, so anything the adapter draws from the
                // playback state is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {

                    // The position extra feeds both the seek bar and the elapsed time text; a
                    // missing extra reads as 0, shown as 0:00.
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormatter.format(seekPosition));
                }
                else {
                    isDebugLogging();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String newStatusText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");

                // a blank text shows "no track"; while stopped, a shown title is cleared instead of replaced
                if (newStatusText != null && newStatusText.length() != 0) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        newStatusText = "";
                    }
                }
                else {
                    newStatusText = getString(R.string.no_track);
                }

                setTrackTitle(newStatusText);
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message leaves
                // the title as it was.
                String error = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            isCacheSyncEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the background results of Audio34207_PlaylistManager: a loaded or expanded playlist
     * replaces the activity's one, a failed load starts an expansion instead, and the end of an
     * expansion, good or failed, stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev3.englishaudiobible.Audio34207.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // preservePosition ends up true only when the service is bound and either has no
                // playlist or holds one that isSameAs the current playlist; for example a service
                // playing another screen's playlist gives false, and the service's list is then
                // not replaced by the setPlaylist call below.
                boolean preservePosition = true;

                if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
                    preservePosition = false;
                }

                // The modes are read before the swap, from preferences when these are available,
                // so the loaded playlist takes the user's current shuffle and repeat choices
                // instead of the ones stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist myPlaylist = Audio34207_PlaylistManager.getCurrentPlaylist();

                if (myPlaylist != null) {
                    playlist = myPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // By this point playlist is already the loaded instance, so
                    // syncServicePlaylist carries the service's current track and state into it
                    // before the list and icons are redrawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // After a load the playlist, now with the current modes, is handed back to the
                    // manager and saved to the same JSON file.
                    savePlaylist();

                    // preservePosition is true only with a bound service, so audioService is
                    // non-null inside this branch.
                    if (preservePosition) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isPlaybackUiEnabled();
                    refreshPlaybackUi();
                    isDebugLogging();

                    // A reload rebuilds the list, so the paused blink is started again if the
                    // service is paused on this playlist.
                    if ((audioService != null) && (isPlayingThisPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }

                    isCacheSyncEnabled();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio34207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved copy could be loaded, the playlist is built from scratch by asking
                // the manager to expand it.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio34207.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled as PLAYLIST_LOADED, except that nothing is saved here (the expand
                // request already asks the manager to save) and the spinner stops whether or not a
                // playlist came back.
                boolean preservePosition = true;

                if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
                    preservePosition = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist myPlaylist = Audio34207_PlaylistManager.getCurrentPlaylist();

                if (myPlaylist != null) {
                    playlist = myPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (preservePosition) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isCacheSyncEnabled();
                }

                stopRefreshSpinner();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio34207.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio34207.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant, and valueOf throws on an
                // unknown name; of the error kinds only a failed expansion changes the UI, by
                // stopping the spinner.
                String pString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (pString != null) {
                    PlaylistStatus pStatus = PlaylistStatus.valueOf(pString);
                    switch (pStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Request code for the system write-settings screen, matched again in onActivityResult to
     * continue the ringtone chain.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * These three codes both select the sound type for setAsRingtone and serve as the permission
     * request codes; pendingPermissionRequest carries one of them across the dialogs, the settings
     * screen and the permission callback.
     */
    private static final int STORAGE_PERMISSION_FOR_RINGTONE = 1;
    private static final int STORAGE_PERMISSION_FOR_NOTIFICATION = 2;
    private static final int STORAGE_PERMISSION_FOR_ALARM = 3;

    // dialog ids
    private static final int DIALOG_USER_MESSAGE = 2;
    /**
     * DIALOG_TRACK_INFO is the progress dialog whose onPrepareDialog starts the info fetch; the
     * finished info is shown in DIALOG_USER_MESSAGE.
     */
    private static final int DIALOG_TRACK_INFO = 3;

    // context menu groups
    private static final int AUDIO_GROUP_RINGTONE = 1;
    /**
     * In the track context menu the group id picks the action in onContextItemSelected, while the
     * item id carries the track index.
     */
    private static final int AUDIO_GROUP_NOTIFICATION = 2;
    private static final int AUDIO_GROUP_ALARM = 3;
    private static final int AUDIO_GROUP_SHARE = 4;
    private static final int AUDIO_GROUP_TRACK_INFO = 6;
    private static final int AUDIO_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int AUDIO_GROUP_DOWNLOAD = 12;
    private static final int AUDIO_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int AUDIO_GROUP_PLAY = 14;
    private static final int AUDIO_GROUP_PLAY_NOW = 15;
    private static final int AUDIO_GROUP_PAUSE = 16;
    private static final int AUDIO_GROUP_STOP = 17;
    private static final int AUDIO_GROUP_RESTART = 18;
    private static final int AUDIO_GROUP_DELETE = 19;

    private static boolean firstLaunch = true;

    /**
     * -1 in both fields means no permission request is in flight; otherwise they hold the request
     * code and the track index until the chain finishes or is cancelled, and every end of the
     * chain resets them to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionResult = -1;

    /**
     * Replaced in every onStart by the default play mode read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Mirrors the last text passed to setTrackTitle; comparisons with the no-track string decide
     * whether a title may be replaced or cleared, and the value survives recreation through the
     * instance state.
     */
    private String statusText;

    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the toast already shown.
     */
    private Toast toast = null;
    private int backgroundColor;
    /**
     * These initial values are replaced in onCreate by applyThemeColors; primaryColor tints active
     * controls and secondaryColor tints the shuffle and repeat icons when those modes are off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * These flags gate both the context menu items and their handlers; with the values as written,
     * the track menu offers share but none of the three sound options.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Static, so one helper is shared by every instance of this activity; isHelperEnabled asks it
     * with the argument "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * View references are filled lazily by the setters below and stay null when the layout lacks
     * the view; onStop drops trackTitleView and seekBar so they are looked up again after a
     * restart.
     */
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when neither is set, and onStop unbinds when either is, so a
     * bind still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound = false;

    /**
     * Once AudioService is connected, this callback refreshes the controls, reconciles the
     * activity's playlist with the service's one, runs any pending auto-play and redraws the mode
     * icons.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            // serviceRef.get() can yield null, which is why every step after this checks
            // audioService before using it.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            isDebugLogging();

            if ((audioService != null) && (isPlayingThisPlaylist())) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // Three cases: a service without a playlist adopts this one; a service holding an
            // equivalent playlist (isSameAs) keeps its own instance and the activity adopts it; a
            // service busy with a different playlist is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();

                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(isCacheSyncEnabled());
                }
                else if (playlist.isSameAs(serviceList)) {
                    // From here the activity and the service share one Playlist object, so the
                    // current index, modes and order changed through either are seen by both.
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(isCacheSyncEnabled());
                    isCacheSyncEnabled();

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                isCacheSyncEnabled();

                // The AutoPlayTrack extra starts that track only when the service is stopped, or
                // paused on a different playlist, so a track already playing from this list is not
                // restarted; the request is cleared either way so it runs at most once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // With no explicit track, a pending auto-play starts from the first track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value, so code that checks
            // audioService alone still calls into it after a disconnect.
            serviceBound = false;
        }
    };

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted through
     * it, such as those from showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; -1 means no display was available.
     */
    private int lastRotation = -1;
    /**
     * Index of a track to start once the service and playlist are ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Each tick flips the elapsed-time view between visible and invisible, with titleBlinkVisible
     * holding the state to apply next; the blinker is started when playback pauses and stopped by
     * showTitle and onDestroy.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (titleBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private boolean titleBlinkVisible = false;
    /**
     * Polls the service for the position and shows it; a position of -1 shows 0:00. It reposts
     * itself one second later through the seek bar while the service is playing, so the chain ends
     * on its own once playback stops, and refreshPlaybackUi starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isDebugLogging();
            }
        }
    };

    /**
     * Set in onCreateOptionsMenu only when the refresh item is kept; startProgressWhenReady
     * records a spinner request made before that item existed, so it can be honoured once the menu
     * is built.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;

    /**
     * Passed to TrackLabels.getLabel when share text comes out empty; the local of the same name
     * in onContextItemSelected hides it, which is why that method writes this.trackIndex.
     */
    int trackIndex = -1;

    /**
     * needRefresh decides whether the refresh item stays in the options menu, and
     * playlistExpandable whether the playlist goes through the manager; both survive recreation
     * through the instance state.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;

    // track info dialog
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; a restored non-null value makes onCreate ignore the
     * launch intent, and the field is cleared when showTrackInfo runs or the fetch is cancelled or
     * fails.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * A track uri equal to this value skips the live metadata fetch in onPrepareDialog; volatile,
     * so a read on any thread sees the latest write.
     */
    volatile String lastBadUrl;

    // playlist
    private Playlist playlist;

    private static String getEventKey() {
        // Lower-cases the activity type to build the key "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final String[] getActivityClasses() {
        // The target activity classes come from the activity_000_classes string array resource.
        String gotoClasses[] = this.getResources().getStringArray(R.array.activity_000_classes);
        return gotoClasses;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final boolean isHelperEnabled() {
        // Delegates to the shared static helper with the argument "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio34207_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean isRootActivity() {
        // This screen is reported as not being the app's root activity.
        return false;
    }

    /**
     * Initial startup
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and list, restores the track info and menu state, then gets the
        // playlist, either by waiting for a manager already at work, by asking the manager to
        // load, or by building it in place, and finally applies the theme colours.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio34207_activity_title);

        // The controls are inflated from a ViewStub; an inflated id of View.NO_ID lets the
        // inflated root keep the id it has in its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control button routes to onClick, which tells them apart by view id; a missing
        // button is skipped.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Changes to the adapter's contents do not change the RecyclerView's own size, so it can
        // skip a full layout when items change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // set when the track info dialog is being restored
        boolean ignoreIntent = false;

        // With saved state, the track info dialog texts and flags come back; ignoreIntent becomes
        // true when a track info dialog was open or its fetch was pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            ignoreIntent = showingTrackInfo;

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                ignoreIntent = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is pushed to the view now; a null value keeps the layout's own text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These flags bring back the refresh spinner request and the refresh menu item after
            // recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; a track set here is played later by onServiceConnected
            // or refreshPlaylistList, whichever finds both service and playlist ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is already loading or expanding, no new request is sent and the playlist
        // arrives through PlaylistManagerReceiver.
        if (!Audio34207_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist needs the manager is decided from the track types and files
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio34207_track_types, R.array.Audio34207_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                if (!showingTrackInfo && !ignoreIntent) {
                    // A saved copy is accepted up to 86,400,000 ms (one day) old; when a track
                    // info dialog is being restored, a maximum age of 0 is passed instead.
                    loadPlaylist(86400000L);
                }
                else {
                    loadPlaylist(0);
                }
            }
            else {
                // No refresh button, no saved playlists.
                // Always build a new one from the local asset arrays.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                // input
                playlistExpander.path = "Audio34207/playlist_254216_214224_34207";
                // addTracks returns the expander to keep building on, so the result is assigned
                // back to the same variable.
                playlistExpander = playlistExpander.addTracks(this, R.array.Audio34207_track_files, R.array.Audio34207_track_titles, R.array.Audio34207_track_descriptions, R.array.Audio34207_track_types);

                // output
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                // The id is this activity's class name; it travels with the playlist to the
                // service and is sent back as PLAYLIST_ID by the download-and-play action.
                playlistExpander.id = this.getClass().getName();
                playlist = playlistExpander.build();

                // Creates or updates the adapter, starts the cache scan and runs any pending
                // auto-play.
                refreshPlaylistList();
            }
        }
        else {
            // The playlist is expanding or loading. We need to sit tight until we get the broadcast.
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation the saved flags already hold these
                // values.
                needRefresh = Playlist.isExpandable(this, R.array.Audio34207_track_types, R.array.Audio34207_track_files);
                playlistExpandable = needRefresh;
            }

            // The spinner is only shown for an expansion; a plain load runs without it.
            if (Audio34207_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // grab the rotation value
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();

        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyThemeColors take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A colour of -1 means use the toolbar theme's text colour as primary; the secondary colour is
     * derived from the primary by ThemeUtils.getInactiveColor, and both are then applied as tints
     * to each control found in the layout.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeAttrid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttrid != 0) {

                Context colorResid = ThemeUtils.getThemedContext(this, themeAttrid);
                primaryColor = ThemeUtils.getTextColor(colorResid);
            }
        }
        else {
            primaryColor = color;
        }

        // The secondary colour starts equal to the primary one and stays so when the toolbar theme
        // has no themed context.
        secondaryColor = primaryColor;

        int themeAttrid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttrid != 0) {

            Context colorResid = ThemeUtils.getThemedContext(this, themeAttrid);
            secondaryColor = ThemeUtils.getInactiveColor(colorResid, primaryColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }

        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyColors(int bgColor, int fgColor) {
        // A background of -1 leaves the controls' background unchanged, while the foreground goes
        // on to applyThemeColors, where -1 again means the theme colour.
        if (bgColor != -1) {
            backgroundColor = bgColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(backgroundColor);
            }
        }

        applyThemeColors(fgColor);
    }

    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    protected void onStart() {
        // Binds AudioService unless a bind is done or under way, starts and binds the cache
        // service, registers the three receivers and draws the controls from whatever service
        // state is known.
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // bind to the audio service
        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService so a second onStart or playTrack during the bind
            // does not bind again.
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);

        // Each receiver is created and registered only when null, and onStop unregisters and nulls
        // it, so every start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio34207.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34207.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34207.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If the service is not connected yet this draws the disabled no-track state, and
        // onServiceConnected refreshes again once the service arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        // On return to the screen an expandable playlist is renewed from the manager's last
        // status: EXPANDED starts a new expansion and SAVED reloads the saved copy with a one-day
        // maximum age.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio34207_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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

        // Saves the list scroll position and the current track each time the screen is left.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    protected void onStop() {
        // Saves the playlist, unless the manager is already saving or expanding, then cancels the
        // cache scan, releases both services and receivers, forgets the cached views and stops the
        // spinner.
        super.onStop();

        if ((playlistExpandable) && (!Audio34207_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        // The scan holds a reference to this activity and uses the cache service, so it is
        // cancelled before that service is unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache service is bound in every onStart, so it is unbound in every onStop.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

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

        // Forgetting these views makes setTrackTitle and refreshPlaybackUi look them up again
        // after a restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Cancels the info fetch and stops the blinker so neither acts on the activity after it is
        // destroyed.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes every key onCreate reads back; the track info scroll offset is written only while
        // the dialog shows and its view exists, otherwise onCreate falls back to the default of 0.
        super.onSaveInstanceState(outState);

        // A pending track is saved as a Parcelable so its info fetch can start again after
        // recreation.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        // persist track info dialog state
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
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
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds an empty playlist shell with the path, modes and id, and gives it to the manager as
     * its current playlist; the manager then fills it from the resource array ids in the intent,
     * saves it to the JSON file and answers with PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34207.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio34207_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        // input
        playlistExpander.path = "Audio34207/playlist_254216_214224_34207";

        // output
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = this.getClass().getName();

        Audio34207_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio34207_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio34207_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio34207_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio34207_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34207_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Installs the adapter on the first call and swaps the playlist into it on later ones, then
     * starts the cache scan, restores the scroll position saved by savePlaylistState and, with a
     * bound service, runs any pending auto-play.
     */
    private void refreshPlaylistList() {
        if (recyclerView == null) {
            return;
        }

        // specify an adapter
        if (recyclerView.getAdapter() == null) {
            // register for the list item's click listener
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio34207));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs only when the cache service is bound; otherwise the scan starts later from
        // cacheServiceConnection.
        startPlaylistCacheTask();

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The saved first visible row, 0 when nothing was saved yet.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // The same rule as in onServiceConnected: play only when the service is stopped, or
            // paused on another playlist; either auto-play request is then cleared so it runs at
            // most once.
            if (autoPlayTrack >= 0) {
                boolean match = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !match)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean match = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !match)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onTrackClicked(int index) {
        // A negative index, such as RecyclerView.NO_POSITION (-1), means no row and is ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        String key = getEventKey();
        String activityTitle = getString(R.string.Audio34207_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio34207");
    }

    /**
     * The playlist's current index is set even when nothing can play; the service receives the
     * whole playlist plus a play intent with the track index, and only when the adapter has an
     * item at that index and a service instance is known.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
            startService(intent);

            // The title view is looked up again on the next setTrackTitle.
            trackTitleView = null;

            // audioService stays set after onServiceDisconnected, so serviceBound can be false
            // here; the play intent is then also used to bind again, and the UI refresh waits for
            // the new connection.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * Background pass over the playlist that brings each track's cache entry in line with the
     * files on disk and, with a bound service, with what is playing; it returns whether any entry
     * changed, and the list is then redrawn on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Audio34207 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {

            // doInBackground returns a Boolean on every path, so this cast always holds.
            boolean refresh = ((Boolean)result).booleanValue();

            if ((!isCancelled()) && (refresh)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] p) {
            Playlist currentPlaylist = activity.playlist;
            boolean refresh = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {

                // keepCache says whether cached files should be kept at all; asap says whether
                // queued downloads should start right away.
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean asap = CacheSettings.isAutoDownloadEnabled();

                // With the service bound, the track the service is playing on this playlist gets
                // its PLAYING, STREAMING or PAUSED state, and PLAYING or STREAMING states left on
                // any other track are reset to STOPPED.
                if (activity.audioService != null) {
                    boolean match = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Only when the service plays this playlist does its current item count;
                    // otherwise an empty item is used as nowPlaying.
                    AudioItem nowPlaying = match ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int end = activity.playlist.size();
                    for (int i = 0; i < end && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String fUri = item.uri;
                        boolean isNowPlaying = item.isSameAs(nowPlaying);

                        if (activity.audioCacheService.hasEntry(fUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fUri);
                            if (cacheItem.cached) {
                                // A cached entry stays cached only while caching is on and its
                                // file exists; for example with caching switched off it is marked
                                // not cached and the list is redrawn.
                                if (!(keepCache && activity.cacheFileExists(fUri))) {
                                    activity.audioCacheService.setInCache(fUri, false);
                                    refresh = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCache && activity.cacheFileExists(fUri)) {
                                    activity.audioCacheService.setInCache(fUri, true);
                                }
                                else {
                                    activity.audioCacheService.setState(fUri, CacheItem.CacheState.NONE);
                                }

                                refresh = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // With auto-download on, a queued entry starts downloading unless the
                            // item is not downloadable or is a live stream.
                            if (asap && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri, false);
                                }
                            }
                            else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!match) || (!isNowPlaying))) {
                                activity.audioCacheService.setState(fUri, CacheItem.CacheState.STOPPED);
                                refresh = true;
                            }
                        }

                        // The current item's state follows the service; when the service is
                        // neither playing nor paused, continue leaves that entry unchanged.
                        if ((match) && (isNowPlaying)) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(fUri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setState(fUri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setState(fUri, CacheItem.CacheState.PAUSED);
                            }
                            refresh = true;
                        }
                    }
                }
                else {
                    // Without a service only the disk checks run, and play states are left as they
                    // are.
                    int end = activity.playlist.size();
                    for (int i = 0; i < end && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String fUri = item.uri;

                        if (activity.audioCacheService.hasEntry(fUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fUri);
                            if (cacheItem.cached) {
                                if (keepCache && activity.cacheFileExists(fUri)) {
                                    continue;
                                }
                                activity.audioCacheService.setInCache(fUri, false);
                            }
                            else {
                                // An entry neither cached nor downloaded needs no disk check and
                                // is skipped.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCache && activity.cacheFileExists(fUri)) {
                                    activity.audioCacheService.setInCache(fUri, true);
                                }
                                else {
                                    activity.audioCacheService.setState(fUri, CacheItem.CacheState.NONE);
                                }
                            }

                            refresh = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return new Boolean(refresh);
        }

    }

    /**
     * At most one scan runs at a time; starting a new one cancels the one before.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // Scans need the cache service, so nothing starts until it is bound; the new task gets the
        // activity before execute.
        if (audioCacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }
    /**
     * When the cache service connects it switches to the shared cache file, merges the entries
     * stored for this activity and starts the cache scan.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            // The shared file is selected before the merge so the activity's entries are merged
            // into it.
            audioCacheService.selectCache("audio_cache.dat");

            // Activity-specific cached items identified by the activity file name.
            audioCacheService.loadForMerge("Audio34207_cache.dat");
            startPlaylistCacheTask();
            isCacheSyncEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and the listener; audioCacheService keeps its last value.
            cacheServiceBound = false;

            cacheListener = null;
            isCacheSyncEnabled();
        }
    };
    private TrackInfoLoader cacheListener;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Audio34207.PlaylistManagerReceiver playlistManagerReceiver;

    // service access
    private AudioService audioService;
    /**
     * Set when the cache service connects; where it is null, the download and delete actions send
     * intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;

    /**
     * Every item uses the track index as its item id and a group id naming the action; the header
     * is the track title when the item exists, which also adds the track info item, and
     * PlaylistAdapter adds the cache items, told whether this track is the service's current one.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem currentPlaylistItem = playlist.getItem(index);
                String contextMenuTitle;
                if (currentPlaylistItem != null) {
                    contextMenuTitle = currentPlaylistItem.title;
                    menu.setHeaderTitle(contextMenuTitle);
                    menu.add(AUDIO_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    contextMenuTitle = this.getString(R.string.audio_context_menu_title);
                    menu.setHeaderTitle(contextMenuTitle);
                }

                if (ringtoneEnabled) {
                    // The ringtone item needs a phone radio, as reported by isPhone.
                    if (isPhone()) {
                        menu.add(AUDIO_GROUP_RINGTONE, index, 0, this.getString(R.string.audio_context_menu_ringtone));
                    }
                }

                if (notificationEnabled) {
                    menu.add(AUDIO_GROUP_NOTIFICATION, index, 0, this.getString(R.string.audio_context_menu_notification_sound));
                }

                if (alarmEnabled) {
                    menu.add(AUDIO_GROUP_ALARM, index, 0, this.getString(R.string.audio_context_menu_alarm_sound));
                }

                PlaylistAdapter.addCacheMenuItems(menu, index, currentPlaylistItem, audioCacheService, audioService, isPlayingThisPlaylist() && playlist.isCurrentIndex(index));

                if (shareEnabled) {
                    menu.add(AUDIO_GROUP_SHARE, index, 0, this.getString(R.string.audio_context_menu_share));
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track index; AdapterView.INVALID_POSITION (-1) and groups this switch
        // does not handle go to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != AdapterView.INVALID_POSITION) {

            int group = item.getGroupId();
            switch(group) {
                case AUDIO_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // The chain runs: write-settings permission (API 23 and up), then storage
                        // permission, then setAsRingtone; without write access the settings screen
                        // is requested first and onActivityResult continues the chain.
                        if (canWriteSettings()) {
                            requestStoragePermission(STORAGE_PERMISSION_FOR_RINGTONE, trackIndex);
                        }
                        else {
                            requestWriteSettings(STORAGE_PERMISSION_FOR_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case AUDIO_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(STORAGE_PERMISSION_FOR_NOTIFICATION, trackIndex);
                        }
                        else {
                            requestWriteSettings(STORAGE_PERMISSION_FOR_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case AUDIO_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(STORAGE_PERMISSION_FOR_ALARM, trackIndex);
                        }
                        else {
                            requestWriteSettings(STORAGE_PERMISSION_FOR_ALARM, trackIndex);
                        }
                    }
                    break;
                case AUDIO_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem currentPlaylistItem = playlist.getItem(trackIndex);

                            if (currentPlaylistItem != null) {
                                String shareText = buildShareText(currentPlaylistItem);
                                if (shareText.length() == 0) {
                                    // An empty share text falls back to TrackLabels' label for the
                                    // activity's trackIndex field.
                                    shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, this.trackIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case AUDIO_GROUP_TRACK_INFO:
                    if (this.playlist != null) {
                        AudioItem currentPlaylistItem = playlist.getItem(trackIndex);
                        if (currentPlaylistItem != null) {

                            currentPlaylistItem.type.isLiveStream();

                            // onPrepareDialog reads pendingItem to start the fetch, so it must be
                            // set before showDialog.
                            pendingItem = currentPlaylistItem;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    }
                    break;
                // Downloads the track and hands the cache service a PendingIntent that later
                // starts AudioService's PLAY action with the track index, player type, playlist
                // id, manager action prefix, title and a PendingIntent to reload the playlist from
                // its JSON file.
                case AUDIO_GROUP_DOWNLOAD_AND_PLAY:
                    if (this.playlist != null) {
                        AudioItem currentPlaylistItem = playlist.getItem(trackIndex);
                        if (currentPlaylistItem != null) {
                            if (currentPlaylistItem.isDownloadable()) {
                                if (!currentPlaylistItem.type.isLiveStream()) {

                                    final int fTrackIndex = trackIndex;

                                    // Separate request codes keep each PendingIntent from matching
                                    // an earlier one with an equal intent, whose extras would then
                                    // be used instead.
                                    int playRequestId = RequestCodes.next();
                                    Playlist requestPlaylist = this.playlist;
                                    final String fTitle = currentPlaylistItem.title;

                                    Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", fTrackIndex);
                                    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                                    if (requestPlaylist != null) {
                                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", requestPlaylist.id);
                                    }
                                    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio34207_PlaylistManager.getActionPrefix());
                                    if ((fTitle != null) && (!fTitle.isEmpty())) {
                                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", fTitle);
                                    }
                                    Intent loadIntent = Audio34207_PlaylistManager.createLoadIntent(this, "Audio34207_playlist.json");
                                    // FLAG_IMMUTABLE keeps the receiver of the PendingIntent from
                                    // changing its extras.
                                    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                                    PendingIntent autoPlayIntent = PendingIntent.getService(this, playRequestId, playIntent, PendingIntent.FLAG_IMMUTABLE);

                                    if (autoPlayIntent != null) {
                                        // With the cache service bound it is called directly;
                                        // otherwise the same uri and PendingIntent go to it in a
                                        // DOWNLOAD intent.
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(currentPlaylistItem.uri, false, true, autoPlayIntent);
                                        }
                                        else {
                                            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", currentPlaylistItem.uri);
                                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                            startService(intent);
                                        }

                                        String key = getEventKey();
                                        String activityTitle = getString(R.string.Audio34207_activity_title);
                                        Analytics.trackEvent("Audio", "Play", "Audio34207");
                                    }
                                    else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                case AUDIO_GROUP_DOWNLOAD:
                    if (this.playlist != null) {
                        AudioItem currentPlaylistItem = playlist.getItem(trackIndex);
                        if (currentPlaylistItem != null) {
                            if ((currentPlaylistItem.isDownloadable()) && (!currentPlaylistItem.type.isLiveStream())) {

                                // A plain download asks for no auto-play, by a direct call when
                                // the service is bound or by intent otherwise.
                                if (audioCacheService != null) {
                                    audioCacheService.download(currentPlaylistItem.uri, false);
                                }
                                else {
                                    Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", currentPlaylistItem.uri);
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case AUDIO_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it the item does nothing.
                    if ((this.playlist != null) && (audioCacheService != null)) {
                        AudioItem currentPlaylistItem = playlist.getItem(trackIndex);
                        if (currentPlaylistItem != null) {
                            audioCacheService.cancelDownload(currentPlaylistItem.uri);
                        }
                    }
                    break;
                case AUDIO_GROUP_PLAY: {
                    playTrack(trackIndex);

                    String key = getEventKey();
                    String activityTitle = getString(R.string.Audio34207_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio34207");
                    break;
                }
                case AUDIO_GROUP_PLAY_NOW: {
                    playTrack(trackIndex);

                    String key = getEventKey();
                    String activityTitle = getString(R.string.Audio34207_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio34207");
                    break;
                }
                case AUDIO_GROUP_PAUSE:
                    // Pause and stop act only when this track is the service's current track on
                    // the same playlist, so a menu on another row cannot stop unrelated playback.
                    if ((audioService != null) && (this.playlist != null)) {
                        if ((this.playlist.isSameAs(audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex))) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case AUDIO_GROUP_STOP:
                    if ((audioService != null) && (this.playlist != null)) {
                        if ((this.playlist.isSameAs(audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex))) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case AUDIO_GROUP_RESTART:
                    if ((audioService != null) && (this.playlist != null)) {
                        boolean shouldNotify = false;

                        // On the current track, restart seeks to 0 and clears the saved progress;
                        // on any other track only the saved progress is cleared; either change
                        // redraws the list.
                        if ((this.playlist.isSameAs(audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex))) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                            }
                            shouldNotify = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                            shouldNotify = true;
                        }

                        if (shouldNotify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case AUDIO_GROUP_DELETE:
                    if (this.playlist != null) {
                        AudioItem currentPlaylistItem = playlist.getItem(trackIndex);
                        if (currentPlaylistItem != null) {
                            // Deletes the cached file by direct call when the cache service is
                            // bound, or through a DELETE intent otherwise.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(currentPlaylistItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", currentPlaylistItem.uri);

                                startService(intent);
                            }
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
     * Records the request, then either runs setAsRingtone at once when storage access is already
     * granted, or shows a rationale or asks directly, leaving onRequestPermissionsResult to
     * finish.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionResult = trackIndex;

        int activityPermissionState = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");

        if (activityPermissionState != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from pendingPermissionRequest, so the
                                // result callback can map it back to a sound type.
                                ActivityCompat.requestPermissions(Audio34207.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            // A negative answer falls through to the default case, which ends the
                            // chain.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User cancelled the dialog
                            default:

                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;

                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User cancelled the dialog
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                    }
                };

                showPermissionRationale(message, clickListener, cancelListener);
            }
            else {
                // No explanation needed : request the permission immediately
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

                // The callback method gets the result of the request.
            }

        }
        else {
            switch (requestCode) {
                case STORAGE_PERMISSION_FOR_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case STORAGE_PERMISSION_FOR_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case STORAGE_PERMISSION_FOR_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionResult = -1;
        }

    }

    /**
     * OK and Cancel share one click listener that tells them apart by the button, while back or a
     * touch outside goes to the cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code picks the sound type and the track comes from pendingPermissionResult;
        // an empty grantResults array, from a cancelled request, counts as denied, and the pending
        // values are cleared afterwards for every code.
        switch (requestCode) {
            case STORAGE_PERMISSION_FOR_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case STORAGE_PERMISSION_FOR_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case STORAGE_PERMISSION_FOR_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }

    /**
     * Shows a rationale whose OK opens the system write-settings screen for this package;
     * onActivityResult then checks the result and goes on to the storage permission step.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionResult = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // User cancelled the dialog
                    default:

                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;

                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // User cancelled the dialog
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
            }
        };

        showPermissionRationale(message, clickListener, cancelListener);
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Track Info Dialog

    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata result) {

        // Clears the fetch state, then on the UI thread replaces the progress dialog with the info
        // dialog filled from the item and any live metadata.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio34207.this.removeDialog(DIALOG_TRACK_INFO);

                    // Title and song title are joined by a blank line, e.g. a track titled "Track"
                    // playing "Song" gives "Track", two line breaks, then "Song".
                    String noting = System.getProperty("line.separator");

                    // Metadata is used only when present and not the shared empty instance,
                    // compared by reference.
                    if (result != null && result != ShoutcastMetadata.empty()) {
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + noting + noting + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The status line reads online for a non-zero status, followed by lines
                        // for current and unique listeners, peak listeners, max listeners and
                        // bitrate.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + noting +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + noting +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + noting +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + noting +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";

                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the view only while it is set.
                    showingTrackInfo = true;
                    Audio34207.this.showDialog(DIALOG_USER_MESSAGE);

                    String action = audioItem.uri;
                    // The recorded event label depends on whether the uri differs from lastBadUrl.
                    if (isNewTrackInfoUrl(action)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }

                }
            });
        }
    }

    private boolean isNewTrackInfoUrl(String extra) {
        // True for a non-null uri different from lastBadUrl; a null uri gives false.
        if ((extra != null) && (!extra.equals(lastBadUrl))) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * DIALOG_USER_MESSAGE inflates the info layout and keeps it in trackInfoView for
     * onPrepareDialog and the scroll save, with OK and cancel clearing showingTrackInfo so it is
     * not restored; DIALOG_TRACK_INFO is an indeterminate progress dialog whose cancel aborts the
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_USER_MESSAGE: {
                LayoutInflater inflater;
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case DIALOG_TRACK_INFO: {
                dialog = new ProgressDialog(this);
                String message = this.getString(R.string.getting_track_info);
                ((ProgressDialog)dialog).setMessage(message);

                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            // Removing the dialog makes the next showDialog build a fresh one.
                            Audio34207.this.removeDialog(DIALOG_TRACK_INFO);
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
     * Runs on every showDialog, so the info dialog is refilled from the fields and the progress
     * dialog starts a new fetch each time.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_USER_MESSAGE: {
                // Each section below follows one rule: heading, divider and text are shown when
                // the text is non-empty and GONE otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {

                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {

                        // An empty or missing title shows the no-title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the text has been laid out,
                            // letting the saved offset be reached.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            // Starts the fetch for pendingItem: live streams use MetadataFetchTask unless their
            // uri equals lastBadUrl, in which case empty metadata is shown at once; assets are
            // read with AssetInfoTask through a file descriptor, and other tracks with
            // RemoteInfoTask.
            case DIALOG_TRACK_INFO: {
                if (pendingItem != null) {
                    AudioItem audioItem = pendingItem;

                    if (audioItem.type.isLiveStream()) {
                        String action = audioItem.uri;
                        if (isNewTrackInfoUrl(action)) {
                            pendingItem = audioItem;
                            TrackInfoLoader.ResultListener listener = new Audio34207TrackDownloadListener(this, audioItem);

                            MetadataFetchTask requestTask = new MetadataFetchTask(listener);
                            infoTask = requestTask;

                            String[] urls = {audioItem.uri};
                            requestTask.execute(urls);
                        }
                        else {
                            showTrackInfo(audioItem, ShoutcastMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = audioItem;
                        MetadataCallback listener = new Audio34207TrackInfoCallback(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetInfoTask requestTask = new AssetInfoTask(listener);
                            infoTask = requestTask;

                            try {
                                String filename = audioItem.uri;
                                // Asset names are relative to the playlist folder, e.g. folder
                                // "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty
                                // folder leaves the name as it is.
                                if ((playlist != null) && (playlist.folder != null) && (!"".equals(playlist.folder))) {
                                    filename = playlist.folder + "/" + filename;
                                }
                                AssetFileDescriptor[] fds = {getAssets().openFd(filename)};
                                requestTask.execute(fds);
                            }
                            catch (IOException e) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // an error task is posted to the UI thread.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio34207TrackInfoErrorTask(this, audioItem));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask requestTask = new RemoteInfoTask(listener);
                            infoTask = requestTask;

                            String[] urls = {audioItem.uri};
                            requestTask.execute(urls);
                        }
                    }
                }
                else {
                    if (handler != null) {
                        // With no pending item, a failure task is posted and an error event
                        // recorded.
                        handler.post(new Audio34207TrackInfoFailedTask(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
            }
            break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen: if writing is now allowed and a request is still pending,
        // the chain goes on to the storage permission; otherwise it ends.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionResult != -1)) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionResult);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only with a known service whose playlist isSameAs this one; playback state is not
     * checked, so a paused or stopped service on the same playlist also counts.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;

        if (audioService != null) {
            if (playlist != null) {

                Playlist serviceList = audioService.getPlaylist();

                if (playlist.isSameAs(serviceList)) {
                    playing = true;
                }
            }
        }

        return playing;
    }

    // ---
    // Utils

    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as not a
        // phone.
        if ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Needs mounted external storage, a playlist, a valid index and a track that is not a live
     * stream, and for the ringtone type also a phone; it then asks SetRingtoneService to apply the
     * track, and each failing check shows its own toast instead.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if ((isPhone()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {

                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);

                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        String name = "UNKNOWN";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

        }
        return name;
    }

    /**
     * Formats the title with whatever artist, album and date are present, e.g. title "Song",
     * artist "A", no album and date "2001" give "Song (A, 2001)"; remote tracks get a space and
     * their uri appended, a track without a title uses its uri alone, and the result is wrapped in
     * the listening_to string.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";

        if (item != null) {

            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String date = item.year;

                boolean useArtist = (artist != null) && (artist.length() > 0);
                boolean useAlbum = (album != null) && (album.length() > 0);
                boolean useDate = (date != null) && (date.length() > 0);

                if (useArtist || useAlbum || useDate) {
                    // TRACK (ARTIST)
                    // TRACK (ARTIST, ALBUM)
                    // TRACK (ARTIST, ALBUM, DATE)
                    // TRACK (ARTIST, DATE)
                    // TRACK (ALBUM)
                    // TRACK (ALBUM, DATE)
                    // TRACK (DATE)

                    shareText = title + " (";
                    if (useArtist) {
                        shareText += artist;
                        if (useAlbum) {
                            shareText += ", " + album;
                            if (useDate) {
                                shareText += ", " + date;
                            }
                        }
                        else {
                            if (useDate) {
                                shareText += ", " + date;
                            }
                        }
                    }
                    else {
                        if (useAlbum) {
                            shareText += album;
                            if (useDate) {
                                shareText += ", " + date;
                            }
                        }
                        else {
                            if (useDate) {
                                shareText += date;
                            }
                        }
                    }
                    shareText += ")";
                }
                else {
                    // TRACK
                    shareText = title;
                }
                if (item.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            }
            else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    shareText = item.uri;
                }
            }
        }

        shareText = getString(R.string.listening_to, shareText);

        return shareText;
    }

    // Events
    @Override
    public void onClick(View view) {
        // Play hands the service the playlist and plays its current index, or 0 without a
        // playlist; previous and next go to the service when it plays this playlist and otherwise
        // only move the local index and redraw, without starting playback.
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    String key = getEventKey();
                    String activityTitle = getString(R.string.Audio34207_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio34207");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {

                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, each change showing a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step showing a
                // toast.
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
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Shows the share item as an always-visible icon when sharing is on and removes it otherwise;
     * the refresh item stays only when needRefresh, and a spinner requested before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem appShareItem = menu.findItem(R.id.share);
            if (appShareItem != null) {
                appShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (appShareItem != null) {
                    appShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    appShareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
            if (shuffleModeMenu != null) {
                int resid = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    resid = R.id.shuffle_mode_off;
                }

                MenuItem item = shuffleModeMenu.findItem(resid);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatMode = repeatModeMenu.getSubMenu();
            if (repeatMode != null) {
                int resid = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        resid = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resid = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resid = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = repeatMode.findItem(resid);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean done = false;

        // The refresh item saves the list position and then expands the playlist again through the
        // manager.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;

            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                String key = getEventKey();
                String activityTitle = getString(R.string.Audio34207_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio34207");
                Analytics.trackEvent("Audio", "Refresh", null);
                done = true;
                break;

            // The repeat items change the mode without a toast, since the menu check shows the
            // choice.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.share:
                String shareText = "";

                // With a track loaded in the service, the share text is the now-playing text,
                // unless that is the no-track string, plus the uri of a remote item; otherwise it
                // is built from the playlist's current item.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        shareText = buildShareText(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                startActivity(intent);

                done = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                done = true;
                break;

            default:
                break;
        }

        if (done == false) {
            done = super.onOptionsItemSelected(item);
        }

        return done;
    }

    /**
     * Expands the refresh item's action view to show progress; before the menu exists, the request
     * is stored and onCreateOptionsMenu starts it.
     */
    private void startRefreshSpinner() {
        // show actionbar progress
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the stored request, so a spinner stopped before the menu exists never starts.
     */
    private void stopRefreshSpinner() {
        // hide actionbar progress
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar each time; with the service on this playlist it enables the bar, fills
     * the duration, position, total time and title, polls progress while playing and lets the user
     * seek, and otherwise resets everything to the disabled no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view has not been found yet, no text is
                    // set, or the no-track text shows, so a title set by a broadcast is kept.
                    if (trackTitleView == null || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int trackLength = audioService.getDuration();
                    if (trackLength != -1) {
                        setTimeTotal(TimeFormatter.format(trackLength));
                    }
                    else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; the updater's own setProgress calls arrive with
                        // fromUser false and do not seek back.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTitle();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist when it is younger than maxAge
     * milliseconds; the outcome arrives through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34207.PlaylistManager.action.LOAD", null, this, Audio34207_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34207_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist is handed to the manager before the
     * save request is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34207.PlaylistManager.action.SAVE", null, this, Audio34207_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34207_playlist.json");

        Audio34207_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (0 when none is), the playlist's playback state name and
     * current index in this activity's own preferences, apart from the mode preferences of
     * getPrefs; commit writes them synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The pause button shows only when playing is true and the service is on this playlist; in
     * every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean thisPlaylist = false;

        if (playing) {
            if (isPlayingThisPlaylist()) {
                thisPlaylist = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; valueOf throws on an unknown stored name, and
     * the playlist, service and SEQUENTIAL fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", defaultValue));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Reads REPEAT_MODE the same way, defaulting to OFF, with the same fallbacks when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", defaultValue));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Off uses the secondary tint and on the primary one; the SHUFFLE case keeps the current
     * drawable and only changes the tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon and
     * differ only in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(colorPrimary);
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, redraws the icon and persists it; a null
     * or empty toast text, as the menu passes, shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }

    }

    /**
     * Turning shuffle on reshuffles the activity's playlist, and the service's list is shuffled
     * too unless hasSameOrder already holds; when both are the same object, as after
     * onServiceConnected adopts the service's list, it is therefore shuffled only once.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastText) {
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
                boolean match = false;

                if (playlist != null) {
                    if (serviceList.hasSameOrder(playlist)) {
                        match = true;
                    }
                }

                if (!match) {
                    serviceList.shuffle();
                }
            }
        }


        updateShuffleIcon(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }

    }

    /**
     * Empty text shows nothing; otherwise the one reused toast gets the new text.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Looks the view up only once and ignores the call when the layout has no such view.
     */
    private void setTimeTotal(final String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setTimeCurrent(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later checks still see the
     * intended title.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private SharedPreferences getPrefs() {
        int preferenceMode = MODE_PRIVATE;
        // The modes live in this named file rather than in the activity's own getPreferences file,
        // which holds the list position.
        SharedPreferences preferences = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", preferenceMode);
        return preferences;
    }

    /**
     * Stops the blinking and leaves the elapsed time visible; this needs timeCurrentView to have
     * been found by setTimeCurrent.
     */
    private void showTitle() {
        if (titleBlinker != null) {
            if (timeCurrentView != null) {
                titleBlinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean cacheFileExists(String fileName) {
        // Needs a bound cache service and a non-empty name; the file path comes from the service's
        // getPath for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    // points the audio service at the given playlist, carrying over the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's list does not match the current playlist, it is replaced only when it
        // isSameAs the new one; in that case the new current index is the service's own index when
        // that still points at the service's current item, else the item's position in the new
        // list by identity and then by uri, e.g. an item at 3 in the old list and at 5 in the new
        // gives 5.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the new list reports the same state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service has no playlist yet, which then simply adopts the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private static boolean isPlaybackUiEnabled() {
        return true;
    }

    private static boolean isDebugLogging() {
        return false;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    /**
     * Returns false, so setAutoResume(isCacheSyncEnabled()) in onServiceConnected turns
     * auto-resume off.
     */
    private static boolean isCacheSyncEnabled() {
        return false;
    }
}
