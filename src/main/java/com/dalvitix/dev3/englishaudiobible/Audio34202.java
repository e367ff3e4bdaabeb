/*
 * Runs a playlist screen for an audio player. The screen builds its playlist straight from
 * string-array resources, or asks Audio34202_PlaylistManager to load, expand or save it. It binds
 * to AudioService for playback and to AudioCacheService for downloads. Three local broadcast
 * receivers are registered in onStart and removed in onStop, matching the service bindings made
 * and undone there, and they keep the seek bar, time labels, title and play/pause buttons in step
 * with the services. The playlist field is shared state: the manager receiver, syncWithService and
 * the player connection may each replace it, and most actions call isPlayingQueue to tell whether
 * the service is playing this playlist or another one. Context menu items are routed by group id
 * to playback, cache, share, track-info and set-as-sound actions; the set-as-sound actions first
 * pass through the write-settings and storage permission checks.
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
 * Takes clicks from the control buttons, track clicks and track context menus from
 * PlaylistAdapter, and context menu callbacks from ContextMenuHelper; each arrives on one of the
 * listener methods below.
 */
public class Audio34202 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener,
        ContextMenuHelper.ContextItemCallback {

    /**
     * Both mode keys live in the named preferences file from getPrefs, not in the activity's own
     * getPreferences file that holds the list index. Each mode is stored as its enum name and read
     * back with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * One file name is used for every manager request: load, save, expand-and-save, and the reload
     * intent built into download-and-play pending intents. Those requests all refer to the same
     * saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio34202_playlist.json";

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one helper; isHelperEnabled asks it with
     * the fixed key "none".
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isRootActivity() {
        return false;
    }

    @Override
    protected final boolean isHelperEnabled() {
        return helper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio34202_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stays at its default until applyColors receives a background color other than -1.
     */
    private int controlsBackgroundColor;

    /**
     * Mirrors the last text passed to setTrackTitle and is saved in instance state. Several checks
     * compare it with R.string.no_track to tell a real title from the placeholder.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. onServiceDisconnected leaves it in
     * place, so serviceBound, not a null check, tells whether the binding is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. Cache actions check it and, where it is null, fall back
     * to sending an intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one cache scan runs at a time. startPlaylistCacheTask cancels the previous task
     * before it replaces this field, and onStop cancels it as well.
     */
    private PlaylistCacheTask playlistTask;
    private TrackInfoLoader cacheMonitor;

    // Show Track Info dialog
    private View trackInfoView;
    /**
     * The fields from here to lastInvalidUrl hold the state of the two managed dialogs: id 3 is
     * the progress dialog shown while track info is fetched, and id 2 shows the result.
     * onSaveInstanceState writes them out and onCreate reads them back, so a dialog that reappears
     * after recreation can be filled again.
     */
    TrackInfoTask infoTask;
    /**
     * The item whose info is being fetched. When it is restored from instance state, onCreate
     * loads the playlist file with a max age of 0 rather than 24 hours.
     */
    AudioItem pendingItem;
    /**
     * Together with pendingItemId, this holds a set-as-sound request across the permission
     * dialogs. The type doubles as the permission request code; -1 in both fields means no request
     * is pending, and every outcome resets them to -1.
     */
    private int pendingType = -1;
    private int pendingItemId = -1;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * isNewInfoUrl compares requested URLs against this value. The volatile modifier makes a write
     * from any thread visible to the next read.
     */
    volatile String lastInvalidUrl;

    /**
     * Refreshed in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * These starting values stay until applyThemeColors replaces them with the toolbar theme's
     * colors. mutedColor tints the shuffle and repeat icons when their mode is off, and
     * primaryColor tints them when it is on.
     */
    private int primaryColor = -536870913;
    private int mutedColor = -536870913;

    /**
     * bindRequested is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, so it never binds twice, and onStop unbinds
     * when either is true, so a bind that has not yet connected is also undone.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags decide which context menu entries onCreateTrackContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private Playlist playlist;
    /**
     * True when the track arrays have to be expanded by the playlist manager, as decided by
     * Playlist.isExpandable. When it is true, the playlist is loaded from or saved to
     * PLAYLIST_FILENAME and the refresh action is offered; when it is false, onCreate builds the
     * playlist in memory.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track plays once the service and playlist are both present. onCreate
     * sets it to false.
     */
    private boolean autoPlayFirst;
    /**
     * Set to true when the activity is being retained across a configuration change, and cleared
     * again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Created on the main thread, so work posted from the track-info callbacks runs where it can
     * touch dialogs and views.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu starts
     * the spinner once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept. It is true for expandable playlists and saved
     * in instance state.
     */
    private boolean needRefreshAction;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read only as the index passed to TrackLabels.getLabel when share text cannot be built any
     * other way.
     */
    int currentIndex = -1;

    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 for none. It is used once, by
     * refreshPlaylistView or by the player connection, whichever first has both a playlist and a
     * service, and is reset to -1 there.
     */
    private int autoPlayTrack = -1;

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles replies from Audio34202_PlaylistManager. LOADED and EXPANDED install the new
         * playlist, NOT_LOADED starts an expansion, and ERROR stops the spinner only for expansion
         * failures.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.Audio34202.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old local one; a service with no playlist counts as the same.
                // When it is true, the service is switched to the new object below.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The modes are read from preferences before the swap, so the loaded playlist
                // takes the user's saved repeat and shuffle modes rather than whatever the file
                // held.
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio34202_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Writes the playlist back with the modes just applied, so the next load sees
                    // them.
                    savePlaylistToFile();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        // startPosition goes back to 0 every time this class hands the service a
                        // playlist; keep the two lines together.
                        audioService.startPosition = 0;
                    }

                    // Re-reads duration, position and title from the service for the new playlist
                    // object.
                    refreshPlayerUi();

                    // If playlist is already playing, make the current time indicator
                    // blink while it is paused.
                    //
                    if (audioService != null && isPlayingQueue() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio34202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays. The
                // answer arrives later as PLAYLIST_EXPANDED or ERROR.
                requestPlaylistExpand();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio34202.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation steps as PLAYLIST_LOADED, except that nothing is saved here
                // and the player UI is not refreshed. The expand request already asked the manager
                // to save after expanding.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio34202_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio34202.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio34202.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name and is parsed with valueOf, so a name that
                // PlaylistStatus does not define throws. Saving and loading errors return without
                // any visible change; only an expansion error stops the refresh spinner.
                String statusText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
            final String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast from the player service comes through here. The STATE_CHANGED
            // handling depends on the service's current playlist matching this screen's.
            final String action = intent.getAction();
            // Ignore events while the service holds another playlist.
            //
            if (!isPlayingQueue()) {
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                // A missing or unknown state extra makes valueOf throw, so the service has to send
                // a PlaybackState name.
                String state = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                int playerType = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // The pause button is shown as soon as preparation starts, and the progress
                    // resets to 0:00 for the new track.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                    case Playing: {
                        // refreshPlayerUi reads duration and position again and, if the service is
                        // playing, schedules progressUpdater.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                    }
                    break;

                    case Paused: {
                        updatePlayPauseButtons(false);
                        // The current-time label blinks while playback is paused; stopTimeBlink in
                        // the other states leaves it visible.
                        startTimeBlink();
                    }
                    break;

                    case Stopped: {
                        // onStop clears seekBar, so after a restart it may still be null here and
                        // is looked up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is cleared only when it holds real text, so a "no track"
                        // placeholder stays on screen after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their playing or paused marks
                // follow the service. recyclerView is set in onCreate, before this receiver is
                // registered in onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in the same unit as the seek bar's max, which
                    // refreshPlayerUi sets from getDuration, so it can be applied directly.
                    int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text turns into the "no track" string. Non-empty text is blanked when the
                // service has stopped and a real title is already shown, which keeps the Stopped
                // handling above from being undone.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    AudioService.PlaybackState state = audioService != null ? audioService.getState() : null;
                    if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                // Error messages replace the title and so also become statusText.
                String text = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps below, in order, inflate the controls, wire the buttons, set up the list,
        // restore saved state, read the autoplay extra, obtain or request the playlist, then load
        // the ad, note the rotation and apply colors.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        ImageButton button;

        setActivityTitle(R.string.Audio34202_activity_title);

        // The controls come from a ViewStub. With NO_ID as the inflated id, the inflated root
        // keeps the id given in its own layout, and if inflation returns null the stub is hidden.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button that exists in the inflated layout gets this activity as its click listener,
        // and onClick tells them apart by view id.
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
        button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
        // change. layoutManager is kept in a field so savePlaybackState and refreshPlaylistView
        // can read and restore the scroll position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean hasPendingTask = false;

        // Restores the dialog fields, the title and the refresh flags. hasPendingTask records that
        // a track-info fetch was running, which later changes the max age used for loading.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInvalidUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasPendingTask = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Putting the saved title back also sets titleView, which affects the title check
                // in refreshPlayerUi.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If the manager is not already loading, this instance decides how to obtain the playlist.
        // An expandable playlist is loaded from the saved file, with a max age of 0 rather than 24
        // hours while the track-info dialog or a fetch is being restored. Otherwise the playlist
        // is built at once from the resource arrays.
        if (!Audio34202_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio34202_track_types, R.array.Audio34202_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistFile(showingTrackInfo || hasPendingTask ? 0 : 86400000L); // 86400000L = milliseconds in 24 hours.
            }
            else {
                // The path and id set here are the same ones requestPlaylistExpand uses, so a
                // playlist built here and one expanded by the manager describe the same list.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Audio34202/playlist_254216_214224_34202";

                final Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio34202_track_files, R.array.Audio34202_track_titles, R.array.Audio34202_track_descriptions, R.array.Audio34202_track_types);

                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();

                // Built on the main thread and shown at once; with no manager round trip, no
                // spinner is needed.
                playlist = tracks.build();

                refreshPlaylistView();
            }
        }
        else {
            // The manager is busy with an earlier request, so the playlist field stays null until
            // its broadcast arrives. Only a fresh start works out the expandable flags here, since
            // after recreation they came from the saved state.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio34202_track_types, R.array.Audio34202_track_files);
                needRefreshAction = playlistExpandable = expandable;
            }
            if (Audio34202_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adBanner = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adBanner);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * -1 is the sentinel for "use the toolbar theme's text color". An opaque white passed in has
     * the same int value, -1, and is treated the same way. mutedColor is derived from primaryColor
     * through ThemeUtils.getInactiveColor when a toolbar theme exists; otherwise it equals
     * primaryColor.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int themeNumber = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeNumber != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeNumber));
            }
        }
        else {
            primaryColor = themeColor;
        }

        mutedColor = primaryColor;

        int themeNumber = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeNumber != 0) {
            mutedColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeNumber), primaryColor);
        }

        // The play, pause, previous and next buttons and the time and title labels take
        // primaryColor. The shuffle and repeat indicators start muted, and updateShuffleIcon and
        // updateRepeatIcon tint them again when a mode is on.
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        title = (TextView)findViewById(R.id.time_current);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        title = (TextView)findViewById(R.id.time_total);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyColors(int backgroundColor, int themeColor) {

        // -1 means no background color was supplied, so the controls keep their current
        // background.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(themeColor);
    }

    private static String eventName() {
        // Always yields "audio_event", the lowercased activity type followed by "_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on every start, so a changed default play mode applies the next time the screen
        // becomes visible.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binds with the START action and player type 0. The connection callback, not this call,
        // sets audioService.
        if (!serviceBound && !bindRequested) {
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

        // Each receiver is created and registered only if the field is null. onStop unregisters
        // them and sets the fields to null, so every start registers a fresh set and none is
        // registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio34202.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34202.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34202.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Shows the idle state at once. The bound service fills in real values when
        // playerConnection connects.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists depend on the manager's files. EXPANDED asks for a new
        // expansion, and SAVED reloads the saved file if it is no more than 24 hours old; any
        // other status leaves the current playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio34202_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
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
        // Saves the scroll position and the playlist's playback state to the activity's
        // preferences while the screen is still intact.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout adBanner = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adBanner);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved here because onDestroy() is not always called.
        if (playlistExpandable && !Audio34202_PlaylistManager.isBusySaving(this)) {
            savePlaylistToFile();
        }
        // The cache scan reads fields of this activity, so it is cancelled before the services it
        // uses are unbound.
        if (playlistTask != null) {
            playlistTask.cancel(true);
            playlistTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // cacheConnection is bound in every onStart, so this unbind always has a binding to match.
        // The cache service keeps running because it was also started.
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

        // Clearing these views makes the next use look them up again, so views held from before
        // the stop are not reused.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // A fetch still running would deliver its result into a destroyed activity, so it is
        // cancelled and the pending item dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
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
        // Records that a configuration-change retain is in progress. The base class supplies the
        // returned object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedState.putString("LastBad7Html", lastInvalidUrl);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing. Otherwise the last stored
        // trackInfoScrollY is written, which onPrepareDialog restores when the dialog is rebuilt.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackTitle);
        savedState.putString("TrackInfoAlbum", trackAlbum);
        savedState.putString("TrackInfoArtist", trackArtist);
        savedState.putString("TrackInfoYear", trackYear);
        savedState.putString("TrackInfoShoutcast", trackShoutcast);
        savedState.putString("TrackInfoDescription", trackDescription);
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Builds an empty expander carrying the screen's path, modes and id, and hands it to the
     * manager through its static setPlaylist before the service starts. It then passes the four
     * resource array ids so the manager can add the tracks, and asks for the result to be saved to
     * PLAYLIST_FILENAME. The reply comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34202.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio34202_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio34202/playlist_254216_214224_34202";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio34202_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio34202_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio34202_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio34202_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio34202_track_types);

        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The adapter is created on the first call; later calls only give it the new playlist. Each
     * call also restarts the cache scan and scrolls to the list index saved by savePlaybackState.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio34202));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startPlaylistCacheTask();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay waits for both a playlist and a service; if the service is not bound yet, the
        // player connection handles it. A requested track plays only when the service is stopped,
        // or paused on another playlist. For example, with AutoPlayTrack 3 while the service plays
        // another list, nothing plays, and the index is still reset to -1 so it is not retried.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            else {
                // With nothing queued, the method returns before autoPlayFirst is reset.
                return;
            }
            autoPlayFirst = false;
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        final String labelString = eventName();
        final String playlistTitle = getString(R.string.Audio34202_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio34202");
    }

    /**
     * Moves the local playlist's current index first, so the service receives the playlist already
     * pointing at the track. Nothing plays when the adapter has no item at that position or when
     * audioService is null.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // Auto-resume is turned off for an explicit play request.
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing titleView makes refreshPlayerUi take the service's now-playing text,
                // because its title check passes whenever titleView is null.
                titleView = null;
                // If the service was started but is not bound, the same intent is used to bind it,
                // and onServiceConnected refreshes the UI. Otherwise the UI is refreshed right
                // away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerUi();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named private file, so the repeat and shuffle modes are shared by any code that opens
        // the same name. The activity-scoped getPreferences file holds only the list index and
        // playback state.
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the icon, and stores the
     * enum name with commit, which writes before returning. The toast appears only for a non-empty
     * message, which onClick supplies and the menu does not.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (displayMessage != null && displayMessage.length() > 0) {
            showToast(displayMessage);
        }
    }

    /**
     * Shuffling the local playlist reorders it at once. The service's playlist is shuffled again
     * only when its order differs from the local one. Choosing SEQUENTIAL only sets the mode; no
     * reorder call is made here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String displayMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist artistPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (artistPlaylist != null) {
            artistPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !artistPlaylist.hasSameOrder(playlist)) {
                    artistPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (displayMessage != null && displayMessage.length() > 0) {
            showToast(displayMessage);
        }
    }

    /**
     * The default is OFF. valueOf never returns null and throws on a stored name it does not know,
     * so the fallback chain below runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            }
            else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default and PREF_PLAYLIST_MODE as the
     * key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            }
            else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private void savePlaybackState() {
        int index = -1;
        if (layoutManager != null) {
            // -1 means no row is fully visible, as when a tall row fills the screen; the index
            // then falls back to 0. Without a layout manager, nothing is saved.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
        }
        if (layoutManager != null) {
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The playback state name and current index are saved only when a playlist
                    // exists; the list index is saved in any case.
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

        // Share is forced into the action bar with its icon when enabled; otherwise the item is
        // removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed starts now that refreshItem is set.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflated menu to the base class's createOptionsMenu, whose result is returned.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        // Runs each time the menu opens, so the checked submenu entry always matches the stored
        // mode rather than the last click.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String share;
        String currentTrack;
        Intent intent;
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh: {
                // The scroll position is saved before the expansion replaces the playlist, and
                // refreshPlaylistView restores it afterwards.
                savePlaybackState();
                requestPlaylistExpand();
                final String labelString = eventName();
                final String playlistTitle = getString(R.string.Audio34202_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio34202");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }

            // The repeat entries act only when a playlist exists; without one they fall through to
            // the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
                share = "";
                // Share text is chosen in this order: the service's now playing text plus a remote
                // URI, then the local current item, then a title from TrackLabels. The service
                // branch is taken whenever the service has a track, even one from another
                // playlist.
                if (audioService != null && audioService.hasTrack()) {
                    currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0) {
                        if (!currentTrack.equals(getString(R.string.no_track))) {
                            share = getString(R.string.listening_to, currentTrack);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (share.length() > 0) {
                            share += " ";
                        }
                        share += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    share = describeItem(playlist.getCurrentItem());
                }
                // Falls back to a TrackLabels label, so the share text is never empty.
                if (share.length() == 0) {
                    currentTrack = TrackLabels.getLabel(this, currentIndex);
                    share = getString(R.string.listening_to, currentTrack);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // The shuffle entries set the mode but report the item as unhandled, so the base
                // class also receives it.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // The stop action goes to the service as a startService intent; without a
                    // bound service, nothing is sent.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        // Unhandled items, and the shuffle items, go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingQueue() {
        // True only when the service, the local playlist and a matching service playlist are all
        // present. Receivers and controls use it to ignore or redirect actions when the service is
        // playing another list.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices that isPhone accepts.
            if (ringtoneEnabled && isPhone()) {
                menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            // PlaylistAdapter adds the cache and playback entries and is told whether this row is
            // the one the service is playing.
            PlaylistAdapter.addCacheMenuItems(menu, position, item, audioCacheService, audioService, isPlayingQueue() && playlist.isCurrentIndex(position));
            if (shareEnabled) {
                menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Item id -1 does not come from these entries, so the base class handles it.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            case TRACK_INFO_GROUP_ID:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        boolean isLive = audioItem.type.isLiveStream();
                        // pendingItem is set before showDialog(3) because onPrepareDialog for that
                        // dialog reads it to start the fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case RINGTONE_GROUP_ID: {
                if (ringtoneEnabled) {
                    // Write-settings access is checked first. If it is missing, the settings
                    // screen is opened, and onActivityResult continues with the storage
                    // permission; otherwise the storage check runs now. The notification and alarm
                    // cases follow the same path.
                    if (canWriteSettings()) {
                        requestStoragePermission(RINGTONE_GROUP_ID, id);
                    }
                    else {
                        requestSettingsPermission(RINGTONE_GROUP_ID, id);
                    }
                }
                break;
            }

            case NOTIFICATION_SOUND_GROUP_ID: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(NOTIFICATION_SOUND_GROUP_ID, id);
                    }
                    else {
                        requestSettingsPermission(NOTIFICATION_SOUND_GROUP_ID, id);
                    }
                }
                break;
            }

            case ALARM_SOUND_GROUP_ID: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ALARM_SOUND_GROUP_ID, id);
                    }
                    else {
                        requestSettingsPermission(ALARM_SOUND_GROUP_ID, id);
                    }
                }
                break;
            }

            case SHARE_GROUP_ID: {
                if (shareEnabled) {
                    // A missing playlist or item shows a toast and starts no share intent.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String share = describeItem(audioItem);
                            if (share.length() == 0) {
                                String currentTrack = TrackLabels.getLabel(this, currentIndex);
                                share = getString(R.string.listening_to, currentTrack);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, share);
                        }
                        else {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            case DOWNLOAD_AND_PLAY_GROUP_ID: {
                if (playlist == null) {
                    break;
                }
                final AudioItem audioItem = playlist.getItem(id);
                // Live streams and items that cannot be downloaded are skipped without a message.
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    break;
                }
                int requestCode = RequestCodes.next();
                Playlist currentPlaylist = playlist;
                String title = audioItem.title;

                // Intent that plays the track once it is cached, plus an intent to reload the playlist.
                Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, Audio34202.this, AudioService.class);
                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", id);
                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                final String playlistManagerIntentName = Audio34202_PlaylistManager.getActionPrefix();
                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerIntentName);
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                }

                Intent refreshServiceIntent = Audio34202_PlaylistManager.createLoadIntent(Audio34202.this, PLAYLIST_FILENAME);
                // Each PendingIntent gets its own request code from RequestCodes.next(). Without
                // FLAG_UPDATE_CURRENT, an earlier PendingIntent matching apart from extras would
                // be returned with its old extras, so reusing a code could play the wrong track
                // index.
                // From API 31 on, a PendingIntent must say whether it is mutable; these are not.
                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio34202.this, RequestCodes.next(), refreshServiceIntent, PendingIntent.FLAG_IMMUTABLE));
                PendingIntent pendingIntent = PendingIntent.getService(Audio34202.this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                if (pendingIntent != null) {

                    // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                    // carries the same URI, an autoplay flag and the pending intent, so playback
                    // still starts when the download finishes.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                    }
                    else {
                        Intent requestCacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, Audio34202.this.getApplicationContext(), AudioCacheService.class);
                        requestCacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                        requestCacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                        requestCacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(requestCacheIntent);
                    }
                    final String labelString = eventName();
                    final String playlistTitle = getString(R.string.Audio34202_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio34202");
                }

                else {

                    Toast.makeText(Audio34202.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                }
                break;
            }

            case DOWNLOAD_GROUP_ID: {
                if (playlist == null) {
                    break;
                }
                final AudioItem audioItem = playlist.getItem(id);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    break;
                }
                // Same routing as download-and-play but without autoplay, so the track is only
                // cached.
                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri, false);
                }
                else {
                    Intent requestCacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    requestCacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                    requestCacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                    startService(requestCacheIntent);
                }
                break;
            }

            case CANCEL_DOWNLOAD_GROUP_ID: {
                // Cancelling needs the bound service; with no service there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case PLAY_NOW_GROUP_ID: {
                playTrackAt(id);
                final String labelString = eventName();
                final String playlistTitle = getString(R.string.Audio34202_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio34202");
                break;
            }

            case PLAY_STREAM_GROUP_ID: {
                playTrackAt(id);
                final String labelString = eventName();
                final String playlistTitle = getString(R.string.Audio34202_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio34202");
                break;
            }

            case PAUSE_GROUP_ID: {
                // Pause acts only on the row that is the current track of the playlist the service
                // is playing; for any other row the entry does nothing.
                boolean playing = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                if (playing) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case STOP_GROUP_ID: {
                // Same rule as pause: only the current track of the playlist the service is
                // playing can be stopped from its row.
                boolean playing = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                if (playing) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case RESET_POSITION_GROUP_ID: {
                // For the track now playing, this seeks to 0 and clears its stored progress. For
                // any other track, only the stored progress is cleared, which needs the bound
                // cache service. The list is redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case DELETE_DOWNLOAD_GROUP_ID: {
                if (playlist == null) {
                    break;
                }
                final AudioItem audioItem = playlist.getItem(id);
                if (audioItem == null) {
                    break;
                }
                // The cached file is deleted through the bound service, or through a DELETE intent
                // when the service is not bound.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(audioItem.uri);
                }
                else {
                    Intent requestCacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    requestCacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                    startService(requestCacheIntent);
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every matched group reports the item as handled, even when its checks led to no action.
        return true;
    }

    // Group ids of the context menu; 1 to 3 double as permission request codes.
    private final static int RINGTONE_GROUP_ID = 1;
    private final static int NOTIFICATION_SOUND_GROUP_ID = 2;
    private final static int ALARM_SOUND_GROUP_ID = 3;
    private final static int SHARE_GROUP_ID = 4;
    private final static int TRACK_INFO_GROUP_ID = 6;
    private final static int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private final static int DOWNLOAD_GROUP_ID = 12;
    private final static int CANCEL_DOWNLOAD_GROUP_ID = 13;
    private final static int PLAY_NOW_GROUP_ID = 14;
    private final static int PLAY_STREAM_GROUP_ID = 15;
    private final static int PAUSE_GROUP_ID = 16;
    private final static int STOP_GROUP_ID = 17;
    private final static int RESET_POSITION_GROUP_ID = 18;
    private final static int DELETE_DOWNLOAD_GROUP_ID = 19;

    /**
     * Records the request, then asks for the storage permission with the sound type as the request
     * code, showing the rationale dialog first when the platform asks for one. If the permission
     * is already granted, the sound is set at once; for example, type 1 on track 4 calls
     * setAsSound(4, TYPE_RINGTONE) and clears the pending fields.
     */
    private void requestStoragePermission(int type, int itemId) {
        pendingType = type;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(Audio34202.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio34202.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemId = -1;
                    }
                };
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type is the request code, so the result knows which sound to set.
                                ActivityCompat.requestPermissions(Audio34202.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                showPermissionRationale(getString(R.string.file_save_permission_request), listener, onCancel);
            }

            // Ask for permission directly.
            //
            else {
                ActivityCompat.
                        requestPermissions(Audio34202.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }

        else {
            switch (type) {
                case RINGTONE_GROUP_ID:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_GROUP_ID:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_GROUP_ID:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * The OK and Cancel buttons share one listener, which switches on the button. Dismissing the
     * dialog in another way goes to onCancel, which clears the pending request.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Matches the request code to the sound type and uses pendingItemId, recorded before the
        // request, as the track. An empty result array, as when the request is interrupted, sets
        // nothing; the pending fields are cleared whatever the outcome.
        switch (requestCode) {
            case RINGTONE_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingItemId = -1;
    }

    /**
     * Records the request and, after the rationale, opens the system screen that lets this package
     * write settings. The answer comes back through onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestSettingsPermission(int type, int itemId) {
        pendingType = type;
        pendingItemId = itemId;

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemId = -1;
            }
        };
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingItemId = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        showPermissionRationale(getString(R.string.write_settings_permission_request), listener, onCancel);
    }

    /**
     * Activity request code for the write-settings screen, separate from the permission request
     * codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime check for writing settings, so this is always true
        // there.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the main thread. The posted
     * code removes the progress dialog, fills the track fields and shows dialog 2. The metadata
     * counts as present only when it is not null and not the same instance as
     * ShoutcastMetadata.empty(). The song title goes below the item title after a blank line, and
     * the status, listener, peak, maximum and bitrate lines form the shoutcast section.
     */
    void showTrackInfo(final AudioItem item, ShoutcastMetadata info) {
        infoTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }
        final ShoutcastMetadata result = info;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String separator = System.getProperty("line.separator");
                if (result != null && result != ShoutcastMetadata.empty()) {
                    if (result.getSongTitle().length() > 0) {
                        trackTitle = item.title + separator + separator + result.getSongTitle();
                    } else {
                        trackTitle = item.title;
                    }
                    StringBuilder shoutcast = new StringBuilder();
                    shoutcast.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                    shoutcast.append(separator);
                    shoutcast.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                    shoutcast.append(separator);
                    shoutcast.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                    shoutcast.append(separator);
                    shoutcast.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                    shoutcast.append(separator);
                    shoutcast.append(getString(R.string.metadata_bitrate, result.bitrate));
                    trackShoutcast = shoutcast.toString();
                } else {
                    trackTitle = item.title;
                    trackShoutcast = "";
                }
                // No metadata source fills artist, album or year here, so those sections are
                // hidden in the dialog.
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                // The analytics label depends on whether the item's URL matches lastInvalidUrl.
                if (isNewInfoUrl(item.uri)) {
                    Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                } else {
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            }
        });
    }

    private boolean isNewInfoUrl(String url) {
        // False for a null URL or one equal to lastInvalidUrl; any other URL counts as new. For
        // example, with lastInvalidUrl "x", "y" gives true and "x" gives false.
        return url != null && (lastInvalidUrl == null || !url.equals(lastInvalidUrl));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);

                            infoTask = null;
                            pendingItem = null;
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // The title always shows; a missing title is replaced by the "no title" text.
                    if (trackTitle == null || trackTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackTitle);
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section has a heading, a divider line and a text view, all shown
                // or all hidden together depending on whether the field is empty. The artist,
                // album, year, shoutcast and description sections repeat this pattern.
                if (trackArtist == null || trackArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum == null || trackAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear == null || trackYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast == null || trackShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription == null || trackDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                        // With no description, the method returns here, so the saved scroll offset
                        // is restored only when the description is shown.
                        return;
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackDescription);
                    text.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it runs after the dialog has been laid out; an
                        // earlier scrollTo would be lost.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            // With no item to fetch, a failure task is posted to the handler and an error event is
            // recorded.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Audio34202TrackInfoFailedTask(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                return;
            }
            // Live streams get a metadata fetch unless their URL matches lastInvalidUrl, in which
            // case the empty metadata is shown at once. Other items go to AssetInfoTask or
            // RemoteInfoTask, depending on whether they are bundled assets.
            if (item.type.isLiveStream()) {
                if (isNewInfoUrl(item.uri)) {
                    pendingItem = item;
                    TrackInfoLoader.ResultListener loadCallback = new Audio34202TrackDownloadListener(this, item);
                    MetadataFetchTask task = new MetadataFetchTask(loadCallback);
                    infoTask = task;
                    task.execute(item.uri);
                } else {
                    showTrackInfo(item, ShoutcastMetadata.empty());
                }
            } else {
                pendingItem = item;
                MetadataCallback loadCallback = new Audio34202TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(loadCallback);
                    infoTask = task;

                    try {
                        String path;
                        // The asset path is the playlist folder plus the item URI, or the URI
                        // alone when the folder is null or empty; for example, folder "audio" and
                        // URI "a.mp3" give "audio/a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + item.uri;
                        }
                        else {
                            path = item.uri;
                        }
                        task.execute(getAssets().openFd(path));
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio34202TrackInfoErrorTask(this, item));
                        }
                    }
                } else {
                    RemoteInfoTask task = new RemoteInfoTask(loadCallback);
                    infoTask = task;
                    task.execute(item.uri);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a pending request continues to the storage
        // permission step if access is now granted. If access is still missing, the request is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemId != -1) {
                    requestStoragePermission(pendingType, pendingItemId);
                }
            }
            else {
                pendingType = -1;
                pendingItemId = -1;
            }
        }
        // Every result, this one included, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as a device
        // without one.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Refuses with a toast when external storage is not mounted, when there is no playlist, when
     * the index is invalid, when the item is a live stream, or when a ringtone is requested on a
     * device that isPhone rejects. Otherwise it hands the item, the playlist folder and the sound
     * type to SetRingtoneService.
     */
    private void setAsSound(int itemPosition, int ringtoneType) {
        boolean available = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (available) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemPosition) ? playlist.getItem(itemPosition) : null;
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean phoneType = isPhone();
                        if (!phoneType && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            String type = getTypeLabel(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, type),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to labels for the toasts; any other value throws, and
     * callers pass only these three.
     */
    private String getTypeLabel(int ringtoneType) {
        String type = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return type;
    }

    /**
     * Builds share text from the item. The title comes first, followed by whichever of artist,
     * album and year are present, in brackets and separated by commas; remote items then add their
     * URI. An item with no title gives only its URI. For example, title "Intro", no artist, album
     * "Songs" and year "1999" give "Intro (Songs, 1999)".
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String metadataTrackTitle = item.title;
            String link = item.uri;
            if (metadataTrackTitle != null && metadataTrackTitle.length() > 0) {
                String metadataArtist = item.artist;
                String metadataAlbum = item.album;
                String metadataYear = item.year;

                boolean hasArtist = metadataArtist != null && metadataArtist.length() > 0;
                boolean hasAlbum = metadataAlbum != null && metadataAlbum.length() > 0;
                boolean hasYear = metadataYear != null && metadataYear.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    metadataTrackTitle += " (";
                    if (hasArtist) {
                        metadataTrackTitle += metadataArtist;
                        if (hasAlbum) {
                            metadataTrackTitle += ", " + metadataAlbum;
                        }
                        if (hasYear) {
                            metadataTrackTitle += ", " + metadataYear;
                        }
                    }
                    else if (hasAlbum) {
                        metadataTrackTitle += metadataAlbum;
                        if (hasYear) {
                            metadataTrackTitle += ", " + metadataYear;
                        }
                    }
                    else if (hasYear) {
                        metadataTrackTitle += metadataYear;
                    }

                    metadataTrackTitle += ")";
                }

                text = metadataTrackTitle;

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += link;
                }
            }
            else {
                if (link != null && link.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Every result, even for a null item, is wrapped in the listening_to format, so callers
        // receive the formatted string rather than bare text.
        text = getString(R.string.listening_to, text);
        return text;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();

        // Play hands the local playlist to the service and plays its current index, or index 0
        // when there is no playlist. Without a bound service, the button does nothing.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio34202.this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);
                final String labelString = eventName();
                final String playlistTitle = getString(R.string.Audio34202_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio34202");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, Audio34202.this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio34202.this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go through the service only when it is playing this playlist.
            // Otherwise they move the local selection and redraw the list without starting
            // playback, or show a toast when there is no playlist.
            if (isPlayingQueue()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingQueue()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode rather than
            // the icon.
            String msg = null;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                msg = getString(R.string.audio_shuffle_is_on);
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                msg = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffleMode, msg);
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap moves the repeat mode one step, from OFF to ONE_TRACK to ALL_TRACKS and
            // back to OFF, with a toast for the new mode.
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

    /**
     * If the menu is not built yet, the request is recorded and onCreateOptionsMenu starts the
     * spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared even when there is no menu item, so a later menu creation does
     * not start a spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop clears the field. When the
     * service is playing this playlist, the bar's max is the duration and the position and
     * total-time labels are filled, with -1 from the service shown as 0:00. Otherwise the controls
     * are reset to an idle, disabled state.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingQueue()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when it has not been set yet or still shows the "no
                // track" placeholder, so an error message or custom text is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                }
                else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // The first progress update is scheduled 1000 ms ahead, and progressUpdater
                    // reschedules itself while playback continues.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            // A drag seeks the service only if it is still playing this playlist when the event
            // arrives. The time label follows the thumb in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingQueue()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        // Idle state: the bar is disabled, both times read 0:00, the title shows "no track", and
        // blinking stops.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTimeBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME if it is no older than maxAgeMillis. The reply
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34202.PlaylistManager.action.LOAD", null, this, Audio34202_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34202.PlaylistManager.action.SAVE", null, this, Audio34202_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is handed over through the manager's static setPlaylist before the service
        // is started, so it is in place when the SAVE action is handled.
        Audio34202_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the service, keeping the current track if the service plays the same items.
    private void syncWithService(Playlist newPlaylist) {
        // Nothing is done without a service or a new playlist. If the service has no playlist, the
        // new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            final Playlist playing = audioService.getPlaylist();
            if (playing != null) {
                // Keep this call ahead of matches and isSameAs; it is the only setup made
                // for those comparisons.
                Playlist.prepare();
                if (!playing.matches(playlist)) {
                    // When the service holds a different playlist, the method returns without
                    // handing anything over.
                    if (!playing.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The current track is found by checking the playing playlist's index against
                    // the service's current item. If they disagree, the item is looked up in the
                    // new list, first as an item and then by URI. For example, if the service
                    // plays the track that was at index 5 and the new list adds one track before
                    // it, indexOf gives 6 and that index becomes current.
                    int index = playing.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(playing.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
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

                newPlaylist.playbackState = audioService.getState(); // Do this last, after the current index is set.
            }

            // The new playlist replaces the service's playlist, so later isPlayingQueue checks
            // match it.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIcons() {
        // Both icons are redrawn from the stored modes, not from the playlist object.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private final ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the service from the binder's serviceRef and marks the binding live. The steps
            // that follow depend on both.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            // If playlist is already playing, make the current time indicator
            // blink while it is paused.
            //
            if (audioService != null
                    && isPlayingQueue()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // Get the playlist from our service and send it to the list view.
            //
            if (playlist != null && audioService != null) {
                // A service with an empty playlist receives this screen's playlist. A service
                // already playing the same playlist keeps its own object, which this screen and
                // the adapter then adopt, so both share one current index and state. A service
                // playing another playlist is left as it is.
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }

                // A queued autoplay starts here with the stopped or paused check used in
                // refreshPlaylistView.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    // autoPlayFirst starts track 0 without the stopped or paused check.
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // Icons are redrawn last, after the playlist may have been swapped for the service's
            // object.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the reference it had.
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache file is selected and this playlist's own cache data is merged in before
            // the first scan, so the scan sees every entry.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio34202_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the cache service ends cacheBound. audioCacheService keeps its reference,
            // so later cache actions still call it.
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        if (audioCacheService != null) {
            if (playlistTask != null) {
                // cancel(true) may interrupt the old task's thread; its loops also stop at the
                // next isCancelled check.
                playlistTask.cancel(true);
            }
            playlistTask = new PlaylistCacheTask();
            playlistTask.activity = this;
            playlistTask.execute();
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist on a background thread and reports
     * whether any entry changed. It reads fields of the owning activity, which
     * startPlaylistCacheTask sets before calling execute.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        Audio34202 activity;

        PlaylistCacheTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... unusedParameters) {
            boolean changedValue = false;

            final Playlist playlist = activity.playlist;
            // The scan needs both a playlist and the cache service, and returns false when either
            // is missing.
            if (playlist == null || activity.audioCacheService == null) {
                if (playlist != null) {
                    final AudioCacheService cacheService = activity.audioCacheService;
                }
                return changedValue;
            }

            boolean downloadPreferenceEnabled = CacheSettings.isCacheEnabled();
            boolean autoEnqueue = CacheSettings.isAutoDownloadEnabled();

            // With the player service present, the scan also fixes play states. curItem is the
            // service's current item only when it is playing this playlist; otherwise
            // AudioItem.empty() is used for the comparisons.
            if (activity.audioService != null) {
                boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem curItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int itemCount = activity.playlist.size();
                for (int i = 0; i < itemCount && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String link = item.uri;
                    boolean isCurrentItem = item.isSameAs(curItem);
                    if (activity.audioCacheService.hasEntry(link)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(link);
                        // A cached entry loses its cached flag when caching is turned off, its
                        // file name is empty, or its file is gone. A DOWNLOADED entry becomes
                        // cached if its file exists and returns to NONE if not.
                        if (cacheItem.cached) {
                            if (!downloadPreferenceEnabled || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getPath(link)).exists()) {
                                activity.audioCacheService.setInCache(link, false);
                                changedValue = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (!downloadPreferenceEnabled || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getPath(link)).exists()) {
                                activity.audioCacheService.setState(link, CacheItem.CacheState.NONE);
                            } else {
                                activity.audioCacheService.setInCache(link, true);
                            }
                            changedValue = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // With automatic downloads on, queued entries for downloadable, non-live
                        // items are sent to the cache service. Entries still marked PLAYING or
                        // STREAMING that are not the current track become STOPPED.
                        if (autoEnqueue && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.download(item.uri, false);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                (!samePlaylist || !isCurrentItem)
                                ) {
                            activity.audioCacheService.setState(link, CacheItem.CacheState.STOPPED);
                            changedValue = true;
                        }
                    }
                    // The current track's entry takes STREAMING, PLAYING or PAUSED from the
                    // service, so its row shows the live state.
                    if (samePlaylist && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setState(link, CacheItem.CacheState.STREAMING);
                            }
                            else {
                                activity.audioCacheService.setState(link, CacheItem.CacheState.PLAYING);
                            }
                            changedValue = true;
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setState(link, CacheItem.CacheState.PAUSED);
                            changedValue = true;
                        }
                    }
                }
            }
            else {
                // Without the player service, only the cached and downloaded flags are reconciled,
                // and play states are left alone.
                int itemCount = activity.playlist.size();
                for (int i = 0; i < itemCount && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String link = item.uri;
                    if (activity.audioCacheService.hasEntry(link)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(link);
                        if (cacheItem.cached) {
                            if (!downloadPreferenceEnabled || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getPath(link)).exists()) {
                                activity.audioCacheService.setInCache(link, false);
                                changedValue = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (!downloadPreferenceEnabled || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getPath(link)).exists()) {
                                activity.audioCacheService.setState(link, CacheItem.CacheState.NONE);
                            }
                            else {
                                activity.audioCacheService.setInCache(link, true);
                            }
                            changedValue = true;
                        }
                    }
                }
            }

            return new Boolean(changedValue);
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the main thread and redraws the list only when the scan finished and
            // reported a change.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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

    /**
     * Each tick flips the current-time label between visible and invisible. blinkVisible holds the
     * state the next tick will apply, and nothing happens until the label has been found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Copies the service's position into the seek bar and time label, then posts itself again 1000
     * ms later while the service reports playing. Once playback stops it is not reposted, and a
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            final int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while the service is playing this playlist; in every other
        // case the play button shows. Exactly one of the two is visible.
        isPlaying = isPlaying && isPlayingQueue();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only changes the tint to primaryColor. SEQUENTIAL and
     * any other value reset the drawable and mute it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image == null) {
            return;
        }
        // ONE_TRACK switches to the repeat-one drawable. OFF uses the plain drawable muted, and
        // ALL_TRACKS uses it in primaryColor.
        switch (repeatMode) {
            case OFF:
                image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message) {
        // One Toast is created and reused, so quick taps replace its text instead of queuing
        // several toasts. Empty messages are ignored.
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(Audio34202.this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private Toast toast = null;

    private void setTotalTimeText(final String totalTime) {
        // The view is looked up on first use and kept; if it is missing, the text is dropped.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTimeText(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the title view cannot be found, so instance state and
        // the "no track" checks still see the text.
        this.statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private void startTimeBlink() {
        // Starts BlinkTimer, which runs the toggle above on each tick until stopped.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopTimeBlink() {
        // Stopping also forces the label visible, whichever phase the blink was in. With no label
        // found yet, nothing happens and the timer keeps running.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
