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
 * Serves as its own click listener for the transport buttons and as PlaylistAdapter's row click
 * and row menu listener, so adapter rows call back into onTrackClicked and
 * onCreateTrackContextMenu.
 */
public class Audio26566 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener,
        ContextMenuHelper.ContextItemCallback {
    /**
     * Static, so one helper is shared by every instance of this screen; isHelperEnabled asks it
     * with the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private int controlsBackgroundColor;

    /**
     * "Audio".toLowerCase() is "audio", so this returns "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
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
    protected final String getActivityTitle() {
        return getString(R.string.Audio26566_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    private static boolean firstRun = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart runs, because onStart registers all three receivers on this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio26566_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // The stub is swapped for the music_controls layout; with the inflated id set to
            // View.NO_ID the inflated root keeps the id declared in that layout instead of taking
            // the stub's id.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            // If inflation yields nothing, the stub is hidden so it takes no room in the layout.
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Cached in fields so updatePlayPauseButtons can toggle them later without another lookup;
        // that method also fills them lazily if they are still null.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Every playlist path below ends in refreshTrackList, which puts the adapter on this view;
        // the view must exist before that.
        recyclerView =(RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // Becomes true only when a track-info request was in flight at save time, which later
        // shortens the playlist load age to zero.
        boolean showWaitingDialog = false;
        // Restores the values written by onSaveInstanceState; each key here must match the key
        // used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadPageHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showWaitingDialog = (pendingTrackItem != null) ? true : false;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle both shows the text and sets statusText again, so the restored title
            // survives into later comparisons against R.string.no_track.
            if (statusText != null) setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested; a value of 0 or more is played once, by
            // refreshTrackList or by the player connection, whichever finds the service ready
            // first, and is then reset to -1.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already busy with this playlist, no new request is sent and the
        // pending broadcast delivers the result; otherwise the playlist is either requested or
        // built here.
        if (!Audio26566_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio26566_track_types, R.array.Audio26566_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The load request carries a maximum age of 60*60*24*1000 = 86,400,000 ms (one
                // day); it drops to 0 when the activity is being restored with the info dialog
                // showing or an info request in flight.
                long maxAgeMillis = (!showingTrackInfo && !showWaitingDialog)?60 * 60 * 24 * 1000L : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A non-expandable playlist is assembled in place from the four resource arrays,
                // with the stored shuffle and repeat modes and the class name as its id, the same
                // id expandPlaylist gives.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio26566/playlist_254216_214224_26566";
                Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Audio26566_track_files, R.array.Audio26566_track_titles, R.array.Audio26566_track_descriptions, R.array.Audio26566_track_types);
                filled.loadMode = Playlist.LoadMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.id = getClass().getName();
                currentPlaylist = filled.build();
                // Installs the adapter right away, since no manager broadcast will arrive for this
                // case.
                refreshTrackList();
            }
        }
        else
        {
            // Only a fresh start recomputes these flags; a restore keeps the values read from the
            // bundle above.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio26566_track_types, R.array.Audio26566_track_files);
                needRefreshAction = playlistExpandable;
            }
            // expandRefreshAction only records refreshPending when the menu does not exist yet,
            // and onCreateOptionsMenu expands the action later.
            if (Audio26566_PlaylistManager.isExpanding(this)) expandRefreshAction();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {

            rotation = display.getRotation();

        }

        // -1 asks applyThemeColors to take the control color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * controlsColor of -1 means derive the active color from the toolbar theme's text color; any
     * other value is used as given. The inactive color is computed from the active one, and
     * shuffle and repeat start with it until updateShuffleIcon and updateRepeatIcon recolor them
     * by mode.
     */
    private void applyThemeColors(int controlsColor) {
        if (controlsColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // With no toolbar theme, activeColor keeps its previous value, which on first call is
            // the field's initial value.
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = controlsColor;
        }

        // Without a toolbar theme the inactive color equals the active one, so shuffle and repeat
        // look the same in both states.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null) {
            // SRC_IN paints the icon's opaque pixels in the given color, keeping its shape.
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }

        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }

        btn = (ImageView) findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }
    }

    @Override
    protected final void applyColors(int backgroundColor, int controlsColor) {
        // -1 leaves the controls background as it is and only the control colors are reapplied.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(controlsColor);
    }

    @Override
    protected final boolean isRootActivity() {
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * The list position, player state and current track are kept in this activity's own
     * preferences, while the shuffle and repeat keys go to the shared file from getPlayerPrefs.
     */
    private static final String PREF_KEY_CURRENT_TRACK = "currentTrack";
    private static final String PREF_KEY_LIST_INDEX = "listIndex";
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_PLAYER_STATE = "playerState";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Only read as the label index for fallback share text.
     */
    int currentTrackIndex = -1;
    /**
     * Vertical scroll of the track-info dialog, saved in onSaveInstanceState and reapplied in
     * onPrepareDialog after a restore.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track-info dialog; showTrackInfo fills them, onPrepareDialog shows each
     * non-empty one, and they are kept across recreation through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TrackInfoLoader cacheHelper;
    /**
     * These flags decide which context-menu entries onCreateTrackContextMenu adds and which
     * selections onContextItemSelected acts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * True while the track-info dialog is shown; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private boolean shareMenuEnabled = true;
    /**
     * Set true when the activity is retaining state for a configuration change and cleared again
     * in onPause.
     */
    private boolean retainingInstance;
    /**
     * serviceBound is set by the connection callback, bindRequested as soon as bindService is
     * called, so onStart does not bind twice while a connection is pending and onStop unbinds in
     * either case.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to expand the refresh action before the menu item exists;
     * onCreateOptionsMenu honors it and it is saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item; only expandable playlists set it.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private Playlist currentPlaylist;
    /**
     * A stream URI equal to this value is treated by isNewTrackInfoPage as already known bad, so
     * its info dialog skips the metadata fetch; volatile makes a write from a background thread
     * visible on the main thread.
     */
    volatile String lastBadPageHtml;
    /**
     * Remember which sound action and track the permission flow is working on; -1 in both means no
     * request is pending, and every exit from the flow resets them.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    /**
     * Toggled on each blink tick to alternate the elapsed-time text between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread.
     */
    private final Handler mainHandler = new Handler();
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * At most one scan runs; startPlaylistCacheTask cancels the old one before starting another,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean autoPlayPending;
    private Toast toast = null;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Starting colors, used until applyThemeColors finds a toolbar theme or receives an explicit
     * color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private String statusText;
    private int autoPlayTrackIndex = -1;
    private int rotation = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the playlist manager's results into a new currentPlaylist and UI state; registered in
     * onStart and unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.Audio26566.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it compares the service against
                // the old playlist; a service with no playlist counts as playing this one.
                boolean isPlayingMyPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
                // Modes come from preferences and are stamped onto the loaded playlist, so a
                // playlist loaded from the file cannot override the user's current shuffle and
                // repeat choice.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist updatedPlaylist = Audio26566_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    currentPlaylist = updatedPlaylist;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffle;
                    // Moves the service's current track position onto the new playlist before the
                    // list is redrawn, so the highlighted row follows the track actually playing.
                    syncServicePlaylist(currentPlaylist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // After a load the playlist is saved back through the manager.
                    savePlaylist();
                    if (isPlayingMyPlaylist) {
                        // The new playlist is given to the service only when the service had no
                        // playlist or was already on this one, leaving another screen's playback
                        // alone.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // A paused track resumes blinking its elapsed time, because the earlier
                    // refreshPlaybackUi does not start the blink.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio26566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio26566.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except the save is left to the manager, which
                // expandPlaylist asked to save after expanding, and the refresh action is
                // collapsed even when no playlist came back.
                boolean isPlayingMyPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist updatedPlaylist = Audio26566_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    currentPlaylist = updatedPlaylist;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffle;
                    syncServicePlaylist(currentPlaylist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayingMyPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                collapseRefreshAction();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio26566.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio26566.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs a UI change here, collapsing the refresh spinner;
                // valueOf throws IllegalArgumentException if the status name is not a
                // PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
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

    /**
     * Reflects player state in the controls and list; registered in onStart and unregistered in
     * onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Drops every player broadcast while the service is playing some other playlist, so
            // another screen's playback never changes these controls.
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                // The state name must be a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // seekBar is nulled in onStop and refreshPlaybackUi may not have run yet,
                        // so it is looked up again here.
                        if (seekBar == null) {
                            seekBar =(SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A stop clears the title, but a title already showing the no-track text
                        // is kept.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Shows the new title and the pause button at once, before playback
                        // actually starts, and resets progress for the new track.
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTimeText("0:00");

                        break;
                    case Playing:
                        // refreshPlaybackUi sets the seek bar maximum to the track's duration and
                        // starts progressUpdater, which a new track needs.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // A paused track signals itself by blinking the elapsed time until
                        // playback resumes or stops.
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Row icons depend on the player state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                 // Ignored when the seek bar is absent, as it is after onStop.
                 if (seekBar != null) {
                    int seek = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek);
                    setElapsedTimeText(TimeFormatter.format(seek));
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty or null title becomes the no-track text. A non-empty title that arrives
                // while the service is stopped, and after the title was changed to something other
                // than no-track, is blanked; for example a late title after Stopped cleared the
                // display keeps it empty.
                if ((titleText != null) && (titleText.length() != 0)) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        titleText = "";
                    }
                } else {
                    titleText = getString(R.string.no_track);
                }
                setTrackTitle(titleText);
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (error != null) {
                    // The error message takes the place of the track title until the next title
                    // update.
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Each tick flips the elapsed-time text; blinkVisible starts false, so the first tick hides
     * the text and the next shows it. stopTitleBlink makes the text visible again when blinking
     * ends.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second and reschedules itself only while the service is playing, so
     * it stops by itself on pause or stop; refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position; the text then reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setElapsedTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setElapsedTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start so a changed default play mode takes effect when the user comes
        // back.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindRequested) {
            // Marked before the bind completes so a second onStart or playTrackAt does not bind
            // again while the connection is pending.
            bindRequested = true;
            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        // Each receiver is created only when null, and onStop unregisters and nulls all three, so
        // every onStart registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio26566.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26566.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26566.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Until the service connects this shows the stopped, no-track state; onServiceConnected
        // calls it again with real data.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the activity returns from the background, an expandable playlist is refreshed by
        // what the manager last did: an expanded one is expanded again, a saved one is reloaded
        // with a one-day maximum age, and any other status is left alone.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio26566_PlaylistManager.getStatus(this);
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position and current track each time the activity leaves the
        // foreground.
        savePlaybackPosition();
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
        if (playlistExpandable) {
            // Skipped while the manager is saving or expanding, so a save does not overlap the
            // manager's own write.
            if (!Audio26566_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        }
        // cancel(true) makes the scan loop end at its next isCancelled check and keeps
        // onPostExecute from touching the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unbound without a flag check because onStart binds the cache service on every start; the
        // started service itself keeps running.
        unbindService(cacheConnection);
        cacheBound = false;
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
        // Nulled so the next refreshPlaybackUi or setTrackTitle looks the views up again; a null
        // trackTitleText also makes refreshPlaybackUi reload the title from the service.
        trackTitleText = null;
        seekBar = null;
        // Stops the refresh spinner so a stopped activity does not keep showing it.
        collapseRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A running track-info task is cancelled so its callback does not show a dialog on a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being retained across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only written when an info request is in flight; onCreate treats its presence as a reason
        // to load the playlist with a zero maximum age.
        if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadPageHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is read only while it is showing, and otherwise the old
        // trackInfoScrollY is not saved.
        if ( showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Expansion runs in the manager: it receives an empty playlist shell with this screen's
        // path, modes and id, plus the ids of the resource arrays to fill it from, and with
        // SAVE_AFTER_EXPANDING it writes the result to Audio26566_playlist.json. The result
        // arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh spinner runs until
        // then.
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26566.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio26566_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio26566/playlist_254216_214224_26566";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio26566_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio26566_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio26566_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio26566_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio26566_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26566_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefreshAction();
    }

    /**
     * Attaches an adapter on the first call and later swaps the playlist into the existing one,
     * then starts a cache scan, restores the saved scroll position and carries out any pending
     * autoplay.
     */
    private void refreshTrackList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio26566));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // Only scans when the cache service is bound; otherwise the cache connection starts the
        // scan when it arrives.
        startPlaylistCacheTask();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the first fully visible row saved by savePlaybackPosition, or to row 0 on
            // first use.
            int searchPosition = prefs.getInt(PREF_KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(searchPosition);
            }
        }
        // Autoplay needs the service; if it is not bound yet, the same check runs in
        // onServiceConnected.
        if ((currentPlaylist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean isPlayingPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                // Plays only when the service is stopped or paused on a different playlist, so it
                // never interrupts playback of this one. For example, AutoPlayTrack=3 with the
                // service paused on this same playlist plays nothing, yet the index is still reset
                // to -1 and is not tried again.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean isPlayingPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing requested, autoPlayPending is left unchanged.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onTrackClicked(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex < 0) return;
        playTrackAt(trackIndex);
        analyticsEventName();
        getString(R.string.Audio26566_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio26566");
    }

    /**
     * The index is set on currentPlaylist even if the service is unbound, but playback starts only
     * when the adapter has an item at that index and the service is bound.
     */
    private void playTrackAt(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? ((PlaylistAdapter) adapter).getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                // Each explicit play starts the track from the beginning and turns off the
                // service's auto-resume.
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);

                startService(serviceIntent);

                // Nulling the title view forces the next refreshPlaybackUi to take the title from
                // the service instead of keeping the old one.
                trackTitleText = null;

                // If the connection was lost, the same play intent rebinds, and onServiceConnected
                // refreshes the UI; otherwise the UI is refreshed right away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private SharedPreferences getPlayerPrefs() {
        // A named file shared with any screen that opens the same name, unlike getPreferences,
        // which is private to this activity class.
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the playlist and the icon, and stores its name so
     * getRepeatMode returns it next time; commit writes synchronously, and an empty or null
     * message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) audioService.setRepeatMode(repeat);
        if (currentPlaylist != null) currentPlaylist.repeatMode = repeat;
        updateRepeatIcon(repeat);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, repeat.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Shuffling reorders currentPlaylist; the service's playlist also takes the mode, and is
     * reshuffled only when currentPlaylist is null or hasSameOrder says its order differs from
     * currentPlaylist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) currentPlaylist.shuffle();
        }
        Playlist playlist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playlist != null)
        {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist == null || !playlist.hasSameOrder(currentPlaylist)) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffle);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_PLAYLIST_MODE, shuffle.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Reads the stored mode name, defaulting to OFF; a stored name that is not a RepeatMode
     * constant makes valueOf throw. The fallback to the playlist or service applies only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.RepeatMode repeatMode = (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            repeatMode = (currentPlaylist != null) ? currentPlaylist.repeatMode : (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same as getRepeatMode for shuffle, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.ShuffleMode shuffleMode = (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            shuffleMode = (currentPlaylist != null) ? currentPlaylist.shuffleMode : (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1) comes back when no row is fully visible, for example an empty list,
            // and is stored as 0.
            int savedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (savedIndex == RecyclerView.NO_POSITION) {
                savedIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_KEY_LIST_INDEX, savedIndex);
                    // Player state and current index are stored only when a playlist exists; the
                    // scroll position is stored either way.
                    if (currentPlaylist != null) {
                        editor.putString(PREF_KEY_PLAYER_STATE, currentPlaylist.playbackState.name());
                        editor.putInt(PREF_KEY_CURRENT_TRACK, currentPlaylist.getCurrentIndex());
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
        // When sharing is enabled the share item is forced into the action bar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        // The refresh item stays only for expandable playlists; if an expansion started before the
        // menu existed, refreshPending makes it expand now.
        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) expandRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleModeMenu = shuffleMenu.getSubMenu();
            if (shuffleModeMenu != null) {
                // Checks the submenu entry matching the stored shuffle mode: SEQUENTIAL checks
                // shuffle_mode_off, anything else shuffle_mode_on.
                MenuItem itemToShowChecked = shuffleModeMenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (itemToShowChecked != null) itemToShowChecked.setChecked(true);
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatModeMenu = repeatMenu.getSubMenu();
            if (repeatModeMenu != null) {
                int itemId;
                // Any mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem itemToShowChecked = repeatModeMenu.findItem(itemId);
                if (itemToShowChecked != null) itemToShowChecked.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
            {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            // The shuffle entries leave handled false, so the base class also sees the selection
            // after the mode is changed.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes are applied only when a playlist exists; otherwise the item falls
                // through to the base class.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
            {
                // The scroll position is saved first so the rebuilt list can return to it when
                // refreshTrackList runs.
                savePlaybackPosition();
                expandPlaylist();
                analyticsEventName();
                getString(R.string.Audio26566_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio26566");
                Analytics.trackEvent("Audio", "Refresh", null);

                handled = true;
            }
            break;
            // Only shows a message and does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                String trackName = "";
                // Share text prefers the service's now-playing title formatted into listening_to,
                // skipped when it equals the no-track text; for a remote item its URI follows
                // after a space. For example, title "T" and URI U give the listening_to text for
                // "T", then " U".
                if (audioService != null && audioService.hasTrack()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0) {
                        String notAvailable = getString(R.string.no_track);
                        if (!audioTitle.equals(notAvailable)) trackName = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackName.length() > 0) trackName += " ";
                        trackName += currentItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    trackName = buildShareText(currentPlaylist.getCurrentItem());
                }
                // An empty result falls back to the label for currentTrackIndex.
                String shareText = trackName.length() == 0 ? getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex)) : trackName;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        // Items not handled here go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingCurrentPlaylist() {
        // isSameAs compares this playlist with the service's; a null service or playlist counts as
        // not playing.
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The group id of each entry names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and the item id carries the track index, which onContextItemSelected reads back. The
     * menu is built only for a valid index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (currentPlaylist == null) return;
        if (currentPlaylist.isValidIndex(trackIndex)) {
            AudioItem item = currentPlaylist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone entry appears only on devices with phone service.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            // The final argument tells the adapter whether this row is the track the service is
            // playing from this playlist, which decides which cache entries it adds.
            PlaylistAdapter.addCacheMenuItems(menu, trackIndex, item, cacheService, audioService, isPlayingCurrentPlaylist() && currentPlaylist.isCurrentIndex(trackIndex));
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track index; -1 marks entries that did not come from the track menu
        // and go to the base class.
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 1:
                // For ringtone, notification and alarm, write-settings access is checked first;
                // only with it does the flow go on to the storage permission, and otherwise the
                // system settings screen is requested first.
                if (ringtoneAllowed) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                // Formats the selected item with buildShareText and shares it as plain text; a
                // missing item or playlist shows an error toast instead.
                if (shareAllowed) {
                    Intent menuItemIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            String menuItemText = buildShareText(audioItem);
                            String shareText = menuItemText.length() == 0 ? getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex)) : menuItemText;
                            menuItemIntent = new Intent(Intent.ACTION_SEND);
                            menuItemIntent.setType("text/plain");
                            menuItemIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (menuItemIntent != null) {
                        startActivity(menuItemIntent);
                    }
                }
                break;
            case 6:
                AudioItem audioItem = null;
                if (currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is stored before showDialog, because onPrepareDialog for
                        // DIALOG_GETTING_TRACK_INFO reads pendingTrackItem to start the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download and play: for a downloadable item that is not a live stream, builds a PLAY
            // intent for AudioService with this track, the playlist id and the manager prefix, and
            // hands the cache service a PendingIntent that starts it, with a second PendingIntent
            // that loads the saved playlist.
            case 11:
                audioItem = null;
                if (currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a new request code; PendingIntents whose intents
                        // differ only in extras are otherwise treated as the same one, so reused
                        // codes could return one made for another track.
                        int playRequestCode = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String altTitle = audioItem.title;
                        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                        if (playlist != null) intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlist.id);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio26566_PlaylistManager.getActionPrefix());
                        if (altTitle != null && !altTitle.isEmpty()) {
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", altTitle);
                        }
                        Intent checkPlaylistIntent = Audio26566_PlaylistManager.createLoadIntent(this, "Audio26566_playlist.json");
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), checkPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent startPlayerIntent = PendingIntent.getService(this, playRequestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                        if (startPlayerIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, startPlayerIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", startPlayerIntent);

                                startService(cacheIntent);
                            }
                            analyticsEventName();
                            getString(R.string.Audio26566_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio26566");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, with no autoplay; same bound and unbound paths as the entry above.
            case 12:
                audioItem = null;
                if (currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false);
                        } else {
                            Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                audioItem = null;
                // Cancelling needs the bound cache service; without it nothing happens.
                if ((currentPlaylist != null) && (cacheService != null)) {
                    audioItem = currentPlaylist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                playTrackAt(trackIndex);
                analyticsEventName();
                getString(R.string.Audio26566_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio26566");
                break;
            case 15:
                playTrackAt(trackIndex);
                analyticsEventName();
                getString(R.string.Audio26566_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio26566");
                break;
            // Pause and stop act only when this row is the service's current track in this
            // playlist.
            case 16:
                if ((audioService != null) && (currentPlaylist != null) &&
                        currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if ((audioService != null) && (currentPlaylist != null) &&
                        currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Restart from the beginning: for the playing track the service seeks to 0 and its
                // saved cache progress is reset, and for any other track only the saved progress
                // is reset when the cache service is bound. The list is redrawn only when
                // something changed.
                if ((audioService != null) && (currentPlaylist != null)) {
                    RecyclerView.Adapter adapter = null;
                    boolean refresh = false;
                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String fromUri = currentPlaylist.getUri(trackIndex);
                            cacheService.setProgress(fromUri, 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        String fromUri = currentPlaylist.getUri(trackIndex);
                        cacheService.setProgress(fromUri, 0);
                        refresh = true;
                    }
                    if (refresh) {
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, through the bound service or by a DELETE intent when
            // unbound.
            case 19:
                audioItem = null;
                if (currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(trackIndex);
                    if (audioItem != null) {

                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // All handled groups report the selection as consumed.
        return true;
    }

    /**
     * Records the pending action so the dialog and permission callbacks can finish it. The request
     * code is the action number (1 ringtone, 2 notification, 3 alarm) so
     * onRequestPermissionsResult can map a grant back to the sound type. With the permission
     * already granted, the sound is set at once.
     */
    private void requestStoragePermission(int requestType, final int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial, an explanation dialog comes first and its OK button repeats
            // the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter, so the value stored at
                                // the start of this call is read when OK is pressed.
                                ActivityCompat.requestPermissions(Audio26566.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio26566.this.pendingRequestType = -1;
                                Audio26566.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio26566.this.pendingRequestType = -1;
                        Audio26566.this.pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), confirmListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            switch (requestType) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The direct path clears the pending request once the sound has been handed off.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button code; back or outside
     * touches go to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 match the action numbers from requestStoragePermission; the sound
        // is set only when the first result is a grant, and other codes go to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the result.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sends the user to the system screen for this package's write-settings access;
     * onActivityResult with REQUEST_CODE_WRITE_SETTINGS continues to the storage step once access
     * is granted.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        Audio26566.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio26566.this.pendingRequestType = -1;
                        Audio26566.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio26566.this.pendingRequestType = -1;
                Audio26566.this.pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), confirmListener, cancelListener);
    }

    private boolean canWriteSystemSettings() {
        // Before API 23 (M) no separate grant is needed, so this returns true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, a granted access resumes the stored action through
        // the storage permission step; a refusal clears it.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no telephony manager is treated as having phone service; only
        // PHONE_TYPE_NONE counts as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and for ringtones a phone service. Each failure shows its own toast and returns. On success
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem item;
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    item = currentPlaylist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                // Callers pass only the three RingtoneManager types handled above; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Adds the non-empty artist, album and year after the title in parentheses, separated by
     * commas: title "T", artist "A", year "Y" and no album give "T (A, Y)". A remote item appends
     * " " and its URI; with no title, the URI alone is used. The result is formatted into
     * listening_to.
     */
    private String buildShareText(AudioItem item) {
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

    private View trackInfoView;
    TrackInfoTask trackInfoTask;
    AudioItem pendingTrackItem;

    /**
     * Can be called from a task callback, so only the field resets happen directly; the dialog
     * swap is posted to the main handler, removing the progress dialog and showing the info
     * dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata trackResult) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // ShoutcastMetadata.empty() is compared by reference. That placeholder, like null,
                    // shows only the item's own title and description.
                    if (trackResult != null && trackResult != ShoutcastMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A non-empty song title is shown two lines below the item's own title.
                        if (trackResult.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + separator + separator + trackResult.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status reads as online; the listener counts and bitrate
                        // follow, one per line.
                        trackInfoShoutcast = getString(trackResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackResult.currentListeners), Integer.valueOf(trackResult.uniqueListeners)}) + separator +
                                getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackResult.peakListeners)}) + separator +
                                getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackResult.maxListeners)}) + separator +
                                getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackResult.bitrate)});
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new dialog opens at the top; only a restored dialog keeps its saved
                    // scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    if (isNewTrackInfoPage(audioItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private boolean isNewTrackInfoPage(String pageUri) {
        // A null URI counts as not new; any URI other than lastBadPageHtml counts as new.
        return (pageUri != null) && !pageUri.equals(lastBadPageHtml);
    }

    /**
     * REQUEST_CODE_WRITE_SETTINGS ties the settings screen launched in
     * requestWriteSettingsPermission to onActivityResult.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog)dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running info task and forgets the pending
                // item, so a late callback finds nothing to show.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_SHOW_TRACK_INFO: {
                LayoutInflater li = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both mark the dialog closed, so it is not reshown
                                // after recreation.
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
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            default: {
                break;
            }
            case DIALOG_SHOW_TRACK_INFO: {
                // Refills the reused view every time the dialog is shown; each of artist, album,
                // year, stream and description has a heading, a line and a text, all shown or all
                // hidden by whether its value is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTv != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleTv.setText(trackInfoTitle);
                        } else {
                            titleTv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolling at once could hit a view that is still too short.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Starts the fetch for pendingTrackItem. A live stream whose URI matches
            // lastBadPageHtml goes straight to showTrackInfo with empty metadata; other live
            // streams get a metadata fetch, and plain tracks are read from assets or from their
            // remote URI.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        if (!isNewTrackInfoPage(trackItem.uri)) {
                            showTrackInfo(trackItem, ShoutcastMetadata.empty());
                        } else {
                            pendingTrackItem = trackItem;
                            TrackInfoLoader.ResultListener callback = new Audio26566TrackDownloadListener(this, trackItem);
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            trackInfoTask = task;
                            task.execute(trackItem.uri);
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        MetadataCallback callback = new Audio26566TrackInfoCallback(this, trackItem);
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String uri = trackItem.uri;
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                // A non-empty folder is prefixed: folder "f" and URI "a.mp3" give
                                // "f/a.mp3"; a null or empty folder leaves "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio26566TrackInfoErrorTask(this, trackItem));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(trackItem.uri);
                        }
                    }
                }
                else
                {
                    // With no item to describe, the failure task is posted so the dialog can be
                    // dismissed.
                    if (mainHandler != null) {
                        mainHandler.post(new Audio26566TrackInfoFailedTask(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    private boolean isCacheFilePresent(String fileName) {
        // True only with the cache service bound and an existing file at a non-empty path.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists();
    }

    /**
     * Reconciles each track's cache entry with the files on disk and with the service's playback
     * on a background thread, and redraws the list on completion if anything changed. The activity
     * field must be set before execute, since the loop reads the activity's playlist and services
     * directly.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio26566 activity;

        @Override
        protected final Boolean doInBackground(Void... voids) {
            Playlist playlist = activity.currentPlaylist;
            boolean refreshList = false;
            if ((playlist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDeleteAfterPlayback = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // The current item is the service's when it is playing this playlist;
                    // otherwise a placeholder from AudioItem.empty() stands in.
                    AudioItem trackItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) continue;
                        String fromUri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(trackItem);
                        if (activity.cacheService.hasEntry(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                            // An entry marked cached is unmarked when caching is off or its file
                            // is gone.
                            if (cacheItem.cached) {
                                if (!(cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setInCache(fromUri, false);
                                    refreshList = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setInCache(fromUri, true);
                                } else {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                }
                                refreshList = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With the auto-download setting on, a queued downloadable non-stream
                            // track starts downloading.
                            if (autoDeleteAfterPlayback && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isCurrentTrack)) {
                                activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                refreshList = true;
                            }
                        }
                        // The service's current track is marked STREAMING, PLAYING or PAUSED from
                        // the service's own state.
                        if (isPlayingThisPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                refreshList = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                refreshList = true;
                            }
                        }
                    }
                } else {
                    // With no bound player only the file checks run, because play states cannot be
                    // checked.
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) continue;
                        String fromUri = item.uri;
                        if (activity.cacheService.hasEntry(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                            if (cacheItem.cached) {
                                if (!(cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setInCache(fromUri, false);
                                    refreshList = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setInCache(fromUri, true);
                                } else {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                }
                                refreshList = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(refreshList);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Redraws only if the scan was not cancelled, reported a change, and the list still
            // exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
        // expansion.
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26566.PlaylistManager.action.LOAD", null, this, Audio26566_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26566_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26566.PlaylistManager.action.SAVE", null, this, Audio26566_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26566_playlist.json");
        // The manager saves whatever playlist is set here, so it must be set before the intent is
        // sent.
        Audio26566_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    // Points the service at the given playlist, carrying over its current track and playback state.
    private void syncServicePlaylist(Playlist playlist) {
        // When the service's playlist does not match currentPlaylist but is the same playlist as
        // the new one, the current track index is rebuilt. If the service's stored index is -1 or
        // points at an item other than the one playing, the playing item is looked up in the new
        // playlist, first as an item and then by URI. For example, stored index 5 with a different
        // item playing, found at 7, sets index 7. A service on an unrelated playlist is left
        // untouched by the early return.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state follows the service.
                playlist.playbackState = audioService.getState();
            }
            // Reached when the service has no playlist, or after the index was carried over; the
            // service then plays from the new playlist, from the start of the track.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service, read once here.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    startTitleBlink();
                }
            }

            // If the service already holds this playlist with tracks, the activity adopts the
            // service's copy so list and player share one object; an empty or missing service
            // playlist is replaced with this one.
            if (currentPlaylist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.isSameAs(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // As in refreshTrackList, autoplay here starts only when the service is stopped or
                // paused on another playlist.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !currentPlaylist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // A pending autoplay starts track 0 without checking the service state, unlike
                    // the index branch above.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed from the stored modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        if (cacheService != null) {
            if (cacheSyncTask != null) {
                // cancel(true) makes the old scan stop at its next isCancelled check.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The shared cache file "audio_cache.dat" is selected first, then this screen's own
            // cache file is merged in; only then is the playlist scanned.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadForMerge("Audio26566_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The bound flag is cleared when the cache service connection drops.
            cacheHelper = null;
        }
    };

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play sends the playlist's current index, or 0 with no playlist, and starts from
                // the beginning of the track.
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    analyticsEventName();
                    getString(R.string.Audio26566_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio26566");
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
                // Previous and next are sent to the service only when it plays this playlist;
                // otherwise they only move this playlist's current index and redraw the rows.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with its
                // own toast.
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
                        break;
                }
            }
        }
    }

    /**
     * Before the menu exists the request is stored in refreshPending for onCreateOptionsMenu; once
     * it exists the action expands right away and the flag clears.
     */
    private void expandRefreshAction() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clears refreshPending even when the menu item is absent, so a later menu does not start
     * spinning.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Re-finds the seek bar on every call, since onStop nulls it. With the service playing this
     * playlist the bar is enabled, its maximum set to the duration, and the title, times and
     * progress filled; otherwise every control returns to the stopped, no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the title view must be
                    // re-found or the status is empty or reads no-track, so an error shown by
                    // setTrackTitle stays.
                    if ((trackTitleText == null) ||
                        (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        String playingTitle = audioService.getNowPlayingText();
                        setTrackTitle(playingTitle);
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 means no position or duration; the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setElapsedTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second poll while playing; progressUpdater stops
                    // rescheduling when playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while the service plays this playlist; the
                // elapsed text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setElapsedTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setElapsedTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing this playlist; one of the two buttons is always visible
        // and the other gone.
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE keeps the current drawable and only takes the active color; every other mode
            // resets the drawable and uses the inactive color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK has its own icon; ALL_TRACKS uses the same icon as OFF and differs only by
            // the active color.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast instance and replaces its text, so quick repeated taps update a single
     * toast; empty or null messages are skipped.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up once and cached; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(String timeString) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeString);
        }
    }

    private void setElapsedTimeText(String timeString) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeString);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, because receivers and
        // refreshPlaybackUi compare against it and onSaveInstanceState saves it.
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    private void startTitleBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopTitleBlink() {
        // Stops only once the elapsed-time view is known, and leaves the text visible so blinking
        // never ends with it hidden.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
}
