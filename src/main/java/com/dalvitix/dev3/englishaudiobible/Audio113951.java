/*
 * Runs one audio playlist screen: the playlist is either built here from resource arrays or, when
 * expandable, loaded, expanded and saved by the Audio113951_PlaylistManager service, whose results
 * come back through PlaylistManagerReceiver. onStart binds the player service (AudioService) and
 * the cache service (AudioCacheService) and registers three local receivers, and onStop undoes
 * that, so service references are checked before use. Player broadcasts about this activity's own
 * playlist drive the seek bar, title, play/pause buttons and blinking paused time. Row context
 * menus use group ids to pick playback, cache, share, track info and ringtone actions, the last
 * behind a settings-then-storage permission chain.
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

/**
 * Acts as its own listener for the control buttons, for playlist row clicks and row context menus,
 * and for the context menu helper callbacks, so all of these arrive in the methods of this class.
 */
public class Audio113951 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {

    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity; isHelperEnabled asks it whether its helper is on
     * for this activity.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Last status bar color given to applyColors, used as the player controls' background;
     * applyColors leaves it unchanged when passed -1.
     */
    private int barColor;
    /**
     * Text last shown as the track title. setTrackTitle records it even when no title view exists,
     * it is saved with the instance state, and refreshPlayerUi and the receivers compare it with
     * the no-track string to decide whether a new text may replace it.
     */
    private String statusText;
    /**
     * Player service instance read from the binder on connection; null until the first connection
     * and cleared in onDestroy, so each use tests it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service connecting until it disconnects or onStop unbinds it.
     */
    private boolean cacheBound;
    /**
     * Cache service instance from the binder. While it is null, startPlaylistCacheTask does
     * nothing and several context actions send intents to the cache service instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * In-process broadcast manager created in onCreate; onStart registers and onStop unregisters
     * the three receivers on it, so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one cache scan is referenced: startPlaylistCacheTask cancels the previous task
     * before storing a new one, and onStop cancels and clears it before the services are unbound.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog; saved and restored with the instance state and
     * reset to 0 each time new track info is shown.
     */
    int trackInfoScrollY;
    /**
     * These texts fill the track info dialog sections, and one that is null or empty hides its
     * section. They are saved in onSaveInstanceState and restored in onCreate so a recreated
     * dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched while progress dialog 3 shows. It is saved as a
     * parcelable, and a restored non-null value makes onCreate count the track info as pending and
     * reload the playlist with no age limit.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running fetch for the track info; the progress dialog's cancel listener and onDestroy cancel
     * it, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri recorded as having failed; isNewHtml treats an item whose uri equals it as already
     * failed, so onPrepareDialog shows the info without fetching again. volatile makes a write on
     * any thread visible to the next read.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist's track types call for expansion by the playlist manager; decides
     * whether onRestart and onStop talk to the manager, and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the service and the playlist exist; onServiceConnected or
     * refreshPlaylistView clears it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again on every
     * onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when refresh progress was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then shows the progress, and showRefreshAction or hideRefreshAction
     * clears it.
     */
    private boolean startProgressPending;
    /**
     * Decides whether the options menu keeps its refresh item; true for expandable playlists, and
     * saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; its OK and cancel handlers clear it, and a saved
     * true value makes onCreate reload with no age limit.
     */
    boolean showingTrackInfo;
    /**
     * Local playlist shown in the list. It can be replaced by the manager's loaded or expanded
     * list, or by the service's own instance when both describe the same list, so code should read
     * the field again rather than keep an old reference.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private TrackInfoLoader metadataHolder;
    /**
     * Found again in refreshPlayerUi and cleared in onStop; progressRunnable and the position
     * receiver skip their updates while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Found once and cached in fields; updatePlayPauseButtons shows one of the two and hides the
     * other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starts at -1 and is passed to TrackLabels.getLabel for the share text used when no other
     * description is available.
     */
    int trackIndex = -1;
    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) and row position waiting on a
     * permission answer; -1 in both marks no open request. The group id is also used as the
     * permission request code, which onRequestPermissionsResult matches.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;              // Small notifications.
    private int accentColor = 0xDFFFFFFF;    // Color of highlighted labels and controls.
    private int tintColor = 0xDFFFFFFF;      // Color of secondary labels and controls.
    /**
     * serviceBound follows the connection callbacks, while binding is set before bindService so
     * onStart does not bind a second time while a bind is in flight; onStop unbinds when either is
     * set.
     */
    private boolean serviceBound = false;    // Flag if service is still bound.
    private boolean binding = false;         // Flag if service binding is occurring.
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;     // Sharing last played track
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on that
     * thread's message queue.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the starting intent's AutoPlayTrack extra, or -1 for none; reset to -1 once
     * acted on so the autoplay happens at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it takes the service instance, refreshes the
     * controls, reconciles the local and service playlists and only then carries out any autoplay
     * request, because the autoplay must run against the reconciled playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the instance read from its serviceRef, so
            // this cast succeeds only for a binder of that class returned in this process.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;    // Mark the service as bound.

            // Runs after audioService is assigned because refreshPlayerUi reads it; a reconnect to
            // a service already playing this playlist therefore shows its position straight away.
            refreshPlayerUi();  // Show the controls for the new instance.
            logSeekBarState();

            // Restarts the blinking current time when the service is already paused on this
            // playlist.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            /* Synchronize the local playlist with the one currently playing. */

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // When both lists describe the same playlist, the local field takes the
                    // service's instance, so the list and the service share one current index and
                    // playback state; the adapter is pointed at that instance too.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        // Start position 0 and an auto-resume flag from isCacheEnabled are set the
                        // same way in both branches.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Sync the service playlist with the local playlist if the former does not exist or is empty.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(isCacheEnabled());
                }
                isCacheEnabled();

                // An autoplay track from the intent starts only when the service is stopped, or
                // paused on a different playlist; a service playing or paused on this playlist is
                // left alone. Either way the request is consumed so a later reconnection cannot
                // replay it.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Without an explicit track, a pending autoplay starts track 0 with no check
                    // of the service's state.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Shuffle and repeat icons are redrawn from the saved modes after any playlist swap
            // above.
            refreshModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here; audioService itself is cleared in onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: on connect it selects the shared cache file, merges this
     * activity's own cache file into it, and then scans the playlist against the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Selection and merge happen before startPlaylistCacheTask, so the scan runs
            // afterwards; startPlaylistCacheTask needs audioCacheService, which is assigned two
            // lines above.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio113951_cache.dat");
            startPlaylistCacheTask();
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The metadata holder is dropped together with the cache binding.
            metadataHolder = null;
            isCacheEnabled();
        }
    };

    /* Toggles the visibility of the current time while blinking. */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The view is looked up lazily by setCurrentTime, so ticks before the first time
            // update do nothing. Each tick shows or hides it and flips blinkVisible, so one full
            // blink takes two ticks.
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

    /* Updates the seek bar and current time once a second while playing. */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getCurrentPosition gives -1 when there is no position; the bar still
                    // receives that value, but the label shows 0:00 instead of a formatted -1.
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    // Reposts itself one second later only while the service reports playing, so
                    // the loop ends on its own after a pause or stop; refreshPlayerUi posts it
                    // again when it finds playback running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }
                logSeekBarState();
            }
        }
    };

    @Override
    protected final boolean isHelperEnabled() {
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // String array of activity class names handed to the base class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio113951_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Initialize a list activity or restore data from a previous instance
     * of the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the player controls and list, restores saved dialog and flag state, reads the
        // autoplay request, and then either asks the playlist manager for the playlist or builds
        // it locally. Binding to the services is left to onStart.
        super.onCreate(savedInstanceState);

        /* Set the broadcast manager for receiving update messages. */

        broadcastManager = LocalBroadcastManager.getInstance(this);

        /* Set the page title. */

        setActivityTitle(R.string.Audio113951_activity_title);

        /* Find the player control buttons and set the listener. */

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls are a ViewStub inflated here; a null result hides the stub, so the screen
        // still works without controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with whatever id its own layout file gives it,
            // instead of overriding it with the stub's inflated id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // Hide the layout if there is a problem...
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often; the other buttons only need this activity as their click listener.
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

        /* Set up a list view. */

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter content changes do not change the list's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        /* Get data from the instance state. */

        boolean trackInfoPending;
        // A saved bundle restores the dialog texts, flags and status text. A saved item still
        // being fetched counts as pending track info even if the info dialog itself was not
        // showing, because the progress dialog was up.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status text is put back on the title view right away, before any service
            // connection exists.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // Restored flags for pending refresh progress, the refresh menu item and the
            // expandable playlist.
            this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        /* Get the track to automatically start playing with the playlist, if any. */

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, which means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared here so only a later explicit request can start track 0.
        this.autoPlayPending = false;

        /* If the Playlist Manager is not currently loading/expanding a playlist,
         * check if the playlist should be expanded.
         */

        if (!Audio113951_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, the expandable check picks the source: the manager loads
            // the saved playlist file, or the list is built at once from resource arrays. When the
            // manager is busy, nothing new is started and its broadcast delivers the result later.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio113951_track_types, R.array.Audio113951_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload without an age limit if the track info dialog was showing or being prepared.
                long maxAge = 24*60*60*1000;
                // 24*60*60*1000 is 86,400,000 ms, one day, computed in int without overflow and
                // widened to long; a visible or pending track info dialog lowers it to 0.
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable lists are complete in the resources, so the playlist is built
                // here with the saved shuffle and repeat modes and the class name as its id, and
                // the list view is filled immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio113951/playlist_254216_214224_113951";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio113951_track_files, R.array.Audio113951_track_titles,
                        R.array.Audio113951_track_descriptions, R.array.Audio113951_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = this.getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // A fresh start computes the expandable flag here, while a recreated activity keeps
            // the value restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio113951_track_types, R.array.Audio113951_track_files);
            }
            // Shows the refresh progress, or queues it until the menu exists, while an expansion
            // is running.
            if (Audio113951_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the rotation at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the icon color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Picks the accent color (from the toolbar theme when given -1, else the argument) and a
     * dimmer tint derived from it, then colors the controls: play, pause, previous, next, title
     * and times get the accent, the shuffle and repeat indicators the tint. Because -1 as an int
     * is opaque white, passing white is read as the theme request.
     */
    private void applyToolbarColors(int toolbarIconColor) {
        if (toolbarIconColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.accentColor = toolbarIconColor;
        }

        // Without a toolbar theme the tint stays equal to the accent, so active and inactive
        // indicators get the same color.
        this.tintColor = this.accentColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    /**
     * Sets the player bar background from statusBarColor unless it is -1, then always passes the
     * icon color on to applyToolbarColors.
     */
    @Override
    protected final void applyColors(int statusBarColor, int toolbarIconColor) {
        if (statusBarColor != -1) {
            this.barColor = statusBarColor;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(this.barColor);
            }
        }
        applyToolbarColors(toolbarIconColor);
    }

    private static String getEventName() {
        // Returns the lower-cased word followed by "_event", that is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Bind to the player service and register the receivers when this activity becomes active.
     */
    @Override
    protected void onStart() {
        // Reads the play mode, binds the player service unless bound or binding, starts and binds
        // the cache service, registers any receiver not yet registered, and refreshes the
        // controls. On the first start audioService is still null, so refreshPlayerUi shows the
        // idle state until the connection arrives.
        super.onStart();

        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the player service.
        if (!this.serviceBound && !this.binding) {
            // Set before bindService so a second onStart before the connection does not bind
            // again.
            this.binding = true;
            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        // getApplicationContext ties the cache service intent to the application rather than to
        // this activity instance.
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        // Listen for player state changes.
        if (audioServiceReceiver == null) {
            // Each receiver is created only when its field is null, and onStop unregisters and
            // nulls it, so one start/stop pair registers each receiver once. These actions cover
            // state, now-playing text, position, track changes and errors.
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
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio113951.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113951.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113951.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls in line with the service as it is now; until the connection arrives
        // this shows the idle state.
        refreshPlayerUi();
    }

    /**
     * Refresh an expandable playlist depending on the playlist manager's status.
     */
    @Override
    protected void onRestart() {
        // Only expandable playlists react: a manager status of EXPANDED starts another expansion,
        // SAVED reloads the saved file with the one-day age limit, and any other status leaves the
        // list unchanged.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio113951_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000);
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
     * Save the current list position and player state.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause so the list position and playback state are written before the
        // activity can be stopped or killed.
        savePosition();

        retainingConfig = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the playlist only for expandable lists, and only while the manager is neither
        // saving nor expanding.
        if (playlistExpandable && !Audio113951_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        /* Clean up local tasks and receivers. */

        if (cacheSyncTask != null) {
            // The scan reads the cache and player services through its owner, so it is cancelled
            // before those services are unbound below.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        /* Unbind from the player service. */

        if (serviceBound || binding) {
            // Unbinding when only binding is set also covers a bind that has not connected yet.
            unbindService(playerConnection);
            serviceBound = false;
            binding = false;
        }
        // Every onStart binds the cache service, so it is unbound here without a check.
        unbindService(cacheConnection);
        cacheBound = false;

        if (this.audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        /* Clean up the view references. */

        titleView = null;
        // setTrackTitle and refreshPlayerUi look these views up again when needed.
        seekBar = null;

        // Collapses any refresh progress and clears the pending flag; onCreateOptionsMenu captures
        // a fresh refreshItem later.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Cancels the track info fetch and clears its item so no result is shown for this
        // instance, and stops the blink timer before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;

        if (blinkRunner != null) {
            blinkRunner.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is handing state over; onPause clears the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keep current data such as the track info dialog contents.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        /* Save the track info that is being retrieved, if any. */

        if (this.gettingTrackInfo != null) {
            // The item is saved only while a fetch is in progress; onCreate treats its presence as
            // pending track info.
            state.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }

        state.putString("LastBad7Html", this.lastBadHtml);

        /* Save the Track Info dialog data. */

        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is stored and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        state.putBoolean("NeedRefreshAction", this.needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        /* Save the current status text, if any. */

        state.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Force-refresh the contents of the playlist.
     */
    private void expandPlaylist() {

        /* Set up an intent to expand the playlist. */

        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113951.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio113951_PlaylistManager.class);
        // The manager receives a seed playlist holding only path, modes and id through its static
        // setCurrentPlaylist before startService, since the intent itself carries only resource
        // ids and the file name. The expanded list comes back as a PLAYLIST_EXPANDED broadcast.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio113951/playlist_254216_214224_113951";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Audio113951_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113951_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113951_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113951_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113951_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113951_playlist.json");
        // Asks the manager to write the expanded list to the playlist file as well.
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress stays visible until PLAYLIST_EXPANDED or an expanding error hides it.
        showRefreshAction();
    }

    /**
     * Update the playlist view from the internal playlist. This creates the list
     * view adapter if necessary.
     */
    private void refreshPlaylistView() {

        /* Make sure the view has been created. */

        if (recyclerView == null) {
            // Does nothing before onCreate has found the list view.
            return;
        }

        /* Create an adapter for updating the playlist view, or refresh the adapter if one already exists. */

        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as all three listeners; later
            // calls only swap in the current playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio113951));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Each playlist change restarts the cache scan so cache states match the new tracks.
        startPlaylistCacheTask();

        /* Set the recycler list to the previous position. */

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // getPreferences is a file private to this activity, separate from getPrefs; listIndex is
        // the first fully visible row written by savePosition, 0 when absent.
        if (prefs != null) {
            int trackIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(trackIndex);
            }
        }

        /* If autoplay is enabled, check the autoplay variables. */

        if (playlist != null && audioService != null) {
            // With no service yet, both autoplay fields are kept for onServiceConnected. With a
            // service, an explicit track is consumed whether or not it played, and a pending track
            // 0 request is cleared at the end.
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so the condition reads: stopped, or paused on a
                // different list.
                if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no autoplay request at all the method ends here.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Start playing the track when its play button is clicked.
     */
    @Override
    public final void onTrackClicked(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getString(R.string.Audio113951_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio113951");
    }

    /**
     * Send an intent to the player service to play the specified track from the playlist.
     * @param trackIndex the position of the track
     */
    private void playTrack(int trackIndex) {
        // Moves the local current index first. Then, if the adapter has an item at trackIndex and
        // the service exists, the service gets this playlist with start position 0 and auto-resume
        // off, so the track starts from its beginning, and the play action carries the index.
        // Without a service only the local index moves.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = listAdapter != null ? listAdapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping titleView makes the next setTrackTitle look the view up again.
            this.titleView = null;

            // If the service is not bound, the same play intent is used to bind; the controls then
            // refresh from onServiceConnected instead of here.
            if (!serviceBound) {
                binding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /*
     * Get the shared preferences for this activity.
     */
    private SharedPreferences getPrefs() {
        // Shared preference file holding REPEAT_MODE and PLAYLIST_MODE; its fixed name differs
        // from the per-activity file returned by getPreferences.
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Set and save the repeat mode preference.
     * @param mode the new repeat mode
     * @param msg the message to display, or null
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // Applies the mode to the service and the local playlist, redraws the icon, stores the
        // name with commit, which writes synchronously, and shows the message if it is non-empty.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        /* Let the user know what the repeat mode does. */

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Set and save the shuffle mode preference.
     * @param mode the new shuffle mode
     * @param msg the message to display, or null
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        // The local list is reshuffled first. The service's list is reshuffled only when
        // hasSameOrder says it is not that same list, so one list is not shuffled twice.
        if (playlist != null) {
            // SHUFFLE reorders the local list right away; SEQUENTIAL only changes the mode field.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playerList;
        if (audioService != null) {
            playerList = audioService.getPlaylist();
        } else {
            playerList = null;
        }
        if (playerList != null) {
            playerList.shuffleMode = mode;
            // With a null local playlist the service's list is reshuffled; otherwise hasSameOrder
            // decides whether it needs its own shuffle.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !playerList.hasSameOrder(playlist))) {
                playerList.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }

        /* Let the user know what the shuffle mode does. */

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Get the presently saved repeat mode.
     * @return the saved repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Reads the stored name and converts it with valueOf; OFF is the default when nothing is
        // stored, and a stored name that is no RepeatMode constant makes valueOf throw
        // IllegalArgumentException. The playlist, service and OFF fallbacks run only when no
        // preference file was obtained.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Get the presently saved shuffle mode.
     * @return the saved shuffle mode
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Same pattern as getRepeatMode: the stored name with SEQUENTIAL as default, and the
        // playlist, service and SEQUENTIAL fallbacks only without a preference file.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Save the current list view position and track on the list.
     */
    private void savePosition() {

        /* If the layout manager has been created, get the first visible item in the list. */

        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
            // visible, for example in an empty list or when one row is taller than the screen; 0
            // is stored in that case.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", index);

                    /* Save the current state from the local Playlist. */

                    if (playlist != null) {
                        // Playback state name and current index come from the local list, not from
                        // the service.
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu and removes the share and refresh items when their flags are
        // off.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        /* Make sure the share action button is always shown as an icon. */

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

        /* The refresh button is only kept if the refreshable flag is set. */

        if (needRefreshAction) {
            // refreshItem is captured only when the refresh action is wanted; progress requested
            // before the menu existed is shown now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            // A null refreshItem makes showRefreshAction store a pending flag instead of showing
            // progress.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Check the shuffle and repeat submenu items that match the saved modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // SEQUENTIAL checks the off item; any other shuffle mode checks the on item.
                MenuItem checkedItem = submenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                // OFF and any mode not listed keep the off item checked.
                switch (mode) {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = submenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Respond to a selection from the options menu.
     * @param item the item which was selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Shows a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Saves the list position first, so refreshPlaylistView can scroll back to it
                // after the expansion.
                savePosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio113951_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio113951");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            case R.id.repeat_mode_all:
                // Repeat changes need a local playlist; without one the item is passed to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:

                /* Set up a "Listening to {title}" share message and send it to an application chooser. */

                String msg = "";
                // Text priority: the service's now-playing title, skipping the no-track
                // placeholder, plus the current item's uri when it is remote; else describeItem
                // for the local current item; else a label from TrackLabels. Example: title X with
                // a remote current item gives the listening_to text for X, a space and the uri.
                if (audioService != null && audioService.hasTrack()) {
                    // Get the title of the player's current track, if possible.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeItem(playlist.getCurrentItem());
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        // A handled item skips the superclass call.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Check if the local playlist is also the one currently known to the player service.
     * @return true if the local playlist is the player's playlist, else false
     */
    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // Without a bound cache service nothing starts; the cache connection calls this again once
        // the service is bound.
        if (audioCacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new PlaylistCacheSyncTask();
            // owner is set before execute because doInBackground reads the playlist and both
            // services through it.
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when both exist and the local playlist matches the service's list, according
        // to isSameAs.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Create the context menu.
     * @param menu the menu to create
     * @param position the list view position of the item that was clicked
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id is the row position, so
        // onContextItemSelected can act without remembering the row. Only valid positions get any
        // entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item gets a generic header and no track info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, checked by isCellular.
            if (ringtoneAllowed && isCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            // Cache entries come from PlaylistAdapter.addCacheMenuItems; its last argument tells
            // whether this row is the current track of the service's playlist.
            PlaylistAdapter.addCacheMenuItems(menu, position, item, audioCacheService, audioService, isPlayingPlaylist() && playlist.isCurrentIndex(position));
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Respond to a context menu selection.
     * @param item the item which was selected
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id carries the row position; -1 marks an entry without one, which goes to the
        // superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 share one path: when system settings are writable, the storage
            // permission step runs; otherwise write-settings access is asked for first and
            // onActivityResult resumes with the storage step.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String msg = describeItem(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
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
            case 6:
                if (this.playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        // Records the item and shows progress dialog 3; onPrepareDialog for dialog
                        // 3 starts the fetch from gettingTrackInfo.
                        gettingTrackInfo = trackItem;
                        showDialog(3);
                    }
                }
                break;
            // Download then play: the download request carries a PendingIntent that plays this
            // position of this playlist, and that intent itself carries a PendingIntent that
            // reloads the playlist file through the manager.
            case 11: {
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(position);
                    // Live streams and items that are not downloadable get no download.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code. Intents that differ only
                        // in extras count as equal, and FLAG_IMMUTABLE alone reuses an existing match. A shared
                        // code would therefore replay a stale track index or title.
                        int requestCode = RequestCodes.next();
                        Playlist oldList = this.playlist;
                        String title = trackItem.title;
                        Intent playItem = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        playItem.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
                        playItem.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                        if (oldList != null) {
                            playItem.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", oldList.id);
                        }
                        // The manager's action prefix and, when present, the playlist id and title
                        // let the player service identify the list and track.
                        playItem.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio113951_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playItem.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                        }
                        // The load intent names the same playlist file that loadPlaylist and
                        // savePlaylist use.
                        Intent loadIntent = Audio113951_PlaylistManager.createLoadIntent(this, "Audio113951_playlist.json");
                        playItem.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, playItem, PendingIntent.FLAG_IMMUTABLE);
                        if (playIntent != null) {
                            // With the cache service bound the request goes through its
                            // startDownload method; otherwise an equivalent DOWNLOAD intent with
                            // AUTOPLAY true is sent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(trackItem.uri, false, true, playIntent);
                            } else {
                                // Without a service binding, send the download request directly to the AudioCacheService.
                                Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio113951_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio113951");
                        } else {
                            // Without a PendingIntent no playback could be started, so only an
                            // error toast is shown.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download without autoplay, with the same filtering of live streams and
            // non-downloadable items as group 11.
            case 12: {
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(trackItem.uri, false);
                        } else {
                            // Without a service binding, send the download request directly to the AudioCacheService.
                            Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it this entry has no effect.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem trackItem = this.playlist.getItem(position);
                    if (trackItem != null) {
                        this.audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row's track and count a play event.
            case 14:
                playTrack(position);
                getEventName();
                getString(R.string.Audio113951_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113951");
                break;
            case 15:
                playTrack(position);
                getEventName();
                getString(R.string.Audio113951_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113951");
                break;
            // Pause (16) and stop (17) act only when the row is the current track of the service's
            // playlist; start position 0 and auto-resume off are set before the action is sent.
            case 16: {
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart from the beginning: for the service's current track the player seeks to 0
            // and the stored progress is reset; for any other row only the stored progress is
            // reset, which needs the cache service. Rows redraw only when something changed.
            case 18: {
                if (audioService != null && this.playlist != null) {
                    boolean refresh = false;
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(position);
                    // Deletes the row's cached file through the bound service, or sends a DELETE
                    // intent when the service is not bound.
                    if (trackItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            // Without a service binding, send the delete request directly to the AudioCacheService.
                            Intent deleteIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onContextItemSelected(item);
    }

    private void requestStoragePermission(int groupId, int position) {
        // Records the pending request. Without storage permission it shows a rationale dialog when
        // the system asks for one, or requests the permission directly; with the permission it
        // sets the sound at once and clears the request. onRequestPermissionsResult finishes the
        // asynchronous paths.
        this.pendingGroupId = groupId;
        this.pendingItemId = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int btn) {
                                switch (btn) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingGroupId still equals groupId here, so the request
                                        // code matches the direct request below.
                                        ActivityCompat.requestPermissions(Audio113951.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroupId);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingGroupId = -1;    // Invalid group ID to mark that request has been completed.
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                pendingGroupId = -1;    // Invalid group ID to mark that request has been completed.
                                pendingItemId = -1;
                            }
                        });
                return;
            }
            // The group id is the request code, so onRequestPermissionsResult knows which sound
            // type to set.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
            return;
        }
        // Can write to the file system and settings, so go ahead and save.
        switch (groupId) {
            // Groups map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any other
            // group sets nothing but still clears the pending request.
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingGroupId = -1;    // Invalid group ID to mark that request has been completed.
        pendingItemId = -1;
    }

    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both OK and Cancel and tells them apart by the button code;
        // dismissing the dialog runs the cancel listener instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
        .setMessage(prompt)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the menu group ids; the sound is set only when the result is
        // non-empty and its first entry is granted, using the saved pendingItemId.
        switch (requestCode) {
            case 1: { // RINGTONE
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: { // NOTIFICATION SOUND
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: { // ALARM SOUND
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared for every request code, including ones passed to the
        // superclass.
        this.pendingGroupId = -1;
        this.pendingItemId = -1;
    }

    private void requestSettingsPermission(int groupId, int position) {
        // Explains the need and, on OK, opens the system write-settings screen for this app with
        // request code 50; onActivityResult picks the request up from there. Any other answer
        // clears the pending request.
        this.pendingGroupId = groupId;
        this.pendingItemId = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int btn) {
                        switch (btn) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroupId = -1;    // Invalid group ID to mark that request has been completed.
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        pendingGroupId = -1;    // Invalid group ID to mark that request has been completed.
                        pendingItemId = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) the write-settings permission is granted at install time, so
        // true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Called with a fetch result. It clears the fetch state at once and posts the dialog work to
     * the handler: remove the progress dialog, fill the track info fields, reset the scroll, mark
     * the dialog showing and show dialog 2. Analytics gets one of two labels depending on
     * isNewHtml for the item's uri.
     */
    void showTrackInfo(final AudioItem trackItem, final ShoutcastMetadata trackMetadata) {

        /* Reset any track info state, just in case the task was canceled. */

        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(trackItem, trackMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (isNewHtml(trackItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * False for a null uri and for the uri recorded in lastBadHtml; true for any other uri.
     */
    private boolean isNewHtml(String htmlUrl) {
        return htmlUrl != null && !htmlUrl.equals(this.lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {

            case 2: {
                // Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach it; OK and cancel both clear showingTrackInfo.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                        new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(this.trackInfoView)
                            .setPositiveButton(
                                android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int btn) {
                                        showingTrackInfo = false;
                                    }
                                }
                            )
                            .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface d) {
                                        showingTrackInfo = false;
                                    }
                                }
                            )
                            .create();
                break;
            }

            case 3: {
                // Dialog 3 is an indeterminate progress dialog. Cancelling it while a fetch runs
                // cancels the fetch, clears the pending item and removes the dialog, so the next
                // showDialog(3) builds a new one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                removeDialog(3);
                            }
                        }
                    }
                );
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fill in the track info dialog, or start retrieving the track info while the progress dialog shows.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);

        if (id == 2) {
            // Sections are filled only while showingTrackInfo is set. The title section shows a
            // fallback text when empty; artist, album, year, stream status and description each
            // show heading, divider and text only when their field is non-empty, and are hidden
            // otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description text has been
                        // laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // For dialog 3 the fetch depends on the item: live streams fetch stream metadata
            // unless their uri already failed, assets are read from the app's assets, and any
            // other item is fetched as a remote file.
            final AudioItem trackItem = this.gettingTrackInfo;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // Query the stream's metadata page only if it has not already failed.
                    if (isNewHtml(trackItem.uri)) {
                        this.gettingTrackInfo = trackItem;
                        TrackInfoLoader.ResultListener metadataListener = new Audio113951TrackDownloadListener(this, trackItem);
                        MetadataFetchTask task = new MetadataFetchTask(metadataListener);
                        trackInfoTask = task;
                        task.execute(new String[] {trackItem.uri});
                        return;
                    }
                    // A stream whose uri already failed shows its info at once with empty
                    // metadata.
                    showTrackInfo(trackItem, ShoutcastMetadata.empty());
                    return;
                }
                this.gettingTrackInfo = trackItem;
                MetadataCallback infoListener = new Audio113951TrackInfoCallback(this, trackItem);
                if (trackItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(infoListener);
                    trackInfoTask = task;
                    try {
                        String fname = trackItem.uri;
                        String folderPrefix = playlist != null ? playlist.folder : null;
                        // The asset path joins the playlist folder and the uri: folder "a" and uri
                        // "b.mp3" give "a/b.mp3"; a null or empty folder uses the uri alone.
                        String folderName = folderPrefix != null && !"".equals(folderPrefix) ? folderPrefix + "/" + fname : fname;
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(folderName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // An asset that cannot be opened clears the fetch state and, via the
                        // handler, shows the dialog with empty metadata.
                        trackInfoTask = null;
                        this.gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfo(trackItem, ShoutcastMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(infoListener);
                trackInfoTask = task;
                task.execute(new String[] {trackItem.uri});
                return;
            }
            // With no item to fetch, a failure task is posted and the error is counted.
            if (handler != null) {
                handler.post(new Audio113951TrackInfoFailedTask(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen. If writing is now allowed
        // and a request is pending, the storage step runs next; if not, the pending request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Request again to also check file access.
                if (this.pendingGroupId != -1 && this.pendingItemId != -1) {
                    requestStoragePermission(this.pendingGroupId, this.pendingItemId);
                }
            } else {
                // User declined permission, so mark the request as finished.
                this.pendingGroupId = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isCellular() {
        // No TelephonyManager counts as a phone; otherwise any phone type other than NONE does.
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsSound(int position, int soundType) {
        // Needs mounted external storage, a playlist and a valid position; live streams are
        // refused, and so is a ringtone on a device without telephony. Otherwise
        // SetRingtoneService gets the item, the playlist folder and the RingtoneManager type. Each
        // refusal shows a toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem trackItem = null;
                if (this.playlist.isValidIndex(position)) {
                    trackItem = this.playlist.getItem(position);
                }
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!isCellular() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType) {
        // Maps the three RingtoneManager types to display names; any other value throws
        // IllegalArgumentException, and the callers here pass only these three.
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
     * Get a description of the item for sharing.
     *
     * Item is described as: title (album, artist, year) url
     * @param item the item to be described
     * @return the "listening to" message for the track
     */
    private String describeItem(AudioItem item) {
        // Example: title "Song", no album, artist "Ann", year "1999" gives "Song (Ann, 1999)";
        // adding album "Best" gives "Song (Best, Ann, 1999)". A remote item then adds a space and
        // its uri. Without a title the uri alone is used. The result is always wrapped in the
        // listening_to format.
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbumName = album != null && album.length() > 0;
                boolean hasArtistName = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbumName || hasArtistName || hasYear) {
                    title += " (";
                    if (hasAlbumName) {
                        title += album;
                        if (hasArtistName) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtistName) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                msg = title;
                if (item.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * Handle control button clicks.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and plays its current index with player type
            // 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackNum = 0;
                    if (this.playlist != null) {
                        trackNum = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackNum);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio113951_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio113951");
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
                // Previous and next go to the service while it plays this playlist; otherwise they
                // only move the local current index and redraw the rows.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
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
     * Show the refresh progress, or mark it to be shown once the action item exists.
     */
    private void showRefreshAction() {
        // Expanding the refresh action view shows its progress; with no refresh item yet the
        // request is kept in startProgressPending for onCreateOptionsMenu.
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            this.startProgressPending = false;
            return;
        }
        this.startProgressPending = true;
    }

    /**
     * Hide the refresh progress, if any.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        this.startProgressPending = false;
    }

    /**
     * Update the player UI components.
     */
    private void refreshPlayerUi() {
        // Finds the seek bar and sets the whole control bar from the service. Live controls appear
        // only while the service exists and is on this playlist; in every other case bar, times,
        // title and buttons return to the idle state and the rows redraw.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the duration, so progress values use the same unit as
                    // getCurrentPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no cached title view, no status
                    // text, or the status is the no-track placeholder, so a text set earlier by a
                    // broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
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
                    // The one-second progress loop is started only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh. A user drag seeks the service only
                // while it is on this playlist, and the time label follows the thumb whenever a
                // service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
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
                return;
            }
            // Ensure UI is not showing past items.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to read the playlist file, passing the age limit; its answer arrives as
        // a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113951.PlaylistManager.action.LOAD",
                null, this, Audio113951_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113951_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113951.PlaylistManager.action.SAVE",
                null, this, Audio113951_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113951_playlist.json");
        // The playlist itself travels through the manager's static setCurrentPlaylist before the
        // SAVE intent, which names only the file.
        Audio113951_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Show the pause button while playing this playlist, otherwise the play button.
     * @param playing true if playing, false if not.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is true and the service is on this playlist; in
        // every other case the play button shows.
        boolean isCurrentList = playing && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode order) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE keeps the drawable already set and colors it with the accent; SEQUENTIAL and
            // any other mode reset the shuffle drawable and use the dimmer tint.
            switch (order) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK uses its own drawable; ONE_TRACK and ALL_TRACKS end up with the accent
            // color, OFF and any other mode with the tint.
            switch (repeat) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Send a toast notification to the user.
     * @param message the text of the notification
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so quick taps replace its text instead of queueing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Set the total time for the player.
     * @param totalTime the new time text
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Set the current time for the player.
     * @param currentTime the new time text
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Set the title for the player.
     * @param trackTitle the new title
     */
    private void setTrackTitle(String trackTitle) {
        // statusText changes even when no title view exists, and it is what refreshPlayerUi and
        // the receivers test against the no-track string.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Stop blinking the current time and leave it visible.
     */
    private void stopBlink() {
        // Does nothing until currentTimeView has been looked up; afterwards it stops the timer and
        // leaves the time visible.
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    private boolean cacheFileExists(String fileName) {
        // False with no cache service or an empty name; otherwise checks whether a file exists at
        // the path the cache service gives for the name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        // Non-empty metadata (compared by identity with the empty marker) makes the title the item
        // title, two line separators and the song title when that is non-empty, and lists status,
        // current and unique listeners, peak, maximum and bitrate, one per line.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String cr = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + cr + cr + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(cr)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(cr)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(cr)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(cr)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are emptied on every call, so their dialog sections stay hidden;
        // the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    private void resetSeekBar() {
        // Looks the bar up again if onStop cleared it, then zeroes bar and label.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Hand a newly loaded playlist to the player service, keeping the service's current track if it is in the list.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            // With no service playlist, newList is handed over directly with start position 0.
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                // This runs before any comparison. Whatever Playlist.prepare resets therefore
                // applies to both branches below.
                Playlist.prepare();
                // When the service's list does not match the local playlist (callers have already
                // set it to newList), newList replaces it only if isSameAs says both are the same
                // list; otherwise the method returns and the service keeps its own list.
                if (!oldList.matches(this.playlist)) {
                    if (!oldList.isSameAs(newList)) {
                        return;
                    }
                    // The current index is the old list's index when that row equals the service's
                    // current item; otherwise the service item is searched in newList by item and
                    // then by uri, and -1 means it was not found.
                    int index = oldList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newList.indexOf(serviceItem);
                            if (index == -1) {
                                index = newList.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index moves newList's current index.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // newList takes the service's playback state before it is handed over.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    private void refreshModeIndicators() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    /* Fixed switches for optional player behaviour. */

    private static boolean shouldRefreshPlayer() {
        return true;
    }

    private static boolean logSeekBarState() {
        return false;
    }

    private static boolean shouldShowNowPlaying() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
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
     * Handles the manager's replies. LOADED and EXPANDED replace the local playlist with the
     * manager's current one, apply the saved modes, sync it into the service and refresh the list;
     * LOADED also saves the list and refreshes the controls, EXPANDED hides the refresh progress.
     * NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            /* Process the loaded or expanded playlists. */

            if ("com.dalvitix.dev3.englishaudiobible.Audio113951.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = true;
                // Decided before playlist is replaced: false with no service or when the service
                // holds a different list, true when its list is null or the same. A null service
                // gives false, so the audioService use below runs only with a service.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    samePlaylist = false;
                }
                // Saved modes are read before the swap and override the modes stored in the loaded
                // list.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist newList = Audio113951_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;     // Replace local playlist with the one passed in by PlaylistManager.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    refreshModeIndicators();
                    // The loaded list, with the saved modes applied, is handed back to the manager
                    // for saving.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    shouldRefreshPlayer();
                    refreshPlayerUi();
                    logSeekBarState();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                    isCacheEnabled();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113951.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist newList = Audio113951_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;     // Replace local playlist with the one passed in by PlaylistManager.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    refreshModeIndicators();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheEnabled();
                }
                hideRefreshAction();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113951.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113951.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The failed step arrives as a PlaylistStatus name; only an expansion error hides
                // the refresh progress here.
                String status = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Applies the player's broadcasts to the controls, but only while the service is on this
     * playlist; broadcasts about any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            /* Only respond while playing this activity's playlist. */

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                // The STATE extra is converted with PlaybackState.valueOf, so it must be the name
                // of one of its constants.
                switch (AudioService.PlaybackState.valueOf(stateName)) {

                    // Preparing shows the new title, the pause button and a zeroed time; Stopped
                    // resets bar and buttons and blanks a real title; Playing rebuilds the
                    // controls, which restarts the progress loop; Paused shows play and starts
                    // blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        shouldRefreshPlayer();
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Rows redraw after every state change so they show the new state.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and the label when the bar exists.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                    return;
                }
                logSeekBarState();
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldShowNowPlaying();
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string; a real text arriving while
                // the service is stopped and a title is shown blanks the title instead.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the cached files and the player.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * Set by startPlaylistCacheTask before execute; every read of the playlist and services
         * goes through it.
         */
        Audio113951 owner;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean reloadPlaylist = (Boolean) result;
            // doInBackground returns a Boolean saying whether any cache entry changed; rows redraw
            // on the main thread only then, and only if the task was not cancelled.
            if (!isCancelled() && reloadPlaylist && owner.recyclerView != null) {
                RecyclerView.Adapter listAdapter = owner.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean reloadPlaylist = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                // With caching on, a cached flag is kept only while its file exists; with
                // auto-download on, QUEUED entries get their downloads started.
                boolean keepCachedFiles = CacheSettings.isCacheEnabled();
                boolean queueDownloadables = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, serviceTrack is the empty item, so no
                    // row counts as current and any PLAYING or STREAMING entry is set to STOPPED.
                    AudioItem serviceTrack = isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int n = owner.playlist.size();
                    reloadPlaylist = false;
                    // The loop checks isCancelled on each pass, so the cancel from onStop ends it
                    // early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(serviceTrack);
                            if (owner.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // Drop the cached flag if the cached file is missing.
                                    if (!(keepCachedFiles && owner.cacheFileExists(uri))) {
                                        owner.audioCacheService.setInCache(uri, false);
                                        reloadPlaylist = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unflagged entry is marked cached when
                                    // caching is on and its file exists, and otherwise goes back
                                    // to NONE.
                                    if (keepCachedFiles && owner.cacheFileExists(uri)) {
                                        owner.audioCacheService.setInCache(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    reloadPlaylist = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // cacheState comes from the CacheItem read at the top of this
                                // pass. QUEUED entries are downloaded when auto-download is on and
                                // the item is downloadable and not a live stream; a PLAYING or
                                // STREAMING entry that is not the service's current track becomes
                                // STOPPED.
                                if (queueDownloadables && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentTrack)) {
                                    // Stop the track from claiming it is playing.
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    reloadPlaylist = true;
                                }
                            }
                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves the
                            // entry as it is.
                            if (isCurrent && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                reloadPlaylist = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run: cached entries lose the
                    // flag when caching is off or the file is missing, DOWNLOADED entries are
                    // promoted or reset, and any change sets reloadPlaylist.
                    int n = owner.playlist.size();
                    reloadPlaylist = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (keepCachedFiles && owner.cacheFileExists(uri)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setInCache(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCachedFiles && owner.cacheFileExists(uri)) {
                                        owner.audioCacheService.setInCache(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                reloadPlaylist = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            // The flag is boxed as the task result for onPostExecute.
            return new Boolean(reloadPlaylist);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
