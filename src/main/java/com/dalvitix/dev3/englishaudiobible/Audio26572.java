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

import com.dalvitix.dev3.englishaudiobible.AudioService.PlaybackState;
import com.dalvitix.dev3.englishaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev3.englishaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * One activity for a single playlist. It is its own click listener for the control buttons, the
 * adapter's row click and row menu listener, and the context-menu callback, so each of those
 * events lands in a method of this class.
 */
public class Audio26572 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {

    private static boolean firstLaunch = true;
    /**
     * The helper is static, so one instance is shared by every instance of this activity;
     * isHelperEnabled asks it with the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Label passed with each "Play" analytics event and the first of the two "Refresh" events.
     */
    private static final String TRACK_ID = "Audio26572";
    private static final String ANALYTICS_CATEGORY = "Audio";
    /**
     * Stays at its default until applyColors gets a background other than -1.
     */
    private int musicControlsColor;
    /**
     * Mirror of the last text passed to setTrackTitle. It is saved under NOW_PLAYING_KEY, and
     * several checks compare it with the no_track string to decide whether the title must be
     * refreshed or blanked.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and nulled only in onDestroy, so it can be null
     * before the first connection; every use checks for that.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one scan runs; startPlaylistCacheTask cancels the previous one before starting
     * another, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for the track-info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * 0 for freshly fetched info; after recreation it holds the saved offset, which
     * onPrepareDialog scrolls back to.
     */
    int trackInfoScrollY;
    /**
     * The six strings below hold the text of the track-info dialog. setTrackInfo writes them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides any
     * section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Currently requested AudioItem and task.
    AudioItem pendingItem;
    /**
     * Set just before a metadata task is executed and cleared when its result is shown, when it
     * fails or when the progress dialog is cancelled; onDestroy cancels whatever is still set.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream address compared by isNotLastBad; when the requested stream's address equals it, the
     * metadata fetch is skipped and the dialog shows the item alone. It is volatile because it can
     * be read and written from more than one thread, and it is saved in the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays; it decides whether the
     * playlist comes from the playlist manager and is saved on stop.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both a playlist and the service exist; it is cleared whenever
     * it is acted on.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and also null when the menu was built
     * without it; startRefresh falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was asked for before the menu existed; onCreateOptionsMenu starts
     * the spinner and startRefresh clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is true only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True from the moment showTrackInfo shows the info dialog until the dialog's OK or cancel;
     * onPrepareDialog and onSaveInstanceState only touch the info view while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. After onServiceConnected or a manager broadcast it may be the
     * same object the service plays, so index and mode changes are seen by both.
     */
    private Playlist playlist;
    private TrackInfoLoader trackInfoLoader;
    /**
     * The seek bar and the three text views below are looked up lazily by the setters and
     * refreshControls; onStop nulls the seek bar and title view so they are found again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starts at -1; the share paths pass it to TrackLabels.getLabel when no other text is
     * available.
     */
    int currentTrackIndex = -1;
    private int pendingRequestCode = -1; // code for the permissions request
    /**
     * Paired with pendingRequestCode; -1 in both means no ringtone, notification or alarm request
     * is waiting on a permission dialog, the settings screen or a permission result.
     */
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused, so each new message replaces the one on
     * screen.
     */
    private Toast toast = null;
    private int themeColor = -536870913;
    private int themeColorInactive = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart checks both so it does not bind twice, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled on every blinker tick; starting at false means the first tick hides the time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so its posted runnables run on
     * the main thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's EXTRA_AUTO_PLAY_TRACK, or -1; it is consumed once by
     * onServiceConnected or updatePlaylistView and reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. Connecting adopts or hands over the playlist, runs any pending
     * auto-play and syncs the controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the service;
            // later code checks audioService for null before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Controls are synced before the playlist is attached, so a reconnect shows the
            // service's current state at once.
            refreshControls();

            // If service is paused, show the current position in blinking state.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                startBlink();
            }

            // If there's a playlist loaded, attach it to the service.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays the same list, the activity adopts the
                    // service's instance, so current index, shuffle order and playback state are
                    // shared rather than copied.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Our playlist matches the service's playlist; use the service's instance.
                        playlist = servicePlaylist;
                        // Each time the activity hands over or adopts a playlist it sets player
                        // type 0 and turns auto-resume off.
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service doesn't have a playlist; assign ours.
                    audioService.setPlaylist(playlist);
                    // The service had no playlist or an empty one, so the activity's list becomes
                    // the service's list.
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }

                // If a Play request is pending, play the requested track.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isPlayingPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    // Both requests are cleared even when nothing was played, so a later reconnect
                    // does not replay them.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Track 0 plays whatever the service is doing, unlike the branch above.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update shuffle/repeat modes.
            updateModeIcons();
        }

        // Called when service dies unexpectedly, not when disconnecting.
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // Does nothing until the cache service is bound; cacheConnection calls this again once it
        // is.
        if (audioCacheService != null) {
            if (cacheSyncTask != null) {
                // cancel(true) interrupts the running scan, and its loop also stops at the next
                // isCancelled check, so two scans do not write cache state at once.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The task reaches all activity state through this field, so it must be set before
            // execute.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Connection to AudioCacheService; once bound it picks the cache file, loads this activity's
     * cache file and starts a scan.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Both files are named before the scan starts, because the scan reads entries through
            // hasEntry and getItem.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio26572_cache.dat");
            startPlaylistCacheTask();
        }

        // Called when service dies unexpectedly, not when disconnecting.
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // Dropping the loader on disconnect means no stale loader outlives the service it came
            // from.
            trackInfoLoader = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; startBlink and
     * resetBlink start and stop it, and resetBlink leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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
     * Polls the service for the position and reposts itself every 1000 ms only while the service
     * reports playing, so the loop ends on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then reads 0:00 and the seek
                    // bar gets the raw -1, which the widget clamps to its minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Run again after 1 second, if still playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected final boolean isRootActivity() {
        // The activity is never reported as a root activity.
        return false;
    }

    @Override
    protected final String getActivityType() {
        return ANALYTICS_CATEGORY;
    }

    /**
     * Lower-cases the category and appends a suffix, so "Audio" gives "audio_event".
     */
    private static String getEventName() {
        return ANALYTICS_CATEGORY.toLowerCase() + "_event";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio26572_activity_title);
    }

    @Override
    protected final boolean isHelperEnabled() {
        // The shared helper is asked with the fixed key "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final void applyColors(int backgroundColor, int color) {
        // -1 means no background colour was supplied, so the controls bar keeps its own
        // background; the text colour is still applied.
        if (backgroundColor != -1) {
            musicControlsColor = backgroundColor;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(musicControlsColor);
            }
        }
        applyThemeColors(color);
    }

    private void applyThemeColors(int color) {
        // With no explicit colour, the text colour of the toolbar theme is used; when that theme
        // attribute resolves to 0, themeColor keeps its previous value.
        if (color == -1) {
            final int toolbarId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarId));
            }
        } else {
            themeColor = color;
        }
        // Falls back to the active colour so the indicators still get a colour when no toolbar
        // theme exists.
        themeColorInactive = themeColor;
        final int toolbarId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarId != 0) {
            // The inactive shade is derived from the active colour in the toolbar's themed
            // context.
            themeColorInactive = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarId), themeColor);
        }

        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // Play, pause, previous, next and the time and title labels use the active colour;
            // shuffle and repeat start inactive, and updateShuffleIcon and updateRepeatIcon
            // recolour them to match the stored modes.
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(themeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(themeColor);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Steps run in this order: local broadcast manager, controls layout and listeners, list
        // view, saved state, start intent, playlist source, volume stream, ad, rotation and
        // colours.
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio26572_activity_title);

        // Tell the ViewStub to inflate with the music controls layout.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever id its own layout gives it.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached here so setPlayPauseVisible can toggle them without another
        // lookup.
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }


        // The layout is assumed to contain the list; the later adapter code calls recyclerView
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track-info request was in flight at save time; it shortens the playlist age
        // limit below.
        boolean restoringTrackInfo = false;

        // If resuming, restore views to their original states.
        if (savedInstanceState != null) {
            // Each restored value matches a key written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            // A non-null item means the progress dialog was showing; when that dialog is shown
            // again, onPrepareDialog starts a new fetch for it.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(PENDING_ITEM_KEY);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            // Restore status text.
            statusText = savedInstanceState.getString(NOW_PLAYING_KEY);
            // Restores the title text before the service reconnects and refreshControls runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_MENU_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // See if a track should be played on start.
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // Defaults to -1, meaning no track was requested by the launching intent.
            autoPlayTrack = startIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // If PlaylistManager was not already doing a load/expand:
        autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent; the receiver
        // registered in onStart picks up its result.
        if (!Audio26572_PlaylistManager.isLoadingOrExpanding(this)) {
            // See if we can attempt to save/load.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio26572_track_types, R.array.Audio26572_track_files);
            // An expandable list is read from the saved file, and the refresh item stays in the
            // menu for it.
            if (playlistExpandable) {
                // Show refresh progress until we find out if the save file is up to date
                // or we start expanding.
                needRefresh = true;
                long maxAgeMillis = PLAYLIST_MAX_AGE_MILLISECS;
                // With a track-info request being restored or the dialog showing, the age limit
                // passed to the manager is 0 instead of PLAYLIST_MAX_AGE_MILLISECS.
                if (restoringTrackInfo || showingTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylistFile(maxAgeMillis);

            } else {
                // Create fixed playlist and assign, then load the list with tracks.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // A list that cannot be expanded is built at once from the four resource arrays,
                // with the stored shuffle and repeat modes and the class name as its id.
                builder.path = PLAYLIST_PATH;
                final Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
                        R.array.Audio26572_track_files, R.array.Audio26572_track_titles,
                        R.array.Audio26572_track_descriptions, R.array.Audio26572_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                // This path is synchronous, so the adapter gets the playlist before onStart binds
                // the service.
                updatePlaylistView();
            }
        } else {
            // A fresh start while the manager is busy recomputes expandability; after recreation
            // the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio26572_track_types, R.array.Audio26572_track_files);
                needRefresh = playlistExpandable;
            }
            // If it's expanding, watch for the reply.
            if (Audio26572_PlaylistManager.isExpanding(this)) {
                // Shows the spinner, or queues it until the menu exists, while the expansion
                // finishes.
                startRefresh();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        final Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stored once per creation from the display's current rotation.
            lastRotation = display.getRotation();
        }

        // -1 makes the controls take the toolbar theme's text colour.
        applyThemeColors(-1);
    }

    /**
     * Shows the current playlist in the list, starts a cache scan, scrolls to the saved row and
     * runs any pending auto-play. It is called after the playlist is built in onCreate and after
     * each loaded or expanded broadcast.
     */
    private void updatePlaylistView() {
        // If no view, nothing to do.
        if (recyclerView == null) {
            return;
        }

        // Create or replace adapter.
        if (recyclerView.getAdapter() == null) {
            // The adapter gets this activity as its click and menu listener and the row layout for
            // this playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio26572));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Each new list gets a fresh scan, so cache badges match files on disk; it does nothing
        // while the cache service is unbound.
        startPlaylistCacheTask();

        // Go to saved position.
        final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // "listIndex" is written by saveListPosition and defaults to row 0.
            final int firstVisible = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        // If Play request is pending, play the requested track.
        if (playlist != null && audioService != null) {
            // Same rule as in onServiceConnected: the requested track plays only when the service
            // is stopped, or paused on another list.
            if (autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !isPlaylistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even if nothing played, so the request is used at most once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !isPlaylistPlaying)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending there is nothing to clear.
                return;
            }
            // Reached after either branch, so the auto-play flag is also cleared after a specific
            // track was requested.
            autoPlayPending = false;
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        // Ignore events before adapter has been set up.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getString(R.string.Audio26572_activity_title);
        Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", TRACK_ID);
    }

    /**
     * Selects the track in the activity's list and, when the adapter has an item at that index and
     * the service is connected, hands the list to the service and starts it with
     * EXTRA_TRACK_INDEX. Without the service, only the selection changes and onServiceConnected
     * later handles any auto-play request.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter, so an index outside the adapter's list yields no
        // playback.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Start playing service.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            final Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            startIntent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(startIntent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // Bind to service.
            if (!serviceBound) {
                // When not yet bound, the same intent is used to bind; refreshControls then runs
                // from onServiceConnected instead of here.
                serviceBinding = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshControls();
        }
    }

    private SharedPreferences getPlayerPrefs() {
        // Preferences file named after the package plus ".AudioActivity"; shuffle and repeat modes
        // are stored there.
        return getSharedPreferences(APP_PACKAGE + ".AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the playlist, the icon and the stored preference, then
     * shows the optional toast.
     */
    private void setRepeatMode(final RepeatMode mode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                // commit writes synchronously, so getRepeatMode reads the new mode straight away.
                editor.commit();
            }
        }
        // Menu selections pass null, so only the indicator button shows a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and the service's list, updates the icon,
     * stores the mode and shows the optional toast.
     */
    private void setShuffleMode(final ShuffleMode mode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // If enabling shuffle, shuffle current playlist immediately.
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the activity's
                // list, or when the activity has no list.
                if (playlist != null ?
                        !servicePlaylist.hasSameOrder(playlist) :
                        true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The shuffle mode name is stored under PLAYLIST_MODE_KEY.
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none was saved; for example a stored
     * "ALL_TRACKS" returns ALL_TRACKS. valueOf throws IllegalArgumentException on a name that is
     * not a constant of the enum.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            final String savedMode = prefs.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(savedMode);
        }

        // Reached only when the preferences object itself is null; the playlist's mode, then the
        // service's, then OFF are used.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, defaulting to SEQUENTIAL; the playlist or service is
     * consulted only when the preferences object is null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            final String savedMode = prefs.getString(PLAYLIST_MODE_KEY, ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(savedMode);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, the playlist's playback state name and its current index
     * to this activity's preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            final int firstVisible =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    // NO_POSITION, for instance with an empty list or no row fully on screen, is
                    // stored as row 0.
                    editor.putInt("listIndex", firstVisible != RecyclerView.NO_POSITION ? firstVisible : 0);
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
     * True only when the service is connected, a list is loaded and the service's list is the same
     * list; most playback UI and broadcasts are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds the options menu: the share item is kept or removed, and the refresh item is kept
     * only while needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A refresh requested before the menu existed is started now that the item can be found.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            // Clearing the field makes startRefresh fall back to the deferred flag.
            refreshMenuItem = null;
            // Remove refresh button.
            menu.removeItem(R.id.refresh);
        }

        // Hands off to the base class's menu builder with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // Checks the submenu entry for the stored shuffle mode each time the menu opens.
        final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            final SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                final int shuffleItemId =
                        getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on;
                final MenuItem item = subMenu.findItem(shuffleItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            final SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                int repeatItemId;
                // Any mode other than ONE_TRACK or ALL_TRACKS ticks the off entry.
                switch (getRepeatMode()) {
                    case OFF:
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(repeatItemId);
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
            case R.id.refresh: {
                // The row position is saved first, because expansion rebuilds the adapter and
                // updatePlaylistView scrolls back to "listIndex".
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio26572_activity_title);
                Analytics.trackEvent(ANALYTICS_CATEGORY, "Refresh", TRACK_ID);
                Analytics.trackEvent(ANALYTICS_CATEGORY, "Refresh", null);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                // handled stays false, so the base class also sees these two items.
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                // Repeat entries change the mode only when a playlist is loaded.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Stop is sent as an intent to the service's stop action, whatever list it
                    // plays.
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // This entry only shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share: {
                // Use now playing text if it's available.
                String nowPlaying = "";
                // Share text is chosen in order: the service's now-playing title plus the address
                // of a remote track; otherwise the list's current item; otherwise the label for
                // currentTrackIndex. For a remote track titled "A", the text is the listening_to
                // string for "A", a space, then the track's address.
                if (audioService != null && audioService.hasTrack()) {
                    // First add track title.
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    // Then add the track address if the track is a network stream.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Use the metadata from the current track.
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }

                // If metadata text is not available, use the last selected row.
                String shareText = nowPlaying.length() == 0 ?
                        getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex)) :
                        nowPlaying;

                // Plain-text ACTION_SEND lets the user pick any app that takes text.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(sendIntent);
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Row menus exist only for valid indexes of a loaded playlist.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Every entry uses the row position as its item id and the command as its group id;
            // onContextItemSelected decodes them that way.
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs ringtones enabled and a device that reports a phone.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        // The adapter adds the cache and playback entries; the last argument is true when this row
        // is the track the service is on.
        PlaylistAdapter.addCacheMenuItems(menu, position, item, audioCacheService, audioService, isPlayingPlaylist() && playlist.isCurrentIndex(position));
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get position of list item that received the context menu click.
        final int selection = item.getItemId();
        // NO_POSITION marks a menu item that was not added for a row, so the base class handles
        // it.
        if (selection == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        final int command = item.getGroupId();
        switch (command) {
            default:
                return super.onContextItemSelected(item);
            // The item must be stored before showDialog, because onPrepareDialog for the progress
            // dialog reads pendingItem to start the fetch.
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(selection);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                return true;
            }
            // Setting a sound needs two grants in turn: system-settings write access, then storage
            // permission. requestWriteSettings comes first when the first is missing.
            case MENU_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundWithPermission(MENU_GROUP_RINGTONE, selection);
                    } else {
                        requestWriteSettings(MENU_GROUP_RINGTONE, selection);
                    }
                }
                return true;
            }
            case MENU_GROUP_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundWithPermission(MENU_GROUP_NOTIFICATION_SOUND, selection);
                    } else {
                        requestWriteSettings(MENU_GROUP_NOTIFICATION_SOUND, selection);
                    }
                }
                return true;
            }
            case MENU_GROUP_ALARM_SOUND: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundWithPermission(MENU_GROUP_ALARM_SOUND, selection);
                    } else {
                        requestWriteSettings(MENU_GROUP_ALARM_SOUND, selection);
                    }
                }
                return true;
            }
            case MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(selection);
                        if (selectedItem != null) {
                            // An empty text from getNowPlayingText falls back to the label of
                            // currentTrackIndex.
                            String nowPlaying = getNowPlayingText(selectedItem);
                            if (nowPlaying.length() == 0) {
                                String trackTitle = TrackLabels.getLabel(this, currentTrackIndex);
                                nowPlaying = getString(R.string.listening_to, trackTitle);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            }
            case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(selection);
                    // Only downloadable, non-live items can be downloaded and played.
                    if (selectedItem != null && selectedItem.isDownloadable() &&
                            !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // Without FLAG_UPDATE_CURRENT, a PendingIntent equal in everything but extras would reuse
                        // the stored one, so without fresh codes an earlier track's extras would
                        // come back.
                        final int requestCode = RequestCodes.next();
                        // Captured before the intents are built so all extras come from one
                        // playlist.
                        final Playlist currentPlaylist = playlist;
                        final String name = selectedItem.title;

                        // Create intent to start the track in the service.
                        final Intent intent = new Intent(ACTION_AUDIO_PLAY,
                                null, this, AudioService.class);
                        // The play intent carries the row index, player type 0, the playlist id,
                        // the playlist manager's action prefix and, when present, the title.
                        intent.putExtra(EXTRA_TRACK_INDEX, selection);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (currentPlaylist != null) {
                            intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        }
                        intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                                Audio26572_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty()) {
                            intent.putExtra(EXTRA_TITLE, name);
                        }
                        // Include intent that starts the PlaylistManager.
                        final Intent loadIntent = Audio26572_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // A PendingIntent that starts the playlist manager's load of
                        // PLAYLIST_FILENAME travels with the play intent; it has its own request
                        // code so it is not merged with the play PendingIntent.
                        intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        final PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);

                        if (playIntent != null) {
                            // With the cache service bound the download is started by a direct
                            // call; otherwise the service is started with the same address and
                            // play intent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false, true, playIntent);
                            } else {
                                // Start audio cache service.
                                final Intent cacheIntent = new Intent(CACHE_ACTION_DOWNLOAD,
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getString(R.string.Audio26572_activity_title);
                            Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", TRACK_ID);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }
            case MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(selection);
                    if (selectedItem != null && selectedItem.isDownloadable() &&
                            !selectedItem.type.isLiveStream()) {
                        // Same as download-and-play, with no play intent and EXTRA_AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri, false);
                        } else {
                            // Start audio cache service.
                            final Intent intent = new Intent(CACHE_ACTION_DOWNLOAD,
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            case MENU_GROUP_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem selectedItem = playlist.getItem(selection);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;
            }
            case MENU_GROUP_PLAY_TRACK:
            case MENU_GROUP_PLAY: {
                // Both play groups start the selected row.
                playTrack(selection);
                getEventName();
                getString(R.string.Audio26572_activity_title);
                Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", TRACK_ID);
                return true;
            }
            case MENU_GROUP_PAUSE: {
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case MENU_GROUP_STOP: {
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case MENU_GROUP_RESET_POSITION: {
                // For the current track of the playing list, playback seeks to 0 and the stored
                // progress is reset; for any other row only the stored progress is reset, which
                // needs the cache service.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(selection), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(selection), 0);
                        changed = true;
                    }
                    // The list is redrawn only when something was reset, so rows show the cleared
                    // progress.
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case MENU_GROUP_DELETE: {
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(selection);
                    if (selectedItem != null) {
                        // With the cache service bound the file is deleted by a direct call,
                        // otherwise through a delete intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            // Start audio cache service.
                            final Intent intent = new Intent(CACHE_ACTION_DELETE,
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
        }
    }

    /**
     * Treats a missing telephony service as a phone; for example a device reporting
     * PHONE_TYPE_NONE gives false, which hides the ringtone entry.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Returns whether the app can write system settings. Always true below API 23.
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Remembers the request, then asks whether to open the system's write-settings screen. OK
     * opens it for this package and the answer comes back to onActivityResult with
     * REQUEST_WRITE_SETTINGS_PERMISSION; any other button or a cancel clears the pending request.
     */
    private void requestWriteSettings(final int type, final int track) {
        // Ask permission to modify settings.
        pendingRequestCode = type;
        pendingTrackIndex = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + APP_PACKAGE));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Sets the sound once storage permission is held. Without it, a rationale dialog or a direct
     * permission request is shown, using the menu group as the request code so
     * onRequestPermissionsResult can map it back to a sound type.
     */
    private void requestSoundWithPermission(final int type, final int track) {
        // Ask permission to write to external storage, then set the sound.
        pendingRequestCode = type;
        // Kept so onRequestPermissionsResult and onActivityResult know which track to use.
        pendingTrackIndex = track;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is the pending menu group, the same
                                        // value as type here.
                                        ActivityCompat.requestPermissions(Audio26572.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No rationale is needed, so the system prompt is shown straight away.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already granted: the menu group maps to its RingtoneManager type and the
            // request is cleared.
            switch (type) {
                case MENU_GROUP_RINGTONE:
                    setSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    setSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    setSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener; its `which` argument tells OK from Cancel.
     */
    private void showPermissionDialog(String text,
                                      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(text)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Request codes 1 to 3 are the menu groups used by requestSoundWithPermission; a grant sets
     * the sound for pendingTrackIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE: {
                // If request is cancelled, the results array is empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The first result stands for the single storage permission that was
                    // requested.
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_GROUP_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, including codes handed to the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Runs its checks in order: storage mounted, playlist loaded, valid index, not a live stream,
     * a phone for ringtones. Only then does SetRingtoneService get the item, the playlist folder
     * and the RingtoneManager type; each failed check shows a toast.
     */
    private void setSound(final int selection, final int type) {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(selection)) {
                    item = playlist.getItem(selection);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only applies to ringtone.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        // A device without a phone can still take notification and alarm sounds,
                        // but not a ringtone.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Copy audio file and create database entry in the background.
                    Intent startIntent = new Intent(this, SetRingtoneService.class);
                    // The copy and the database entry are done by the service, so this returns at
                    // once.
                    startIntent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, item);
                    startIntent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
                    startIntent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, type);
                    startService(startIntent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws; the only
     * callers pass the three types handled here.
     */
    private String getSoundName(final int type) {
        String soundName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundName;
    }

    /**
     * Builds the share text from title, artist, album, year and address. For example, title "T"
     * with artist "A" and year "Y" gives "T (A, Y)"; with only album "B" it gives "T (B)"; a
     * remote item adds a space and its address; with no title the address alone is used. The
     * result is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of artist, album or year
                // is non-empty.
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
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    // With no title, the item's address is used when it has one; otherwise the
                    // text stays empty.
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Receives the finished lookup. It clears the pending pair at once, then posts the UI work
     * through the main-thread handler so it runs on that thread whatever thread called it.
     */
    void showTrackInfo(final AudioItem requestItem, final ShoutcastMetadata metadata) {
        // The task is done, so nothing is still running.
        pendingTask = null;
        // Clearing both first means onSaveInstanceState no longer saves a request that has already
        // completed.
        pendingItem = null;

        // Remove progress dialog and show real dialog.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog, so the next request builds a new
                    // one and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(requestItem, metadata);
                    // New info starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends only on whether the item's address equals
                    // lastBadHtml.
                    if (isNotLastBad(requestItem.uri)) {
                        Analytics.trackEvent(ANALYTICS_CATEGORY, "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent(ANALYTICS_CATEGORY, "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    private void setTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // metadata is compared with ShoutcastMetadata.empty() by reference. Only that exact object
        // counts as "no metadata"; any other object is formatted as stream stats.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            // The line separator joins the item title, the stream's song title and the status
            // lines.
            final String newLine = System.getProperty("line.separator");
            // For example, item "Radio" with song "S" gives "Radio", two line breaks, then "S"; an
            // empty song title leaves just "Radio".
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // These three are always blank here, so their dialog sections are hidden for new info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A null address is treated as the last bad one, so it is never fetched.
     */
    private boolean isNotLastBad(String remoteUri) {
        return remoteUri != null && !remoteUri.equals(lastBadHtml);
    }

    /**
     * Each dialog id is built once and reused until removeDialog drops it.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it each time
                // the dialog is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog dialog1 = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not restore or fill the dialog.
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
                dialog = dialog1;
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels and forgets a running lookup; when no task is pending the
                // dialog is just dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancel the operation.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track-info dialog or starts the lookup behind the progress dialog. The system
     * calls it before each show, so every show of the progress dialog starts a fresh request.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Ignore if not showing track info.
                if (!showingTrackInfo || trackInfoView == null) {
                    // The stored view and strings belong to the last shown info; without the flag
                    // they may be stale.
                    return;
                }

                TextView textView;

                // Set title.
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String trackTitle;
                    // An empty or null title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackTitle = trackInfoTitle;
                    } else {
                        trackTitle = getString(R.string.track_has_no_title);
                    }
                    textView.setText(trackTitle);
                }

                // Update the artist field.
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistRule = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section follows the same rule: non-empty text shows the heading, the rule
                // and the text, and empty or null text hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistRule != null) {
                        artistRule.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistRule != null) {
                        artistRule.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Update the album field.
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumRule = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumRule != null) {
                        albumRule.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumRule != null) {
                        albumRule.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Update the year field.
                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearRule = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearRule != null) {
                        yearRule.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearRule != null) {
                        yearRule.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Update the Shoutcast field.
                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastRule != null) {
                        shoutcastRule.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastRule != null) {
                        shoutcastRule.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Update the description field.
                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionRule != null) {
                        descriptionRule.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out;
                            // otherwise a restored offset could exceed the content height and be
                            // cut short.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionRule != null) {
                        descriptionRule.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                // Read once into a local because the task setup below may replace the field.
                final AudioItem requestItem = pendingItem;
                if (requestItem != null) {
                    // If item is a live stream, load the stream metadata.
                    if (requestItem.type.isLiveStream()) {
                        // A live stream is fetched as stream metadata unless its address was the
                        // last bad one.
                        if (isNotLastBad(requestItem.uri)) {
                            pendingItem = requestItem;
                            final TrackInfoLoader.ResultListener callback = new Audio26572TrackDownloadListener(this, requestItem);
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            pendingTask = task;
                            // pendingTask is set before execute so the progress dialog's cancel
                            // can reach it.
                            task.execute(new String[]{requestItem.uri});
                            return;
                        }

                        // The stream has no valid metadata page, so show the item alone.
                        showTrackInfo(requestItem, ShoutcastMetadata.empty());
                        return;
                    }

                    pendingItem = requestItem;
                    // Load and report track info from the item's media file.
                    final MetadataCallback callback = new Audio26572TrackInfoCallback(this, requestItem);

                    // The asset path joins folder and file with a slash when a folder is set. For
                    // example, folder "a" and file "b.mp3" give "a/b.mp3", and no folder gives
                    // "b.mp3". Without a playlist no folder is used.
                    if (requestItem.isAsset()) {
                        // Read an asset file.
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        // Assets are described from an opened file descriptor; any other item is
                        // fetched by address.
                        pendingTask = assetInfoTask;
                        try {
                            String fileName = requestItem.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            String path = folderName != null && !"".equals(folderName) ?
                                    folderName + "/" + fileName : fileName;
                            // openFd works only on assets stored uncompressed. For any other asset
                            // it throws, and the catch below shows the item's own title and description.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // On failure both pending fields are cleared before the error task is
                            // posted, so a recreation does not retry.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio26572TrackInfoErrorTask(this, requestItem));
                            }
                        }
                        return;
                    }

                    // Read a remote file.
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                    pendingTask = remoteInfoTask;
                    // pendingTask is set before execute here as well, so cancel can reach it.
                    remoteInfoTask.execute(new String[]{requestItem.uri});
                    return;
                }

                // Hide the dialog.
                if (handler != null) {
                    // With no item to look up, a task is posted to remove the progress dialog.
                    handler.post(new Audio26572TrackInfoFailedTask(this));
                }

                Analytics.trackEvent(ANALYTICS_CATEGORY, "Show Track Info", "Error (AudioItem null)");
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Returns from the write-settings screen. If access is now granted and a request is
        // pending, it goes on to the storage permission step; otherwise the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            // Returned from the settings panel. See if permission was granted.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Canceled or not granted.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // The base class always sees the result, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME no older than the given age; the
     * receiver registered in onStart listens for its loaded and not-loaded broadcasts.
     */
    private void loadPlaylistFile(final long maxAgeMillis) {
        final Intent intent = new Intent(
                PLAYLIST_ACTION_LOAD,
                null, this, Audio26572_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the playlist manager to build the playlist from the four resource arrays and save it
     * afterwards, then starts the refresh spinner.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                PLAYLIST_ACTION_EXPAND, null,
                getApplicationContext(), Audio26572_PlaylistManager.class);

        // Set current Playlist.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = PLAYLIST_PATH;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The playlist shell is set before startService, so it is in place before the intent can
        // be handled.
        Audio26572_PlaylistManager.setCurrentPlaylist(builder.build());

        // Set input resource IDs.
        intent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, R.array.Audio26572_track_files);
        intent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, R.array.Audio26572_track_titles);
        intent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio26572_track_descriptions);
        intent.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio26572_track_types);

        // The same file name as loadPlaylistFile, so the saved result is what the next load reads.
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(intent);
        startRefresh();
    }

    /**
     * Shows the refresh spinner as the item's expanded action view, or sets a flag for
     * onCreateOptionsMenu when the item does not exist yet.
     */
    private void startRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if shown and cancels any deferred start.
     */
    private void stopRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Puts the current playlist where the manager reads it, then asks the manager to save it to
     * PLAYLIST_FILENAME.
     */
    private void savePlaylistFile() {
        // Start service to save the current playlist to file.
        final Intent intent = new Intent(
                PLAYLIST_ACTION_SAVE, null, this, Audio26572_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio26572_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds the player unless already bound or binding, starts and binds the cache, registers the
     * three local receivers and syncs the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read default player from preferences.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the player service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent startIntent = new Intent(
                    ACTION_AUDIO_START,
                    null, this, AudioService.class);
            // The start intent carries player type 0, as every intent this activity sends to the
            // player does.
            startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);

        // Register interest in receiving broadcasts from AudioService.
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register interest in receiving broadcasts from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(RINGTONE_BROADCAST_RINGTONE_SET);
            filter.addAction(RINGTONE_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register interest in receiving broadcasts from PlaylistManager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(PLAYLIST_BROADCAST_PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_BROADCAST_PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the connection arrives, audioService may be null and the controls show the idle
        // state.
        refreshControls();
    }

    /**
     * Only an expandable playlist is rechecked: an EXPANDED status expands again, a SAVED status
     * reloads the file with the 24-hour limit, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Check for new content if this activity was off screen.
        if (playlistExpandable) {
            // Ads are refreshed only for expandable playlists.
            AdManager.refresh();

            PlaylistStatus status = Audio26572_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Otherwise, see if the file is too old.
                loadPlaylistFile(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The row position is saved on every pause, so updatePlaylistView can scroll back to it.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    protected void onStop() {
        // Saves the playlist if the manager is idle, stops the cache scan, unbinds both services,
        // unregisters the receivers, drops cached views and stops the spinner.
        super.onStop();

        if (playlistExpandable && !Audio26572_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist.
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is allowed while the connection is still pending, which is why binding and
        // bound are both checked.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onStart always binds the cache service, so it is always unbound here.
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

        // These views are looked up again after restart.
        trackTitleView = null;
        seekBar = null;

        stopRefresh();
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled and both pending fields are dropped before the activity is
        // destroyed.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // Releases the service reference only here, not in onStop.
        audioService = null;
        if (blinker != null) {
            // Stops the blink ticks so they no longer run against this instance's views.
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending lookup, the last bad address, the info dialog text and scroll, the refresh
     * flags and the title under the keys read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(PENDING_ITEM_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the view only while the dialog is showing; otherwise no
        // scroll value is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_MENU_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(NOW_PLAYING_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Every action, extra and broadcast name below is built from this prefix, and the receivers
     * match incoming intents against these exact strings.
     */
    private static final String APP_PACKAGE = "com.dalvitix.dev3.englishaudiobible";
    private static final String ACTION_AUDIO_START = APP_PACKAGE + ".audio.action.START";
    private static final String ACTION_AUDIO_PLAY = APP_PACKAGE + ".audio.action.PLAY";
    private static final String EXTRA_PLAYER_TYPE = APP_PACKAGE + ".extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = APP_PACKAGE + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = APP_PACKAGE + ".extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = APP_PACKAGE + ".extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = APP_PACKAGE + ".extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = APP_PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = APP_PACKAGE + ".extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = APP_PACKAGE + ".extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = APP_PACKAGE + ".extra.AUTOPLAY_INTENT";
    private static final String EXTRA_STATE = APP_PACKAGE + ".extra.STATE";
    private static final String EXTRA_SEEK_POSITION = APP_PACKAGE + ".extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = APP_PACKAGE + ".extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = APP_PACKAGE + ".extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = APP_PACKAGE + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = APP_PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = APP_PACKAGE + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = APP_PACKAGE + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = APP_PACKAGE + ".broadcast.ERROR";
    private static final String CACHE_ACTION_DOWNLOAD = APP_PACKAGE + ".AudioCache.action.DOWNLOAD";
    private static final String CACHE_ACTION_DELETE = APP_PACKAGE + ".AudioCache.action.DELETE";
    private static final String RINGTONE_BROADCAST_RINGTONE_SET = APP_PACKAGE + ".SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_BROADCAST_ERROR = APP_PACKAGE + ".SetRingtoneService.ERROR";
    private static final String RINGTONE_EXTRA_AUDIO_ITEM = APP_PACKAGE + ".SetRingtoneService.AUDIO_ITEM";
    private static final String RINGTONE_EXTRA_AUDIO_FOLDER = APP_PACKAGE + ".SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_EXTRA_RINGTONE_TYPE = APP_PACKAGE + ".SetRingtoneService.RINGTONE_TYPE";
    /**
     * Playlist manager actions and broadcasts include "Audio26572" in their names, while the extra
     * names below do not.
     */
    private static final String PLAYLIST_ACTION_LOAD = APP_PACKAGE + ".Audio26572.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_ACTION_SAVE = APP_PACKAGE + ".Audio26572.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_ACTION_EXPAND = APP_PACKAGE + ".Audio26572.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_BROADCAST_PLAYLIST_LOADED = APP_PACKAGE + ".Audio26572.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_BROADCAST_PLAYLIST_NOT_LOADED = APP_PACKAGE + ".Audio26572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_BROADCAST_PLAYLIST_SAVED = APP_PACKAGE + ".Audio26572.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_BROADCAST_PLAYLIST_EXPANDED = APP_PACKAGE + ".Audio26572.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_BROADCAST_ERROR = APP_PACKAGE + ".Audio26572.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_EXTRA_FILES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_EXTRA_TITLES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_EXTRA_FILENAME = APP_PACKAGE + ".PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = APP_PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = APP_PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_EXTRA_STATUS = APP_PACKAGE + ".PlaylistManager.extra.STATUS";
    /**
     * Load, save, expand and the play intent's load PendingIntent all use this one file name.
     */
    private static final String PLAYLIST_FILENAME = "Audio26572_playlist.json";
    private static final String PLAYLIST_PATH = "Audio26572/playlist_254216_214224_26572";
    /**
     * 86,400,000 ms is 24 hours.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Bundle keys used by onSaveInstanceState and onCreate.
     */
    private static final String PENDING_ITEM_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_MENU_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String NOW_PLAYING_KEY = "StatusText";
    /**
     * Keys in the player preferences file returned by getPlayerPrefs.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Context menu group ids. Groups 1 to 3 also serve as permission request codes, so they must
     * stay distinct from REQUEST_WRITE_SETTINGS_PERMISSION.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE = 19;
    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Dialog ids for showDialog and removeDialog; they share numbers with menu groups, but the two
     * sets of ids are never compared.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Intent extra holding the track to play on start; -1 or absent means none.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Stops blinking and shows the time label; it does nothing until currentTimeView has been
     * looked up.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            // Turn off blink mode and make clock visible.
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Play, pause and stop go to the service as intents. Previous and next go to the service only
     * while it plays this list; otherwise they just move the list's selection. Shuffle toggles and
     * repeat cycles through its modes.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Load all items into the service's playlist.
                    audioService.setPlaylist(playlist);
                    // Each play press hands the list to the service before sending the play intent
                    // with the current index, or 0 when no list is loaded.
                    audioService.playerType = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio26572_activity_title);
                    Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", TRACK_ID);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // If the current playlist is playing, go to the previous track and start playing it.
                if (isPlayingPlaylist()) {
                    // The service moves to the previous track itself and reports back through
                    // AudioServiceReceiver.
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                }
                // If there's a playlist loaded, just select the previous track.
                else if (playlist != null) {
                    // Only the selection moves; the list is redrawn to show it.
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // MANUAL is passed as the reason for this advance.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getShuffleMode();
                // The button toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, each with a toast.
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Puts the seek bar, labels, title and buttons in one of two states. When the service plays
     * this list, the seek bar is enabled with the duration as its maximum and the current
     * position. Otherwise everything resets to 0:00 and the no_track title.
     */
    private void refreshControls() {
        // Re-found on every call because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is active only when the service is connected and on this list; a paused
            // service on another list counts as idle.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Set length of seekbar.
                    seekBar.setMax(audioService.getDuration());

                    // Set title if necessary.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        // The title is replaced only when there is no cached view, no saved text,
                        // or the placeholder text, so a title set by a broadcast is kept
                        // otherwise.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set position of info views.
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 means no position yet, so the bar and label show zero.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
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

                    // If playing, start updater.
                    if (audioService.isPlaying()) {
                        // Starts the 1-second updater, which keeps reposting itself while the
                        // service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaced on each call. Only a user drag seeks, and only while this list is
                // playing; the label follows the drag whenever the service is connected.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });

                // Playing shows the pause button, anything else shows play.
                setPlayPauseVisible(audioService.isPlaying());
                return;
            }
            // Idle state: no seeking, both labels at 0:00, the placeholder title, no blinking.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            resetBlink();

            // Rows are redrawn so none of them still shows a playing state.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Zeroes the bar and the current-time label, finding the bar if it was cleared.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Both icons follow the stored modes, not the playlist fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * SHUFFLE only recolours the current drawable to the active colour; SEQUENTIAL and anything
     * else restore the shuffle drawable and use the inactive colour.
     */
    private void updateShuffleIcon(final ShuffleMode mode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }

        switch (mode) {
            case SHUFFLE: {
                shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SEQUENTIAL:
            default: {
                shuffleButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both in the active
     * colour; OFF and any other mode use the plain drawable in the inactive colour.
     */
    private void updateRepeatIcon(final RepeatMode mode) {
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // This is the last filter set, so ALL_TRACKS ends up in themeColor like
                    // ONE_TRACK.
                    repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        // Empty or null text shows nothing.
        if (text != null && text.length() > 0) {
            // Reuse one Toast so a new message replaces the previous one.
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
     * Looks up the view on first use; the text is dropped if the layout has no such view.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when no title view is found, so onSaveInstanceState still keeps
     * the text.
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

    private void setPlayPauseVisible(boolean playing) {
        // The pause button shows only when playing and the service is on this list; the two
        // buttons always have opposite visibility.
        boolean showPause = playing && isPlayingPlaylist();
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

    /**
     * True only with the cache service bound and a non-empty path that exists on disk.
     */
    private boolean cachedFileExists(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(fileName).exists();
    }

    // Hands a new playlist to the service, keeping the service's current track selected.
    private void attachPlaylistToService(final Playlist newPlaylist) {
        // When the service already has a list, the current track may need to be carried over. If
        // the service's list does not match the activity's list, the new list is attached only
        // when it is the same list as the service's; otherwise this returns without attaching. A
        // service with no list simply takes the new one.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is used while it still points at the item the
                    // service is playing; otherwise the item is searched for in the new list,
                    // first as an item and then by address.
                    int selectedTrack = servicePlaylist.getCurrentIndex();
                    if (selectedTrack == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(selectedTrack),
                                    audioService.getCurrentItem())) {
                        final AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        if (serviceCurrentItem != null) {
                            selectedTrack = newPlaylist.indexOf(serviceCurrentItem);
                            if (selectedTrack == -1) {
                                selectedTrack = newPlaylist.indexOfUri(serviceCurrentItem.uri);
                            }
                        } else {
                            selectedTrack = -1;
                        }
                    }
                    // An index of -1 or one beyond the new list leaves the new list's selection as
                    // it was.
                    if (newPlaylist.isValidIndex(selectedTrack)) {
                        newPlaylist.setCurrentIndex(selectedTrack);
                    }
                }
                // The new list takes the service's playback state before the service receives it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Reconciles each cache entry of the playlist with the files on disk and with what the service
     * is playing, in the background, and returns whether any entry changed. onPostExecute then
     * redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio26572 activity;

        @Override
        protected final void onPostExecute(Object status) {
            Boolean changed = (Boolean) status;

            // A cancelled scan does not redraw, even if it changed entries before it stopped.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both settings are read once, at the start of the scan.
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean cancelQueuedItems = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When another list is playing, a placeholder item stands in for the playing
                    // item, so the per-item checks below treat no item as the one being played.
                    boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem servicePlayingItem = playlistActive ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    changed = false;

                    // Loop through all tracks in the current playlist.
                    for (int j = 0; j < trackCount && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String contentUri = item.uri;
                            boolean audioServicePlayingItem = item.isSameAs(servicePlayingItem);

                            if (activity.audioCacheService.hasEntry(contentUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(contentUri);

                                // An entry marked cached whose file is gone, or whose cache is
                                // disabled, is unmarked.
                                if (cacheItem.cached) {
                                    if (!(isCacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setInCache(contentUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry not yet marked cached is marked when its
                                    // file exists and caching is on; otherwise its state goes back
                                    // to NONE. For example, a deleted file leaves that entry at
                                    // NONE.
                                    if (isCacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setInCache(contentUri, true);
                                    } else {
                                        activity.audioCacheService.setState(contentUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // When isAutoDownloadEnabled is true, each queued entry for a
                                // downloadable, non-live item is sent to download again.
                                if (cancelQueuedItems && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playlistActive || !audioServicePlayingItem)) {
                                    // No longer playing this item.
                                    activity.audioCacheService.setState(contentUri, CacheItem.CacheState.STOPPED);
                                    // An entry still marked playing or streaming that the service
                                    // is not playing is set to STOPPED.
                                    changed = true;
                                }
                            }

                            // Make sure the cache knows the state of the item the service is playing.
                            if (playlistActive && audioServicePlayingItem) {
                                // The service's current item is set to STREAMING or PLAYING while
                                // playing, PAUSED while paused, and left as it is otherwise.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(contentUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(contentUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(contentUri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only file state is reconciled; playback states are left
                    // untouched.
                    int trackCount = activity.playlist.size();
                    changed = false;
                    // Loop through all tracks in the current playlist.
                    for (int j = 0; j < trackCount && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String contentUri = item.uri;
                            if (activity.audioCacheService.hasEntry(contentUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(contentUri);
                                if (cacheItem.cached) {
                                    if (isCacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setInCache(contentUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setInCache(contentUri, true);
                                    } else {
                                        activity.audioCacheService.setState(contentUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // The result is boxed so onPostExecute can read it back from the raw AsyncTask type.
            Boolean result = changed;
            return result;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded list replaces the activity's
     * list, a missing file triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Set to 0 when there is no service, or when the service is playing a list other than
            // this activity's one; the new list is then not pushed to the service at the end.
            int pushToService = 1;
            if (PLAYLIST_BROADCAST_PLAYLIST_LOADED.equals(action)) {
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist)) {
                    pushToService = 0;
                }

                // Keep the previously selected shuffle and repeat modes.
                RepeatMode oldRepeatMode = getRepeatMode();
                // Modes are read before the swap, so the stored choices override whatever the
                // loaded file contained.
                ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio26572_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Carries the service's current track over to the new list.
                    attachPlaylistToService(playlist);

                    // Update the view so it shows the new one.
                    updatePlaylistView();

                    // Show correct shuffle and repeat buttons.
                    updateModeIcons();

                    // The loaded list is written back to the same file, which includes the stored
                    // modes.
                    savePlaylistFile();

                    // pushToService is set only while audioService is non-null, so the service can
                    // be called here.
                    if (pushToService != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    refreshControls();

                    // If the service is paused, blink the current position.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if (PLAYLIST_BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // If it's missing, create it.
                expandPlaylist();
                return;
            }
            if (PLAYLIST_BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same handling as the loaded case, except the list is not saved here and the
                // spinner is stopped.
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist)) {
                    pushToService = 0;
                }

                // Keep the previously selected shuffle and repeat modes.
                RepeatMode oldRepeatMode = getRepeatMode();
                ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio26572_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    attachPlaylistToService(playlist);

                    // Update the view so it shows the new one.
                    updatePlaylistView();

                    // Show correct shuffle and repeat buttons.
                    updateModeIcons();

                    if (pushToService != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Stop showing refresh animation.
                stopRefresh();
                return;
            }
            // Only ERROR broadcasts reach the switch; a SAVED broadcast changes nothing.
            if (!PLAYLIST_BROADCAST_PLAYLIST_SAVED.equals(action) &&
                    PLAYLIST_BROADCAST_ERROR.equals(action)) {
                final String status = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    // An expansion error stops the spinner; save and load errors are ignored.
                    switch (playlistStatus) {
                        case ERROR_SAVING: {
                            return;
                        }
                        case ERROR_LOADING: {
                            return;
                        }
                        case ERROR_EXPANDING: {
                            stopRefresh();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver to receive AudioService events.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles state, position, now-playing text and error broadcasts from the player, and
            // only while the service is playing this list.
            final String action = intent.getAction();

            // Ignore events unless our playlist is the one being played.
            if (!isPlayingPlaylist()) {
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                final String state = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws on a null or unknown state name.
                switch (PlaybackState.valueOf(state)) {
                    case Preparing: {
                        // Show the track info, resetting progress to the beginning.
                        if (audioService != null) {
                            // Preparing shows the new title and the pause button and resets the
                            // time to 0:00.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // Clear title text and seek bar.
                        resetSeekBar();
                        // Stopped shows play, stops blinking and blanks the title unless it
                        // already shows the placeholder.
                        setPlayPauseVisible(false);
                        resetBlink();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing resyncs all controls, which also starts the progress updater.
                        refreshControls();
                        setPlayPauseVisible(true);
                        resetBlink();
                        break;
                    }
                    case Paused: {
                        // Paused shows play and blinks the frozen position.
                        setPlayPauseVisible(false);
                        // Blink the current position.
                        startBlink();
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row's playback indicator
                // follows the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    final int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlaying = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty text shows the placeholder. When the service is stopped and the title
                // shows something other than the placeholder, the title is blanked instead; for
                // example text arriving after a stop clears the title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // Only ERROR broadcasts with a message change the title, to that message;
            // TRACK_CHANGED is not acted on here.
            if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (RINGTONE_BROADCAST_RINGTONE_SET.equals(action)) {
            } else if (RINGTONE_BROADCAST_ERROR.equals(action)) {
            }
        }
    }
}
