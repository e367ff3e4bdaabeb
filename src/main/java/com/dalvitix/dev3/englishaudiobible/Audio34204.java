/*
 * Drives a music screen that lists a playlist in a RecyclerView, mirrors the state of a bound
 * AudioService in its play, pause, seek and time controls, and keeps an AudioCacheService's
 * per-track states in step with what is playing. The playlist is either built at once from
 * resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved by the
 * Audio34204_PlaylistManager service, whose result comes back as a local broadcast and is read
 * from that manager's static current playlist. onStart binds both services and registers three
 * receivers, and onStop saves, unbinds and unregisters them, so every UI path must cope with
 * audioService or audioCacheService being null. Context menu groups route each track to track-info
 * dialogs, to a ringtone flow that chains the write-settings screen, the storage permission and
 * SetRingtoneService, and to cache actions, while CacheSyncTask reconciles cache entries off the
 * main thread.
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
 * The listener interfaces let the adapter's rows, the control buttons and the context menu helper
 * all call back into this one activity, which holds the single Playlist reference they act on.
 */
public class Audio34204 extends AndromoActivity
                     implements View.OnClickListener,
                                PlaylistAdapter.TrackClickListener,
                                PlaylistAdapter.TrackMenuListener,
                                ContextMenuHelper.ContextMenuListener,
                                ContextMenuHelper.ContextItemCallback {
    // Static Fields
    private final String PLAYLIST_FILENAME = "Audio34204_playlist.json";
    /**
     * Cache file selected in the cache service as soon as it is bound; CACHE_STATE_FILENAME, named
     * after this activity, is then merged into it with loadForMerge.
     */
    private final static String CACHE_FILENAME = "audio_cache.dat";
    private final static String CACHE_STATE_FILENAME = "Audio34204_cache.dat";

    // Request code for the write settings screen
    static final int WRITE_SETTINGS_FOR_RINGTONE = 50;

    // Activity recreation helpers
    private static boolean firstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of this activity and outlives its
     * recreation; isHelperEnabled asks it with the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private int musicControlsColor;
    private String statusText;
    /**
     * Taken from the binder in playerConnection; it stays null until the first bind completes and
     * is cleared in onDestroy, so each use checks it directly or through isPlayingPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection comes up. Actions that need the cache service check it and
     * otherwise send the matching action intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only the latest scan is kept: startPlaylistCacheTask cancels the one before it, and onStop
     * cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // Without a bound cache service nothing is scanned here; cacheConnection calls this method
        // again once the binding completes.
        if (audioCacheService != null) {
            if (cacheSyncTask != null) {
                // cancel(true) lets the old scan stop at its next isCancelled check and keeps its
                // onPostExecute from repainting the list.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference from its
            // background thread.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }
    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text, carried through the saved state and reapplied by a
     * post in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * This and the next five strings are what the track-info dialog shows; showTrackInfo sets
     * them, and they are saved and restored so the dialog can be filled again after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind the progress dialog; set before showDialog(3),
     * cleared when showTrackInfo runs or when the fetch is cancelled or fails to open. A restored
     * value makes onCreate count the info as showing.
     */
    AudioItem pendingItem;
    /**
     * Fetch task for the pending track; the progress dialog's cancel listener and onDestroy cancel
     * it.
     */
    TrackInfoTask metadataTask;
    /**
     * A stream URL equal to this skips the metadata fetch and shows empty metadata instead; it is
     * kept in the saved state under "LastBad7Html". Being volatile, a write from another thread is
     * seen by the main thread.
     */
    volatile String lastInvalidPageHtml;
    /**
     * True when the playlist goes through the playlist manager rather than being built in
     * onCreate; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true and no AutoPlayTrack is waiting, the first bind or adapter refresh that has a
     * playlist plays track 0.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu holds the refresh item, which onCreateOptionsMenu keeps
     * only when needRefresh is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * honours it once refreshMenuItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set for manager-driven playlists and
     * saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is open; its OK button and its cancel both clear it.
     */
    boolean showingTrackInfo;

    // Fields
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private TrackInfoLoader trackInfoLoader;
    /**
     * Index passed to TrackLabels for the fallback share text.
     */
    int currentTrackIndex = -1;
    /**
     * Ringtone request kept across the write-settings screen and the permission prompts: 1
     * ringtone, 2 notification sound, 3 alarm sound, -1 none. pendingTrackIndex below holds the
     * track, also -1 when none.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused, so a new message replaces the text of the toast already showing.
     */
    private Toast toast = null;
    /**
     * Replaced in onCreate by applyThemeColors when the toolbar_theme attribute resolves;
     * secondaryColor is then derived from it through ThemeUtils.getInactiveColor.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding is set when bindService is requested and serviceBound once the connection
     * reports; together they keep onStart from binding twice and tell onStop whether an unbind is
     * owed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * These flags choose which context menu entries appear and which of their actions run; as
     * written, ringtone, notification and alarm are off and sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether the share item is pinned to the action bar or removed from the options menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blink tick; decides whether the next tick shows or hides the elapsed time.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted by showTrackInfo and the
     * fetch error paths run there.
     */
    private final Handler handler = new Handler();
    /**
     * Read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is
     * consumed once, by whichever of onServiceConnected and refreshAdapter first has both a
     * playlist and a bound service.
     */
    private int autoPlayTrack = -1;

    // Service connection for Audio players
    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connect the UI is refreshed, the activity and service are brought to share one
        // playlist object, any requested autoplay runs, and the mode indicators are reset from the
        // stored preferences.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service is read through the binder's serviceRef; audioService is checked for
            // null again below before it is used.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist is reconciled, so with no matching service playlist the
            // controls show the idle state.
            refreshPlaybackUi();

            // When the service is already paused on this playlist, the elapsed time starts
            // blinking just as it does on a Paused broadcast.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            // A service holding a non-empty playlist that isSameAs this one is adopted, so list,
            // shuffle order and current index all come from the service's object; a missing or
            // empty service playlist is replaced by this one; a different playlist is left playing
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        // startPosition 0 and autoResume off go together wherever the service is
                        // handed or keeps this playlist here.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Autoplay starts only when it would not cut into other playback: the service is
                // stopped, or paused on a different playlist. Example: opened with AutoPlayTrack 3
                // while the service plays this playlist, nothing changes and the request is
                // dropped; with the service stopped, track 3 starts.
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

            // Indicators follow the stored preferences rather than the service's own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // Service connection for the AudioCacheService
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder, its cache file is selected and this activity's
            // saved state merged in, and only then is the playlist scan started.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache(CACHE_FILENAME);
            audioCacheService.loadForMerge(CACHE_STATE_FILENAME);
            startPlaylistCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // trackInfoLoader is dropped together with the connection.
            trackInfoLoader = null;
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and invisible, so the label blinks
     * while the timer runs; stopBlink stops the timer and leaves the label visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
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
     * Posted on the seek bar, it copies the service position into the bar and elapsed label and
     * reposts itself every 1000 ms only while the service reports playing; it also ends once
     * onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 means the service has none, so the label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // When playback stops the loop ends here; refreshPlaybackUi posts it again
                    // when the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };


    // Lifecycle
    @Override
    protected final boolean isHelperEnabled() {
        // Asks the shared helper with the key "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // The list of activity classes comes from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio34204_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // Sets the layout that onCreate then searches for the controls stub and the recycler.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here because onStart registers all three receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean showingInfo = false;

        setActivityTitle(R.string.Audio34204_activity_title);

        // Inflate the music controls view stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // The music controls are inflated into the stub; with View.NO_ID the inflated root
            // keeps the id given in its own layout.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();

            // If inflation yields nothing the stub is hidden.
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Find the play button
        if (playButton == null) {
            // Cached for setPlayButtonVisible, which looks it up again only when this is null.
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(Audio34204.this);
        }

        // Find the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio34204.this);
        }

        // Find the prev button
        ImageButton button = (ImageButton) findViewById(R.id.prev);

        // Each control routes to onClick, which tells them apart by view id.
        if (button != null) {
            button.setOnClickListener(Audio34204.this);
        }

        // Find the next button
        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(Audio34204.this);
        }

        // Find the shuffle indicator
        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(Audio34204.this);
        }

        // Find the repeat indicator
        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(Audio34204.this);
        }

        // Make sure the list items don't resize dynamically, and set the layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The keys read here mirror those written in onSaveInstanceState; missing booleans read as
        // false and missing strings as null.
        if (savedInstanceState != null) {
            showingInfo =  savedInstanceState.getBoolean("ShowingTrackInfo", false);
            showingTrackInfo = showingInfo;
            lastInvalidPageHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still pending at save time counts as showing track info, so the playlist
            // load below asks for a max age of 0.
            if (pendingItem != null) showingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is restored straight away, before any service connects.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the playlist manager is idle, this start decides how the playlist is produced; when
        // it is already loading or expanding, the broadcast from that work delivers the playlist
        // instead.
        if (!Audio34204_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio34204_track_types,
                    R.array.Audio34204_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // 86,400,000 ms is 24 hours; while track info is showing or pending, 0 is passed
                // in its place.
                long maxAge = 86400000L;
                if (showingTrackInfo || showingInfo) maxAge = 0L;
                loadPlaylist(maxAge);
            } else {
                // Create playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Path and id match those set in expandPlaylist, so both ways of building give the
                // playlist the same fields.
                builder.path = "Audio34204/playlist_254216_214224_34204";
                // addTracks reads the four parallel resource arrays of files, titles, descriptions
                // and types.
                builder = builder.addTracks(this, R.array.Audio34204_track_files, R.array.Audio34204_track_titles,
                        R.array.Audio34204_track_descriptions, R.array.Audio34204_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from the stored preferences.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                // The adapter is created here at once since no manager result is awaited.
                refreshAdapter();
            }
        } else {
            // On a fresh start the expandability is worked out here; after recreation the restored
            // flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio34204_track_types,
                        R.array.Audio34204_track_files);
                needRefresh = playlistExpandable;
            }

            // The menu may not exist yet, in which case showRefreshProgress only sets
            // startProgressWhenReady for onCreateOptionsMenu to act on.
            if (Audio34204_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach ads
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display rotation
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Sets primaryColor and secondaryColor and tints the controls: play, pause, previous, next,
     * the title and both time labels take primaryColor, and the shuffle and repeat indicators take
     * secondaryColor until updateShuffleIndicator or updateRepeatIndicator marks an active mode.
     * The int -1 is read as the request to use the theme, so it can't be passed as an explicit
     * colour.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int attrValue = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            // With no toolbar theme attribute the existing primaryColor is kept.
            if (attrValue != 0) {
                Context style = ThemeUtils.getThemedContext(this, attrValue);
                this.primaryColor = ThemeUtils.getTextColor(style);
            }
        } else {
            this.primaryColor = primaryColor;
        }

        // secondaryColor stays equal to primaryColor when the theme attribute is missing.
        secondaryColor = this.primaryColor;
        int attrValue = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (attrValue != 0) {
            Context style = ThemeUtils.getThemedContext(this, attrValue);
            secondaryColor = ThemeUtils.getInactiveColor(style, this.primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }


    /**
     * A backgroundColor of -1 leaves the controls' background alone; primaryColor goes on to
     * applyThemeColors, where -1 also means derive from the theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int primaryColor) {
        if (backgroundColor != -1) {
            musicControlsColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(musicControlsColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The stored default play mode is read again on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to audio service
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService so a second onStart before the connection
            // reports doesn't bind again.
            serviceBinding = true;
            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 is sent in the bind intent.
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

        // Register AudioServiceReceiver
        if (audioServiceReceiver == null) {
            // All three receivers use LocalBroadcastManager, so only broadcasts sent inside this
            // app's process reach them; each is registered only when onStop has left it null.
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

        // Register SetRingtoneReceiver
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register PlaylistManagerReceiver
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio34204.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34204.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34204.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Until the player connection reports, this shows the idle state.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Manager-driven playlists are refreshed when the activity returns from being stopped: an
        // EXPANDED status expands again and a SAVED status reloads the saved file with a 24-hour
        // max age; any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio34204_PlaylistManager.readStatus(this);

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

        // Each pause stores the list position, playback state and current track index in the
        // activity's preferences.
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

        // The playlist is saved on leaving unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio34204_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A scan in flight is cancelled before the services it reads are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService on a connection that isn't bound throws IllegalArgumentException, so the
        // player connection is unbound only if a bind was requested; the cache connection is bound
        // on every onStart, so it is always unbound here.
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

        // Nulling seekBar ends the progressUpdater loop at its next tick, and nulling
        // trackTitleView lets the next refreshPlaybackUi write the title from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancel current metadata task
        if (metadataTask != null) {
            // A metadata fetch still running is cancelled and dropped together with its pending
            // item.
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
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
        super.onSaveInstanceState(outState);

        // Keys mirror those read in onCreate; the pending item is written only when present.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastInvalidPageHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it is open; otherwise no
        // offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    // State
    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the resource arrays: a new empty
        // playlist with this activity's path, id and modes goes into the manager's static slot,
        // the service is started with the array resource ids and file name, and refresh progress
        // shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34204.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio34204_PlaylistManager.class);

        // Hand a new unexpanded playlist to the playlist manager
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio34204/playlist_254216_214224_34204";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // Set before startService so the manager has this playlist to fill.
        Audio34204_PlaylistManager.setCurrentPlaylist(builder.build());

        // Expand playlist into item array
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio34204_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio34204_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio34204_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio34204_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save the expanded playlist to PLAYLIST_FILENAME as well.
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Shows the current playlist, starts a cache scan for it, restores the saved scroll position
     * and then runs any autoplay still pending. The adapter is created on the first call and is
     * only handed the new playlist afterwards.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio34204);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        startPlaylistCacheTask();

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            // The list position written by savePlaybackPosition; 0 when none was stored.
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both a playlist and a bound service; otherwise the request waits for
        // onServiceConnected.
        if (playlist == null || audioService == null) return;
        boolean shouldPlay = false;

        // Same rule as in the player connection: play only when the service is stopped or paused
        // on another playlist. The AutoPlayTrack request is dropped after this one look whether it
        // played or not.
        if (autoPlayTrack >= 0) {
            Playlist p = audioService.getPlaylist();
            boolean isPlayingPlaylist = playlist.isSameAs(p);

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlayingPlaylist)) {
                shouldPlay = true;
            }

            if (shouldPlay) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        } else {
            // With neither an AutoPlayTrack nor a pending autoplay there is nothing left to do.
            if (!autoPlayPending) return;

            Playlist p = audioService.getPlaylist();
            boolean isPlayingPlaylist = playlist.isSameAs(p);

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlayingPlaylist)) {
                shouldPlay = true;
            }

            if (shouldPlay) {
                playTrack(0);
            }
        }

        autoPlayPending = false;
    }


    // PlaylistAdapter.TrackClickListener implementation

    @Override
    public final void onTrackClicked(int index) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) return;
        playTrack(index);
        getEventPrefix();
        getString(R.string.Audio34204_activity_title);
        // Each play from the list logs a "Play" event labelled with this activity.
        Analytics.trackEvent("Audio", "Play", "Audio34204");
    }


    // Playing
    private void playTrack(int trackIndex) {
        // Marks the track current in the playlist, then, when the adapter has an item at that
        // index and the service is bound, hands the service this playlist and sends a play intent
        // with the index. Without a service only the current index changes. The intent goes
        // through startService, so playback keeps going after the activity unbinds.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi write the service's
            // now-playing text.
            trackTitleView = null;

            // If the connection has dropped, the play intent doubles as the bind intent and the UI
            // refreshes when it reconnects.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, unlike the list position, which uses the
     * activity's own getPreferences; any code opening the same name reads the same modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the bound service and the local playlist, updates the indicator, stores
     * the mode's enum name under "REPEAT_MODE" so getRepeatMode can read it back with valueOf, and
     * shows the message if one is given; null or empty skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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
                // commit writes synchronously, so the mode is stored before the toast shows.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist and shuffles each when
     * SHUFFLE is chosen, then updates the indicator and stores the enum name under
     * "PLAYLIST_MODE". The service's playlist is shuffled only when hasSameOrder reports that its
     * order differs from the local one.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = null;

        if (audioService != null) {
            p = audioService.getPlaylist();
        }

        if (p != null) {
            p.shuffleMode = shuffleMode;
            boolean isDifferent = playlist != null ? !p.hasSameOrder(playlist) : true;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && isDifferent) {
                p.shuffle();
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

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Because the stored value defaults to OFF's name, a readable preferences file always yields a
     * mode here; the playlist, the service and finally OFF are consulted only when getPrefs
     * returns null. A stored name that isn't a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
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
     * Same lookup as getRepeatMode, using "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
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
     * Stores the first fully visible row, the playlist's playback state and its current index in
     * the activity's own preferences; refreshAdapter later scrolls back to the row.
     */
    private void savePlaybackPosition() {
        if (layoutManager == null) return;
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION, as with an empty list or no fully visible row, is stored as 0.
        if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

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


    // Options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, pins share to the action bar when enabled, keeps the refresh
        // item only when needRefresh is set and, if progress was asked for before the menu
        // existed, shows it now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        // The refresh item is remembered so showRefreshProgress and hideRefreshProgress can expand
        // and collapse its action view.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the checked submenu entries are set from the stored modes.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = submenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                // Any repeat mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                menuItem = submenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for items handled here; the shuffle entries change the mode but leave
        // handled false, so they also reach the superclass.
        boolean handled = false;

        switch (item.getItemId()) {
            // This entry only shows the no_current_track message.
            case R.id.goto_current_track: {
                int message = R.string.no_current_track;
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the list position, then asks the manager to expand the playlist again; two
            // Refresh events are logged, one labelled with this activity and one unlabelled.
            case R.id.refresh:
                // Re-expand playlist
                savePlaybackPosition();
                expandPlaylist();
                getEventPrefix();
                getString(R.string.Audio34204_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio34204");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            // Repeat entries do nothing without a playlist.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share: {
                // Build the share text
                String url = "";
                // Share text comes from the service when it has a track: its now-playing text,
                // unless empty or the no_track placeholder, formatted into listening_to and
                // followed by a space and the URI for a remote item. Without such a track, the
                // local playlist's current item is described by buildShareText, and an empty
                // result falls back to the TrackLabels label.
                String trackInfo = "";

                if (audioService != null && audioService.hasTrack()) {
                    trackInfo = audioService.getNowPlayingText();
                    if (trackInfo != null &&
                            trackInfo.length() > 0 &&
                            !trackInfo.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, trackInfo);
                    } else {
                        trackInfo = "";
                    }

                    // Get current playlist item
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        // Include link to item
                        if (currentItem.isRemote()) {
                            url = currentItem.uri;

                            if (trackInfo.length() > 0) {
                                trackInfo += " ";
                            }

                            trackInfo += url;
                        }
                    }
                } else if (playlist != null) {
                    // -1 means the playlist has no current track.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        trackInfo = buildShareText(currentItem);
                    }
                }

                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to,
                            TrackLabels.getLabel(this, currentTrackIndex));
                }

                // Share
                Intent intent = new Intent(Intent.ACTION_SEND);
                // Sent as plain text through ACTION_SEND, without a chooser.
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
                handled = true;
                break;
            }
            // The stop action is sent to the service's own class, so the service handles it as a
            // start command.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }


    // Create, Prepare, and Handle Context Menu
    private boolean isPlayingPlaylist() {
        // True only when the bound service's playlist isSameAs this one; the seek bar, buttons,
        // receivers and previous/next routing all use it to ignore playback of another playlist.
        return audioService != null &&
               playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Builds the long-press menu for one row: the group id names the action and the item id
        // carries the track index, which onContextItemSelected reads back. A missing playlist or
        // invalid index gives no entries.
        if (playlist == null || !playlist.isValidIndex(index)) return;
        AudioItem item = playlist.getItem(index);

        // Track info needs an item; without one only the generic title is set.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio; notification and alarm entries don't.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        // Cache entries are added by the adapter helper, which is told whether this row is the
        // current track of the playlist being played.
        PlaylistAdapter.addCacheMenuItems(menu, index, item, audioCacheService, audioService, isPlayingPlaylist() && playlist.isCurrentIndex(index));

        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackContextMenu; -1 means the item didn't
        // come from that menu.
        int selectedIndex = item.getItemId();

        if (selectedIndex == -1) return super.onContextItemSelected(item);

        // Groups 1 to 4 and 6 come from this class and 11 to 19 are the cache and playback entries
        // handled below; any other group goes to the superclass.
        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem p = playlist.getItem(selectedIndex);
                    if (p != null) {
                        boolean live = p.type.isLiveStream();
                        // The item is stored before showDialog(3), whose onPrepareDialog starts
                        // the fetch for it.
                        pendingItem = p;
                        showDialog(3);
                    }
                }
                break;
            // Groups 1 to 3 first need permission to write system settings, then storage
            // permission, before setAsRingtone runs; the group id doubles as the request code
            // through both steps.
            case 1:
                if (ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(1, selectedIndex);
                    } else {
                        ensureStoragePermission(1, selectedIndex);
                    }
                }

                break;
            case 2:
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(2, selectedIndex);
                    } else {
                        ensureStoragePermission(2, selectedIndex);
                    }
                }

                break;
            case 3:
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(3, selectedIndex);
                    } else {
                        ensureStoragePermission(3, selectedIndex);
                    }
                }

                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedIndex);
                        if (selectedItem != null) {
                            String trackInfo = buildShareText(selectedItem);
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(
                                        R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                            }

                            // Create intent
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        } else {
                            int message = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int message = R.string.error_no_playlist;
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads the track and plays it when done: a PLAY intent for AudioService with the
            // track index, playlist id, manager prefix, title and a pending intent that reloads
            // the playlist file is wrapped in a PendingIntent and handed to the cache service,
            // directly when bound or through a DOWNLOAD intent otherwise. Live streams and items
            // that aren't downloadable are ignored.
            case 11:
                if (playlist != null) {
                    AudioItem p = playlist.getItem(selectedIndex);
                    if (p != null && p.isDownloadable()) {
                        if (!p.type.isLiveStream()) {
                            // RequestCodes.next() supplies the request code; PendingIntents that
                            // differ in request code are kept apart rather than treated as one.
                            int playTrackRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String itemTitle = p.title;

                            Intent serviceIntent = new Intent(
                                    "com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", selectedIndex);
                            serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                            }
                            serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio34204_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", itemTitle);
                            }
                            Intent loadIntent = Audio34204_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                            // FLAG_IMMUTABLE keeps whoever fires this PendingIntent from filling
                            // in the wrapped intent.
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    playTrackRequestCode, serviceIntent, PendingIntent.FLAG_IMMUTABLE);

                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(p.uri, false, true, pendingIntent);
                                } else {
                                    Intent i = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", p.uri);
                                    i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                    i.putExtra(
                                            "com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(i);
                                }

                                getEventPrefix();
                                getString(R.string.Audio34204_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio34204");
                            } else {
                                int message = R.string.error_unable_to_start_audio_service;
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Downloads without playing, under the same item checks as group 11.
            case 12:
                if (playlist != null) {
                    AudioItem p = playlist.getItem(selectedIndex);
                    if (p != null && p.isDownloadable()) {
                        if (!p.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(p.uri, false);
                            } else {
                                Intent i = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", p.uri);
                                i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem p = playlist.getItem(selectedIndex);
                    if (p != null) {
                        audioCacheService.cancelDownload(p.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the selected track.
            case 14:
                playTrack(selectedIndex);
                getEventPrefix();
                getString(R.string.Audio34204_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio34204");
                break;
            case 15:
                playTrack(selectedIndex);
                getEventPrefix();
                getString(R.string.Audio34204_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio34204");
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (samePlaylist && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent i = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (samePlaylist && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent i = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
            // Restarts the track from 0: for the current track the service seeks to 0 and the
            // cached progress is reset; for any other track only the cached progress is reset,
            // which needs the cache service. The list is repainted when either happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean updated = false;

                    if (samePlaylist && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();

                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // isn't bound.
            case 19:
                if (playlist != null) {
                    AudioItem p = playlist.getItem(selectedIndex);

                    if (p != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(p.uri);
                        } else {
                            Intent i = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", p.uri);
                            startService(i);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private void ensureStoragePermission(int storagePermissionRequestId, int selectedIndex) {
        // The request is stored first so the rationale dialog, onRequestPermissionsResult and
        // onActivityResult can find the track. With the storage permission already held,
        // setAsRingtone runs at once for request 1, 2 or 3 and the pending state is cleared;
        // otherwise the request code is used as the permission request code.
        pendingRequestCode = storagePermissionRequestId;
        pendingTrackIndex = selectedIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the message is shown first and the
            // permission is asked for only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions =
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // The stored pendingRequestCode is used here because this callback
                                // runs after the method has returned.
                                ActivityCompat.requestPermissions(Audio34204.this,
                                        permissions, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel and any other button drop the request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, storagePermissionRequestId);
            }
        } else {
            switch (storagePermissionRequestId) {
                case 1:
                    setAsRingtone(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(selectedIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument;
        // dismissing without a button goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int []grantResults) {
        // Codes 1 to 3 are the ringtone, notification and alarm requests made with the same
        // numbers; a grant sets the stored track as that sound. Pending state is cleared after
        // every result, granted or not.
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettings(int requestCode, int ringtoneIndex) {
        // Explains the need to write system settings; on OK the system's write-settings screen for
        // this package opens, and its return reaches onActivityResult under
        // WRITE_SETTINGS_FOR_RINGTONE.
        pendingRequestCode = requestCode;
        pendingTrackIndex = ringtoneIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                        startActivityForResult(intent, WRITE_SETTINGS_FOR_RINGTONE);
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
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Settings.System.canWrite exists only from M on; earlier versions are treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // Fills the track-info fields from the item and stream metadata and opens dialog 2. The
        // work is posted to the main-thread handler, so callers on other threads can use it; the
        // task and pending item are cleared at once so a later cancel no longer targets them.
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is the progress dialog of the fetch.
                    removeDialog(3);

                    // The empty marker is recognised by identity with ShoutcastMetadata.empty(). Any
                    // other object, even one without data, is shown as real statistics.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String prop = System.getProperty("line.separator");

                        // Title
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title "Psalms" and song title "Psalm 23" give
                            // "Psalms", a blank line, then "Psalm 23".
                            trackInfoTitle = item.title + prop + prop + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines joined by the line separator: online or offline from a
                        // nonzero status, current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                prop +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) +
                                prop +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) +
                                prop +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) +
                                prop +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are left empty, so onPrepareDialog hides their
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // Logs whether the stream URL differed from lastInvalidPageHtml.
                    boolean isNew = isNewPageHtml(item.uri);

                    if (isNew) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private boolean isNewPageHtml(String url) {
        // A null URL counts as not new.
        return url != null && !url.equals(lastInvalidPageHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Creates the managed dialogs: 2 is the track-info alert built around a freshly inflated
        // trackInfoView, 3 the indeterminate progress shown while metadata loads.
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog either way clears showingTrackInfo, which is
                                // the flag the saved state carries.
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
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                dialog = trackInfoDialog;
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops and forgets the fetch and removes the dialog; without a
                        // task only the dialog closes.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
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
        // Runs each time a managed dialog is shown. For 2 it writes the stored strings into
        // trackInfoView, hiding the heading, rule and text of every empty section; for 3 it starts
        // the metadata fetch for pendingItem.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        // An empty title shows track_has_no_title.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast info
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The saved scroll offset is applied in a post so it runs after
                                // the text has been laid out.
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

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Chooses the fetch by item type: a live stream with a new URL gets a
                // MetadataFetchTask on that URL, a live stream whose URL equals
                // lastInvalidPageHtml shows empty metadata at once, an asset gets an AssetInfoTask
                // on its file descriptor, and any other item a RemoteInfoTask on its URI.
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        boolean isNew = isNewPageHtml(item.uri);

                        if (isNew) {
                            pendingItem = item;
                            TrackInfoLoader.ResultListener listener = new Audio34204TrackDownloadListener(this, item);

                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            // ShoutcastMetadata.empty() is the marker showTrackInfo treats as
                            // having no metadata.
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        MetadataCallback listener = new Audio34204TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            metadataTask = assetTask;

                            try {
                                String path = item.uri;
                                // Example: folder "audio" and
                                // url "a.mp3" open "audio/a.mp3"; a null or empty folder uses the
                                // url alone.
                                String assetFolder = playlist != null ? playlist.folder : null;

                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    path = assetFolder + "/" + path;
                                }

                                // openFd throws IOException when no asset exists at that path.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // On failure the fetch is forgotten and an error task is posted to
                                // report it.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio34204TrackInfoErrorTask(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            metadataTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        // With no pending item a failure task is posted and the error logged.
                        handler.post(new Audio34204TrackInfoFailedTask(this));
                    }

                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Back from the write-settings screen: if the permission is now granted and a request is
        // waiting, the flow moves on to the storage permission; if not, the request is dropped.
        if (requestCode == WRITE_SETTINGS_FOR_RINGTONE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasTelephony() {
        // Reports whether the device has a phone radio; a missing TelephonyManager is taken as
        // having one.
        boolean hasTelephony = false;
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            hasTelephony = true;
        }

        return hasTelephony;
    }

    private void setAsRingtone(int itemIndex, int ringtoneType) {
        // Make sure we have an external storage device to save to
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Make sure we have a playlist
            if (playlist != null) {
                // Checks run in this order, each failing with its own message: external storage
                // mounted, a playlist, a valid index, not a live stream, and a phone radio when
                // the type is TYPE_RINGTONE. The item, playlist folder and type then go to
                // SetRingtoneService, whose result comes back as RINGTONE_SET or ERROR.
                AudioItem item =
                        playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

                // Only set non-live items as ringtones
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            // Can't add custom ringtone on a device without telephony
                            int message = R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Can't set a live stream as a ringtone, notification sound, or alarm sound
                        String type = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, type);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    int message = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                int message = R.string.error_no_playlist;
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage to save the sound to
            String type = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, type);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for messages; only the three RingtoneManager types used by
     * setAsRingtone are accepted, and any other throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private String buildShareText(AudioItem item) {
        // Describes an item for sharing: title, then artist, album and year in brackets as
        // present, then the URI for a remote item; with no title, the URI alone. Example: title
        // "Genesis 1", artist "Reader", no album, year "1990" and remote URI u give "Genesis 1
        // (Reader, 1990) u". The text is always returned formatted into listening_to.
        String trackInfo = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                trackInfo = title;

                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo += " (";

                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackInfo += album;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }

                    trackInfo += ")";
                }

                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }

                    trackInfo += item.uri;
                }
            } else {
                // An item with neither title nor URI leaves the text empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    @Override
    public void onClick(View view) {
        // Routes control taps by view id.
        if (view == null) return;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands the service this playlist and plays its current index, or 0 without a
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventPrefix();
                getString(R.string.Audio34204_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio34204");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go to the service only when it is playing this playlist; otherwise
            // they just move the local current index and repaint the list.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();

                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    int message = R.string.error_no_playlist;
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();

                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    int message = R.string.error_no_playlist;
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                // Turn shuffle playlist mode on
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                // Turn shuffle off
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each step.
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
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private void showRefreshProgress() {
        // Expands the refresh item's action view when the menu exists; otherwise records the
        // request in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        // startProgressWhenReady is cleared too, so a deferred request is dropped.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // Brings the controls in line with the service; the seek bar is found again each time
        // since onStop clears it. When no bound service plays this playlist everything goes to the
        // idle state; otherwise range, position, times and title come from the service, the
        // progress loop starts if playing, and a seek listener is installed.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when no title view is cached, no
                    // status is stored or the placeholder is showing, so a title set by a
                    // broadcast is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    // -1 from the service means unknown and shows as "0:00", for position and
                    // duration alike.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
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

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only while it plays this playlist; the elapsed
                // label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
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
                setPlayButtonVisible(audioService.isPlaying());
            }
        }
    }


    // Instance Helper Methods
    private void loadPlaylist(long maxAgeMilliSecs) {
        // Asks the playlist manager to load PLAYLIST_FILENAME with the given max age; the answer
        // is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, on which the receiver expands instead.
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34204.PlaylistManager.action.LOAD",
                null, this, Audio34204_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34204.PlaylistManager.action.SAVE",
                null, this, Audio34204_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist goes into the manager's static slot before the save intent is started.
        Audio34204_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a playlist that doesn't match, the new one is handed over only if
        // it isSameAs the service's, and then it takes over the service's current track: the
        // service's index is kept if the item there is the one being played, otherwise that item
        // is looked up in the new playlist by item, then by URI. Example: service at index 4 but
        // playing an item found at 6 in the new list sets index 6. The service's playback state is
        // then copied in.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist)) {
                    // A different playlist playing in the service is left as it is.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            // With no service playlist, the new one is handed over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void setPlayButtonVisible(boolean visible) {
        // The argument says whether the service is playing; the pause button shows only when that
        // holds for this playlist, and exactly one of the two buttons is visible.
        boolean showPause = visible && isPlayingPlaylist();

        // Show or hide the play and pause buttons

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

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            // SHUFFLE only changes the tint to primaryColor and keeps the current image; every
            // other mode resets the shuffle icon in secondaryColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        // Update repeat view
        if (repeatIndicator != null) {
            // OFF and unknown modes show the repeat icon in secondaryColor, ONE_TRACK the
            // repeat-one icon in primaryColor, ALL_TRACKS the repeat icon in primaryColor.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next setColorFilter call replaces this one, so primaryColor is the tint
                    // that stays.
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // The toast is made once with empty text and then reused for every message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * The view is looked up once and cached, like the other label setters.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // The text is also kept in statusText, which is saved in the instance state and compared
        // against the no_track placeholder.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void stopBlink() {
        if (blinkHelper != null) {
            // Without a time view the timer is left running and nothing changes.
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    protected final boolean isRootActivity() {
        return false;
    }


    // Returns this activity's analytics event category
    @Override
    protected final String getActivityType() {
        // Category "Audio".
        return "Audio";
    }

    /**
     * Overridden with an empty body.
     */
    @Override
    protected void onUserLeaveHint() {
    }


    // Inner class declarations
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Mirrors service broadcasts in the controls, but only while the bound service plays this
         * playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) return;

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must hold an exact PlaybackState name; valueOf throws for
                // anything else, including null.
                String stateName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Stopped resets the bar and time, shows play, stops blinking and blanks the
                    // title unless the placeholder is showing.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        setPlayButtonVisible(false);
                        stopBlink();

                        if (statusText != null &&
                                !statusText.equals(
                                        getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new track's text and the pause button.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayButtonVisible(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    // Playing refreshes everything, which also restarts the progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        setPlayButtonVisible(true);
                        stopBlink();
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        setPlayButtonVisible(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }

                // The list is repainted after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar; 0 is used when the extra is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text shows the placeholder; while stopped, a text arriving
                // over a real title is blanked instead.
                if (trackName == null || trackName.length() == 0) {
                    trackName = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() ==
                                AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        trackName = "";
                    }
                }

                setTrackTitle(trackName);
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                // An error replaces the title with its message.
                String message = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Scans every playlist item against the cache service in the background, repairing cached
     * flags and entry states, and repaints the list in onPostExecute when anything changed and the
     * task wasn't cancelled. It reads the activity's playlist and service fields from the worker
     * thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio34204 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            if (!isCancelled()) {
                if (updated && activity.recyclerView != null) {
                    RecyclerView.Adapter a = activity.recyclerView.getAdapter();

                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            // Needs both a playlist and the cache service; without the audio service only the
            // cached flags are checked.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With another playlist playing, an empty item stands in for the current one
                    // so that no row matches.
                    AudioItem current = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int cacheCount = activity.playlist.size();

                    for (int i = 0; i < cacheCount; i++) {
                        // Cancellation is checked before each item.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);

                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A cached entry is unmarked when caching is off, it has no file
                                // name or its file no longer exists. Example: caching disabled and
                                // entry cached gives setInCache(url, false).
                                if (cacheItem.cached) {
                                    boolean shouldPin = cacheEnabled && activity.audioCacheService != null &&
                                                        cacheItem.fileName != null &&
                                                        cacheItem.fileName.length() > 0 &&
                                                        new File(activity.audioCacheService.getPath(url)).exists();

                                    if (!shouldPin) {
                                        activity.audioCacheService.setInCache(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry not yet marked is marked cached when the
                                    // same checks pass and reset to NONE when they fail.
                                    boolean shouldPin = cacheEnabled && activity.audioCacheService != null &&
                                                        cacheItem.fileName != null &&
                                                        cacheItem.fileName.length() > 0 &&
                                                        new File(activity.audioCacheService.getPath(url)).exists();

                                    if (shouldPin) {
                                        activity.audioCacheService.setInCache(url, true);
                                    } else {
                                        activity.audioCacheService.setState(
                                                url, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, QUEUED items that are downloadable and
                                // not live are downloaded.
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Download if the URL is valid
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // Make sure we are still playing, if not set stopped
                                    if (!isPlayingPlaylist || !isCurrent) {
                                        // A PLAYING or STREAMING entry that isn't the current
                                        // track of this playlist is set to STOPPED.
                                        activity.audioCacheService.setState(
                                                url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other service state moves to
                            // the next item without counting as an update.
                            if (isPlayingPlaylist && isCurrent) {
                                boolean playing = activity.audioService.isPlaying();

                                if (playing) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(
                                                url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(
                                                url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(
                                            url, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached-flag checks above are made.
                    int cacheCount = activity.playlist.size();

                    for (int i = 0; i < cacheCount; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.cached) {
                                    boolean shouldPin = cacheEnabled && activity.audioCacheService != null &&
                                                        cacheItem.fileName != null &&
                                                        cacheItem.fileName.length() > 0 &&
                                                        new File(activity.audioCacheService.getPath(url)).exists();

                                    if (!shouldPin) {
                                        activity.audioCacheService.setInCache(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean shouldPin = cacheEnabled && activity.audioCacheService != null &&
                                                        cacheItem.fileName != null &&
                                                        cacheItem.fileName.length() > 0 &&
                                                        new File(activity.audioCacheService.getPath(url)).exists();

                                    if (shouldPin) {
                                        activity.audioCacheService.setInCache(url, true);
                                    } else {
                                        activity.audioCacheService.setState(
                                                url, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }

            // The flag is boxed for onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Takes the playlist manager's results and applies them to this screen.
            String action = intent.getAction();

            if ("com.dalvitix.dev3.englishaudiobible.Audio34204.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if we need to refresh the queue
                boolean shouldSetQueue = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // shouldSetQueue was computed above against the playlist held before this
                // broadcast, so it holds when the service had no playlist or the previous one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is read from the manager's static slot and takes the stored
                // modes.
                Playlist refreshedPlaylist = Audio34204_PlaylistManager.getCurrentPlaylist();

                if (refreshedPlaylist != null) {
                    playlist = refreshedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order: service sync, list refresh, indicators, then a save of the loaded
                    // playlist.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (shouldSetQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so expand
                expandPlaylist();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34204.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if we need to refresh the queue
                boolean shouldSetQueue = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // PLAYLIST_EXPANDED takes the same steps as PLAYLIST_LOADED except the save and UI
                // refresh, and always hides the refresh progress.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist refreshedPlaylist = Audio34204_PlaylistManager.getCurrentPlaylist();

                if (refreshedPlaylist != null) {
                    playlist = refreshedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (shouldSetQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshProgress();
            } else if (!"com.dalvitix.dev3.englishaudiobible.Audio34204.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev3.englishaudiobible.Audio34204.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast carries a PlaylistStatus name; only ERROR_EXPANDING has an
                // effect, hiding the progress, and PLAYLIST_SAVED takes no action.
                String result = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");

                if (result != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(result);

                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Its onReceive has an empty body, so any broadcast it gets changes nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart for RINGTONE_SET and ERROR; neither outcome changes the
            // screen.
            String action = intent.getAction();

            if (!"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
