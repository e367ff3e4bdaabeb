/*
 * Shows a fixed audio playlist with playback controls, playing it through a bound AudioService and
 * keeping each row's download state in step with a bound AudioCacheService. onCreate builds the
 * playlist from resource arrays, or, for an expandable playlist, asks Audio113958_PlaylistManager
 * to load or expand it; the result arrives as local broadcasts at PlaylistManagerReceiver. onStart
 * binds both services and registers three receivers, and onStop saves, unbinds and unregisters
 * them, so callback code checks both service fields for null. Player state reaches the controls
 * through AudioServiceReceiver and a one-second poll, and shuffle and repeat choices persist in
 * shared preferences.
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
 * Serves as the click listener for every control button and as the track click, track menu and
 * context menu callback for PlaylistAdapter, so all user input for the list and the control bar
 * lands in this class.
 */
public class Audio113958 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {

    /**
     * Static, so one helper is shared by every instance; isHelperEnabled asks it about this
     * activity with the key "none".
     */
    private static ActivityHelper activityHelper = new ActivityHelper();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private int controlsBackgroundColor;
    private boolean playlistIsExpandable;
    /**
     * Tint for active controls: play, pause, prev, next, the time texts, the title, and shuffle or
     * repeat while they are on. applyThemeColors overwrites it at the end of onCreate, and again
     * whenever applyColors receives a primary colour other than -1.
     */
    private int accentColor = -536870913;
    /**
     * Tint for shuffle and repeat while they are off. Every applyThemeColors call recomputes it
     * from accentColor and the toolbar theme.
     */
    private int secondaryColor = -536870913;

    /**
     * Carries the context-menu group (1 ringtone, 2 notification sound, 3 alarm) across the
     * write-settings screen and the storage-permission dialog; -1 means nothing is pending.
     * pendingItemId below holds the playlist index, and the code always resets the two together.
     */
    private int pendingMediaType = -1;
    private int pendingItemId = -1;

    /**
     * Read from PodcastPreferences in every onStart, so the STREAM default only holds until the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private MenuItem refreshMenuItem;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private AudioServiceReceiver audioServiceReceiver;
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    /**
     * The connection callback sets serviceBound, and bindingInProgress is set as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, because a bind that was already requested must still be undone.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    private AudioService audioService;
    /**
     * Set and cleared by cacheConnection. Cache calls test cacheService itself rather than this
     * flag.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle. It is saved with the instance state. updatePlaybackUi and
     * the Stopped branch of AudioServiceReceiver compare it with the no_track string to decide
     * whether the shown title may be replaced.
     */
    private String statusText;
    private boolean timeVisible = false;
    /**
     * startProgressWhenReady records a spinner request made before the refresh menu item exists;
     * onCreateOptionsMenu honours it later. needRefreshAction decides whether the refresh item
     * stays in the menu and follows playlistIsExpandable.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    /**
     * Context-menu switches. The ringtone, notification and alarm entries are offered only while
     * their flag is true, and share entries only while shareMenuEnabled is true.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    /**
     * State of the track-info dialog: showingTrackInfo is true while dialog 2 is up, and
     * trackInfoScrollY is its description scroll offset; both survive recreation. selectedIndex
     * stays -1 here and is passed to TrackLabels.getLabel for fallback share text.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY, selectedIndex = -1;
    /**
     * Values shown in dialog 2. showTrackInfo fills them for live streams and the metadata
     * callback in onPrepareDialog fills them for other items. They are saved and restored so the
     * dialog can be rebuilt after recreation.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved under
     * GettingTrackInfo so onPrepareDialog can restart the fetch after recreation, and it is
     * cleared when a result or a failure arrives.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task. It is cancelled when dialog 3 is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Stream URI held as known-bad for metadata. isNewHtmlResponse returns false for it, so
     * onPrepareDialog skips the network request and shows empty metadata. It is kept across
     * recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private Toast toast = null;

    /**
     * Created with the activity on the main thread. Background results are posted through it, so
     * dialogs and fields change on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Current cache reconciliation pass. startPlaylistCacheTask cancels and replaces it, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Request to play the first track once both a playlist and a service are present. onCreate
     * resets it to false, and it is consumed by onServiceConnected or refreshPlaylistView.
     */
    private boolean autoPlayPending;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. The first of
     * onServiceConnected and refreshPlaylistView to see both a playlist and a service consumes it
     * and sets it back to -1.
     */
    private int autoPlayTrackIndex = -1;

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio113958_activity_title);
    }

    @Override
    protected final boolean isRootActivity() {
        return false;
    }

    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    /**
     * A backgroundColor of -1 leaves the control bar colour as the layout set it. colorPrimary is
     * passed through, and -1 there makes applyThemeColors read the toolbar theme instead.
     */
    @Override
    protected final void applyColors(int backgroundColor, int colorPrimary) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(colorPrimary);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns the class list from the activity_000_classes array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The order matters. The control bar stub is inflated before the buttons are looked up, and
     * the recycler gets its layout manager before any playlist is shown. Saved state is read
     * before the playlist branch, because that branch uses showingTrackInfo and restoringTracks.
     * No service is bound yet, so a locally built playlist reaches the player only in
     * onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Becomes true only when a saved track-info fetch is found, which makes the saved playlist
        // load below with an age of 0.
        boolean restoringTracks = false;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio113958_activity_title);
        // The stub is replaced by music_controls. With NO_ID as the inflated id, the new root
        // keeps the id given in that layout. A later call finds no stub and skips this block.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are cached in fields; updatePlayPauseButtons looks them up again while they are
        // still null.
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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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
        // recyclerView has no null check, so audio_main must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Restores what onSaveInstanceState wrote; a missing key gives null, false or 0.
        if (savedInstanceState != null) {
            boolean gettingInfo = false;
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title or error text back on the control bar before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            restoringTracks = gettingInfo;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Read on every creation, recreation included.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is still loading or expanding, for example across a rotation, no new
        // request is sent, because its broadcast will deliver the playlist. Expandability is
        // recomputed only on a fresh start, since otherwise the restored value is used. Only an
        // expansion shows the spinner.
        if (Audio113958_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio113958_track_types,
                        R.array.Audio113958_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio113958_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio113958_track_types,
                    R.array.Audio113958_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours and is passed to the manager as the maximum age of the
                // saved file. 0 is passed instead when track info was showing or being fetched
                // before recreation.
                long ageToCheck = 86400000;
                if (showingTrackInfo || restoringTracks) {
                    ageToCheck = 0;
                }
                loadPlaylist(ageToCheck);
            } else {
                // For a non-expandable playlist, the playlist is built here from the four resource
                // arrays, with the stored shuffle and repeat modes and the class name as id.
                // refreshPlaylistView runs before onStart binds the service, so any auto-play
                // waits for onServiceConnected.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio113958/playlist_254216_214224_113958";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio113958_track_files,
                        R.array.Audio113958_track_titles,
                        R.array.Audio113958_track_descriptions,
                        R.array.Audio113958_track_types);
                // The stored modes are applied at once, so indicators drawn later agree with the
                // local playlist.
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * With -1, the accent comes from the toolbar theme's text colour; if that theme attribute is
     * missing, accentColor keeps its previous value. Views that are not in the layout are skipped.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int styleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleResId));
            }
        } else {
            accentColor = primaryColor;
        }
        // secondaryColor starts as the accent and is replaced by the theme colour when one
        // resolves, with accentColor passed to getInactiveColor as its fallback. Shuffle and repeat use
        // secondaryColor when off and accentColor when on.
        secondaryColor = accentColor;
        int secondStyleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (secondStyleResId != 0) {
            int secondColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, secondStyleResId), accentColor);
            secondaryColor = secondColor;
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Runs on every start, and onStop undoes each binding and receiver made here. A receiver is
     * created only when its field is null, and onStop sets the field back to null, so each start
     * registers each receiver once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Skips a second bind while one is pending or live. The START intent carries PLAYER_TYPE
        // 0, and BIND_AUTO_CREATE creates the service if needed.
        if (!(serviceBound || bindingInProgress)) {
            bindingInProgress = true;
            Intent bindIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        // The player's state, title, position, track and error broadcasts all go to
        // AudioServiceReceiver, which ignores them unless the service holds this screen's
        // playlist.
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
        // Results of SetRingtoneService come back through SetRingtoneReceiver.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // Covers every outcome of the load, save and expand requests sent by loadPlaylist,
        // savePlaylistToFile and expandPlaylist.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dalvitix.dev3.englishaudiobible.Audio113958.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.dalvitix.dev3.englishaudiobible.Audio113958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.dalvitix.dev3.englishaudiobible.Audio113958.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.dalvitix.dev3.englishaudiobible.Audio113958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.dalvitix.dev3.englishaudiobible.Audio113958.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // onStop does not clear audioService, so it keeps the reference from the previous binding
        // until onServiceConnected replaces it. Before the first bind it is null, and the idle
        // state is shown.
        updatePlaybackUi();
    }

    /**
     * Applies only to an expandable playlist. A manager status of EXPANDED triggers a new
     * expansion and SAVED triggers a reload with the 24-hour age; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistManagerStatus = Audio113958_PlaylistManager.getStatus(this);
            if (playlistManagerStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistManagerStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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

    /**
     * Saves the scroll position, playback state and current index each time the screen loses
     * focus, and refreshPlaylistView restores the scroll later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The playlist is written to file only when it is expandable and the manager is not already
     * saving or expanding. The cache service is unbound without a check because onStart binds it
     * on every start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio113958_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        // Cancelling sets the flag that the scan loop checks before each item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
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
        // Cleared so that later updates look the views up again; progressUpdater stops
        // rescheduling once seekBar is null.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner but keeps refreshMenuItem.
        stopRefreshSpinner();
    }

    /**
     * audioService is dropped only here, not in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Connection for AudioService. On connect it decides which playlist object both sides use and
     * then applies any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder localBinder) {
            Audio113958.this.audioService = (AudioService) ((ServiceBinder) localBinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // Mirrors the Paused branch of AudioServiceReceiver for a service that was already
            // paused when the bind completed.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                stopTimeBlink();
            }
            // There are three cases. A service with no tracks gets this screen's playlist. A
            // service already on an isSameAs playlist keeps its own object, which this screen and
            // the adapter adopt so they share the current index and playback state. A service on
            // another playlist is left alone.
            if (!(playlist == null || audioService == null)) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio113958.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (Audio113958.this.playlist.isSameAs(playlist)) {
                    // The adapter gets the service's object as well, so the rows follow the index
                    // that the service moves.
                    Audio113958.this.playlist = playlist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio113958.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // The requested index plays only if the service is stopped, or paused on a
                // different playlist; otherwise nothing starts. In both cases the request is
                // consumed.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !Audio113958.this.playlist.isSameAs(audioService.getPlaylist()))) {
                        Audio113958.this.playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    Audio113958.this.playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn from stored preferences, not from the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * The scroll offset is saved only while dialog 2 is showing. Otherwise the key is absent and
     * restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
        // The track fields are saved even when no dialog is showing, and onCreate reads them back
        // every time.
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the playlist from the track arrays. Through setCurrentPlaylist
     * the manager is given a playlist from a builder that received no track arrays but carries the
     * path, modes and id. The intent carries the resource ids of the four arrays.
     */
    private void expandPlaylist() {
        Intent playlistManagerIntent = new Intent(
                "com.dalvitix.dev3.englishaudiobible.Audio113958.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio113958_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio113958/playlist_254216_214224_113958";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio113958_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistManagerIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio113958_track_files);
        playlistManagerIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio113958_track_titles);
        playlistManagerIntent.putExtra(
                "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio113958_track_descriptions);
        playlistManagerIntent.putExtra(
                "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio113958_track_types);
        // The same file name that loadPlaylist and savePlaylistToFile use.
        playlistManagerIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio113958_playlist.json");
        playlistManagerIntent.putExtra(
                "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver, or until onStop.
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist, restarts the cache scan, restores the saved scroll position, and
     * then settles any pending auto-play once a service is present.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            // The adapter is created once; later calls only swap in the new playlist.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio113958));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The cache scan is requested on every refresh but starts only once cacheService
            // exists; cacheConnection starts it otherwise.
            startPlaylistCacheTask();
            int listIndex = 0;
            // listIndex comes from the activity's private preferences written by
            // savePlaylistState, and is 0 when missing.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Without audioService, the auto-play flags are kept for onServiceConnected.
            if (playlist != null && audioService != null) {
                // With no index requested, only autoPlayPending can start playback, and only at
                // track 0.
                if (autoPlayTrackIndex < 0) {
                    if (!autoPlayPending) {
                        return;
                    }
                    // playSuccessful holds whether the service already has this playlist. If it is
                    // playing, it is left alone; if it is paused on this playlist, it is left
                    // alone; if it is stopped, or paused on another playlist, track 0 plays.
                    boolean playSuccessful = playlist.isSameAs(audioService.getPlaylist());
                    if (!audioService.isStopped()) {
                        if (!audioService.isPaused()) {
                            autoPlayPending = false;
                            return;
                        } else if (playSuccessful) {
                            autoPlayPending = false;
                            return;
                        }
                    }
                    playTrack(0);
                    autoPlayPending = false;
                    return;
                }
                // The same decision for an explicit index. Example: index 3 is requested while the
                // service is paused on another playlist, so playTrack(3) runs; if the service is
                // playing anything, the index is cleared and nothing starts.
                boolean playSuccessful = playlist.isSameAs(audioService.getPlaylist());
                if (!audioService.isStopped()) {
                    if (!audioService.isPaused()) {
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                        return;
                    } else if (playSuccessful) {
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                        return;
                    }
                }
                playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
        }
    }

    /**
     * The index moves even when no item or service is available; playback itself needs both.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, so adapter positions are used as playlist indexes.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (!(item == null || audioService == null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // Playback is requested with startService rather than a direct call, so the started
            // service keeps running after this screen unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the reference makes updatePlaybackUi replace the title with the service's
            // now-playing text.
            trackTitleView = null;
            // If serviceBound is false, the play intent itself is used to bind again, and
            // onServiceConnected then refreshes the controls.
            if (serviceBound) {
                updatePlaybackUi();
            } else {
                bindingInProgress = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Negative indexes are ignored. Each play is reported to Analytics under Audio and Play.
     */
    @Override
    public final void onTrackClicked(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getString(R.string.Audio113958_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio113958");
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences, which holds the scroll position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator, and commits
     * the mode synchronously. A null or empty message shows no toast, and the options menu calls
     * it that way.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffling reorders the local playlist at once. The service's playlist is shuffled as well
     * unless servicePlaylist.hasSameOrder(playlist) is true. With no local playlist it is always
     * shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The shuffle mode is set on the service playlist whenever one exists, even if it is a
        // different playlist.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same object this screen adopted in
                // onServiceConnected, the shuffle above has already reordered it, and hasSameOrder
                // decides whether it is shuffled again.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw. The fallbacks below run
     * only when prefs is null. Example: with nothing stored, the default "OFF" gives
     * RepeatMode.OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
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
     * Follows the same pattern as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as
     * the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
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
     * Stores the top fully visible row, or 0 when none is fully visible (NO_POSITION), together
     * with the playback state and current index when a playlist exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int topVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topVisibleIndex == RecyclerView.NO_POSITION) {
                topVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topVisibleIndex);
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
     * Whenever showShareAction is set, the share item is forced into the toolbar with its icon.
     * The refresh item is kept only for an expandable playlist, and refreshMenuItem is captured so
     * that a spinner request made before the menu existed can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the radio items that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem radioItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                MenuItem radioItem;
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off item.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        radioItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        radioItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        radioItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items. The shuffle items, and the repeat items when there is no
     * playlist, leave actionTaken false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String shareText = "";
        boolean actionTaken = false;
        switch (item.getItemId()) {
            // Shows a fixed message only.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                actionTaken = true;
                break;
            case R.id.share:
                // Source of the share text. With no track in the service, the local current item
                // goes through buildNowListeningText. Otherwise the service's now-playing text is
                // used, unless it is empty or the no_track string, followed by the URI of a remote
                // item. Example: title T with remote URI u gives the listening_to text for T, a
                // space, then u.
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildNowListeningText(playlist.getCurrentItem());
                    }
                } else {
                    String trackTitle = audioService.getNowPlayingText();
                    if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (!(audioItem == null || !audioItem.isRemote())) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                }
                // Last resort: the listening_to text with the label for selectedIndex.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                actionTaken = true;
                break;
            // The scroll position is saved before the expansion replaces the playlist.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio113958_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio113958");
                Analytics.trackEvent("Audio", "Refresh", null);
                actionTaken = true;
                break;
            // Stop is sent as a service intent; nothing changes locally until the state broadcast
            // arrives.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                actionTaken = true;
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
                    actionTaken = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    actionTaken = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    actionTaken = true;
                    break;
                }
                break;
        }
        return actionTaken ? actionTaken : super.onOptionsItemSelected(item);
    }

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        if (cacheService != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            // activity is set before execute because doInBackground reads every field through it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * The main gate for UI updates. Controls and broadcast handling follow the service only while
     * it holds a playlist isSameAs the local one; the result is false when either side is null.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Each entry's group id names the action and its item id is the playlist index;
     * onContextItemSelected decodes both. An invalid index gets no entries at all.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 (track info) is offered only for a non-null item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as reported by hasTelephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            // Cache actions come from PlaylistAdapter.addCacheMenuItems. The last argument tells
            // it whether this row is the track the service is playing now.
            PlaylistAdapter.addCacheMenuItems(menu, index, audioItem, cacheService, audioService, isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index));
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the playlist index, and -1 is passed to the base class. Every handled group
     * returns true, even when a check made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent = null;
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // For groups 1 to 3, write-settings permission is asked first and storage permission
            // after it. The group id is reused as the permission request code and as
            // pendingMediaType.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, index);
                        break;
                    } else {
                        requestStoragePermission(1, index);
                        break;
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, index);
                        break;
                    } else {
                        requestStoragePermission(2, index);
                        break;
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, index);
                        break;
                    } else {
                        requestStoragePermission(3, index);
                        break;
                    }
                }
                break;
            // Builds share text for the chosen row and shows a toast when the playlist or the item
            // is missing.
            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = buildNowListeningText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        TrackLabels.getLabel(this, selectedIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Stores the item and shows progress dialog 3; onPrepareDialog for id 3 starts the
            // metadata fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                        break;
                    }
                }
                break;
            // Download, then play. The play intent is wrapped in a PendingIntent and handed to the
            // cache service as its autoplay intent. Only downloadable items that are not live
            // streams qualify.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate request codes from RequestCodes keep this PendingIntent and the
                        // nested load intent apart. With FLAG_IMMUTABLE alone, an existing PendingIntent with
                        // an equal intent and the same code would otherwise be reused.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String audioItemTitle = audioItem.title;
                        // The play intent carries the index, player type, playlist id, manager
                        // prefix, the title when one is present, and a PendingIntent that loads
                        // Audio113958_playlist.json.
                        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio113958_PlaylistManager.getPrefix());
                        if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", audioItemTitle);
                        }
                        Intent loadIntent = Audio113958_PlaylistManager.createLoadIntent(this, "Audio113958_playlist.json");
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                        // With cacheService bound, the download starts by a direct call; otherwise
                        // a DOWNLOAD intent starts the cache service with the same PendingIntent
                        // as AUTOPLAY_INTENT. Analytics logs a play only when the PendingIntent
                        // exists.
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                shareIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                shareIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                shareIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                shareIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(shareIntent);
                            }
                            getEventName();
                            getString(R.string.Audio113958_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio113958");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only. The conditions are the same as for group 11, with AUTOPLAY false when
            // the cache service is not bound.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false);
                        } else {
                            shareIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            shareIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                            shareIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                            startService(shareIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; nothing is sent by intent.
            case 13:
                if (!(playlist == null || cacheService == null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
                playTrack(index);
                getEventName();
                getString(R.string.Audio113958_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113958");
                break;
            case 15:
                playTrack(index);
                getEventName();
                getString(R.string.Audio113958_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113958");
                break;
            // Pause applies only when the row is the service's current track on this playlist;
            // other rows are ignored.
            case 16:
                if (!(audioService == null || playlist == null || !(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            // Stop, under the same condition as pause.
            case 17:
                if (!(audioService == null || playlist == null || !(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart from the beginning. For the service's current track it seeks to 0 and clears
            // the saved progress; for any other row only the saved progress is cleared, which
            // needs the cache service. The list redraws only if something changed.
            case 18:
                if (!(audioService == null || playlist == null)) {
                    boolean updateList = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        updateList = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        updateList = true;
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, either directly or, when the cache service is not bound,
            // through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            shareIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            shareIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                            startService(shareIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * If storage permission is granted, the sound is set at once and the pending pair is cleared.
     * Otherwise the request code is the menu type, so onRequestPermissionsResult knows the sound
     * type and reads the index from pendingItemId.
     */
    private void requestStoragePermission(int menuType, int index) {
        this.pendingMediaType = menuType;
        this.pendingItemId = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the system request is made only after OK. Cancel, back, or
            // any other button clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio113958.this.pendingMediaType = -1;
                                Audio113958.this.pendingItemId = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio113958.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio113958.this.pendingMediaType);
                                return;
                            default:
                                Audio113958.this.pendingMediaType = -1;
                                Audio113958.this.pendingItemId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio113958.this.pendingMediaType = -1;
                        Audio113958.this.pendingItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, menuType);
            }
            return;
        }
        switch (menuType) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingMediaType = -1;
        this.pendingItemId = -1;
    }

    /**
     * Both buttons share yesListener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener yesListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesListener)
                .setNegativeButton(android.R.string.cancel, yesListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Request codes 1 to 3 equal the context-menu groups. Only a first grant result of GRANTED
     * sets the sound. The pending pair is cleared for every code, including codes passed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingMediaType = -1;
        this.pendingItemId = -1;
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, and
     * onActivityResult continues from there. Cancel and back clear the pending pair.
     */
    private void requestWriteSettingsPermission(int menuType, int index) {
        this.pendingMediaType = menuType;
        this.pendingItemId = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio113958.this.pendingMediaType = -1;
                        Audio113958.this.pendingItemId = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                        Audio113958.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio113958.this.pendingMediaType = -1;
                        Audio113958.this.pendingItemId = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio113958.this.pendingMediaType = -1;
                Audio113958.this.pendingItemId = -1;
            }
        });
    }

    /**
     * Code 50 is the return from the write-settings screen. If writing is now allowed and a
     * request is pending, the flow moves on to storage permission; otherwise the pending pair is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set. If they were reset to -1 in the meantime, nothing
                // happens.
                if (pendingMediaType != -1 && pendingItemId != -1) {
                    requestStoragePermission(pendingMediaType, pendingItemId);
                }
            } else {
                pendingMediaType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One handler serves every control button. Each action goes to the service as a started
     * intent, except prev and next when the service plays another playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The local playlist replaces the service's, and the playlist's current index
                    // plays, or index 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio113958_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio113958");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is not playing this playlist, prev and next only move the local
                // index and redraw the list, so the next play starts from the new row.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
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
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // with a toast.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view. Before the menu exists, the request is stored in
     * startProgressWhenReady instead.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * Clears the stored request even when there is no menu item.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the control bar from the service. The seek bar is looked up on every call, so this
     * works after onStop cleared it. The idle state is shown when there is no service, no local
     * playlist, or the service holds another playlist.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean buttonsNeedUpdate = true;
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                buttonsNeedUpdate = false;
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view reference was cleared, as playTrack
                    // does, or when the status is null or no_track, so an error message set by
                    // AudioServiceReceiver stays.
                    if (this.trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means there is no position; the bar and text then show
                    // 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second poll in progressUpdater while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags act. They seek the service when it plays this playlist, and they
                // update the time text either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
            }
            // Play and pause visibility is set here only for the active branch, because the idle
            // branch has already set it.
            if (buttonsNeedUpdate) {
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Reschedules itself every second while the service is playing. It stops once playback stops
     * or once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && Audio113958.this.seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Asks the manager to read Audio113958_playlist.json, passing maxAgeMillis. The answer arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistManagerIntent = new Intent(
                "com.dalvitix.dev3.englishaudiobible.Audio113958.PlaylistManager.action.LOAD", null, this,
                Audio113958_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio113958_playlist.json");
        playlistManagerIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(playlistManagerIntent);
    }

    /**
     * The playlist is handed over through setCurrentPlaylist before the SAVE intent is sent.
     * PLAYLIST_SAVED or ERROR reports back.
     */
    private void savePlaylistToFile() {
        Intent playlistManagerIntent = new Intent(
                "com.dalvitix.dev3.englishaudiobible.Audio113958.PlaylistManager.action.SAVE", null, this,
                Audio113958_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio113958_playlist.json");
        Audio113958_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    /**
     * Connection for AudioCacheService. It selects the shared cache store, merges this screen's
     * own cache file, and then starts a reconciliation pass now that cacheService exists.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder localBinder) {
            Audio113958.this.cacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadForMerge("Audio113958_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // cacheService keeps its last reference; only trackInfoLoader is dropped.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };
    private TrackInfoLoader trackInfoLoader;

    /**
     * Before API 23 there is no runtime write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Builds dialog 2 for a stream from its metadata. The task state is cleared at once, and
     * fields and dialogs change on the main thread through handler.
     */
    void showTrackInfo(final AudioItem streamItem, final ShoutcastMetadata result) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // With no metadata, or with the empty instance, only the item title is shown,
                    // with no trackShoutcast section.
                    if (result == null || result == ShoutcastMetadata.empty()) {
                        Audio113958.this.trackTitle = streamItem.title;
                        Audio113958.this.trackShoutcast = "";
                    } else {
                        Audio113958.this.trackTitle = streamItem.title;
                        String separator = System.getProperty("line.separator");
                        // A song title is appended after a blank line. Example: title T and song S
                        // give T, two line separators, then S.
                        if (result.getSongTitle().length() > 0) {
                            Audio113958.this.trackTitle = Audio113958.this.trackTitle + separator + separator + result.getSongTitle();
                        }
                        // The trackShoutcast lines, in order: online or offline depending on
                        // whether status is nonzero, current and unique listeners, peak, maximum,
                        // then bitrate.
                        String string = Audio113958.this.getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        string = string + separator + Audio113958.this.getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        Audio113958.this.trackShoutcast = string + separator + Audio113958.this.getString(
                                R.string.metadata_peak_listeners, result.peakListeners);
                        Audio113958.this.trackShoutcast = Audio113958.this.trackShoutcast + separator +
                                Audio113958.this.getString(R.string.metadata_max_listeners, result.maxListeners);
                        Audio113958.this.trackShoutcast = Audio113958.this.trackShoutcast + separator +
                                Audio113958.this.getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // No artist, album or year is set for a stream, so those sections are hidden.
                    Audio113958.this.trackArtist = "";
                    Audio113958.this.trackAlbum = "";
                    Audio113958.this.trackYear = "";

                    Audio113958.this.trackDescription = streamItem.description;
                    Audio113958.this.trackInfoScrollY = 0;
                    Audio113958.this.showingTrackInfo = true;
                    // showDialog(2) reuses the created dialog, and onPrepareDialog fills it from
                    // the fields set just above.
                    Audio113958.this.showDialog(2);
                    // Analytics records whether the URI is the one held in lastBadHtml.
                    if (isNewHtmlResponse(streamItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for a null URI or for the URI held in lastBadHtml.
     */
    private boolean isNewHtmlResponse(String streamUri) {
        return streamUri != null && !streamUri.equals(Audio113958.this.lastBadHtml);
    }

    /**
     * Managed dialogs: 2 shows track info and 3 shows progress while fetching. Each is created
     * once and refilled in onPrepareDialog; removeDialog forces it to be built again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing with OK or back means onSaveInstanceState and onPrepareDialog no
                        // longer treat the dialog as shown.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes dialog 3, so the
                // next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Audio113958.this.removeDialog(3);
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

    /**
     * For id 2 it fills the view from the track fields; for id 3 it starts the fetch for
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View heading;
        View line;
        TextView text;

        if (id == 2) {
            // The heading, divider and text of each section are shown or hidden together; an empty
            // or null value hides all three.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing title shows track_has_no_title; the title row itself is never
                    // hidden.
                    if (this.trackTitle == null || this.trackTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackTitle);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist == null || this.trackArtist.length() <= 0) {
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
                        text.setText(this.trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum == null || this.trackAlbum.length() <= 0) {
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
                        text.setText(this.trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear == null || this.trackYear.length() <= 0) {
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
                        text.setText(this.trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast == null || this.trackShoutcast.length() <= 0) {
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
                        text.setText(this.trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                // The scroll offset is restored only when there is a description to scroll.
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A null item, as when the saved state held none, posts the failure task and logs an
            // error event.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // Live streams query the stream URI through MetadataFetchTask. A URI that failed
                // before goes straight to an empty result with no network request.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtmlResponse(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        TrackInfoLoader.ResultListener listener = new Audio113958TrackDownloadListener(this, audioItem);
                        MetadataFetchTask loader = new MetadataFetchTask(listener);
                        trackInfoTask = loader;
                        loader.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    return;
                }
                // Non-live items read tag metadata: assets through a file descriptor, anything
                // else through RemoteInfoTask on the item's URI.
                this.trackInfoItem = audioItem;
                MetadataCallback metadataListener = new MetadataCallback() {
                    @Override
                    public void onMetadata(final TrackMetadata tags) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                // The tag title is used when it is not empty, and the item title
                                // otherwise. Null tags leave album, artist and year empty.
                                trackTitle = tags != null && tags.title != null && tags.title.length() > 0 ? tags.title : audioItem.title;
                                trackAlbum = tags != null ? tags.album : "";
                                trackArtist = tags != null ? tags.artist : "";
                                trackYear = tags != null ? tags.year : "";
                                trackShoutcast = "";
                                trackDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(metadataListener);
                    trackInfoTask = task;
                    try {
                        String assetPath = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened under the playlist's folder when it has one. Example:
                        // folder f and URI x.mp3 give f/x.mp3.
                        if (!(folder == null || "".equals(folder))) {
                            assetPath = folder + "/" + assetPath;
                        }
                        // The task reads tags from the asset's file descriptor and reports through
                        // metadataListener.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio113958TrackInfoErrorTask(this, audioItem));
                        }
                    }
                    return;
                }
                RemoteInfoTask htmlTask = new RemoteInfoTask(metadataListener);
                trackInfoTask = htmlTask;
                htmlTask.execute(new String[]{audioItem.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Audio113958TrackInfoFailedTask(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts of the ringtone service, registered in
     * onStart.
     */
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
     * Applies manager results. LOADED and EXPANDED both adopt the manager's current playlist,
     * reapply the stored modes, sync with the service and refresh the list. LOADED also writes the
     * playlist back and refreshes the controls, while EXPANDED stops the spinner. NOT_LOADED falls
     * back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;
            if ("com.dalvitix.dev3.englishaudiobible.Audio113958.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // replaceCurrentTrack is false when there is no service, or when the service holds
                // a playlist that is not isSameAs the local one.
                boolean replaceCurrentTrack = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    replaceCurrentTrack = false;
                }
                // The modes come from preferences, so stored choices survive a reload.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The manager's static current playlist is the loaded or expanded result. If it is
                // null, the screen is left unchanged.
                loadedPlaylist = Audio113958_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs before refreshPlaylistView, so the view shows the index
                    // taken from the service.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistToFile();
                    // Only when replaceCurrentTrack holds does the service get this playlist
                    // again, with startPosition 0.
                    if (replaceCurrentTrack) {
                        audioService.setPlaylist(Audio113958.this.playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopTimeBlink();
                    }
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113958.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean replaceCurrentTrack = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    replaceCurrentTrack = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio113958_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (replaceCurrentTrack) {
                        audioService.setPlaylist(Audio113958.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshSpinner();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113958.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113958.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String errorName = intent.getStringExtra(
                        "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (errorName != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Carries the service's position into a freshly loaded copy of the same playlist. A
         * service holding another playlist is left untouched, and when the service has no playlist
         * the new one is simply handed over.
         */
        private void syncPlaylist(Playlist newPlaylist) {
            if (audioService != null && newPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.prepare();
                    // The playlist field is already newPlaylist here, because both callers assign
                    // it first. When the two match, the index is left as it is and only
                    // playbackState is copied.
                    if (!servicePlaylist.matches(playlist)) {
                        if (!servicePlaylist.isSameAs(newPlaylist)) {
                            return;
                        }
                        // Starts from the service's index, but looks the current item up in the
                        // new list when that index is -1 or points at a different item. Example:
                        // the service index is -1 while its current item has URI U, which sits at
                        // 7 in the new list, so indexOf, or indexOfUri as a fallback, gives 7.
                        int index = servicePlaylist.getCurrentIndex();
                        if (index == -1 ||
                                !AudioItem.areSame(servicePlaylist.getItem(index),
                                        audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = newPlaylist.indexOf(currentItem);
                                if (index == -1) {
                                    index = newPlaylist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        // An index that is not valid in the new list leaves that list's current
                        // index unchanged.
                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }
                    // The playback state is copied whether or not the index moved.
                    newPlaylist.playbackState = audioService.getState();
                }
                // The service then uses the new object, with startPosition 0.
                audioService.setPlaylist(newPlaylist);
                audioService.startPosition = 0;
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist, so playback of another
     * playlist does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                    intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                    // valueOf needs a non-null STATE extra that names a PlaybackState constant.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            startTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the position and the time. A title other than no_track is
                        // blanked rather than replaced.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Paused shows the play button and stops the blinker.
                        case Paused:
                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            break;
                        // Playing refreshes the whole control bar, which also starts the
                        // one-second poll.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            startTimeBlink();
                            break;
                        default:
                            break;
                    }
                    // The list redraws after every state change, so the rows can reflect the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates need seekBar, which is null after onStop until
                    // updatePlaybackUi finds it again.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped, any other text is
                    // blanked unless statusText is null or already no_track, which matches the
                    // Stopped branch.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra(
                            "com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                    // Errors are shown in the title line. updatePlaybackUi does not overwrite them
                    // while trackTitleView is set, because statusText is then neither null nor
                    // no_track.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
     * One Toast is reused, so repeated toggles replace its text instead of stacking new toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE means a device
     * without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and ringtones also need a phone radio. Then SetRingtoneService
     * gets the item, the playlist folder and the type. Each failed check shows a toast.
     */
    private void setRingtone(int itemId, int ringtoneType) {
        boolean externalStorageIsAvailable = "mounted".equals(Environment.getExternalStorageState());
        if (!externalStorageIsAvailable) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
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

    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        // Callers here pass only the three RingtoneManager types; any other value throws.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Builds listening_to text from the title, then album, artist and year in parentheses, then
     * the URI for a remote item. Example: title T, album A, year Y and remote URI u give "T (A, Y)
     * u". Without a title only the URI is used, with no extras; a null item gives an empty insert.
     */
    private String buildNowListeningText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String nowPlayingText2 = audioItem.title;
            if (nowPlayingText2 == null || nowPlayingText2.length() <= 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part lists only the values that are present, comma-separated,
                // in the order album, artist, year.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText2 = nowPlayingText2 + " (";
                    if (hasAlbum) {
                        nowPlayingText2 = nowPlayingText2 + album;
                        if (hasArtist) {
                            nowPlayingText2 = nowPlayingText2 + ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText2 = nowPlayingText2 + ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText2 = nowPlayingText2 + artist;
                        if (hasYear) {
                            nowPlayingText2 = nowPlayingText2 + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText2 = nowPlayingText2 + year;
                    }
                    nowPlayingText2 = nowPlayingText2 + ")";
                }
                if (audioItem.isRemote()) {
                    if (nowPlayingText2.length() > 0) {
                        nowPlayingText2 = nowPlayingText2 + " ";
                    }
                    nowPlayingText2 = nowPlayingText2 + audioItem.uri;
                }
                nowPlayingText = nowPlayingText2;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Needs currentTimeView, which setCurrentTimeText looks up. The text is made visible before
     * the blinking starts.
     */
    private void startTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopTimeBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Each tick flips the current-time text between visible and invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Play and pause swap visibility. Pause shows only while the service plays this screen's
     * playlist and the caller passes true.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playing2 = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing2) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing2) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches the tint to accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                // ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS uses the plain icon with the
                // accent tint.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The time views are looked up lazily and cached, and missing views are skipped.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is stored even when the view is missing, so it still reaches the saved state.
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
     * Reconciles cache entries with the files on disk and with what the player is doing, off the
     * main thread, and redraws the list if any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio113958 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean recyclerViewNeedsRefresh = false;
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            } else {
                boolean existsInAnyLocation;
                // With keepCached false, every existing entry counts as missing: the cached flag
                // is cleared and DOWNLOADED entries fall back to NONE.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean downloadPrevious = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist, currentItem is AudioItem.empty(); isSameItem only
                    // matters together with playingPlaylist, which is then false.
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isSameItem = audioItem.isSameAs(currentItem);
                            // Only items with a cache entry are reconciled; the play-state tagging
                            // below runs for every item.
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned entry whose file no longer exists is unpinned. A
                                // downloaded entry is pinned when its file exists and is otherwise
                                // reset to NONE. The path is resolved through getPath before
                                // the existence check.
                                if (cacheItem.cached) {
                                    existsInAnyLocation = keepCached
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getPath(uri)).exists();
                                    if (!existsInAnyLocation) {
                                        activity.cacheService.setInCache(uri, false);
                                        recyclerViewNeedsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    existsInAnyLocation = keepCached
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getPath(uri)).exists();
                                    if (!existsInAnyLocation) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setInCache(uri, true);
                                    }
                                    recyclerViewNeedsRefresh = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // When auto-download is on, a QUEUED entry of a downloadable item
                                // that is not a live stream is requested again. Otherwise, a
                                // PLAYING or STREAMING entry becomes STOPPED unless it is the
                                // current item and the service plays this playlist.
                                if (!downloadPrevious || state != CacheItem.CacheState.QUEUED) {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!playingPlaylist || !isSameItem) {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                            recyclerViewNeedsRefresh = true;
                                        }
                                    }
                                } else if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.download(audioItem.uri, false);
                                }
                            }
                            // The current item is tagged STREAMING, PLAYING or PAUSED from the
                            // service's state, even when it has no cache entry yet.
                            if (playingPlaylist && isSameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    recyclerViewNeedsRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    recyclerViewNeedsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound, only the file reconciliation runs, and play states are
                    // left alone.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    existsInAnyLocation = keepCached
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getPath(uri)).exists();
                                    if (!existsInAnyLocation) {
                                        activity.cacheService.setInCache(uri, false);
                                        recyclerViewNeedsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    existsInAnyLocation = keepCached
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getPath(uri)).exists();
                                    if (!existsInAnyLocation) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setInCache(uri, true);
                                    }
                                    recyclerViewNeedsRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed result for onPostExecute; it is false when there was no playlist or no cache
            // service.
            return new Boolean(recyclerViewNeedsRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when something changed and the pass was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean recyclerViewNeedsRefresh = ((Boolean) result).booleanValue();
            if (!isCancelled() && recyclerViewNeedsRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
