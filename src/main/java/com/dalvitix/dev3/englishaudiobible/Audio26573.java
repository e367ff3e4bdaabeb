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
 * Audio player activity that shows the playlist in a RecyclerView together with the
 * music controls from the music_controls layout.
 */
public class Audio26573 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener,
        ContextMenuHelper.ContextItemCallback {

    @Override
    protected final boolean isRootActivity() {
        return false;
    }

    @Override
    protected final boolean isHelperEnabled() {
        // Whether the helper is enabled comes from the static settingsHelper, asked with the key
        // "none".
        return settingsHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // The class names come from the string array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /* Returns the activity's title. */
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio26573_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        // onCreate needs the ViewStub music_controls, the recycler and contentAdLayout from this
        // layout, and uses the recycler view right after looking it up.
        setContentView(R.layout.audio_main);
    }


    // Properties

    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static AndromoActivity.ActivityHelper settingsHelper = new AndromoActivity.ActivityHelper();

    // Layout, UI
    protected RecyclerView playlistView;
    /**
     * Used by refreshPlaylistView to scroll to the saved "listIndex" and by savePlaybackState to
     * read the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item; null until onCreateOptionsMenu runs, or when the menu has no
     * refresh action. startRefreshAnimation falls back to the startProgressWhenReady flag while it
     * is null.
     */
    private MenuItem refreshItem;
    private View trackInfoView;
    /**
     * Only applyColors sets this, and only when it is given a color other than -1.
     */
    private int backgroundColor;
    /**
     * Starting value only; applyThemeColors, called at the end of onCreate, replaces it with the
     * toolbar theme's text color when that theme exists.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyThemeColors sets it to
     * activeColor and then, when the toolbar theme exists, to a color derived from it.
     */
    private int inactiveColor = 0xdfffffff;

    // Broadcast receivers and the local broadcast manager
    private LocalBroadcastManager broadcastManager;
    /**
     * The three receivers are null while unregistered: onStart creates and registers each one only
     * when it is null, and onStop unregisters and nulls it, so each start/stop cycle registers
     * each receiver at most once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Playlist and track data; cache tasks
    int currentIndex = -1;
    /**
     * The activity's playlist; null until it is built in onCreate or delivered by the playlist
     * manager. onServiceConnected can swap it for the service's own copy when both are the same
     * list.
     */
    private Playlist playlist;
    /**
     * At most one cache scan is kept here: startPlaylistCacheTask cancels the previous task before
     * starting a new one, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;

    // Track info dialog
    int trackInfoScrollY;
    /**
     * These fields hold the track info dialog's contents: showTrackInfo fills them,
     * onPrepareDialog shows them, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), cleared when the result is
     * shown or the fetch is cancelled, and saved as a Parcelable, whose presence tells onCreate
     * that a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with an item's URI by isNewTrackInfoPage; when they are equal, a live stream's info
     * page is not fetched. Declared volatile, so a write from another thread is seen by the UI
     * thread.
     */
    volatile String lastInvalidPage;
    /**
     * True while dialog 2 (track info) is up; its OK button and cancel listener clear it, and
     * onCreate uses the saved value to treat track info as pending.
     */
    boolean showingTrackInfo;

    // Loading and refreshing
    private boolean retainingInstance;
    /**
     * Whether the playlist comes from the playlist manager; it decides whether onStop saves the
     * list and whether onRestart checks the manager's status.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh action in the options menu; when false, onCreateOptionsMenu removes the
     * item.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh animation is asked for before refreshItem exists; onCreateOptionsMenu
     * starts the animation once the item is found.
     */
    private boolean startProgressWhenReady;

    // Services
    private AudioService audioService;
    /**
     * serviceBound is set only in onServiceConnected; together with bindingInProgress it keeps
     * onStart from binding twice and lets onStop unbind a connection that has not yet come up.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so a second onStart, or onStop before the connection
     * arrives, sees a bind in progress.
     */
    private boolean bindingInProgress = false;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set from the binder when the cache service connects; cacheBound tracks the connection.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Only cleared here, when the cache service disconnects.
     */
    private TrackInfoLoader playlistLoader;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission,
     * with -1 meaning none; they carry the request across the explanation dialog, the system
     * settings screen and the permission callback.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    // Configuration for passed-in intent
    private boolean autoPlayPending;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent;
     * onServiceConnected or refreshPlaylistView consumes it, whichever first sees both the
     * playlist and the service.
     */
    private int autoPlayTrack = -1;

    // Toast
    private Toast toast = null;

    // Context menu
    private boolean ringtoneAllowed = false;
    /**
     * notificationAllowed, like ringtoneAllowed and alarmAllowed, controls both whether the
     * context menu entry is added and whether its selection is acted on.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Controls the Share entry in the track context menu and its handling.
     */
    private boolean shareAllowedFlag = true;
    /**
     * Controls the Share action in the options menu; when false, the item is removed.
     */
    private boolean shareAllowed = true;

    // Player controls
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTime; the blinker toggles this view's visibility.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text put in the title view, set even while the view is missing; it is saved with the
     * instance state and compared with the no_track string to decide whether to take the service's
     * now-playing text.
     */
    private String statusText;
    /**
     * Flipped on each blinker tick; it chooses whether the next tick shows or hides the current
     * time.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as dialog updates from the info fetch, run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Rotation configuration
    private int rotation = -1;

    /**
     * Receives the AudioService binder; the connection reconciles the two playlists and then
     * consumes any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the ServiceBinder's serviceRef; the checks that follow allow
            // audioService to be null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed first, so the seek bar and buttons show the service's
            // state before the playlist is reconciled.
            refreshPlayerControls();
            // A service paused on this playlist makes the current time blink, as a Paused
            // broadcast would.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // Three cases: the service holds a non-empty list equal to ours, so we adopt its
            // object and share its current index and state; it holds none or an empty one, so it
            // gets ours; or it holds a different list, which both sides keep.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already plays this list: use its copy.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // From here on the adapter and the service point at the same Playlist
                        // object.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // startPosition 0 and setAutoResume(false) go with each playlist handover to
                    // the service in this activity.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // A requested track plays only if the service is stopped, or paused on another
                // list, and the request is consumed either way. For example, AutoPlayTrack 3 while
                // the service is paused on this same list plays nothing and clears the request.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Without a track index, a pending auto-play starts at track 0.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Shuffle and repeat indicators are set from the stored preferences.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binder; the playlist cache scan needs this service, so the
     * scan is started here as well as from refreshPlaylistView.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is read from the same ServiceBinder type as the audio service.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache file "audio_cache.dat" is selected before "Audio26573_cache.dat" is loaded
            // for merging into it.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadForMerge("Audio26573_cache.dat");
            // Whichever comes later, this connection or the playlist, starts the scan that finds
            // both in place; startPlaylistCacheTask does nothing without cacheService.
            startPlaylistCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // playlistLoader is cleared along with the bound flag.
            playlistLoader = null;
        }
    };

    // Toggles the current time view to make it blink.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // On each BlinkTimer tick the time view alternates between visible and invisible;
            // since blinking can stop on the invisible phase, stopTimeBlink sets it back to
            // visible.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Updates the seek bar and time label, then posts itself again after 1000 ms while the service
     * is playing; the loop ends once playback stops or seekBar is null, as it is after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getCurrentPosition returns -1 when there is no position; that case shows
                    // "0:00".
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    /* If still playing, repeat progress update after 1 second */
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar, so the runnable runs on the UI thread.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class is expected to have set the content view by now, since the lookups below
        // search the activity's views.
        super.onCreate(savedInstanceState);
        // Get local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set activity title
        setActivityTitle(R.string.Audio26573_activity_title);

        /* Get the ViewStub for music controls, set its layout to the included layout, */
        /* set its inflated ID, and inflate it so that we can get to views we need */
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout; with NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields null, the stubbed area is hidden rather than left empty.
            if (stub.inflate() == null) {
                // If inflate fails, make the stubbed area invisible.
                stub.setVisibility(View.GONE);
            }
        }
        // Hook up the onclick listeners for the music controls
        if (playButton == null) {
            // Play and pause are kept in fields because updatePlayPauseButtons toggles them; the
            // other buttons only need their listener.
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

        // Set up the list
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler view is required: it is used here without a null check. Fixed size means
        // item changes do not resize the RecyclerView itself.
        playlistView.setHasFixedSize(true);
        // A vertical linear layout; savePlaybackState and refreshPlaylistView use it to store and
        // restore the first row.
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Restore state
        boolean getTrackInfoPending = false;
        // Without saved state, all the track info fields keep their defaults and
        // getTrackInfoPending stays false.
        if (savedInstanceState != null) {
            // A track info dialog that was showing counts as pending, which later sets the load
            // age limit to 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            getTrackInfoPending = showingTrackInfo;
            lastInvalidPage = savedInstanceState.getString("LastBad7Html");
            // use parcelable to store the AudioItem
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was under way, which also counts as pending.
            if (pendingItem != null) {
                getTrackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            // The saved dialog scroll offset, default 0; onPrepareDialog applies it after layout.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the audio service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags come back so the refresh action and its animation survive
            // recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Pick up the passed-in auto-start parameters, if any
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent has no "AutoPlayTrack" extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // The pending flag starts false; an auto-play is driven by autoPlayTrack.
        autoPlayPending = false;

        // Get the playlist and populate the list view
        boolean isRunning = Audio26573_PlaylistManager.isLoadingOrExpanding(this);
        // If the playlist manager is already loading or expanding, no new request is started; its
        // broadcast will deliver the playlist.
        if (!isRunning) {
            // Whether the playlist must be expanded is decided from the track types and files
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio26573_track_types,
                    R.array.Audio26573_track_files);
            // Expandable lists are loaded asynchronously through the manager; the list view is
            // filled when PLAYLIST_LOADED arrives, or after expansion when PLAYLIST_NOT_LOADED
            // arrives.
            if (playlistExpandable) {
                // Show the refresh action since the playlist is expandable.
                this.needRefreshAction = true;
                // Long timeout (1 day) so a saved playlist is re-used.
                long timeoutMilliseconds = 1000L * 60 * 60 * 24;
                // No timeout while track info is shown or being fetched.
                if (showingTrackInfo || getTrackInfoPending) {
                    timeoutMilliseconds = 0;
                }
                // One day is 1000 × 60 × 60 × 24 = 86,400,000 ms, passed to the manager as
                // MAX_AGE_MILLISECS.
                loadPlaylist(timeoutMilliseconds);
            } else {
                // Build the playlist from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable lists are built synchronously from the four track resource
                // arrays.
                expander.path = "Audio26573/playlist_254216_214224_26573";
                expander = expander.addTracks(
                        this,
                        R.array.Audio26573_track_files,
                        R.array.Audio26573_track_titles,
                        R.array.Audio26573_track_descriptions,
                        R.array.Audio26573_track_types);

                // Shuffle and repeat modes come from the stored preferences.
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                // The class name is used as the playlist id, the same id that expandPlaylist gives
                // its list.
                expander.id = getClass().getName();
                // build() yields the Playlist that refreshPlaylistView hands to the adapter.
                playlist = expander.build();

                // Refresh the views
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed again; after recreation they were restored
            // from the saved state.
            if (savedInstanceState == null) {
                this.needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio26573_track_types,
                        R.array.Audio26573_track_files);
            }

            // Keep the refresh animation going while the playlist is expanded
            if (Audio26573_PlaylistManager.isExpanding(this)) {
                // Either expands the refresh item or, before the menu exists, sets
                // startProgressWhenReady.
                startRefreshAnimation();
            }
        }

        // Select the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup the ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is loaded into contentAdLayout.
        AdManager.loadAd(this, adLayout);

        // Remember the rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded only when a default display is found; otherwise it stays
            // -1.
            this.rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the color from the toolbar theme.
        applyThemeColors(-1);
    }

    /* Applies the icon color to the music controls; -1 takes the color from the toolbar theme. */
    private void applyThemeColors(int iconColor) {
        // -1 is the sentinel for "use the toolbar theme"; if that theme id is 0, activeColor keeps
        // its previous value.
        if (iconColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                // The text color of a context themed with the toolbar theme becomes the active
                // color.
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = iconColor;
        }

        // Apply to the non-active icons
        inactiveColor = activeColor;
        // Without a toolbar theme, inactiveColor stays equal to activeColor.
        int value = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (value != 0) {
            // The inactive color is derived from the themed context and the active color.
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, value), activeColor);
        }

        // Fix the icon colors.
        ImageView v;
        v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            // SRC_IN keeps the icon's shape and fills it with the given color.
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // select the text color
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        // select the icon color
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // select the inactive icon color
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    @Override
    protected final void applyColors(int color, int iconColor) {
        // Skin the music controls section
        if (color != -1) {
            // Only a color other than -1 changes the controls' background; -1 leaves it as it was.
            backgroundColor = color;
            // Looks up the music_controls id again after the stub has been inflated and casts the
            // result to LinearLayout.
            LinearLayout controlSection = (LinearLayout) findViewById(R.id.music_controls);
            if (controlSection != null) {
                controlSection.setBackgroundColor(backgroundColor);
            }
        }
        // The icon color is applied either way; -1 falls back to the theme.
        applyThemeColors(iconColor);
    }

    /* Returns the event prefix for the current activity. For instance, audio_event */
    private static String getEventPrefix() {
        // Lower-casing the constant gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        // onStart binds the services and registers the receivers; onStop undoes each step.
        super.onStart();

        // Re-read on each start, so a preference change takes effect on return to the activity.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind the audio service so we can query it for player status.
        if (!serviceBound && !bindingInProgress) {
            // The flag is set before bindService so onStop can unbind a bind that has not yet
            // connected.
            bindingInProgress = true;
            // The START action intent also serves for binding; the explicit component targets
            // AudioService.
            Intent service = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected fills
            // audioService later.
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        // Both calls run on each start; onStop unbinds the cache connection just as
        // unconditionally.
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

        // Register receivers for AudioService, SetRingtoneService and PlaylistManager messages
        if (audioServiceReceiver == null) {
            // Five AudioService actions go to AudioServiceReceiver, which ignores them unless the
            // service plays this playlist.
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // LocalBroadcastManager delivers only broadcasts sent inside this process, on the main
            // thread.
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            // SetRingtoneService reports success or error with these two actions.
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            // The playlist manager's load, not-loaded, saved, expanded and error results.
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio26573.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26573.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26573.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Update UI as necessary
        refreshPlayerControls();
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists can change while the activity is stopped.
        super.onRestart();
        // Do processing only for playlists that are expandable.
        if (playlistExpandable) {
            // Ads are refreshed only on this expandable path.
            AdManager.refresh();
            // Check if playlist has been expanded since we last looked.
            PlaylistStatus status = Audio26573_PlaylistManager.readStatus(this);
            // EXPANDED starts a new expansion through expandPlaylist and skips the load.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // SAVED loads a saved list up to one day old; any other status does nothing.
            if (status == PlaylistStatus.SAVED) {
                // Try to load a recent playlist
                loadPlaylist(1000L * 60 * 60 * 24);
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
        // The scroll position, player state and current track are saved on each pause.
        super.onPause();
        // Save scroll position, player state and current track
        savePlaybackState();
        // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it.
        this.retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // The ad is reloaded into the same container as in onCreate.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save the expandable playlist unless the playlist manager is busy with it.
        if (playlistExpandable && !Audio26573_PlaylistManager.isSavingOrExpanding(this)) {
            // The list goes to the manager through its static field before SAVE is sent.
            savePlaylist();
        }

        // Cancel and null out cache task
        if (cacheTask != null) {
            // Cancelled with interruption, since the task reads the activity's playlist and
            // services from its background thread.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service
        if (serviceBound || bindingInProgress) {
            // Unbinding also covers a bind still in progress, matching the flag set in onStart.
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        // Unbound unconditionally, matching the unconditional bind in onStart.
        unbindService(cacheConnection);
        cacheBound = false;

        // Close broadcast receivers
        if (audioServiceReceiver != null) {
            // The receivers are unregistered and nulled so the next onStart registers them again.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Remove references to UI objects
        trackTitleView = null;
        // With seekBar null, progressUpdater stops rescheduling itself, and refreshPlayerControls
        // looks the view up again.
        seekBar = null;
        // Also clears startProgressWhenReady, so no deferred animation starts later.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled before the activity goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // The service reference is dropped; onStop has already unbound.
        audioService = null;
        // Stopping the blinker ends its ticks on the time view.
        if (blinker != null) {
            blinker.stop();
        }
        // super.onDestroy runs last, after the activity's own cleanup.
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set on a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every value written here is read back in onCreate from the same key.
        super.onSaveInstanceState(outState);
        // Save the track info state and contents if present.
        if (pendingItem != null) {
            // use a parcelable to store the AudioItem
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The key "LastBad7Html" holds lastInvalidPage, which may be null.
        outState.putString("LastBad7Html", this.lastInvalidPage);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is saved only while the dialog shows and its view exists; otherwise the key
        // is absent and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The field is updated too, so it matches what was saved.
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        // Null strings are saved as null and read back as null.
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        // Keeps a refresh animation that was waiting for the menu.
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoration happens in onCreate; this only calls super.
        super.onRestoreInstanceState(savedInstanceState);
    }


    // ---------- Expand a playlist from JSON or M3U to our internal Playlist format ----------

    /* Begins the process of expanding the playlist using the PlaylistManager class. */
    private void expandPlaylist() {
        // EXPAND is a service action on Audio26573_PlaylistManager; its result arrives as
        // PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26573.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio26573_PlaylistManager.class);
        // Unlike in onCreate, no tracks are added here; the resource array ids travel as extras
        // instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio26573/playlist_254216_214224_26573";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The playlist manager picks up the playlist from a static field.
        Audio26573_PlaylistManager.setCurrentPlaylist(expander.build());
        // The manager gets the resource ids of the files, titles, descriptions and track types.
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio26573_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio26573_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio26573_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio26573_track_types);
        // The same file name is used by loadPlaylist, savePlaylist and the playlist-load
        // PendingIntent.
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26573_playlist.json");
        // The manager saves after expanding, so the PLAYLIST_EXPANDED handler does not call
        // savePlaylist.
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The static playlist is set before startService, so it is in place when the manager
        // handles the intent.
        startService(intent);
        // Show the refresh animation while expanding.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, starts a cache scan, restores the scroll position and handles a
     * pending auto-play; it runs whenever the playlist is replaced.
     */
    private void refreshPlaylistView() {
        // Returns quietly when there is no recycler view.
        if (playlistView == null) {
            return;
        }

        // Set up the adapter
        if (playlistView.getAdapter() == null) {
            // The activity is passed three times, since it implements both adapter listener
            // interfaces; the row layout is audio_list_row_audio26573.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio26573);
            playlistView.setAdapter(adapter);
        } else {
            // Refresh the adapter
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                // An existing adapter is kept and only gets the new playlist.
                adapter.setPlaylist(playlist);
            }
        }
        // Each new playlist needs its cache states checked; the scan starts only if the cache
        // service is bound.
        startPlaylistCacheTask();

        // Restore the list position
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // Activity-private preferences from getPreferences, a file separate from getAppPrefs;
            // 0 is the top row.
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                // scrollToPosition brings the row into view but does not select it.
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Handle a requested auto-play
        if (playlist != null && audioService != null) {
            // Same rule as in onServiceConnected: play only if the service is stopped, or paused
            // on another list. The request is consumed even when nothing plays.
            if (autoPlayTrack >= 0) {
                // isSameAs decides whether the service's current list is this playlist.
                boolean currentListMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentListMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no track index and nothing pending, there is nothing to auto-play.
                if (!autoPlayPending) {
                    return;
                }
                boolean currentListMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentListMatches)) {
                    playTrack(0);
                }
            }
            // Reached only when the playlist and the service are both present; the pending flag is
            // then cleared.
            autoPlayPending = false;
        }
    }

    // ---------- PlaylistAdapter.TrackClickListener functions ----------

    @Override
    public final void onTrackClicked(int index) {
        // If out of bounds, return
        if (index < 0) {
            // Only negative indexes are rejected here; for others, playTrack relies on
            // adapter.getItem.
            return;
        }

        // Play the selected item.
        playTrack(index);
        getEventPrefix();
        getString(R.string.Audio26573_activity_title);
        // Logged with category "Audio", action "Play", label "Audio26573".
        Analytics.trackEvent("Audio", "Play", "Audio26573");
    }

    /**
     * Makes trackIndex current, hands the playlist to the service and sends the play action with
     * TRACK_INDEX; if the service is not yet bound, it binds with the same intent.
     */
    private void playTrack(int trackIndex) {
        // Set the current item even if not playing it.
        if (playlist != null) {
            // The index changes even if playback cannot start, so the list shows the selection.
            playlist.setCurrentIndex(trackIndex);
        }

        // The recycler view is required here, as its adapter is read without a null check.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // A null item from the adapter, or no service, leaves only the index change.
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            // Hand the playlist to the service and start playing the selected track.
            audioService.setPlaylist(playlist);
            // startPosition 0 and no auto-resume, as in the other handovers.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // The action and class come from the live service instance.
            Intent launchIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            launchIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
            this.startService(launchIntent);

            // Clearing the cached title view makes refreshPlayerControls take the service's
            // now-playing text.
            trackTitleView = null;

            // Bind to the audio service if necessary.
            if (!serviceBound) {
                // The play intent doubles as the bind intent; onServiceConnected then refreshes
                // the controls.
                bindingInProgress = true;
                bindService(launchIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // When already bound, the controls are refreshed at once.
            refreshPlayerControls();
        }
    }

    /* Returns a reference to the app preferences file, or null if unable to obtain it. */
    private SharedPreferences getAppPrefs() {
        // The shared preferences file "com.dalvitix.dev3.englishaudiobible.AudioActivity" holds
        // REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
    }


    //---------- Repeat/Loop Mode preference ----------

    /* Sets the repeat mode in the service, the playlist, the UI and the preferences.
     * A non-empty status message is shown as a toast. */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        // Updates the service, the local playlist, the indicator and the preferences in that
        // order; a missing service or playlist is skipped.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            // The local playlist gets the mode even when the service is absent.
            playlist.repeatMode = repeatMode;
        }

        // Update the UI.
        updateRepeatIndicator(repeatMode);

        // Save the repeat mode.
        SharedPreferences settings = getAppPrefs();
        if (settings != null) {
            // The enum name is stored, and getRepeatMode reads it back with valueOf.
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit() writes synchronously; its boolean result is not checked.
                editor.commit();
            }
        }

        // Show confirmation as a toast message.
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }


    //---------- Shuffle Mode preference ----------

    /* Sets the shuffle mode in the playlists, the UI and the preferences.
     * A non-empty status message is shown as a toast. */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        // The local list is reordered only when switching to SHUFFLE; SEQUENTIAL only sets the
        // mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // A fresh shuffle on each switch to SHUFFLE.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Propagate to the service's playlist.
        Playlist curr = null;
        // The service's own playlist may be a different object from the local one.
        if (audioService != null) {
            curr = audioService.getPlaylist();
        }
        if (curr != null) {
            // The service's list gets the mode too, so it follows the new setting.
            curr.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when its order differs from the local list, or
            // when there is no local list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !curr.hasSameOrder(playlist) : true)) {
                curr.shuffle();
            }
        }

        // Update the UI
        updateShuffleIndicator(shuffleMode);

        // Save the shuffle mode.
        SharedPreferences settings = getAppPrefs();
        // Stored under PLAYLIST_MODE as the enum name.
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show confirmation as a toast message.
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /* Gets the repeat mode from the preferences, the existing playlist or the audio service. */
    private Playlist.RepeatMode getRepeatMode() {
        // Reads the preference first; stored names go through valueOf, which throws for a name
        // that is not a RepeatMode.
        Playlist.RepeatMode currentMode = null;

        SharedPreferences settings = getAppPrefs();
        if (settings != null) {
            // With the default name "OFF", valueOf never yields null, so the fallbacks below run
            // only when getAppPrefs returns null.
            currentMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // Falls back to the playlist, then the service, then OFF.
        if (currentMode == null) {
            if (playlist != null) {
                currentMode = playlist.repeatMode;
            } else if (audioService != null) {
                currentMode = audioService.getRepeatMode();
            } else {
                currentMode = Playlist.RepeatMode.OFF;
            }
        }
        // Example: a stored "ONE_TRACK" returns ONE_TRACK whatever the playlist says.
        return currentMode;
    }

    /* Gets the shuffle mode from the preferences, the existing playlist or the audio service. */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Same scheme as getRepeatMode, with SEQUENTIAL as the default.
        Playlist.ShuffleMode currentMode = null;

        SharedPreferences settings = getAppPrefs();
        if (settings != null) {
            // valueOf throws for a stored name that is not a ShuffleMode.
            currentMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Reached only when getAppPrefs returned null.
        if (currentMode == null) {
            if (playlist != null) {
                currentMode = playlist.shuffleMode;
            } else if (audioService != null) {
                currentMode = audioService.getShuffleMode();
            } else {
                currentMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return currentMode;
    }

    //---------- Save playlist position and player state ----------

    /* Saves the list scroll position, player state and current track. */
    private void savePlaybackState() {
        // Nothing is saved when there is no layout manager.
        if (layoutManager != null) {
            // Only a fully visible row counts, so a row partly scrolled off at the top is not
            // saved.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example an empty list; 0 is stored
            // instead.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // The same activity-private file that refreshPlaylistView reads "listIndex" from.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Player state and current track are saved only when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    //---------- ActionBar and overflow menu event handling ----------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Built from audio_list_options_menu, then trimmed by the share and refresh flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAllowed) {
            // Set icon for visible Share option.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // The share item appears as an always-visible action with a share icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Without share permission, the item is removed from the menu.
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Kept so start/stopRefreshAnimation can expand or collapse it.
            refreshItem = menu.findItem(R.id.refresh);
            // Starts an animation requested before the menu existed.
            if (startProgressWhenReady) {
                // The refresh started before the menu existed.
                startRefreshAnimation();
            }
        } else {
            // A null refreshItem makes later animation requests wait for startProgressWhenReady.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Menu creation finishes in the base class's createOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Select the mode for sequential/shuffle
        MenuItem sub = menu.findItem(R.id.shuffle_mode);
        // Runs each time the menu is shown, so the checked mode follows the stored preference.
        if (sub != null) {
            SubMenu subMenu = sub.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks shuffle_mode_off; any other mode checks shuffle_mode_on.
                MenuItem item = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Select the mode for Repeat/Loop
        sub = menu.findItem(R.id.repeat_mode);
        if (sub != null) {
            SubMenu subMenu = sub.getSubMenu();
            if (subMenu != null) {
                int resID;
                Playlist.RepeatMode mode = getRepeatMode();
                // Example: ONE_TRACK checks repeat_mode_single; OFF or any other value checks
                // repeat_mode_off.
                switch (mode) {
                    case ONE_TRACK:
                        resID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resID = R.id.repeat_mode_all;
                        break;
                    default:
                        resID = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(resID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // The base class gets the menu after the modes are checked.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here go on to super.onOptionsItemSelected.
        boolean handled = false;
        switch (item.getItemId()) {
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, so refreshPlaylistView can restore it when
                // the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getString(R.string.Audio26573_activity_title);
                // Two events are sent, one with the "Audio26573" label and one without a label.
                Analytics.trackEvent("Audio", "Refresh", "Audio26573");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            // The repeat items count as handled only when a playlist exists; otherwise super also
            // sees them.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                // Build the text to share from the playing track or the current playlist item.
                String selection = "";
                // The service's track is used whenever the service has one, whichever list it is
                // playing.
                if (audioService != null && audioService.hasTrack()) {
                    // Now-playing text that is empty or equals no_track is left out.
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        selection = getString(R.string.listening_to, trackTitle);
                    }
                    // A remote item's URI is appended after a space. Example: text "Track A" with
                    // remote URI u gives listening_to("Track A") + " " + u.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (selection.length() > 0) {
                            selection += " ";
                        }
                        selection += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is described through
                    // buildShareText.
                    selection = buildShareText(playlist.getCurrentItem());
                }

                if (selection.length() == 0) {
                    // If nothing else gave text, the label from TrackLabels for currentIndex is
                    // used.
                    selection = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                }

                // A plain-text ACTION_SEND, with the app choice left to the system.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, selection);
                startActivity(sendIntent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // handled stays false for both shuffle items, so super.onOptionsItemSelected also
                // gets them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Stop is sent only with a service, but counts as handled either way.
            case R.id.stop: {
                // If playing, send the stop event to the service.
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        // super runs only when no case above set handled.
        return handled || super.onOptionsItemSelected(item);
    }

    //---------- Music controls click handling ----------

    /**
     * Returns true if there's a service instance and it's playing (or has paused) this playlist.
     */
    private boolean isPlayingPlaylist() {
        // False whenever the service or the playlist is missing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    //---------- Context menu handling ----------

    /**
     * Builds the context menu for the list item at the given index.
     * @param menu the context menu to fill
     * @param index the index of the item in the playlist
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Invalid indexes and a null playlist give an empty menu. The group id of each entry names
        // the action and its item id holds the track index; onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info, offered only when the item exists.
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                // With no item, the header falls back to the generic menu title.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add context menu options as allowed in config
            if (ringtoneAllowed && hasPhoneService()) {
                // Ringtone needs both the config flag and phone service.
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            // Cache entries (groups 11 to 19 handled below) come from PlaylistAdapter. The last
            // argument is true only when the service plays this list and this index is current.
            PlaylistAdapter.addCacheMenuItems(menu, index, item, cacheService, audioService, isPlayingPlaylist() && playlist.isCurrentIndex(index));
            // Group 4 is share.
            if (shareAllowedFlag) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the selected track index
        final int selectedTrackIndex = item.getItemId();

        // Item id -1 means no track index, so super handles the item.
        if (selectedTrackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1, 2 and 3 enter the same permission chain, with the group as the sound type.
        switch (item.getGroupId()) {
            case 1: // ringtone
                if (ringtoneAllowed) {
                    // If settings are already writable, the storage permission is next; otherwise
                    // the system settings screen comes first, and onActivityResult continues the
                    // chain.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, selectedTrackIndex);
                    } else {
                        requestWriteSettingsPermission(1, selectedTrackIndex);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, selectedTrackIndex);
                    } else {
                        requestWriteSettingsPermission(2, selectedTrackIndex);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, selectedTrackIndex);
                    } else {
                        requestWriteSettingsPermission(3, selectedTrackIndex);
                    }
                }
                break;
            case 4: // share
                if (shareAllowedFlag) {
                    // The intent is built only when the item exists; otherwise a toast explains
                    // why.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem message = playlist.getItem(selectedTrackIndex);
                        if (message != null) {
                            // Describes the selected item rather than the playing track.
                            String shareText = buildShareText(message);
                            // The label fallback is used only when buildShareText returns an empty
                            // string.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            case 6: // track info
                if (playlist != null) {
                    AudioItem info = playlist.getItem(selectedTrackIndex);
                    if (info != null) {
                        info.type.isLiveStream();
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // for dialog 3 starts the fetch from it.
                        pendingItem = info;
                        // Show "Getting Track Info" progress dialog to user
                        showDialog(3);
                    }
                }
                break;
            case 11: // download to the cache, then play
                if (playlist != null) {
                    AudioItem addItem = playlist.getItem(selectedTrackIndex);
                    // Only downloadable items that are not live streams can be downloaded.
                    if (addItem != null && addItem.isDownloadable() && !addItem.type.isLiveStream()) {
                        // The play PendingIntent and the playlist-load PendingIntent each get a
                        // fresh request code. PendingIntents that differ only in extras count as
                        // equal, and without FLAG_UPDATE_CURRENT an existing match comes back with its old
                        // extras. A shared code could therefore carry an earlier TRACK_INDEX.
                        int playIntentId = RequestCodes.next();
                        // list aliases the current playlist for the extras below.
                        Playlist list = playlist;
                        String trackTitle = addItem.title;

                        // Intent the cache service sends once the download is ready to play
                        Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", selectedTrackIndex);
                        // PLAYER_TYPE 0, the same value onStart sends when binding.
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            // The playlist id lets the service tell which list the track index
                            // belongs to.
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", list.id);
                        }
                        // The manager's action prefix travels with the play intent.
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio26573_PlaylistManager.getActionPrefix());
                        // The title is added only when non-empty.
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", trackTitle);
                        }

                        // Add callback information to load the playlist
                        Intent launchIntent = Audio26573_PlaylistManager.createLoadIntent(this, "Audio26573_playlist.json");
                        // The load PendingIntent, when sent, delivers the manager's load intent
                        // for "Audio26573_playlist.json"; FLAG_IMMUTABLE keeps its receiver from
                        // changing the wrapped intent.
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), launchIntent, PendingIntent.FLAG_IMMUTABLE));

                        // The play PendingIntent uses the code reserved above.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, playIntentId, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the same URI, the auto-play flag and the
                            // PendingIntent.
                            if (cacheService != null) {
                                // The second argument is false, as in the plain download below;
                                // the third asks for auto-play.
                                cacheService.startDownload(addItem.uri, false, true, autoPlayIntent);
                            } else {
                                // Send an intent to start downloading
                                Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", addItem.uri);
                                cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                            getEventPrefix();
                            getString(R.string.Audio26573_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio26573");
                        } else {
                            // Shown when no PendingIntent came back.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download to the cache
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(selectedTrackIndex);
                    // Group 12 downloads without playing afterwards, with the same guards as group
                    // 11.
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            // The direct call and the DOWNLOAD intent with AUTOPLAY false are two
                            // ways to reach the same service.
                            cacheService.download(downloadItem.uri, false);
                        } else {
                            Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", downloadItem.uri);
                            cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13: // cancel the download
                // Cancelling needs a bound cache service; there is no intent path.
                if (playlist != null && cacheService != null) {
                    AudioItem cancelItem = playlist.getItem(selectedTrackIndex);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the selected track and log the same event.
            case 14: {
                playTrack(selectedTrackIndex);
                getEventPrefix();
                getString(R.string.Audio26573_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio26573");
                break;
            }
            case 15: {
                playTrack(selectedTrackIndex);
                getEventPrefix();
                getString(R.string.Audio26573_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio26573");
                break;
            }
            case 16: // pause
                // Pause acts only when the service plays this list and the selected track is
                // current; otherwise nothing happens.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    // Sent as a pause action intent to the service.
                    this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18: // reset the position to the beginning
                // Resets the track's position to its start.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The current track of the playing list is also seeked to 0. Example: track 4
                    // selected while the service plays track 2 of this list resets only the stored
                    // progress of track 4.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            // The stored progress is cleared too, so the list's position indicator
                            // resets.
                            cacheService.setProgress(playlist.getUri(selectedTrackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(selectedTrackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        // Update the last position indicator in the items view
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        // A full refresh redraws the position indicators.
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete from the cache
                if (playlist != null) {
                    // Removes the item's cached file.
                    AudioItem uncacheItem = playlist.getItem(selectedTrackIndex);
                    if (uncacheItem != null) {
                        if (cacheService != null) {
                            // Uses the bound service, or a DELETE intent with FROM_URI when
                            // unbound.
                            cacheService.deleteCachedFile(uncacheItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", uncacheItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Each recognised group returns true, even when its guards made it do nothing.
        return true;
    }


    /* Builds a string to use in the Share method to describe the specified AudioItem in the playlist. */
    private String buildShareText(AudioItem item) {
        // Returns listening_to applied to the text built here, even when that text is empty.
        String text = "";

        // A null item gives listening_to with an empty text.
        if (item != null) {
            // A title leads; artist, album and year go in parentheses, joined by ", ".
            if (item.title != null && item.title.length() > 0) {
                // Build an ancillary string with artist, album and year
                String aText = "";
                // Example: artist "A", no album, year "Y" gives "A, Y", and with title "T" the
                // result is "T (A, Y)".
                if (item.artist != null && item.artist.length() > 0) {
                    aText += item.artist;
                }
                if (item.album != null && item.album.length() > 0) {
                    if (aText.length() > 0) {
                        aText += ", ";
                    }
                    aText += item.album;
                }
                if (item.year != null && item.year.length() > 0) {
                    if (aText.length() > 0) {
                        aText += ", ";
                    }
                    aText += item.year;
                }

                // Ancillary text is added only if at least one field was non-empty.
                text = item.title;
                // Append ancillary text if present.
                if (aText.length() > 0) {
                    text += " (" + aText + ")";
                }
                // Append the address of remote items.
                if (item.isRemote()) {
                    // Remote items get their URI after a space.
                    text = (text.length() > 0 ? text + " " : text) + item.uri;
                }
            } else {
                // Without a title, the URI alone is used, if present.
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The string resource formats the final text.
        return getString(R.string.listening_to, text);
    }

    //---------- Ringtone and Sound support ----------

    /* Requests the permission to write to the external storage, then sets the sound. */
    private void requestStoragePermission(int requestCode, int selectedTrackIndex) {
        // Remember the request so the permission callbacks can use it.
        pendingPermissionType = requestCode;
        // Stored before any branch, so the rationale dialog and onRequestPermissionsResult see the
        // request.
        pendingTrackIndex = selectedTrackIndex;
        // Without WRITE_EXTERNAL_STORAGE, the sound is set later in onRequestPermissionsResult;
        // with it, it is set below at once.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK asks again using pendingPermissionType as the request
                // code; cancel and back clear the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                // The same listener serves both buttons, so it switches on the
                                // button id.
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Try again to request the permission.
                                        ActivityCompat.requestPermissions(Audio26573.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    }
                                    // Any button other than OK clears the pending request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Reset the pending parameters.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Reset the pending parameters.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No explanation needed, so request the permission directly.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            // The result comes to onRequestPermissionsResult with requestCode 1, 2 or 3.
            return;
        }

        // Permission has already been granted.
        switch (requestCode) {
            case 1:
                // Request codes map to sound types: 1 ringtone, 2 notification, 3 alarm.
                setAsSound(selectedTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(selectedTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(selectedTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Reset the pending parameters.
        pendingPermissionType = -1;
        // Cleared after setting the sound, so a later callback finds no request.
        pendingTrackIndex = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        // A v7 AlertDialog with OK and Cancel, both wired to one listener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // The cancel listener covers dismissal by back or by touching outside.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 are the sound types passed to requestPermissions.
        switch (requestCode) {
            // An empty grantResults array means the request was cancelled, so nothing is set.
            case 1: {
                // If request is cancelled, the results array is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the track remembered in pendingTrackIndex, not a value from the
                    // callback.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Other request codes go to the base class.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Reset the pending parameters.
        pendingPermissionType = -1;
        // The pending request is cleared in every case, including denial and other codes.
        pendingTrackIndex = -1;
    }

    /* Asks the user to allow the app to modify the system settings. */
    private void requestWriteSettingsPermission(int requestCode, int selectedTrackIndex) {
        // Remembered so onActivityResult can continue the chain after the settings screen.
        pendingPermissionType = requestCode;
        pendingTrackIndex = selectedTrackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        // OK opens the system screen; Cancel, any other button, or back clears the
                        // request.
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Open the "Modify system settings" screen for this app.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI opens the write-settings page for this app's
                                // package.
                                intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                                // Request code 50 is matched in onActivityResult.
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Reset the pending parameters.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Reset the pending parameters.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /* Returns true if the app may change the system settings. */
    private boolean canWriteSettings() {
        // Before API 23 (M), writing settings needs no runtime approval, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Settings.System.canWrite reports whether the user has allowed this app to modify
            // system settings.
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /* Shows the track info dialog for the item, using the fetched metadata if any. */
    void showTrackInfo(AudioItem item, ShoutcastMetadata metaData) {
        // Clears the fetch state and posts the dialog update to handler, so callers on any thread
        // can use it.
        infoTask = null;
        pendingItem = null;
        final AudioItem trackItem = item;
        final ShoutcastMetadata result = metaData;
        // handler is final and set at construction, so this check always passes.
        if (handler != null) {
            // Runs on the main thread, where dialogs and fields can be changed together.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the "Getting track info" dialog
                    removeDialog(3);
                    // Set the track info for the dialog's onPrepare to use.
                    if (result != null && result != ShoutcastMetadata.empty()) {
                        // Any result other than null and the ShoutcastMetadata.empty() object, which is
                        // compared by reference, fills the title and the shoutcast block.
                        String lfCharStr = System.getProperty("line.separator");
                        // Example: item title "Station" and song title "Song" give "Station", two
                        // line separators, then "Song".
                        if (result.getSongTitle().length() > 0) {
                            trackTitle = trackItem.title + lfCharStr + lfCharStr + result.getSongTitle();
                        } else {
                            trackTitle = trackItem.title;
                        }
                        // A non-zero status counts as online.
                        String online = result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        // Five lines: status, current and unique listeners, peak, maximum and
                        // bitrate.
                        trackShoutcast = online + lfCharStr
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lfCharStr
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + lfCharStr
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + lfCharStr
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackTitle = trackItem.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are cleared, so those sections are hidden.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    // The description comes from the playlist item, not the metadata.
                    trackDescription = trackItem.description;
                    // New info starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog the first time, and onPrepareDialog fills
                    // it each time.
                    showDialog(2);
                    // isNewTrackInfoPage picks the analytics label; a null URI counts as invalid.
                    if (isNewTrackInfoPage(trackItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /* Returns true for a URI that is not the last one known to have a bad 7.html page. */
    private boolean isNewTrackInfoPage(String uri) {
        // Example: a URI equal to lastInvalidPage returns false; a null URI also returns false.
        return uri != null && !uri.equals(this.lastInvalidPage);
    }

    /* Creates the dialogs: 2 is the track info, 3 the "Getting track info" progress dialog. */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: this runs once per id until removeDialog(id), and onPrepareDialog runs
        // on each showDialog.
        Dialog d;
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                d = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Either way out of the dialog clears the flag that
                                // onSaveInstanceState saves.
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
            case 3: {
                // An indeterminate progress dialog; the fetch itself starts in onPrepareDialog.
                ProgressDialog infoDialog = new ProgressDialog(this);
                d = infoDialog;
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                // Cancelling stops the running task and removes the dialog; if no task is set,
                // nothing is cleared here.
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel and null out the task; clear the pending item
                        if (infoTask != null) {
                            // Cancelled with interruption.
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the fields; dialog 3 starts the fetch.
        super.onPrepareDialog(id, dialog);
        // Each section below is shown only when its text is non-empty; otherwise its heading, line
        // and text are hidden.
        if (id == 2) {
            // Fill in the title, artist, album, year, shoutcast data and description
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows track_has_no_title.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        textView.setText(trackTitle);
                    } else {
                        // The title view is never hidden, unlike the other sections.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist section: heading, separator line and text switch together.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View separator = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // showTrackInfo sets artist to "", so this section is hidden for its results.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                separator = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                separator = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The shoutcast block is non-empty only for live stream metadata.
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                separator = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description section is last, so the early return after the scroll post skips
                // nothing.
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position after layout.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted, so the scroll happens after layout, when the scroll view
                            // knows its content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Skips the rest of the method, which has nothing left for this case.
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Getting track info dialog: start fetching the info
            final AudioItem item = pendingItem;
            // A null pending item posts the failure task and logs an error event.
            if (item != null) {
                // Live streams fetch stream metadata from their URI; other items go through the
                // asset or remote tasks.
                if (item.type.isLiveStream()) {
                    // Live stream: fetch the stream's 7.html unless it is known to be bad.
                    if (isNewTrackInfoPage(item.uri)) {
                        pendingItem = item;
                        TrackInfoLoader.ResultListener handlerCallback = new Audio26573TrackDownloadListener(this, item);
                        MetadataFetchTask loader = new MetadataFetchTask(handlerCallback);
                        infoTask = loader;
                        // The listener reports back to this activity through
                        // Audio26573TrackDownloadListener.
                        loader.execute(new String[]{item.uri});
                        return;
                    }
                    // A URI known to be bad skips the fetch and shows the item with empty
                    // metadata.
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }

                // Kept set while the fetch runs, so a recreation can restart it.
                pendingItem = item;
                // The callback reports the asset or remote result for this item.
                MetadataCallback handlerCallback = new Audio26573TrackInfoCallback(this, item);

                // Assets are opened as file descriptors for the info task.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(handlerCallback);
                    infoTask = assetTask;
                    try {
                        String filename = item.uri;
                        // Example: folder "f" and uri "a.mp3" give "f/a.mp3"; a null or empty
                        // folder gives "a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are looked up inside the playlist's sub-folder.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        // openFd throws IOException for a missing asset, which the catch handles.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // On failure the state is cleared and the error task is posted.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio26573TrackInfoErrorTask(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are passed by URI to
                // RemoteInfoTask.
                RemoteInfoTask htmlFetchTask = new RemoteInfoTask(handlerCallback);
                infoTask = htmlFetchTask;
                // The remote task gets the item's URI.
                htmlFetchTask.execute(new String[]{item.uri});
                return;
            }
            // Remove the "Getting..." dialog
            if (handler != null) {
                // Posted so the failure runs after this callback returns.
                handler.post(new Audio26573TrackInfoFailedTask(this));
            }
            // Logged only when no item was pending.
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen opened in
        // requestWriteSettingsPermission.
        if (requestCode == 50) { // Returning from the write settings screen
            // resultCode is ignored; only the current permission state counts.
            if (canWriteSettings()) {
                // With a request pending, the chain continues to the storage permission.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                // Reset the pending parameters.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        // super runs for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        // Ringtone entries and setting a ringtone depend on this check.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; PHONE_TYPE_NONE means no
        // phone radio.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /* Sets the selected track as the given sound type (see the RingtoneManager TYPE_ constants). */
    private void setAsSound(int selectedIndex, int soundType) {
        // Verify we have external storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Checks run in order: external storage mounted, playlist present, index valid, not a
            // live stream, phone service for ringtones.
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null, which gives the could-not-get-item toast.
                if (playlist.isValidIndex(selectedIndex)) {
                    item = playlist.getItem(selectedIndex);
                }
                if (item != null) {
                    // Live streams can't be used as sounds
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName names the type in the message.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone needs phone service
                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // Only ringtones need phone service; notification and alarm sounds do not.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService does the work and reports with the RINGTONE_SET or ERROR
                    // broadcast.
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                    // The playlist folder is sent along with the item.
                    i.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(i);
                } else {
                    Toast.makeText(Audio26573.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio26573.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Also reached when storage is mounted read-only, since only MEDIA_MOUNTED passes.
            String debugError = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, debugError, Toast.LENGTH_LONG).show();
        }
    }

    /* Returns a string corresponding to the sound type of the passed-in RingtoneManager type. */
    private String getSoundTypeName(int soundType) {
        // Maps the three RingtoneManager types to their display strings.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                // Any other type throws; callers in this class only pass the three types.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }


    //---------- Play/Pause/Stop/Seek controls ----------

    @Override
    public void onClick(View v) {
        // Dispatches on the view id of the music control buttons.
        if (v != null) {
            final int viewId = v.getId();

            // Play hands the playlist to the service and plays its current index, or index 0
            // without a playlist.
            if (viewId == R.id.play) {
                // Without a service, play does nothing.
                if (audioService != null) {
                    // Send intent to the AudioService to start playing.
                    audioService.setPlaylist(playlist);
                    // Unlike playTrack, auto-resume is not changed here.
                    audioService.startPosition = 0;
                    Intent launchIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    launchIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // PLAYER_TYPE 0, as in onStart.
                    launchIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                    this.startService(launchIntent);

                    getEventPrefix();
                    getString(R.string.Audio26573_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio26573");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop only send actions to the service.
                    this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // The service moves only when it plays this list; otherwise just the local
                // selection moves.
                if (isPlayingPlaylist()) {
                    this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    // Without the service, just select the previous item in the list.
                    if (playlist != null) {
                        // Moves the current index back; the adapter refresh shows the new
                        // highlight.
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    // Without the service, just select the next item in the list.
                    if (playlist != null) {
                        // MANUAL is the reason given for advancing.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Flips between SEQUENTIAL and SHUFFLE, with a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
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

                    default:
                        break;
                }
            }
        }
    }

    //---------- Refresh controls ----------

    /* Starts the refresh animation, or remembers to start it once the menu exists. */
    private void startRefreshAnimation() {
        // Expands the refresh item's action view when the menu exists; otherwise the request waits
        // in startProgressWhenReady.
        if (refreshItem != null) {
            // MenuItemCompat expands the action view on older platform versions as well.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /* Stops the refresh animation. */
    private void stopRefreshAnimation() {
        // Collapses the action view if the item exists.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // The deferred flag is cleared whether or not the item exists.
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons into line with the service; with no seek bar,
     * nothing is changed.
     */
    private void refreshPlayerControls() {
        // Looked up again each time, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only while the service plays this playlist; otherwise
            // everything resets below.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the service's duration, in the same unit as
                    // getCurrentPosition, which TimeFormatter formats.
                    seekBar.setMax(audioService.getDuration());

                    // Update the title if there is none yet.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // Takes the service's title only when the view is not cached, no status is
                        // set, or the status is no_track.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means no position yet, shown as "0:00".
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 also shows "0:00".
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Repeat progress update every second while playing.
                    if (audioService.isPlaying()) {
                        // Starts the progress loop; it runs on while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // A service without a track leaves the seek bar at zero.
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set in code does not.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // The time label follows the drag even if the service no longer plays
                            // this list.
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // audioService is known to be non-null in this branch.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Reset the components if we're not playing this playlist
            seekBar.setEnabled(false);
            // The reset path also stops blinking and redraws the list highlights.
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            // Sets statusText to no_track as well.
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            // Update highlights
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager for the saved playlist, up to maxAgeMilliseconds old; the answer comes as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26573.PlaylistManager.action.LOAD", null, this, Audio26573_PlaylistManager.class);
        String filename = "Audio26573_playlist.json";
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
        // The age is sent as a long extra.
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Sends the current playlist to the manager to save under "Audio26573_playlist.json".
     */
    private void savePlaylist() {
        Intent intents = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26573.PlaylistManager.action.SAVE", null, this, Audio26573_PlaylistManager.class);
        String filename = "Audio26573_playlist.json";
        intents.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
        // The static is set before the SAVE intent is sent.
        Audio26573_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intents);
    }

    /**
     * Shows the pause button while this playlist is playing, the play button otherwise.
     *
     * @param playing whether the player is playing
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this playlist; otherwise play shows. Example:
        // the service playing another list shows play.
        boolean isPlaying = (playing && isPlayingPlaylist());
        // Both buttons are looked up lazily and cached.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /* Updates both mode indicators from the current preferences. */
    private void updateModeIndicators() {
        // Both values come from the preferences, with the getters' fallbacks.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /* Updates the shuffle indicator based on the passed-in shuffle mode */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Tints the shuffle button by mode.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                // SHUFFLE keeps the current drawable and only tints it active.
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    // SEQUENTIAL and unknown modes reset the drawable and tint it inactive.
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    // Gray out the button.
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Chooses drawable and tint by repeat mode.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                // OFF: plain repeat icon in the inactive color.
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Gray out the button.
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // ONE_TRACK: the repeat-one icon in the active color.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // This call replaces the filter set just before, so the active color shows for
                    // ALL_TRACKS.
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /* Shows a toast message, re-using one toast. */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast is reused, so a new message replaces the shown text instead of queueing
            // behind it.
            if (toast == null) {
                // Created with empty text; setText fills it below.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    //---------- UI control setter functions ----------

    /* Sets the total time text. */
    private void setTotalTime(String totalTime) {
        // Looked up lazily and cached for later calls.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /* Sets the current time text. */
    private void setCurrentTime(String currentTime) {
        // Cached lazily; stopTimeBlink and the blinker use the cached view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Also records the text in statusText, even when the view cannot be found.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle; // Saved with the instance state
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /* Stops blinking the current time and leaves it visible. */
    private void stopTimeBlink() {
        // Does nothing until setCurrentTime has looked up the view.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // Blinking can stop on the invisible phase, so the view is set visible here.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /* Starts blinking the current time. */
    private void startTimeBlink() {
        // Starting requires only the blinker; it toggles the time view once that view is cached.
        if (blinker != null) {
            blinker.start();
        }
    }

    /* Resets the seek bar and the current time. */
    private void resetSeekBar() {
        // Looks the seek bar up again if onStop cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // The time label resets even when there is no seek bar.
        setCurrentTime("0:00");
    }

    /* Returns true if the cached file exists. */
    private boolean cacheFileExists(String key) {
        // False for a null or empty key or without a cache service; otherwise it checks whether
        // the file exists at the service's path for the key.
        return cacheService != null && key != null && key.length() > 0
                && new File(cacheService.getPath(key)).exists();
    }

    /* Hands the new playlist to the service, keeping the current track of the service's matching list. */
    private void syncServicePlaylist(Playlist newList) {
        // Hands a newly loaded or expanded list to the service, carrying over the service's
        // current track and playback state when the service holds the same list.
        if (audioService != null && newList != null) {
            // A service without a list simply gets the new one below.
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Playlist.prepare() runs before the comparisons.
                Playlist.prepare();
                // Callers assign playlist before calling, so playlist and newList are the same
                // object here.
                if (!serviceList.matches(playlist)) {
                    // A service playing a different list keeps it and gets nothing.
                    if (!serviceList.isSameAs(newList)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item.
                    int index = serviceList.getCurrentIndex();
                    // Otherwise the current item is searched in the new list, by item and then by
                    // URI.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        // Find the matching track index
                        AudioItem trackInfo = audioService.getCurrentItem();
                        if (trackInfo != null) {
                            // indexOf returns -1 when the item is not in the list, which triggers
                            // the URI search.
                            index = newList.indexOf(trackInfo);
                            if (index == -1) {
                                // Try matching on URI
                                index = newList.indexOfUri(trackInfo.uri);
                            }
                        } else {
                            // No current item gives -1, which leaves the new list's index as it
                            // is.
                            index = -1;
                        }
                    }
                    // Example: index 5 in a new list of 10 tracks becomes current; -1 changes
                    // nothing.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whether or not the index moved.
                newList.playbackState = audioService.getState();
            }
            // startPosition is reset along with the handover.
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //---------- Broadcast receivers ----------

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
     * Updates the list when the playlist manager has loaded or expanded a playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is one result of the manager's load, expand or save.
            String action = intent.getAction();
            boolean sameList;

            // LOADED: the loaded list replaces ours, keeps the stored modes, and is synced, shown,
            // saved and refreshed.
            if ("com.dalvitix.dev3.englishaudiobible.Audio26573.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the list to the service if it has none or the same one.
                sameList = false;
                // sameList is true only when the service exists and has no list or this one, so
                // the re-handover below never sees a null service.
                if (audioService != null) {
                    // The comparison is against the old list, before it is replaced.
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        sameList = true;
                    }
                }

                // Read before the list is replaced, because without preferences getRepeatMode
                // falls back to the current playlist's mode.
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getPlaylistMode();

                // Get the playlist from the static field in the Audio26573_PlaylistManager class.
                Playlist loaded = Audio26573_PlaylistManager.getCurrentPlaylist();
                // A null static list leaves everything unchanged.
                if (loaded != null) {
                    playlist = loaded;
                    // The stored modes win over those saved in the file.
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    // syncServicePlaylist may already hand the list over; sameList repeats that
                    // below.
                    syncServicePlaylist(playlist);

                    // Refresh the views
                    refreshPlaylistView();
                    updateModeIndicators();

                    // The loaded list is written back through the manager.
                    savePlaylist();
                    // The list goes to the service again if it held none or the same one.
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The controls follow the new list; a pause on it makes the time blink.
                    refreshPlayerControls();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio26573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so it is built by expansion.
                expandPlaylist();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio26573.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED works like LOADED but does not save, since the expand request asked the
                // manager to save, and it does not refresh the controls.
                sameList = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        sameList = true;
                    }
                }

                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getPlaylistMode();

                // The expanded list also comes from the manager's static field.
                Playlist expanded = Audio26573_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    syncServicePlaylist(playlist);

                    // Refresh the views
                    refreshPlaylistView();
                    updateModeIndicators();

                    // Same re-handover rule as for LOADED.
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop the refresh animation.
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio26573.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio26573.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; valueOf throws for any other name.
                String statusString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // A missing extra is ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only ERROR_EXPANDING stops the refresh animation; saving and loading errors
                    // change nothing.
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // AudioService broadcasts arrive on the main thread through LocalBroadcastManager.
            String action = intent.getAction();

            // Only react to the service while it plays this playlist
            if (!isPlayingPlaylist()) {
                // Broadcasts are ignored while the service plays another list, or when either side
                // is missing.
                return;
            }

            // STATE_CHANGED carries the state name in the STATE extra.
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf needs this extra to name a PlaybackState; null or any other value
                // throws.
                String stateName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing: title from the service, pause button shown, position reset.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // true shows pause if this playlist is playing.
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped: seek bar reset and play button shown; the title is cleared unless
                    // it already shows no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Example: status "X" becomes ""; a status of no_track is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // A full refresh restarts the progress loop, then the buttons are set.
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused: play button shown and the time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Blink the current time while paused
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // Each state change redraws the list highlights.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED moves the seek bar only while it is cached; SEEK_POSITION
                // defaults to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track; non-empty text while the service is stopped becomes
                // "" unless the status shows no_track.
                String text = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // Don't show a title while the service is stopped.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                // The final text goes through setTrackTitle, which also updates statusText.
                setTrackTitle(text);
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    //---------- Cache state syncing ----------

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // Without a bound cache service, no scan starts; the cache connection starts one later.
        if (cacheService != null) {
            // The previous scan is cancelled, so scans do not overlap.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            // A new task each time, since an AsyncTask can be executed only once.
            cacheTask = new CacheSyncTask();
            // The activity must be set before execute, since doInBackground reads it at once.
            cacheTask.activity = this;
            // Runs doInBackground off the UI thread.
            cacheTask.execute();
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the file on disk and the service's
     * playback, and reports whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startPlaylistCacheTask; the task reads the activity's playlist and services from
         * its background thread.
         */
        Audio26573 activity;

        @Override
        protected final void onPostExecute(Object changeRef) {
            // The Boolean from doInBackground.
            Boolean changed = (Boolean) changeRef;
            // Update the list if anything changed.
            if (!isCancelled() && changed && activity.playlistView != null) {
                // Only a change redraws the list.
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // A null playlist or cache service returns false.
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                // Both settings are read once per scan.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                // With a service, playback states are also fixed; without one, only the cached
                // flags are checked.
                if (activity.audioService != null) {
                    // The service's current item counts only if it plays this list.
                    boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Otherwise AudioItem.empty() is the item compared against.
                    AudioItem current = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early when the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // isCurrent marks the item the service is playing from this list.
                            boolean isCurrent = item.isSameAs(current);
                            // Items with no cache entry skip the reconcile step but can still get
                            // a playback state below.
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A cached entry whose file is gone, or whose storage is off,
                                // becomes uncached.
                                if (cacheItem.cached) {
                                    // The downloaded file has gone missing
                                    if (!(storageAvailable && activity.cacheFileExists(uri))) {
                                        // Cleared when storage is off or the file is missing.
                                        activity.cacheService.setInCache(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry not flagged cached is flagged if its file
                                    // exists, else reset to NONE.
                                    if (storageAvailable && activity.cacheFileExists(uri)) {
                                        activity.cacheService.setInCache(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state was read before the setState calls above, so those
                                // updates are not seen here.
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries start downloading when auto-download is on.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    // Only downloadable items that are not live streams are
                                    // downloaded.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisList || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on any item other than the
                                    // current one is set to STOPPED. Example: track 2 still
                                    // PLAYING while the service is on track 3 becomes STOPPED.
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingThisList && isCurrent) {
                                // isStreaming picks STREAMING over PLAYING.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // Neither playing nor paused, for example stopped: the item is
                                    // skipped and not counted as a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                // Any state written for the current item counts as a change.
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flags are checked against the files.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Entries that are already consistent hit a continue and do not count
                            // as changes.
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Cached with a present file and storage on: nothing to do.
                                if (cacheItem.cached) {
                                    // Otherwise the cached flag is cleared.
                                    if (storageAvailable && activity.cacheFileExists(uri)) {
                                        continue;
                                    }
                                    activity.cacheService.setInCache(uri, false);
                                } else {
                                    // Only DOWNLOADED entries need checking here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(uri)) {
                                        activity.cacheService.setInCache(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the updates above.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed as a Boolean for onPostExecute.
            return new Boolean(changed);
        }

        /**
         * AsyncTask calls this instead of onPostExecute after a cancel; nothing needs undoing.
         */
        @Override
        protected final void onCancelled() {
        }
    }
}
