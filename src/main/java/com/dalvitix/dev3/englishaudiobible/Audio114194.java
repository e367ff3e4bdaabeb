/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, keeping the play and pause buttons, seek bar, elapsed and total times and title
 * line in step with the service. onCreate either builds the playlist from resource arrays or asks
 * Audio114194_PlaylistManager to load or expand it, and the manager's local broadcasts then swap
 * in a new Playlist and hand it to the service. onStart binds the player and cache services and
 * registers three receivers, and onStop saves the playlist, unbinds both services and unregisters
 * the receivers. The playlist, audioService and audioCacheService fields are shared by the UI
 * callbacks, the receivers and a background CacheSyncTask that checks each track's cache entry
 * against the files on disk. Per-track context menu items lead to share, download, playback and
 * ringtone requests, the last going through a write-settings and storage permission chain.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio114194 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {

    /**
     * Passed as the second argument of the shared helper's isEnabled check in isHelperEnabled.
     */
    private static final String defaultColor = "none";
    private static boolean useDefaultFlag = true;
    /**
     * Static, so every instance of this activity asks the same helper object whether it is
     * enabled.
     */
    private static AndromoActivity.ActivityHelper defaultBundle = new AndromoActivity.ActivityHelper();
    /**
     * Background colour for the music controls bar, set by applyColors(int, int) only when it
     * receives a colour other than opaque white.
     */
    private int barColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * under "StatusText", and comparing it with R.string.no_track decides whether the title may be
     * replaced or blanked.
     */
    private String statusText;
    /**
     * Written by fillTrackInfo and read by onPrepareDialog for dialog 2; all six are saved in
     * instance state so the dialog can be refilled after the activity is recreated.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one scan is kept; startPlaylistCacheTask cancels the previous one and onStop cancels
     * and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private TrackInfoLoader cacheConnector;
    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Starts at -1 and is passed to TrackLabels.getLabel when a share text comes out empty.
     */
    int currentTrackIndex = -1;
    /**
     * Together with pendingPermissionIndex, records a ringtone request waiting on permissions; -1
     * means nothing is pending, and the type value 1, 2 or 3 (ringtone, notification, alarm) also
     * serves as the permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Created once by showToast and then reused, so a new message replaces the text of the same
     * toast rather than creating a second one.
     */
    private Toast toast = null;
    /**
     * Both colours start as a translucent white (alpha 0xDF) and are replaced in applyColors;
     * primary tints active controls and secondary tints shuffle and repeat when they are off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound is set in onServiceConnected; serviceBinding is set as soon as bindService is
     * requested and is only cleared in onStop, so onStart does not bind a second time while a
     * connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ImageButton playButton, pauseButton;
    /**
     * These flags decide which context menu entries are added and are checked again when an entry
     * is chosen; ringtone, notification and alarm start disabled, share starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionVisible = true;
    private View trackInfoView;
    /**
     * Toggled on each blink tick so the elapsed time view alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity; track info results are posted through it
     * before touching dialogs.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent; whichever of
     * onServiceConnected or updateAdapter first sees both a playlist and a service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name,
                IBinder service) {

            // The binder carries a reference to the service object; the cast relies on
            // AudioService returning a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so the seek bar and buttons
            // first reflect whatever the service is already doing.
            updateServiceState();

            // A service paused on this playlist gets the blinking elapsed time, the same cue the
            // Paused broadcast gives.
            if (audioService != null && isPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Reconciles the local and service playlists: a service with no tracks is given the
            // local playlist; a service already holding the same playlist keeps it and the
            // activity adopts the service's instance, so index and playback state are shared and
            // the adapter shows that instance.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Autoplay starts only when the service is stopped or paused on a different
                // playlist. For example, launching with AutoPlayTrack=3 while the service is
                // paused on this same playlist does not restart anything; the index is still
                // cleared so it is not acted on again.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        startTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    startTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons are taken from the stored preferences, which win over the modes carried by
            // the service's playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference and serviceBinding
            // stays set until onStop.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name,
                IBinder service) {

            // Same binder convention as the player connection; cacheBound is set here and cleared
            // in onServiceDisconnected and onStop.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache is selected first, then this activity's own cache file is loaded
            // for merging, and the scan is started only after both calls.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio114194_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnector = null;
        }
    };

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // Does nothing until the cache service is bound, because the scan reads audioCacheService
        // from the activity.
        if (audioCacheService != null) {
            if (cacheSyncTask != null) {
                // cancel(true) makes isCancelled() true, which the scan loops check before each
                // track and onPostExecute checks before refreshing the list.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Each tick flips the elapsed time's visibility; since blinkOn starts false, the first tick
     * hides it and the next shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Updates the seek bar and elapsed time once and re-posts itself every 1000 ms for as long as
     * the service reports playing; once playback stops the chain ends until updateServiceState
     * posts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            // seekBar is nulled in onStop, so a tick arriving after that ends the chain here.
            if (audioService == null || seekBar == null) {
                return;
            }

            // Get current track position from AudioService
            int trackPosition = audioService.getCurrentPosition();
            if (trackPosition != -1) {
                seekBar.setProgress(trackPosition);
                setCurrentTime(TimeFormatter.format(trackPosition));
            } else {
                // A position of -1 means the service has none; ProgressBar clamps the progress
                // into its range, so the bar shows the start while the text reads 0:00.
                seekBar.setProgress(trackPosition);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected final boolean isHelperEnabled() {
        // The helper's answer for this activity and defaultColor decides whether the base class
        // enables its helper.
        return defaultBundle.isEnabled(this, defaultColor);
    }

    @Override
    public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected final void setContentLayout() { setContentView(R.layout.audio_main); }

    @Override
    protected final boolean isRootActivity() { return false; }

    @Override
    protected final String getActivityType() { return "Audio"; }

    @Override
    protected final String getActivityTitle() { return getString(R.string.Audio114194_activity_title); }

    /**
     * The playlist shown in the list; it can be replaced by the service's own instance or by a
     * playlist delivered from the playlist manager.
     */
    Playlist playlist;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh progress should show but the options menu has not been created yet;
     * onCreateOptionsMenu then shows it and showRefreshAction clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * When false the refresh item is removed from the options menu.
     */
    private boolean needRefreshAction;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    /**
     * True while the track info dialog is open; it is saved so a recreated activity loads with a
     * maximum age of 0 and can refill the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Item whose track info is being fetched for dialog 3; it is saved as a Parcelable so the
     * fetch can start again after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoLoader;
    /**
     * Compared by isNewTrackUrl and saved under the key "LastBad7Html"; volatile because it may be
     * read off the main thread.
     */
    volatile String lastCheckedUrl;
    /**
     * playlistExpandable decides whether the playlist goes through the playlist manager; it is
     * saved and restored with the instance state.
     */
    private boolean playlistExpandable, autoPlayPending, retainedInstance;
    protected RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio114194_activity_title);

        // setInflatedId(View.NO_ID) leaves the inflated layout's own root id in place instead of
        // giving it the stub's id.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons may already have been looked up by updatePlayButtons, so they are only
        // searched for when still null.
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

        // Every control button routes to onClick, which tells them apart by view id.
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

        // The layout must contain R.id.recycler; unlike the buttons it is used without a null
        // check, and setHasFixedSize tells the RecyclerView that item changes do not change its
        // own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore activity UI state
        boolean mustRebindActivity = false;
        // mustRebindActivity is true when a track info fetch was running, which later forces a
        // playlist load with a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastCheckedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            mustRebindActivity = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title line from the saved status text; setTrackTitle also stores it
            // back into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Track to play automatically, if requested by the launching intent
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // -1 is the default so a launch without the extra does not autoplay.
            autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded with a maximum age of
        // 86400000 ms (24 hours), or 0 when the track info dialog was showing or a fetch was
        // pending; otherwise the playlist is built right away from the four resource arrays.
        if (!Audio114194_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio114194_track_types, R.array.Audio114194_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !mustRebindActivity) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio114194/playlist_254216_214224_114194";
                // The four arrays are read in parallel, giving each track a file, title,
                // description and type.
                Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Audio114194_track_files, R.array.Audio114194_track_titles, R.array.Audio114194_track_descriptions, R.array.Audio114194_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                // The class name becomes the playlist id, so each playlist this activity builds or
                // expands carries the same id.
                tracks.id = getClass().getName();
                playlist = tracks.build();
                updateAdapter();
            }
        } else {
            // While the manager is already loading or expanding, a fresh start works out whether
            // the playlist is expandable, a recreated activity keeps its saved flag, and the
            // playlist arrives later through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio114194_track_types, R.array.Audio114194_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio114194_PlaylistManager.isExpanding(this)) {
                // An expansion already in progress shows the refresh progress, which
                // PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides again.
                showRefreshAction();
            }
        }

        // Volume Control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation time.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Opaque white asks applyColors to take the primary colour from the toolbar theme's text
        // colour.
        applyColors(0xFFFFFFFF);
    }

    /**
     * Opaque white means no colour was given, so the primary colour comes from the toolbar theme,
     * or keeps its previous value if there is no such theme; any other colour is used as is. The
     * secondary colour starts equal to the primary and, with a toolbar theme, becomes the theme's
     * inactive form of it.
     */
    private void applyColors(int baseColor) {
        if (baseColor == 0xFFFFFFFF) {
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (id != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
            }
        } else {
            primaryColor = baseColor;
        }
        // If no toolbar theme is found, shuffle and repeat are tinted the same as the other
        // controls.
        secondaryColor = primaryColor;
        int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (id != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, id), primaryColor);
        }
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyColors(int iColor, int ib)
    {
        // Opaque white leaves the bar background alone; any other colour becomes barColor and the
        // controls' background. The second argument is always passed on to applyColors(int).
        if (iColor != 0xFFFFFFFF)
        {
            barColor = iColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(barColor);
            }
        }

        applyColors(ib);
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start, so a change in the podcast preferences takes effect the next time
        // the activity becomes visible.
        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind Player Service
        if (!serviceBound && !serviceBinding) {
            // Marked before bindService so a second onStart before onServiceConnected does not
            // bind again.
            serviceBinding = true;
            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
            // Player type 0 is the same value the play intents in this class carry.
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        // The cache service is bound on every onStart and unbound on every onStop, keeping the two
        // calls paired.
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

        // Register BroadcastReceiver
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only when its field is null; onStop
            // unregisters it and nulls the field, so starting again registers exactly one
            // instance.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio114194.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114194.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114194.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs even before the player connects; with no service this resets the controls to the
        // idle state and shows the no-track title.
        updateServiceState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed when returning: status EXPANDED re-expands from
        // the resource arrays, status SAVED reloads the file with a 24-hour maximum age, and any
        // other status leaves the playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio114194_PlaylistManager.getStatus(this);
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
        // Saves the list position, playback state and current index on every pause so they survive
        // the process ending.
        savePlayerState();
        retainedInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Loads a new ad into the same container that onCreate uses.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is written out unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio114194_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The scan reads the bound services, so it is cancelled before they are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The player connection is unbound only when a bind was made or requested; unbinding a
        // connection that was never bound throws IllegalArgumentException.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // The cached title view and seek bar are dropped so that later updates find them again by
        // id.
        trackTitleView = null;
        seekBar = null;
        // Collapses any refresh progress and clears the request to show it once the menu exists.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running track info fetch so it does not post dialogs to a finished activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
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
        // Marks that the instance is being kept for a configuration change; onPause clears the
        // flag again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The fetch item is saved only when one is pending, so a restored null means none was
        // running.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastCheckedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the last stored value is kept in the field.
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

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both known actions return without changing the UI, so a ringtone result, success or
            // error, shows nothing here.
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.Audio114194.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is computed before the playlist field is replaced, so it checks
                // whether the service holds no playlist or the one being replaced.
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                // The stored modes are read before the swap and written onto the new playlist, so
                // the user's choices win over whatever the loaded file carried.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio114194_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // syncServicePlaylist runs after playlist has been set to newPlaylist, so
                    // inside it the field and the argument are the same object.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the just-loaded playlist back through the manager.
                    savePlaylist();
                    if (updateService) {
                        // Update audio service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateServiceState();
                    // Same paused-blink check as in onServiceConnected, applied to the new
                    // playlist.
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114194.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, except that the playlist is not saved here
                // and the refresh progress is hidden whether or not a playlist came back.
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio114194_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        // Update audio service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.dalvitix.dev3.englishaudiobible.Audio114194.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev3.englishaudiobible.Audio114194.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status string names no
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    // Only an expansion error changes the UI, by hiding the refresh progress;
                    // loading and saving errors are ignored.
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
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

            // Broadcasts are ignored unless the service holds this activity's playlist, so events
            // from another playlist never touch this screen.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                // valueOf throws NullPointerException when the state extra is missing and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                // Preparing already shows the pause button and clears the position, so the
                // controls look active before audio begins.
                if (state == AudioService.PlaybackState.Preparing) {
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayButtons(true);
                    resetBlink();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                } else if (state == AudioService.PlaybackState.Stopped) {
                    // The seek bar may have been nulled in onStop, so it is looked up again before
                    // being reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    updatePlayButtons(false);
                    resetBlink();

                    // After a stop the title is blanked unless it already reads the no-track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                } else if (state == AudioService.PlaybackState.Playing) {
                    // Playing triggers a full refresh, which also sets the seek bar maximum and
                    // restarts the progress updater.
                    updateServiceState();
                    updatePlayButtons(true);
                    resetBlink();
                } else if (state == AudioService.PlaybackState.Paused) {
                    // Paused shows the play button and blinks the elapsed time until resetBlink
                    // runs on the next Preparing, Stopped or Playing.
                    updatePlayButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }

                // Every row is redrawn so the per-track state icons follow the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {

                // The position arrives in the broadcast and is shown without asking the service.
                if (seekBar != null) {
                    int trackPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(trackPosition);
                    setCurrentTime(TimeFormatter.format(trackPosition));
                }

            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty or missing title becomes the no-track text; while the service is
                // stopped a real title is blanked unless the line already reads no-track, matching
                // what the Stopped branch does.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if (!"com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**** Activity UI ****/

    private void expandPlaylist() {
        // The manager is given a playlist built with the same path, modes and id but no tracks
        // added, plus the resource ids to fill it from; with SAVE_AFTER_EXPANDING it also writes
        // the result to the JSON file, and the receiver handles the PLAYLIST_EXPANDED broadcast.
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114194.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio114194_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio114194/playlist_254216_214224_114194";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio114194_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio114194_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio114194_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio114194_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio114194_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114194_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows progress in the refresh item, or remembers to once the options menu exists.
        showRefreshAction();
    }

    private void updateAdapter() {
        // The adapter is created on the first call and later only given the new playlist, so the
        // same RecyclerView adapter lives as long as the activity.
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter playlistAdapter = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio114194);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // A new playlist means new cache entries to check, so the scan is restarted.
        startPlaylistCacheTask();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The stored position is the first fully visible row saved by savePlayerState, 0 when
            // never saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Same autoplay rule as onServiceConnected: play only when the service is stopped or
        // paused on another playlist, then clear the request; if the service is not yet connected
        // the request waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isPlaying = false;
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    isPlaying = true;
                }
                if (isPlaying) {
                    startTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlaying = false;
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    isPlaying = true;
                }
                if (isPlaying) {
                    startTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        // Play the selected track
        startTrack(position);

        // Analytics
        getEventName();
        getString(R.string.Audio114194_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio114194");
    }

    private void startTrack(int position) {
        // The index is set on the playlist before any service check, so the selection is
        // remembered even when no service is connected yet.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is looked up through the adapter; without an adapter item or a service nothing
        // is sent.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = null;
        if (playlistAdapter != null) {
            currentItem = playlistAdapter.getItem(position);
        }
        if (currentItem != null && audioService != null) {
            // The service is given this playlist with a start position of 0 and autoresume off
            // before the play intent names the track index.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
            startService(play);
            // Nulling the title view makes the next title update look it up again.
            trackTitleView = null;
            // If the player is not bound yet, the same play intent is used to bind; otherwise the
            // controls are refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateServiceState();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preference file, apart from the
        // activity-private preferences that hold list position and player state.
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The mode goes to the service and the local playlist, the icon is redrawn and the choice
        // is stored with commit, which writes synchronously; a toast is shown only for a non-empty
        // message.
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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The local playlist is reshuffled when shuffle is switched on; the service's playlist is
        // shuffled only when there is no local playlist or its order no longer matches the local
        // one.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playingPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist != null ? !playingPlaylist.hasSameOrder(playlist) : true)) {
                    playingPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Enum.valueOf never returns null, so the playlist and service fallbacks below apply only
        // when getPrefs returns null; a stored name that is not a RepeatMode constant throws
        // IllegalArgumentException. With nothing stored the result is OFF.
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode, with SEQUENTIAL as the default when nothing is stored.
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private void savePlayerState() {
        if (layoutManager != null) {
            // NO_POSITION (-1) is returned when no row is fully visible, and it is stored as 0 so
            // updateAdapter scrolls to the top.
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == RecyclerView.NO_POSITION) {
                firstVisibleItemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemIndex);
                    if (playlist != null) {
                        // Playback state and current index are stored only when there is a
                        // playlist; the list position is stored regardless.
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

        // When visible, the share item is always shown as an action with the share icon; otherwise
        // it is removed.
        if (shareActionVisible) {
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

        // refreshMenuItem is captured here so showRefreshAction and hideRefreshAction can expand
        // and collapse it later; a progress request made before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked items follow the stored modes: SEQUENTIAL
        // checks the off item and any other shuffle mode checks the on item.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubmenu.findItem(shuffleId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Defaults to the off item, which is also the result for a repeat mode not listed
                // in the switch.
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                    repeatId = R.id.repeat_mode_off;
                    break;
                case ALL_TRACKS:
                    repeatId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    repeatId = R.id.repeat_mode_single;
                    break;
                }
                MenuItem item = repeatSubmenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Items that leave handled false, such as the two shuffle items, are also passed to the
        // superclass.
        boolean handled = false;
        switch (menuItem.getItemId()) {
        case R.id.goto_current_track:
        {
            // Always answers with a toast; the list is not scrolled to any track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        case R.id.refresh:
        {
            // The scroll position and state are saved before the playlist is rebuilt from the
            // resource arrays.
            savePlayerState();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio114194_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio114194");
            Analytics.trackEvent("Audio", "Refresh", null);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_off:
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        }
        case R.id.shuffle_mode_on:
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        }
        case R.id.repeat_mode_off:
        {
            // Repeat changes are ignored while there is no playlist.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_all:
        {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_single:
        {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        }
        case R.id.stop:
        {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        }
        case R.id.share:
        {
            // Text is taken first from the track the service holds, then from the playlist's
            // current item, and finally from the TrackLabels label for currentTrackIndex. For
            // example, a remote track titled X gives the listening_to text for X followed by a
            // space and its URI.
            String selectedItem = "";

            // Try the track in the player
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    selectedItem = getString(R.string.listening_to, title);
                }
                AudioItem item = audioService.getCurrentItem();
                if (item != null && item.isRemote()) {
                    if (selectedItem.length() > 0) {
                        selectedItem += " ";
                    }
                    selectedItem += item.uri;
                }
            } else {
                // Current track is not playing. Try last selected item
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    selectedItem = describeItem(playlist.getCurrentItem());
                }
            }
            if (selectedItem.length() == 0) {
                selectedItem = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, selectedItem);
            startActivity(shareIntent);
            handled = true;
            break;
        }
        }
        return (handled) ? true : super.onOptionsItemSelected(menuItem);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each item added uses the track position as its item id, which onContextItemSelected
        // reads back as the track index; ringtone is offered only on devices with phone service.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            // The last argument tells the adapter whether this row is the current track of the
            // playlist the service holds, so the cache helper can offer playback entries for it.
            PlaylistAdapter.addCacheMenuItems(menu, position, audioItem, audioCacheService, audioService, isPlaylistPlaying() && playlist.isCurrentIndex(position));
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An item id of -1 carries no track position, so it goes straight to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids: 1-4 ringtone, notification, alarm and share; 6 track info; 11-19 playback and cache actions
        int groupId = item.getGroupId();
        // Track info is shown by opening progress dialog 3; onPrepareDialog then starts the fetch
        // for pendingItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
        // Ringtone, notification and alarm share one chain: on API 23 and up the write-settings
        // screen is asked for first, then storage permission, and only then setRingtone runs. For
        // example, group 2 without write access goes requestWriteSettings, the settings screen,
        // onActivityResult with 50, requestStoragePermission and setRingtone with
        // TYPE_NOTIFICATION.
        case 1:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(1, id);
                } else {
                    requestWriteSettings(1, id);
                }
            }
            break;
        case 2:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(2, id);
                } else {
                    requestWriteSettings(2, id);
                }
            }
            break;
        case 3:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(3, id);
                } else {
                    requestWriteSettings(3, id);
                }
            }
            break;
        case 4:
            if (shareAllowed) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        String text = describeItem(audioItem);
                        // Used when the description of the item comes out empty.
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        // Downloads the track and plays it when done: the callback PendingIntent starts
        // AudioService with a PLAY intent for this index, and carries a second PendingIntent that
        // loads the saved playlist file. Live streams and items that are not downloadable are
        // skipped.
        case 11:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from RequestCodes.next(). Without
                    // FLAG_UPDATE_CURRENT, an existing PendingIntent with the same request code and an equal
                    // intent is reused with its old extras, which would lose this track index.
                    int serviceRequest = RequestCodes.next();
                    Playlist currentPlaylist = this.playlist;
                    String trackTitle = audioItem.title;
                    Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", id);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio114194_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", trackTitle);
                    }
                    String playlistFilename = "Audio114194_playlist.json";
                    Intent loadPlaylist = Audio114194_PlaylistManager.createLoadIntent(this, playlistFilename);
                    int serviceRequest2 = RequestCodes.next();
                    // From API 31 on, a PendingIntent must say whether it is mutable; these are not.
                    PendingIntent intentInfo = PendingIntent.getService(this, serviceRequest2, loadPlaylist, PendingIntent.FLAG_IMMUTABLE);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", intentInfo);
                    PendingIntent callback = PendingIntent.getService(this, serviceRequest, intent, PendingIntent.FLAG_IMMUTABLE);
                    // With the cache service bound the download starts directly; otherwise a
                    // DOWNLOAD intent carries the URI, autoplay flag and callback to the service.
                    if (callback != null) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, callback);
                        } else {
                            Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", callback);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getString(R.string.Audio114194_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio114194");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Download without playing, under the same downloadable and live-stream checks as group
        // 11.
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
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
        // Cancelling needs the bound cache service; with it unbound the choice has no effect.
        case 13:
            if ((playlist != null) && (audioCacheService != null)) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        // Groups 14 and 15 both start the chosen track.
        case 14:
        {
            startTrack(id);
            getEventName();
            getString(R.string.Audio114194_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio114194");
            break;
        }
        case 15:
        {
            startTrack(id);
            getEventName();
            getString(R.string.Audio114194_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio114194");
            break;
        }
        // Pause and stop act only when the chosen row is the current track of the playlist the
        // service holds.
        case 16:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        // Restart from the beginning: for the current track the service seeks to 0 and the cached
        // progress is reset; for any other track only the cached progress is reset, which needs
        // the cache service bound. The list is redrawn only when something changed.
        case 18:
            if (audioService != null && playlist != null) {
                boolean updated = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                    }
                    updated = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(id), 0);
                    updated = true;
                }
                if (updated) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes the cached file directly, or through a DELETE intent when the cache service is
        // not bound.
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Every group handled in the switch returns true, even when its checks left nothing to do.
        return true;
    }

    private void requestStoragePermission(int type, int trackIndex) {
        // The pending request is recorded first because the rationale dialog, the permission
        // result callback and this method's grant branch all read it.
        pendingPermissionType = type;
        pendingPermissionIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal a rationale dialog comes first, and only its OK button
            // makes the system request; the type is the request code that
            // onRequestPermissionsResult switches on.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio114194.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:

                            // Clear pending actions
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            break;
                        default:
                            // Clear pending actions
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Clear pending actions
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // With the permission already granted the ringtone is set at once, using the index
            // just stored, and the pending request is cleared.
            switch (type) {
            case 1:
                setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // The same listener serves OK and Cancel and tells them apart by the which argument;
        // dismissing the dialog goes to the cancel listener.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone types passed to requestPermissions; the
        // ringtone is set only when the result arrays are non-empty and the first entry is
        // granted.
        switch (requestCode) {
        case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Clear pending actions
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    private void requestWriteSettings(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionIndex = trackIndex;
        // Same pending record as for storage; request code 50 is matched in onActivityResult.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The settings screen is opened for this app's package.
                            permissionIntent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                            startActivityForResult(permissionIntent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:

                            // Clear pending actions
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            break;
                        default:

                            // Clear pending actions
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Clear pending actions
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime write-settings grant, so writing is treated as
        // allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // Called when a fetch finishes; the loader and pending item are cleared at once, and the
        // dialog work is posted through the handler so it runs on the handler's thread.
        trackInfoLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog is removed before dialog 2 is shown, and the scroll
                    // offset is reset so new info opens at the top.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    // Show dialog
                    showingTrackInfo = true;
                    showDialog(2);

                    // Analytics
                    if (isNewTrackUrl(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    // Fills the fields shown by the track info dialog
    private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        // Metadata equal to ShoutcastMetadata.empty() by reference is treated as none. With a song
        // title, the item title and song are joined by two line separators, so "Station" and
        // "Song" give "Station", a blank line, then "Song".
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online when status is non-zero and offline otherwise, then listeners,
            // peak, maximum and bitrate.
            trackInfoShoutcast = new StringBuilder()
                .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                .append(lineSep)
                .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                .append(lineSep)
                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                .append(lineSep)
                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                .append(lineSep)
                .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blank here, so onPrepareDialog hides those rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewTrackUrl(String trackUrl) {
        // True only for a non-null URL that differs from lastCheckedUrl; a null URL gives false,
        // and while lastCheckedUrl is null any non-null URL gives true.
        if (trackUrl != null) {
            if (!trackUrl.equals(lastCheckedUrl)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 2:
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing by OK or by cancel clears the flag, so a recreated activity does
                        // not treat the dialog as open.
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
            dialog = new ProgressDialog(this);
            ProgressDialog progress = (ProgressDialog)dialog;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling stops the fetch and removes the dialog only while a loader
                    // exists; otherwise the dialog just closes.
                    if (trackInfoLoader != null) {
                        trackInfoLoader.cancel(true);
                        trackInfoLoader = null;
                        pendingItem = null;
                        removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on each showDialog, so the content is refilled and the fetch for
        // dialog 3 starts anew every time.
        switch (id) {
        case 2:
            // Each row shows its heading, divider and text only when its field is non-empty and
            // hides all three otherwise; an empty title shows the no-title text instead.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist row
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                // Album row
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                // Year row
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                // Metadata row
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                // Description row
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText= (TextView)trackInfoView.findViewById(R.id.description_text);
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
                        // Scroll to last position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's layout, when the
                            // content height is known.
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
            break;
        case 3:
            // A live stream with a new URL fetches metadata in the background; one whose URL
            // matches lastCheckedUrl is shown straight away with empty metadata.
            final AudioItem targetItem = pendingItem;
            if (targetItem != null) {
                if (targetItem.type.isLiveStream()) {
                    // Live stream
                    if (isNewTrackUrl(targetItem.uri)) {
                        pendingItem = targetItem;
                        TrackInfoLoader.ResultListener liveListener = new Audio114194TrackDownloadListener(this, targetItem);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(liveListener);
                        trackInfoLoader = metadataTask;
                        metadataTask.execute(new String[]{targetItem.uri});
                        break;
                    }
                    showTrackInfo(targetItem, ShoutcastMetadata.empty());
                    break;
                }
                // Other items are read from an asset when the item is an asset, and from their
                // remote URI otherwise; both report through the same callback.
                pendingItem = targetItem;
                MetadataCallback listener = new Audio114194TrackInfoCallback(this, targetItem);
                if (targetItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoLoader = assetTask;
                    try {
                        String fromUrl = targetItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is folder/uri when the playlist has a non-empty folder,
                        // so folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
                        // folder leaves "a.mp3".
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + fromUrl : fromUrl;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException ie) {
                        // A missing asset clears the fetch and posts an error task instead of
                        // starting the loader.
                        ie.printStackTrace();
                        trackInfoLoader = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio114194TrackInfoErrorTask(this, targetItem));
                        }
                    }
                    break;
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                trackInfoLoader = remoteTask;
                remoteTask.execute(new String[]{targetItem.uri});
            } else {
                // Reached when dialog 3 is shown with no pending item; a failure task is posted
                // and the error recorded in analytics.
                if (handler != null) {
                    handler.post(new Audio114194TrackInfoFailedTask(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // 50 is the write-settings screen opened by requestWriteSettings; the result code is not
        // used, and the grant is checked with canWriteSettings before continuing to the storage
        // step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionIndex != -1)) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
        // as none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    private void setRingtone(int trackIndex, int type) {
        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, then phone service, which only the ringtone type needs; each failure shows its
        // own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Can't set live stream as ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
                if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                    // SetRingtoneService receives the item, the playlist folder and the ringtone
                    // type, and reports back through the actions SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types used in this class have names; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Builds the text used to share a track.
     */
    private String describeItem(AudioItem audioItem) {
        // With a title, album, artist and year follow in brackets in that order, joined by ", ".
        // For example title T, album A and year Y with no artist give "T (A, Y)"; a remote item
        // adds a space and its URI, and with no title only the URI is used.
        StringBuilder item = new StringBuilder();
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    item.append(title).append(" (");
                    if (hasAlbum) {
                        item.append(album);
                        if (hasArtist) {
                            item.append(", ").append(artist);
                        }
                        if (hasYear) {
                            item.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        item.append(artist);
                        if (hasYear) {
                            item.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        item.append(year);
                    }
                    item.append(")");
                } else {
                    item.append(title);
                }
                if (audioItem.isRemote()) {
                    if (item.length() > 0) {
                        item.append(" ");
                    }
                    item.append(audioItem.uri);
                }
            } else {
                String fromUrl = audioItem.uri;
                if (fromUrl != null && fromUrl.length() > 0) {
                    item.append(audioItem.uri);
                }
            }
        }
        // The result is always wrapped in the listening_to string, even when the item gave no
        // text.
        return getString(R.string.listening_to, item.toString());
    }

    @Override
    public void onClick(View view) {
        // Play hands the service this playlist and the current index, or 0 without a playlist, so
        // the service follows whatever track was last selected here.
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio114194_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio114194");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // While the service holds this playlist, previous and next go through the service;
            // otherwise only the local selection moves and the list is redrawn.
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
        } else if (viewId == R.id.next) {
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
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle button
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat button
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
            }
        }
    }

    private void showRefreshAction() {
        // Shows progress by expanding the refresh item's action view when the menu exists;
        // otherwise the request is kept for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Collapses the refresh item if present and drops any request still waiting for the menu.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updateServiceState() {
        // The seek bar is found again on each call because onStop nulls it; without one nothing is
        // updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // When no service holds this playlist the controls go back to idle: bar disabled, zero
        // times, no-track title, no blinking and a redrawn list.
        if (audioService == null || !isPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            // The maximum is set to the track duration so progress values are positions in the
            // same unit the service reports.
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when the view is not cached yet or the line is empty or
            // no-track, so text set by the receivers, such as an error message, is kept.
            if (trackTitleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // Get current track position from AudioService
            int trackPosition = audioService.getCurrentPosition();
            // -1 from the service means no position or no duration, and is shown as 0:00.
            if (trackPosition != -1) {
                seekBar.setProgress(trackPosition);
                setCurrentTime(TimeFormatter.format(trackPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int total = audioService.getDuration();
            if (total != -1) {
                setTotalTime(TimeFormatter.format(total));
            } else {
                setTotalTime("0:00");
            }

            // Restarts the once-a-second progress updater while playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Player idle
            seekBar.setProgress(0);
        }

        // The listener is replaced on each call; a user drag seeks the service only while it holds
        // this playlist, but the elapsed time always follows the thumb.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser || audioService == null) {
                    return;
                }

                if (isPlaylistPlaying()) {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) { }
        });

        boolean playing = false;
        if (audioService != null) {
            playing = audioService.isPlaying();
        }
        updatePlayButtons(playing);
    }

    private boolean isPlaylistPlaying() {
        // True whenever the service holds the same playlist, whether it is playing, paused or
        // stopped.
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    // Carries the service's current track over to a newly loaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or playlist. If the service holds no playlist the new one
        // is handed over directly; otherwise it is handed over only when the service's playlist
        // matches the current one or is the same playlist as the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is the service's current item;
                    // otherwise the current item is searched in the new playlist, by item and then
                    // by URI. For example, index -1 with current item X at position 6 of the new
                    // playlist gives 6.
                    int position = servicePlaylist.getCurrentIndex();
                    if ((position == -1) || (!AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = newPlaylist.indexOf(item);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An invalid position, such as -1 when the item is absent, leaves the new
                    // playlist's index unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new playlist takes the service's playback state so the list shows the same
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void loadPlaylist(long maxAge) {
        // The receiver handles the manager's replies: PLAYLIST_LOADED adopts the loaded playlist
        // and PLAYLIST_NOT_LOADED starts an expansion.
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114194.PlaylistManager.action.LOAD", null, this, Audio114194_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114194_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114194.PlaylistManager.action.SAVE", null, this, Audio114194_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114194_playlist.json");
        // The intent carries only the file name, so the playlist to save is handed over through
        // the manager's static current playlist before the service starts.
        Audio114194_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean startPlayer) {
        // The pause button shows only when asked for and the service holds this playlist; exactly
        // one of play and pause is visible whenever both views exist.
        boolean playing = (startPlayer && isPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and only tints it with the primary colour; SEQUENTIAL
        // and any other value reset the shuffle drawable and tint it with the secondary colour.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and ONE_TRACK end tinted with
        // primaryColor, since the last setColorFilter call replaces any earlier filter, while OFF
        // uses the secondary colour.
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image == null) {
            return;
        }
        switch (repeatMode) {
            case OFF:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void showToast(String toastMessage) {
        // Empty or null messages show nothing.
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        // Both time views are looked up once and then cached; missing views are skipped silently.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the title view is missing, so the saved instance state
        // still has the latest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void resetBlink() {
        // The blink timer may have left the elapsed time invisible, so it is stopped and the view
        // shown again; nothing happens until that view has been looked up.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs in the background and checks each track's cache entry against the files on disk and
     * against the service's playback state; onPostExecute then redraws the list on the main thread
     * if any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startPlaylistCacheTask before execute; every field is read through this
         * reference.
         */
        Audio114194 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // With caching disabled no file counts as found, so every cached entry is marked
                // as not in the cache.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                // With a service connected, playback states are updated as well; without one, only
                // the cached files are checked.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is compared instead;
                    // isCurrentTrack is only used together with isCurrentPlaylist below.
                    AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked before each track, so cancel(true) from
                    // startPlaylistCacheTask or onStop stops the scan between tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUrl = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            CacheItem cacheItem;
                            CacheItem.CacheState cacheState;
                            if (activity.audioCacheService.hasEntry(fromUrl)) {
                                cacheItem = activity.audioCacheService.getItem(fromUrl);
                                // An entry flagged as cached whose file is missing, or which has
                                // no file name, is marked as not cached.
                                if (cacheItem.cached) {
                                    boolean found = false;
                                    if (cacheEnabled) {
                                        if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            File check = new File(activity.audioCacheService.getPath(fromUrl));
                                            if (check.exists()) {
                                                found = true;
                                            }
                                        }
                                    }
                                    if (!found) {
                                        activity.audioCacheService.setInCache(fromUrl, false);
                                        updated = true;
                                    }
                                } else {
                                    cacheState = cacheItem.state;
                                    // A DOWNLOADED entry not yet flagged as cached is flagged when
                                    // its file exists and reset to NONE when it does not; both
                                    // cases count as an update.
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean found = false;
                                        if (cacheEnabled) {
                                            if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                                File check = new File(activity.audioCacheService.getPath(fromUrl));
                                                if (check.exists()) {
                                                    found = true;
                                                }
                                            }
                                        }
                                        if (found) {
                                            activity.audioCacheService.setInCache(fromUrl, true);
                                        } else {
                                            activity.audioCacheService.setState(fromUrl, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                cacheState = cacheItem.state;
                                // QUEUED entries are downloaded when auto-download is enabled;
                                // PLAYING or STREAMING entries for tracks the service is not
                                // playing from this playlist are reset to STOPPED.
                                if (downloadQueued && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setState(fromUrl, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // depending on whether the service streams, and PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                boolean playing = false;
                                if (activity.audioService.isPlaying()) {
                                    playing = true;
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(fromUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(fromUrl, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(fromUrl, CacheItem.CacheState.PAUSED);
                                    playing = true;
                                }
                                if (playing) {
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, the same two file checks run with no playback state
                    // changes.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUrl = item.uri;
                            if (activity.audioCacheService.hasEntry(fromUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUrl);
                                if (cacheItem.cached) {
                                    boolean found = false;
                                    if (cacheEnabled) {
                                        if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            File check = new File(activity.audioCacheService.getPath(fromUrl));
                                            if (check.exists()) {
                                                found = true;
                                            }
                                        }
                                    }
                                    if (!found) {
                                        activity.audioCacheService.setInCache(fromUrl, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = false;
                                    if (cacheEnabled) {
                                        if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            File check = new File(activity.audioCacheService.getPath(fromUrl));
                                            if (check.exists()) {
                                                found = true;
                                            }
                                        }
                                    }
                                    if (found) {
                                        activity.audioCacheService.setInCache(fromUrl, true);
                                    } else {
                                        activity.audioCacheService.setState(fromUrl, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The flag tells onPostExecute whether any entry changed.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the scan changed something and was not cancelled.
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
