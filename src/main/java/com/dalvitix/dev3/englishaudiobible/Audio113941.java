/*
 * Shows an audio playlist with play, pause, seek, previous, next, shuffle and repeat controls, and
 * steers a bound AudioService by sending it start intents while listening to the service's local
 * broadcasts for state, position, title and error changes. The list is either built in onCreate
 * from resource arrays or, when expandable, loaded, expanded and saved as
 * Audio113941_playlist.json by Audio113941_PlaylistManager, whose replies come back through
 * PlaylistManagerReceiver. onStart binds the player and cache services and registers the three
 * receivers, and onStop undoes each of these, so code that reads audioService or the cached views
 * must cope with null or stale values outside that window. A bound AudioCacheService lets
 * CacheRefreshTask reconcile per-track cache states, and the row context menu dispatches track
 * info, download, cache, share and system-sound actions, the last through the write-settings and
 * storage permission steps.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.Manifest;
import android.app.Activity;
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

// Audio player activity showing the playlist and the music controls.
public class Audio113941 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener,
        ContextMenuHelper.ContextItemCallback
{
    private static boolean sCheckNeeded = true;

    /**
     * This field is static, so every instance of this activity shares one ActivityHelper.
     */
    private static AndromoActivity.ActivityHelper adSettings = new AndromoActivity.ActivityHelper();

    /**
     * Background color of the music controls panel; applyColors stores it only when given an
     * accent other than -1, so the field keeps 0 until then.
     */
    private int musicControlsColor;

    // Text shown as the track title on the music controls.
    private String statusText;

    // This activity's instance of the audio player service.
    private AudioService audioService;

    // Broadcast receiver for events sent from the audio player service.
    private AudioServiceReceiver audioServiceReceiver;

    // This activity's instance of the audio cache service.
    private AudioCacheService audioCacheService;
    /**
     * Set when cacheConnection receives the service, and cleared in onStop after unbinding and
     * when the connection drops.
     */
    private boolean cacheServiceBound;
    private TrackInfoLoader cacheObserver;

    // Broadcast receiver for events sent from the "set ringtone" service.
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receiver for the playlist manager's results; like the other two receivers, null means
     * unregistered, which is how onStart avoids registering it a second time.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Process-local broadcast bus shared by all three receivers; set at the top of onCreate
     * because onStart, which runs after it, registers with it.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Task that synchronizes the cache state with the service status.
    private CacheRefreshTask cacheRefreshTask;

    // Track information dialog contents.
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog's scroll view; saved across recreation, reapplied
     * after the description is laid out, and reset to 0 whenever a new lookup shows the dialog.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog's sections; onPrepareDialog hides an optional section whose
     * text is null or empty, and onSaveInstanceState keeps them all so a recreated dialog shows
     * the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being looked up while progress dialog 3 is up; onPrepareDialog reads it,
     * showTrackInfo and the progress dialog's cancel clear it, and it is saved so onCreate can see
     * that a lookup was interrupted.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it; null when none runs.
     */
    TrackInfoTask trackInfoTask;
    // Last stream URL whose status page could not be read.
    volatile String lastTrackInfoUrl;

    // True when the playlist can be expanded (refreshed) by the playlist manager.
    private boolean playlistExpandable;

    // True when the first track should start playing once the service is ready.
    private boolean scrollToCurrentTrack;

    private boolean retainingInstance;

    /**
     * The playlist view and its layout manager; savePlaylistState stores the manager's first fully
     * visible row as listIndex and refreshPlaylistView scrolls back to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Menu item used for refreshing the playlist.
    private MenuItem refreshMenuItem;

    // True when the refresh animation was requested before the menu item existed.
    private boolean progressPending;

    // True when the refresh menu item is shown.
    private boolean needRefreshAction;

    // True while the track info dialog is showing.
    boolean showingTrackInfo;

    /**
     * The list shown by this activity; it stays null until onCreate builds it or a PLAYLIST_LOADED
     * or PLAYLIST_EXPANDED broadcast supplies it, so most uses check it first.
     */
    private Playlist playlist;
    /**
     * Index passed to TrackLabels.getLabel for the fallback share text; it starts at -1 and this
     * class does not assign it anywhere else.
     */
    int currentTrackIndex = -1;

    // The seekbar and related widgets on the music controls panel.
    private SeekBar seekBar;
    /**
     * Views cached on first lookup; onStop drops trackTitleView and seekBar, and the helpers that
     * use them look them up again while the field is null.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Request codes for the run-time WRITE_EXTERNAL_STORAGE permission.
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen, kept apart from the permission codes 1 to
     * 3 so onActivityResult can recognise its return.
     */
    private static final int REQUEST_OPEN_WRITE_SETTINGS = 50;

    // The request waiting for a permission; -1 when none is pending.
    private int pendingPermissionType = -1;
    /**
     * Track index that belongs to pendingPermissionType; the two are set together and reset to -1
     * together when a request completes, is refused or is cancelled.
     */
    private int pendingPermissionTrack = -1;

    private PlayerType playbackSource = PlayerType.STREAM;

    // Toast for displaying short status messages.
    private Toast statusToast = null;

    /**
     * Control tints; applyThemeColor replaces these defaults. The shuffle and repeat indicators
     * use activeColor when on and inactiveColor when off, while the transport buttons, title and
     * times take activeColor.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    // Flags indicating whether the player service is bound or being bound.
    private boolean serviceBound = false;
    /**
     * serviceBinding stays set from the bindService call until onStop, so onStart does not bind
     * twice while a connection is still pending; serviceBound turns true only once
     * playerConnection connects.
     */
    private boolean serviceBinding = false;

    // Context menu items enabled for this activity.
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled decides whether playlist rows offer a share item, shareVisible whether the
     * share action stays in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    // Current visibility state of the blinking time view.
    private boolean timeBlinkState = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track to start once both the playlist and the player service exist, taken from the
     * AutoPlayTrack extra; -1 means none, and the value is reset to -1 after one attempt whether
     * or not the track played.
     */
    private int autoPlayTrack = -1;

    /**
     * Class list for the base activity, read from a string-array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isHelperEnabled() {
        return adSettings.isEnabled(this, "none");
    }

    @Override
    protected final boolean isRootActivity() { return false; }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio113941_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must exist before onStart, which registers all three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(com.dalvitix.dev3.englishaudiobible.R.string.Audio113941_activity_title);

        // Inflate the music controls panel if the layout provides a stub for it.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        // The music controls are inflated from a stub only when the layout contains one;
        // setInflatedId(View.NO_ID) leaves the inflated root with the id from its own layout
        // instead of giving it the stub's id.
        if (stub != null) {
            stub.setLayoutResource(com.dalvitix.dev3.englishaudiobible.R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not already cached; each control routes its clicks to
        // onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list view of the playlist.
        recyclerView = (RecyclerView) this.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip
        // relaying out itself when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track info lookup was still pending before recreation; together with
        // showingTrackInfo it selects the maximum age of 0 for the saved playlist load below.
        boolean needListRefresh = false;

        // These keys are the ones onSaveInstanceState writes, so renaming one needs the same
        // change in both methods.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needListRefresh = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // setTrackTitle stores the restored text and writes it to the title view, which the
            // inflated controls panel already provides.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A refresh animation requested before the options menu existed survives recreation
            // here and is replayed in onCreateOptionsMenu.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // Track index to play as soon as the service is ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        scrollToCurrentTrack = false;

        // The activity only starts a load or builds a list itself when the manager is neither loading nor expanding.
        // Otherwise playlist stays null until a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
        // sets it.
        if (!Audio113941_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable looks at the track types and files; an expandable list is handled by
            // the playlist manager service, a plain one is built right here.
            playlistExpandable = Playlist.isExpandable(this, com.dalvitix.dev3.englishaudiobible.R.array.Audio113941_track_types, com.dalvitix.dev3.englishaudiobible.R.array.Audio113941_track_files);

            if (playlistExpandable) {
                // needRefreshAction keeps the refresh item in the options menu. The load below
                // uses a maximum age of 0 while a dialog is restored and 86400000 ms otherwise,
                // which is 24 × 60 × 60 × 1000, one day; the answer arrives later as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                needRefreshAction = true;

                // Load the saved playlist; any age is accepted when a dialog is being restored.
                loadPlaylist(showingTrackInfo || needListRefresh ? 0L : 86400000L);
            } else {
                // A non-expandable list is built synchronously from the resource arrays. The
                // path and arrays must match those in expandPlaylist so both paths produce the
                // same list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio113941/playlist_254216_214224_113941";
                // addTracks returns the expander that the settings below go to and that builds the
                // list from the files, titles, descriptions and types arrays.
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        com.dalvitix.dev3.englishaudiobible.R.array.Audio113941_track_files,
                        com.dalvitix.dev3.englishaudiobible.R.array.Audio113941_track_titles,
                        com.dalvitix.dev3.englishaudiobible.R.array.Audio113941_track_descriptions,
                        com.dalvitix.dev3.englishaudiobible.R.array.Audio113941_track_types);
                // Shuffle and repeat come from the saved preferences so the new list starts in the
                // modes the user last chose; the id is the class name, the same one expandPlaylist
                // gives its list.
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();

                // audioService is still null here, since binding starts in onStart, so
                // refreshPlaylistView attaches the adapter and leaves any auto-play for
                // playerConnection.
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is busy the list stays null; the expandable flags are computed
            // only on a fresh start, because after recreation they came from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, com.dalvitix.dev3.englishaudiobible.R.array.Audio113941_track_types, com.dalvitix.dev3.englishaudiobible.R.array.Audio113941_track_files);
            }

            // An expansion in progress shows the refresh animation; if the menu is not built yet,
            // startRefreshAnimation only sets progressPending.
            if (Audio113941_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Inject an advertising area.
        final LinearLayout mAdLayout =
                (LinearLayout) this.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.contentAdLayout);
        AdManager.loadAd(this, mAdLayout);

        Display d =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            this.displayRotation = d.getRotation();
        }

        // -1 tells applyThemeColor to take the active color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Picks the two control tints and paints the panel's views. With tint -1 the active color is
     * the toolbar theme's text color when that theme attribute resolves, and otherwise keeps its
     * previous value, 0xDFFFFFFF on first use; any other tint is used as given. The inactive color
     * is derived from the active one through the toolbar theme, or equals it without such a theme.
     * Views missing from the layout are skipped.
     */
    private void applyThemeColor(int tint) {

        // Get the theme emphasis colors.
        if (tint == -1) {
            int toolbarThemeLevel = ThemeUtils.getThemeResId(this, com.dalvitix.dev3.englishaudiobible.R.attr.toolbar_theme);
            if (toolbarThemeLevel != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeLevel));
            }
        } else {
            this.activeColor = tint;
        }
        // Starting equal to active means a layout without a toolbar theme shows on and off
        // indicators in the same tint.
        this.inactiveColor = this.activeColor;
        int toolbarThemeLevel = ThemeUtils.getThemeResId(this, com.dalvitix.dev3.englishaudiobible.R.attr.toolbar_theme);
        if (toolbarThemeLevel != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeLevel), activeColor);
        }

        ImageView playButton = (ImageView) this.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) this.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) this.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.activeColor);
        }
        TextView currentTimeView = (TextView) this.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeColor);
        }
        ImageView prevButton = (ImageView) this.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) this.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator recolor them once the modes are known.
        ImageView shuffleButton = (ImageView) this.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) this.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) this.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeColor);
        }
    }

    /**
     * An accentColor of -1 means no accent: the panel background stays as it is, while the tint is
     * still applied to the controls.
     */
    @Override
    protected final void applyColors(int accentColor, int tint) {

        // Store the music controls background color.
        if (accentColor != -1) {
            this.musicControlsColor = accentColor;

            LinearLayout mc = (LinearLayout) this.findViewById(R.id.music_controls);
            if (mc != null) {
                mc.setBackgroundColor(this.musicControlsColor);
            }
        }

        applyThemeColor(tint);
    }

    /**
     * Returns "audio_event", built as "Audio" in lower case followed by "_event".
     */
    private static String getEventName() {
        String className = "Audio";
        String eventName = className.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Starts and binds the cache service, binds the player service unless a bind is already
     * pending, registers the three receivers, and syncs the controls with whatever service state
     * is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        // cacheConnection's callback selects the cache files and runs the first cache scan once
        // the service is connected.
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        playbackSource = PodcastPreferences.getDefaultPlayMode(this);

        // serviceBinding is set before bindService so that another onStart before the connection
        // arrives does not bind again; onStop clears both flags after unbinding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Attach to the audio player service.
            Intent intent = new Intent(
                    "com.dalvitix.dev3.englishaudiobible.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive messages from the AudioService.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED"
            );
            intentFilter.addAction(
                    "com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED"
            );
            intentFilter.addAction(
                    "com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED"
            );
            intentFilter.addAction(
                    "com.dalvitix.dev3.englishaudiobible.broadcast.ERROR"
            );
            // Adding DEFAULT to the filter still lets broadcasts without a category match, since
            // only the intent's own categories must all appear in the filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Listens for the manager's five outcomes: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dalvitix.dev3.englishaudiobible.Audio113941.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.dalvitix.dev3.englishaudiobible.Audio113941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113941.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113941.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113941.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio113941.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // While audioService is still null, updateServiceState shows the stopped state;
        // playerConnection calls it again once the service is bound.
        updateServiceState();
    }

    /**
     * Runs only when the activity comes back from stopped. For an expandable list it refreshes the
     * ad and asks the manager how its last job ended: EXPANDED sends a new expand request, SAVED
     * reloads the file with a one-day age limit, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus expandingStatus = Audio113941_PlaylistManager.getStatus(this);

            if (expandingStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (expandingStatus == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is not older than a day.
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

    /**
     * Saves the list position and playback state every time the activity leaves the foreground, so
     * refreshPlaylistView can scroll back to the same row.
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

        final LinearLayout mAdLayout =
                (LinearLayout) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.contentAdLayout);
        AdManager.loadAd(this, mAdLayout);
    }


    @Override
    protected void onStop() {

        super.onStop();

        // Matches the bind in onStart, so each start and stop pair leaves no binding behind; the
        // started cache service keeps running on its own.
        unbindService(cacheConnection);
        cacheServiceBound = false;
        if (playlistExpandable) {
            // No save is started while the manager reports saving or expanding. Load, save and expand all
            // use the same file name.
            if (!Audio113941_PlaylistManager.isSavingOrExpanding(this)) {
                // savePlaylistToFile hands this activity's playlist to the manager through
                // setCurrentPlaylist before starting the SAVE action.
                savePlaylistToFile();
            }
        }

        // Cancelling ends the scan loop at its next isCancelled check, and a cancelled AsyncTask
        // does not call onPostExecute, so no redraw follows.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinding when only serviceBinding is set also withdraws a bind that has not connected
        // yet.
        if (serviceBound || serviceBinding) {
            this.unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregistering here keeps broadcasts from reaching a stopped activity; the null fields
        // let onStart register again.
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

        // Dropping the cached views makes later code look them up again; with seekBar null, a
        // pending progressUpdater run does nothing and does not repost itself.
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh animation when the activity is not in view.
        this.stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels a running track info lookup and stops the blink timer before the activity goes away;
     * audioService is dropped since the binding already ended in onStop.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        if (timeBlinkTimer != null) {
            timeBlinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Save the contents of the track info dialog.
        if (pendingItem != null) {
            // Only a pending lookup is stored; onCreate treats its presence as a reason to load
            // the saved list with a maximum age of 0.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastTrackInfoUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live view only while the dialog is showing; otherwise no
        // scroll key is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Receives notifications from the playlist manager service.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the manager's replies. A loaded or expanded list replaces playlist, takes the
         * current shuffle and repeat modes, is synced to the service and shown, and a loaded one
         * is saved again. NOT_LOADED starts a fresh expansion, SAVED needs nothing, and ERROR
         * stops the animation only for an expand failure.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();

            // serviceMatches starts true and is cleared when the service is missing or holds a
            // list that isSameAs does not match; the check uses the list held before this
            // broadcast, since playlist is replaced only afterwards, and a missing service also
            // keeps audioService.setPlaylist below from running.
            boolean serviceMatches = true;

            if ("com.dalvitix.dev3.englishaudiobible.Audio113941.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {

                // Only hand the new playlist to the service if the service has none or has ours.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceMatches = false;
                }

                // The modes are read from preferences and stamped onto the incoming list, so it
                // follows the user's current choice rather than whatever modes were stored with
                // it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the list over through its static current playlist; a null
                // result leaves the shown list, the view and the service untouched.
                Playlist loadedPlaylist = Audio113941_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Passes the new list to the service, carrying over the service's current
                    // track and playback state when it is still on the same list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list with its new modes is written back; the PLAYLIST_SAVED reply
                    // that follows is ignored below.
                    savePlaylistToFile();

                    if (serviceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateServiceState();

                    // A paused service playing this list starts the blinking time here as well, as
                    // the Paused state broadcast does.
                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Start the blink timer.
                        if (timeBlinkTimer != null) {
                            timeBlinkTimer.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // The saved playlist could not be used, so expand a new one.
                expandPlaylist();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113941.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {

                // Same steps as PLAYLIST_LOADED, except the list is not saved here, since the
                // expand request itself asked the manager to save after expanding.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceMatches = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio113941_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The animation stops even when the manager returned no list.
                stopRefreshAnimation();

            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113941.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113941.PlaylistManager.broadcast.ERROR".equals(intentAction)) {

                // STATUS carries a PlaylistStatus name; valueOf throws IllegalArgumentException
                // for any other string, so the manager and this receiver must agree on the names.
                String statusStr = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

    /**
     * Stores the text before touching the view, so statusText is saved and restored even while the
     * title view cannot be found.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Seeds the manager's current playlist with an expander build that has the path, modes and id
     * but no added tracks, then asks the manager service to fill it from the four resource arrays
     * and save it as Audio113941_playlist.json. Load, save and expand use that same file name, so
     * the expanded result is what the next loadPlaylist reads. The reply arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.dalvitix.dev3.englishaudiobible.Audio113941.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio113941_PlaylistManager.class);

        // The path and id match the non-expandable build in onCreate, so both builds carry the
        // same identity fields.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio113941/playlist_254216_214224_113941";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio113941_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", com.dalvitix.dev3.englishaudiobible.R.array.Audio113941_track_files);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", com.dalvitix.dev3.englishaudiobible.R.array.Audio113941_track_titles);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.dalvitix.dev3.englishaudiobible.R.array.Audio113941_track_descriptions);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.dalvitix.dev3.englishaudiobible.R.array.Audio113941_track_types);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113941_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the file itself, which is why the
        // PLAYLIST_EXPANDED handler does not save.
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);

        // The animation runs until PLAYLIST_EXPANDED or an expand ERROR stops it.
        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the view, restarts the cache scan, scrolls to the saved row and
     * then handles one pending auto-play. With autoPlayTrack set, the track plays only if the
     * service is stopped, or paused on another list; for example a service paused on this same
     * list with autoPlayTrack 3 plays nothing, yet autoPlayTrack still becomes -1.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is created on first use, with this activity passed for the listener
        // interfaces it implements; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio113941));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The list shown may have changed, so a fresh cache scan starts; it does nothing until the
        // cache service is bound.
        startPlaylistCacheTask();
        // Scroll to the previously-recorded list position.
        SharedPreferences sharedPreferences = getPreferences(Activity.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // listIndex falls back to 0, the top row, when savePlaylistState has not stored one.
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both the list and the service; if either is missing, autoPlayTrack stays
        // set and playerConnection handles it later.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isOurPlaylist) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (scrollToCurrentTrack) {
            boolean isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isOurPlaylist) {
                playTrack(0);
            }
        } else {
            return;
        }

        // Only the two auto-play branches reach this reset; the plain case returns above.
        scrollToCurrentTrack = false;
    }

    @Override
    public final void onTrackClicked(int index) {
        // Negative indexes are ignored; a valid row plays and is logged as a Play event.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getString(com.dalvitix.dev3.englishaudiobible.R.string.Audio113941_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio113941");
    }

    /**
     * Marks the track as current in the list, then, when the adapter yields an item for that index
     * and the service object exists, makes this list the service's list and sends the play action
     * with TRACK_INDEX. When serviceBound is false the same intent is used to bind, and the
     * controls wait for playerConnection to sync them. Without a service only the index is
     * recorded, which the play button later sends.
     */
    private void playTrack(int track) {

        if (playlist != null) {
            // Remember the current track index.
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // A missing adapter or a null item from it skips playback, though the index was already
        // recorded above.
        AudioItem selected = adapter != null ? adapter.getItem(track) : null;

        if (selected != null && audioService != null) {
            // Set the active playlist in the audio service.
            audioService.setPlaylist(playlist);
            // The service gets this list with startPosition 0 and auto-resume off before the play
            // action reaches it.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", track);
            startService(intent);

            // Clears the cached title view so the next setTrackTitle looks it up again.
            trackTitleView = null;

            // serviceBinding marks the pending bind so onStart and onStop treat it like one made
            // there.
            if (!serviceBound) {
                serviceBinding = true;
                this.bindService(
                        intent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE
                );
                return;
            }
            updateServiceState();
        }
    }

    /**
     * Builds dialog 2, the track info, and dialog 3, the progress shown during a lookup; other ids
     * go to the base class. These managed dialogs are created once per id until removeDialog,
     * while onPrepareDialog runs before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case 2:

                // The track info dialog.
                trackInfoView = LayoutInflater.from(this).inflate(com.dalvitix.dev3.englishaudiobible.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.dalvitix.dev3.englishaudiobible.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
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

            case 3:
                // Progress dialog shown while the track info task is running.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.dalvitix.dev3.englishaudiobible.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the dialog cancels the task.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a lookup runs; removeDialog discards the managed dialog
                        // so the next showDialog(3) builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                break;
        }

        // An id this class does not build falls back to the base class.
        return (dialog != null) ? dialog : super.onCreateDialog(id);
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, hiding each optional section whose text is
     * empty. Dialog 3 starts the lookup that fits pendingItem: a live stream's status page, an
     * asset file's metadata, or a remote file's metadata, with the callbacks receiving the result.
     * Because this runs on every showDialog, each showing of dialog 3 can start a new task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                // Title text

                TextView textView = (TextView) trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the no-title text, so the title row is never
                    // hidden.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(com.dalvitix.dev3.englishaudiobible.R.string.track_has_no_title));
                    }
                }

                // Artist heading, line, and text.

                View heading = trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.artist_heading);
                View line = trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.artist_text);

                // Artist, album, year, stream status and description share one rule: non-empty
                // text shows the heading, divider and text, while null or empty text sets all
                // three to GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(TextView.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(TextView.GONE);
                    }
                }

                // Album heading, line, and text.

                heading = trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.album_heading);
                line = trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(TextView.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(TextView.GONE);
                    }
                }

                // Year heading, line, and text.

                heading = trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.year_heading);
                line = trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(TextView.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(TextView.GONE);
                    }
                }

                // Shoutcast heading, line, and text.

                heading = trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.shoutcast_heading);
                line = trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(TextView.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(TextView.GONE);
                    }
                }

                // Description heading, line, and text.

                heading = trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.description_heading);
                line = trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(TextView.VISIBLE);

                        // Restore the scroll position once the text is laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.scrollview);
                        if (scrollView != null) {
                            // post waits until after layout; ScrollView.scrollTo clamps to the
                            // content height, so scrolling before the text is laid out would stop
                            // short. The runnable reads trackInfoScrollY when it runs, not when it
                            // is posted.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                    if (textView != null) {
                        textView.setVisibility(TextView.GONE);
                    }
                }
            }
        } else if (id == 3) {

            // Copied to a final local so the posted runnable below can still use the item after
            // pendingItem is cleared.
            final AudioItem item = pendingItem;

            if (item != null) {

                // A URL equal to lastTrackInfoUrl skips the network request and shows the dialog
                // at once with ShoutcastMetadata.empty(), which setTrackInfo treats as no
                // metadata.
                if (item.type.isLiveStream()) {
                    // Read the stream's status page unless it failed for this URL before.
                    if (isNewTrackInfoUrl(item.uri)) {
                        TrackInfoLoader.ResultListener callback = new Audio113941TrackDownloadListener(this, item);

                        // Stored before execute so the progress dialog's cancel handler can reach
                        // the task.
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                        // Returning here keeps the asset and remote branches from also starting a
                        // task.
                        return;
                    }
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }

                MetadataCallback callback = new Audio113941TrackInfoCallback(this, item);

                // Asset items are opened from the app's assets, under the playlist folder when one
                // is set; for example folder "audio" and uri "a.mp3" open "audio/a.mp3".
                if (item.isAsset()) {
                    // Read the metadata from the asset file.
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String resourceName = item.uri;

                        String folder = playlist != null ? playlist.folder : null;

                        String resourceUri = resourceName;
                        if (folder != null && !"".equals(folder)) {
                            resourceUri = folder + "/" + resourceUri;
                        }

                        // openFd throws IOException for a missing asset, and also for one stored
                        // compressed, since it needs an uncompressed entry.
                        AssetFileDescriptor afd = this.getAssets().openFd(resourceUri);
                        task.execute(afd);
                        return;
                    } catch (IOException ex) {
                        // On failure the info dialog still appears, built from the item's own
                        // fields; the dialog switch is posted, so it runs after this
                        // onPrepareDialog call has returned.
                        ex.printStackTrace();

                        trackInfoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    // Close the progress dialog on the UI thread.
                                    removeDialog(3);

                                    trackInfoTitle = item.title;
                                    trackInfoArtist = item.artist;
                                    trackInfoAlbum = item.album;
                                    trackInfoYear = item.year;
                                    // An empty stream section hides that block for an asset.
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;

                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;

                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // Read the metadata from the URL.
                RemoteInfoTask task = new RemoteInfoTask(callback);
                // Items that are neither live streams nor assets are looked up by uri with
                // RemoteInfoTask, reporting to the same callback as the asset branch.
                trackInfoTask = task;

                String resourceUri = item.uri;
                task.execute(resourceUri);
            } else {

                // There is no item to look up, so the progress dialog is closed with a toast and the
                // event is logged.
                if (handler != null) {

                    handler.post(new Audio113941TrackInfoFailedTask(this));
                }

                Analytics.trackEvent(
                        "Audio",
                        "Show Track Info",
                        "Error (AudioItem null)");
            }
        }
    }

    /**
     * Closes the progress dialog and shows dialog 2 with the result. The task and pending item are
     * cleared at once, and the dialog work is posted to the handler so it runs on the UI thread
     * whatever thread calls this. The Analytics label depends on whether item.uri differs from
     * lastTrackInfoUrl when the runnable runs.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    if (isNewTrackInfoUrl(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Uses stream metadata only when it is non-null and not the shared empty instance, compared by
     * reference. Then the title gains the current song after a blank line, e.g. "Radio" and "Hymn"
     * give "Radio", two separators, then "Hymn", and the stream section lists status, listeners,
     * peak, maximum and bitrate one per line. Artist, album and year are blanked on both paths, so
     * only the title, stream and description sections can show.
     */
    private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String lineSep = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A status of 0 selects the offline text and any other value the online text.
            trackInfoShoutcast = getString(metadata.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSep + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)
                    + lineSep + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + lineSep + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + lineSep + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A null uri never counts as new; a non-null uri is new unless it equals lastTrackInfoUrl, so
     * while that field is null every non-null uri is new.
     */
    private boolean isNewTrackInfoUrl(String uri) {
        return uri != null && !uri.equals(lastTrackInfoUrl);
    }

    /**
     * The return from the write-settings screen is judged by canWriteSettings rather than the
     * result code; with access granted, the stored request continues to the storage permission
     * step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_OPEN_WRITE_SETTINGS:
                if (canWriteSettings()) {

                    // Continue with the storage permission for the pending request.
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                    }

                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Checks whether the device has a phone radio.
    private boolean isPhoneCapable() {
        // Counts as capable when no TelephonyManager is available; only PHONE_TYPE_NONE marks a
        // device without a phone radio.
        boolean isCapable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                isCapable = false;
            }
        }
        return isCapable;
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(com.dalvitix.dev3.englishaudiobible.R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(com.dalvitix.dev3.englishaudiobible.R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(com.dalvitix.dev3.englishaudiobible.R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Checks storage, list, index and item type in that order and shows a long toast for the first
     * failure. Live streams cannot become sounds, and a ringtone also needs a phone radio while
     * notification and alarm sounds do not. On success SetRingtoneService receives the item, its
     * folder and the type.
     */
    private void setAsRingtoneOrSound(int track, int ringtoneType) {

        // The sound file is written to external storage, so it must be mounted.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // isValidIndex guards getItem, so a stale index such as -1 gives the error toast
                // instead of a lookup out of range.
                AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                        getString(com.dalvitix.dev3.englishaudiobible.R.string.unable_to_set_live_stream,
                                                getRingtoneTypeName(ringtoneType)),
                                        Toast.LENGTH_LONG)
                                .show();
                    } else {
                        if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {

                            // The SetRingtoneService installs the track as a system sound.
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            this.startService(serviceIntent);
                        } else {
                            Toast.makeText(this,
                                            com.dalvitix.dev3.englishaudiobible.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG
                                    )
                                    .show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                                    com.dalvitix.dev3.englishaudiobible.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
                            )
                            .show();
                }
            } else {
                Toast.makeText(this,
                                com.dalvitix.dev3.englishaudiobible.R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        )
                        .show();
            }
        } else {
            String message = getString(com.dalvitix.dev3.englishaudiobible.R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever of the three are non-empty, appends the
     * uri for remote items, and falls back to the uri alone when there is no title. For example
     * title "Intro", artist "Choir" and no album or year give "Intro (Choir)". The text is wrapped
     * in the listening_to string, so an item with neither title nor uri still returns that string
     * with an empty argument.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String trackName = "";

        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;

                boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
                boolean haveYear = trackYear != null && trackYear.length() > 0;

                trackName = audioItem.title;
                // Parts follow the order album, artist, year, and a comma goes before artist or
                // year only when an earlier part was written.
                if (haveAlbum || haveArtist || haveYear) {

                    trackName += " (";

                    if (haveAlbum) {
                        trackName += trackAlbum;

                        if (haveArtist) {
                            trackName += ", " + trackArtist;
                        }
                        if (haveYear) {
                            trackName += ", " + trackYear;
                        }
                    } else if (haveArtist) {
                        trackName += trackArtist;

                        if (haveYear) {
                            trackName += ", " + trackYear;
                        }
                    } else if (haveYear) {
                        trackName += trackYear;
                    }
                    trackName += ")";
                }

                // Append the URL of remote tracks.
                if (audioItem.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += audioItem.uri;
                }
            } else {
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    trackName = audioItem.uri;
                }
            }
        }

        return this.getString(com.dalvitix.dev3.englishaudiobible.R.string.listening_to, trackName);
    }

    /**
     * share is pinned to the bar when shareVisible is set and removed otherwise. The refresh item
     * is kept only for expandable lists and remembered in refreshMenuItem, and a refresh animation
     * requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Refresh playlist item, shown only for expandable playlists.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Each time the menu opens, the submenu item matching the saved mode is checked: any shuffle
     * mode other than SEQUENTIAL checks the on item, and for repeat, OFF or an unlisted mode
     * checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the Shuffle sub-menu, if available.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int shuffleId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = submenu.findItem(shuffleId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Update the Repeat sub-menu, if available.
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = submenu.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here set handled so the base class is not asked; the two shuffle items leave
     * it false, so the base class also receives them after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            // This item only shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(
                                this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG
                        )
                        .show();
                handled = true;
                break;
            case R.id.refresh:
                // Save current state and refresh the playlist.
                savePlaylistState();

                // expandPlaylist rebuilds the list through the manager and starts the refresh
                // animation; the state save just before keeps the scroll row and current track in
                // preferences.
                expandPlaylist();

                getEventName();
                getString(com.dalvitix.dev3.englishaudiobible.R.string.Audio113941_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio113941");
                Analytics.trackEvent("Audio", "Refresh", null);

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The stop action goes to the service through startService; without a service object
            // nothing is sent, yet the item counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    this.startService(serviceIntent);
                }
                handled = true;
                break;
            // The share text comes from, in order: the service's now-playing text plus the uri of
            // a remote current item; else this list's current item; else the label for
            // currentTrackIndex. The service text is skipped when it equals the no_track string.
            case R.id.share:
                String messageText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(this.getString(R.string.no_track))) {
                        messageText = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem mediaItem = audioService.getCurrentItem();
                    if (mediaItem != null && mediaItem.isRemote()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += mediaItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    messageText = this.getNowPlayingText(playlist.getCurrentItem());
                }

                if (messageText.length() == 0) {
                    messageText = this.getString(R.string.listening_to, TrackLabels.getLabel(
                            this,
                            currentTrackIndex
                    ));
                }

                // Share the song.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // A plain-text ACTION_SEND lets any app that accepts shared text receive the
                // message.
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /*
     * Audio cache service connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Takes the service object from the binder, points it at the shared cache file, merges
        // this activity's own cache data into it, and starts a cache scan, which
        // refreshPlaylistView could not start before the service existed.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio113941_cache.dat");
            startPlaylistCacheTask();
        }

        // Called when the service's process is lost, not on unbindService; audioCacheService keeps
        // its last value.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /*
     * Audio service connection.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Takes the service object from the binder, syncs the controls, then reconciles the
        // playlists and runs one pending auto-play before restoring the shuffle and repeat
        // indicators.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateServiceState();

            // If our playlist is paused, resume the time blink.
            if (audioService != null) {
                if (isPlayingOurPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinkTimer != null) {
                            timeBlinkTimer.start();
                        }
                    }
                }
            }

            // If the service holds a non-empty list that isSameAs ours, that instance replaces
            // ours and the adapter switches to it, so both sides share one object; if it holds
            // none or an empty one, ours is handed over. A different non-empty list is left alone.
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    if (playlist.isSameAs(servicePlaylist)) {

                        // The service already holds this playlist; use its instance.
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {
                    // The service has no playlist yet; give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                }

                // The same auto-play rule as refreshPlaylistView; whichever of the two runs first
                // with both the list and the service present uses up the request.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    scrollToCurrentTrack = false;
                } else {
                    if (scrollToCurrentTrack) {
                        playTrack(0);

                        scrollToCurrentTrack = false;
                    }
                }
            }

            // Restore the shuffle and repeat icons from their saved values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only serviceBound is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name) { serviceBound = false; }
    };

    /**
     * SHUFFLE only retints the current icon with the active color; SEQUENTIAL and any other mode
     * restore the shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(
                            this.inactiveColor,
                            PorterDuff.Mode.SRC_IN);

                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(
                            this.activeColor,
                            PorterDuff.Mode.SRC_IN);

                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(
                            this.inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unlisted modes show the repeat icon in the inactive color, ONE_TRACK switches to the
     * repeat-one icon in the active color, and ALL_TRACKS shows the plain repeat icon in the
     * active color, so it differs from OFF only by tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageButton =
                (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatImageButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImageButton.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImageButton.setColorFilter(
                            this.inactiveColor,
                            PorterDuff.Mode.SRC_IN);

                    break;
                case ONE_TRACK:
                    repeatImageButton.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatImageButton.setColorFilter(
                            this.activeColor,
                            PorterDuff.Mode.SRC_IN);

                    break;
                case ALL_TRACKS:
                    repeatImageButton.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImageButton.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImageButton.setColorFilter(
                            this.activeColor,
                            PorterDuff.Mode.SRC_IN);

                    break;
                default:
                    repeatImageButton.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImageButton.setColorFilter(
                            this.inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast, so quick mode changes replace the shown text instead of queueing several
     * toasts; null or empty text shows nothing.
     */
    private void showToast(String string) {
        if (string != null && string.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(string);
                statusToast.show();
            }
        }
    }

    /**
     * Applies the mode to the service, this list, the indicator and the REPEAT_MODE preference
     * that getRepeatMode reads back; commit writes the file synchronously before returning.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        // Set the service's repeat mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);

        SharedPreferences sp = this.getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());

                editor.commit();
            }
        }

        // Provide user feedback.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles this list, and the service's list only when hasSameOrder
     * reports an order different from ours or this activity has no list. The mode then goes to the
     * indicator and to the PLAYLIST_MODE preference, which getShuffleMode reads back.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Reshuffle when switching to shuffle mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = shuffleMode;

            // Only reshuffle the service's playlist if it does not share our order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);

        SharedPreferences sp = this.getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());

                editor.commit();
            }
        }

        // Provide user feedback.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Retrieves the current song repeat mode setting.
     *
     * @return The repeat mode of the current repeat setting.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored name wins; valueOf throws for an unknown name rather than returning null, so
        // the playlist and service fallbacks below run only when getAudioPreferences yields null.
        SharedPreferences prefs = this.getAudioPreferences();

        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeStr);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }


    private SharedPreferences getAudioPreferences() {

        // A fixed preferences name rather than one derived from this class, so any code using the
        // same name shares these shuffle and repeat settings.
        String audioService2Prefs = "com.dalvitix.dev3.englishaudiobible.AudioActivity";

        SharedPreferences prefs = this.getSharedPreferences(
                audioService2Prefs,
                Activity.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Retrieves the current song shuffle mode setting.
     *
     * @return The shuffle mode of the current shuffle setting.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode: PLAYLIST_MODE with SEQUENTIAL as default, and valueOf
        // throws for an unknown name.
        SharedPreferences prefs = this.getAudioPreferences();

        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);

        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }



    /**
     * Saves the current list position, player state and track to preferences.
     */
    private void savePlaylistState() {

        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, for example with an empty list
            // or a row taller than the view, becomes 0.
            int itemId = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemId == RecyclerView.NO_POSITION) {
                itemId = 0;
            }

            // getPreferences uses a file named after this activity class, separate from the one
            // getAudioPreferences opens.
            SharedPreferences pref = getPreferences(Activity.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemId);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the state is on disk before this method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts the refresh animation, or defers it until the menu item exists.
     */
    private void startRefreshAnimation()
    {
        // The deferred flag is replayed by onCreateOptionsMenu and carried across recreation by
        // onSaveInstanceState.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Clearing progressPending also cancels a start that was still waiting for the menu.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    // Receives playback events from the AudioService.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Each event updates the controls only while the service plays this activity's list.
         * STATE_CHANGED sets the buttons, blinking and progress for the new state and redraws the
         * rows; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the
         * title.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            // Respond only if our playlist is being played by the service.
            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(intentAction))
            {
                // STATE holds a PlaybackState name; valueOf throws for a missing or unknown one.
                String serviceState = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(serviceState);
                switch (state)
                {
                    // Stopped and Preparing reset the bar to 0:00 and stop the blinking; Playing
                    // resumes progress updates through updateServiceState; Paused shows play and
                    // starts the blinking.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // The title is cleared only when it shows something other than no_track,
                        // so an existing no_track text stays.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateServiceState posts progressUpdater, which reposts itself each
                        // second while the service keeps playing.
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Blink the time while paused.
                        if (timeBlinkTimer != null) {
                            timeBlinkTimer.start();
                        }
                        break;

                    // Preparing already shows pause, so the button matches the requested playback
                    // before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // The row list is redrawn after every state change so per-row indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The position is set directly as progress, on the scale of the bar's max taken
                // from getDuration; a missing extra reads as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
            {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes no_track; a real text arriving after playback
                // stopped blanks the title, unless the title already shows no_track, in which case
                // the new text is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {

                    // Clear the track title after playback stopped.
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // Nothing to do.
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(intentAction)) {
                // A missing error message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Receives results from the SetRingtoneService; no feedback is given.
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if (!"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /*
     * Audio cache service callback class.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache changes are not shown by this activity.
        }
    }

    /**
     * Syncs the music controls with the audio service state.
     */
    private void updateServiceState()
    {
        // The bar is looked up on each call since onStop clears the field; without a seek bar in
        // the layout nothing below runs, not even the title update.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // Live controls need the service to hold this activity's list; otherwise, or with no
            // service, the stopped state is shown.
            if (audioService != null && isPlayingOurPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's max becomes the track duration, so progress values set from
                    // getCurrentPosition land on the same scale.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view is not cached or the text is unset
                    // or no_track, so a custom text such as an error message stays.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from getCurrentPosition or getDuration shows 0:00 instead of a formatted
                    // time.
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Only a playing service starts the one-second progress updates.
                    if (audioService.isPlaying()) {
                        // Update the seek bar again in one second.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Seek when the user drags the seek bar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // A new listener is set on each sync. Only user drags seek, and only while the
                    // service plays this list, but the time text follows the drag either way.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // audioService is non-null in this branch, by its condition.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {

                // Our playlist is not active; show the stopped state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                // The stopped state overwrites any title, including a stored error message.
                setTrackTitle(getString(R.string.no_track));

                resetTimeBlink();

                // Rows are redrawn to match the stopped state.
                RecyclerView.Adapter adp = recyclerView.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows either the play or the pause button.
     *
     * @param isPlaying Whether the active track is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Exactly one of play and pause is visible. isPlaying is forced to false unless the
        // service plays this list, so playback of another list shows play here.
        isPlaying = isPlaying && isPlayingOurPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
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
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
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
     * Updates the total time TextView in the UI.
     *
     * @param totalTime Duration string to display.
     */
    private void setTotalTimeText(String totalTime)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Updates the current time TextView in the UI.
     *
     * @param currentTime Position string to display.
     */
    private void setCurrentTimeText(String currentTime)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Updates the seek bar every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Runs on the UI thread through seekBar.postDelayed. It reposts itself only while the
        // service is playing, and stops once the service or the seek bar is gone; a position of -1
        // is set as progress with 0:00 text.
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Stops the time blinking and makes the time visible.
     */
    private void resetTimeBlink()
    {
        // Needs both the timer and the cached time view; the view is made visible again so a
        // stopped blink cannot leave the time hidden.
        if (timeBlinkTimer != null) {
            if (currentTimeView != null) {
                timeBlinkTimer.stop();

                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Blink timer callback task.
     */
    private Runnable timeBlinkRunnable = new Runnable() {
        // Each tick flips timeBlinkState and the time view: a false state hides it and a true
        // state shows it, so the view alternates. Field initializers run top to bottom, so this
        // runnable already exists when timeBlinkTimer below is built from it; moving that field
        // above this one would hand BlinkTimer null.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkState = !timeBlinkState;
            }
        }
    };

    /**
     * Timer that blinks the current time while paused.
     */
    private BlinkTimer timeBlinkTimer = new BlinkTimer(timeBlinkRunnable);

    /**
     * Asks the manager service to read Audio113941_playlist.json within maxAge milliseconds; the
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {

        Intent intent = new Intent(
                "com.dalvitix.dev3.englishaudiobible.Audio113941.PlaylistManager.action.LOAD",
                null,
                this,
                Audio113941_PlaylistManager.class
        );

        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113941_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        this.startService(intent);
    }

    /**
     * The list goes to the manager through setCurrentPlaylist, not through the intent, so it is
     * set before startService; the file name matches the one load and expand use.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.dalvitix.dev3.englishaudiobible.Audio113941.PlaylistManager.action.SAVE",
                null,
                this,
                Audio113941_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113941_playlist.json");
        Audio113941_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // Without a bound cache service nothing starts; cacheConnection starts a scan once it
        // connects. A scan still running is cancelled before the new one starts.
        if (audioCacheService != null) {
            if (cacheRefreshTask != null) {
                cacheRefreshTask.cancel(true);
            }
            cacheRefreshTask = new CacheRefreshTask();
            // owner must be set before execute, because doInBackground and onPostExecute reach the
            // activity's fields through it.
            cacheRefreshTask.owner = this;
            cacheRefreshTask.execute();
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the files
     * on disk and with the playback state of the service.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio113941 owner;

        /**
         * Runs off the UI thread. For each track with a cache entry it brings the cached flag and
         * DOWNLOADED state in line with the file on disk; with a player service it also restarts
         * queued downloads, stops stale PLAYING or STREAMING states and marks the current track
         * with the service's state. Returns true when any entry changed, so onPostExecute redraws.
         */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            Playlist ownerPlaylist = owner.playlist;
            boolean needRefresh = false;

            if (ownerPlaylist != null && owner.audioCacheService != null) {

                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isOurPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When another list is playing, currentItem is the empty item and the
                    // !isOurPlaylist test below sets any PLAYING or STREAMING row to STOPPED.
                    AudioItem currentItem = isOurPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (owner.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A cached flag whose file is gone, or with caching turned off, is
                                // cleared; a DOWNLOADED entry becomes cached when its file exists,
                                // and otherwise drops back to NONE.
                                if (cacheItem.cached)
                                {
                                    // Clear the flag if the cached file is gone.
                                    if (!(cacheEnabled && owner.cacheFileExists(uri))) {
                                        owner.audioCacheService.setInCache(uri, false);
                                        needRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && owner.cacheFileExists(uri)) {
                                        owner.audioCacheService.setInCache(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, a QUEUED downloadable track that is not a
                                // live stream is sent to download again.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Restart queued downloads.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isOurPlaylist || !isCurrentItem)) {
                                    // The track is no longer playing.
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }

                            // The current track follows the service: STREAMING or PLAYING while
                            // playing, PAUSED when paused; when the service is neither, continue
                            // skips needRefresh for it.
                            if (isOurPlaylist && isCurrentItem) {
                                // Mark the current track with the service's playback state.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
                else {

                    // Without a player service only the file checks run, and stored playback
                    // states are left as they are.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (owner.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    // continue skips needRefresh for entries that already match
                                    // their file.
                                    if (cacheEnabled && owner.cacheFileExists(uri)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setInCache(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && owner.cacheFileExists(uri)) {
                                        owner.audioCacheService.setInCache(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            }

            return needRefresh;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread; the rows are redrawn only for an uncancelled scan that
            // changed something, and only while the list view exists.
            if (!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Builds the context menu for a playlist row.
     * @param menu the context menu being built.
     * @param rowId the playlist row.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int rowId) {

        // Items carry the action in the group id and the row in the item id, the pair
        // onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm and 4 share,
        // plus whatever addCacheMenuItems adds for the row's cache state. Nothing is added for an
        // index outside the list.
        if (playlist != null && playlist.isValidIndex(rowId)) {
            AudioItem item = playlist.getItem(rowId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                        rowId,
                        0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                // A null item still gets the generic header and the sound, cache and share items.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item also needs a phone radio, matching the check in
            // setAsRingtoneOrSound.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1,
                        rowId,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2,
                        rowId,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3,
                        rowId,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            // The last argument tells addCacheMenuItems whether this row is the service's current
            // track of this list.
            PlaylistAdapter.addCacheMenuItems(menu, rowId, item, audioCacheService, audioService, isPlayingOurPlaylist() && playlist.isCurrentIndex(rowId));

            if (shareEnabled) {
                menu.add(4,
                        rowId,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the playlist context menu items; the group id selects the action
     * and the item id is the track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row, put there by onCreateTrackContextMenu, and the group id picks
        // the action. Unknown groups go to the base class, and every handled group returns true,
        // even when its guards let nothing happen.
        int selectedTrack = item.getItemId();

        if (selectedTrack == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        switch (item.getGroupId()) {
            case 6:
                // Show the track info.
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(selectedTrack);
                    if (mediaItem != null) {
                        mediaItem.type.isLiveStream();
                        // pendingItem is set before showDialog because onPrepareDialog reads it to
                        // start the lookup.
                        pendingItem = mediaItem;
                        showDialog(3);
                    }
                }
                break;

            // Without write-settings access the user is sent to the settings screen first;
            // onActivityResult then moves on to the storage permission, which finally calls
            // setAsRingtoneOrSound.
            case 1:
                if (ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(REQUEST_SET_RINGTONE, selectedTrack);
                    } else {
                        requestStoragePermission(REQUEST_SET_RINGTONE, selectedTrack);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, selectedTrack);
                    } else {
                        requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, selectedTrack);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(REQUEST_SET_ALARM_SOUND, selectedTrack);
                    } else {
                        requestStoragePermission(REQUEST_SET_ALARM_SOUND, selectedTrack);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    if (playlist != null) {

                        AudioItem mediaItem = playlist.getItem(selectedTrack);
                        if (mediaItem != null) {

                            // The text is built from the row's own item, not from what the service
                            // plays.
                            String messageText = this.getNowPlayingText(mediaItem);

                            if (messageText.length() == 0) {
                                messageText = this.getString(
                                        R.string.listening_to,
                                        TrackLabels.getLabel(this, currentTrackIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageText);
                        }
                        else {
                            Toast.makeText(
                                            this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG
                                    )
                                    .show();
                        }
                    }
                    else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }

                    // intent stays null after either error toast, so startActivity runs only for a
                    // built share intent.
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;

            // Builds a PendingIntent that plays this row once its download finishes, carrying the
            // index, player type, playlist id, manager prefix, title and a second PendingIntent
            // that loads the saved playlist. The download goes through the bound cache service, or
            // through a DOWNLOAD start intent with the same autoplay intent when it is not bound.
            case 11:
                // Download the track and play it when the download completes.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedTrack);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // requestCode is drawn before the load intent's own call to
                        // RequestCodes.next, so the two PendingIntents get separate calls for
                        // their codes.
                        int requestCode = RequestCodes.next();

                        Playlist itemPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playTrackIntent = new Intent(
                                "com.dalvitix.dev3.englishaudiobible.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playTrackIntent.putExtra(
                                "com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
                                selectedTrack
                        );
                        playTrackIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                        if (itemPlaylist != null) {
                            playTrackIntent.putExtra(
                                    "com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID",
                                    itemPlaylist.id
                            );
                        }

                        playTrackIntent.putExtra(
                                "com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio113941_PlaylistManager.getActionPrefix()
                        );

                        if (title != null && !title.isEmpty()) {
                            playTrackIntent.putExtra(
                                    "com.dalvitix.dev3.englishaudiobible.extra.TITLE",
                                    title
                            );
                        }

                        // Lets the service load the playlist before playing the track.
                        Intent loadIntent = Audio113941_PlaylistManager.createLoadIntent(
                                this,
                                "Audio113941_playlist.json"
                        );
                        // FLAG_IMMUTABLE stops the holder from filling in or changing extras; from
                        // Android 12 on, a PendingIntent must state its mutability.
                        playTrackIntent.putExtra(
                                "com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE)
                        );

                        // Without FLAG_UPDATE_CURRENT, PendingIntent.getService returns an existing matching
                        // PendingIntent with its old extras. Matching compares action, component
                        // and request code but not extras, so each download takes a fresh code
                        // from RequestCodes.next(). Otherwise an earlier TRACK_INDEX could be
                        // played.
                        PendingIntent autoPlayIntent =
                                PendingIntent.getService(
                                        this,
                                        requestCode,
                                        playTrackIntent,
                                        PendingIntent.FLAG_IMMUTABLE
                                );

                        if (autoPlayIntent != null) {

                            // The bound service is called directly; otherwise a DOWNLOAD start
                            // intent carries the uri, AUTOPLAY and the same autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri,
                                        false, true, autoPlayIntent
                                );
                            }
                            else {
                                intent = new Intent(
                                        "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(intent);
                            }

                            getEventName();
                            getString(com.dalvitix.dev3.englishaudiobible.R.string.Audio113941_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio113941");

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Downloads without autoplay, through the bound service or a DOWNLOAD start intent
            // with AUTOPLAY false.
            case 12:
                // Download the track without playing it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedTrack);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            intent = new Intent(
                                    "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no start-intent fallback for it.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(selectedTrack);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the row through playTrack and log a Play event.
            case 14:
                playTrack(selectedTrack);
                getEventName();
                getString(com.dalvitix.dev3.englishaudiobible.R.string.Audio113941_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113941");
                break;

            case 15:
                playTrack(selectedTrack);
                getEventName();
                getString(com.dalvitix.dev3.englishaudiobible.R.string.Audio113941_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113941");
                break;

            // Pause and stop act only when this list is the service's list and the row is its
            // current track; otherwise the item does nothing but still counts as handled.
            case 16:
                // Pause the track if the service is playing it.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrack)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop the track if the service is playing it.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrack)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // For the service's current track of this list, the player seeks to 0 and the stored
            // progress is zeroed; for any other row only the stored progress is zeroed, which
            // needs the cache service. The rows redraw only if something was reset.
            case 18:
                // Restart the track from its beginning.
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrack)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(selectedTrack), 0);
                        }
                        reset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(selectedTrack), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes through the bound cache service, or through a DELETE start intent when it is
            // not bound.
            case 19:
                // Delete the cached file.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(selectedTrack);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", selectedItem.uri);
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

    /**
     * Requests WRITE_EXTERNAL_STORAGE before setting a track as a system sound.
     *
     * @param type The type of function being performed.
     *
     * @param track The track number for which the function will be performed.
     */
    private void requestStoragePermission(int type, int track)
    {
        // The request is stored first so the rationale dialog and onRequestPermissionsResult can
        // finish it; type also serves as the permission request code, 1 to 3.
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // shouldShowRequestPermissionRationale is true after an earlier denial without "don't
            // ask again", so the explanation comes first and the system prompt follows only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain the request before asking again.
                String message = getString(com.dalvitix.dev3.englishaudiobible.R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type is the request code, so
                                        // onRequestPermissionsResult can map it back to the sound
                                        // type.
                                        ActivityCompat.requestPermissions(Audio113941.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With the permission already granted the action runs at once and the stored request
            // is cleared.
            switch (type) {
                case REQUEST_SET_RINGTONE:
                    setAsRingtoneOrSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsRingtoneOrSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setAsRingtoneOrSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; back or a
     * touch outside goes to onCancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okCancelListener,
                                      DialogInterface.OnCancelListener onCancelListener) {

        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okCancelListener)
                .setNegativeButton(android.R.string.cancel, okCancelListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The request code is the stored type, so each case maps to its RingtoneManager type; an empty
     * grantResults, which the platform delivers when the request is interrupted, counts as denied.
     * The stored request is cleared afterwards in every case, including unknown codes passed to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                boolean granted =
                        grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted)
                {
                    setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_SET_NOTIFICATION_SOUND: {
                boolean granted =
                        grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (granted)
                {
                    setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_SET_ALARM_SOUND: {
                boolean granted =
                        grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (granted)
                {
                    setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults
                );
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the user to allow this app to modify system settings.
     *
     * @param type The type of function being performed.
     *
     * @param track The track number for which the function will be performed.
     */
    private void requestSettingsPermission(int type, int track)
    {
        // Stores the request, then explains the need to change system settings; OK opens the
        // system page, while Cancel, back or a touch outside drop the request.
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;

        String message = getString(com.dalvitix.dev3.englishaudiobible.R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // ACTION_MANAGE_WRITE_SETTINGS with a package URI opens this app's
                                // own page; the return lands in onActivityResult under
                                // REQUEST_OPEN_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                                startActivityForResult(intent,
                                        REQUEST_OPEN_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    // Writing system settings needs an explicit grant from Android 6.0 on.
    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Below Android 6.0, API 23, the manifest permission is enough, so the check stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Click handler for the music controls.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view)
    {
        // Dispatches on the clicked view's id. Play, pause and stop go to the service as start
        // intents; prev and next go to the service only while it plays this list and otherwise
        // move the list's marker; the indicators cycle the shuffle and repeat modes.
        if (view != null)
        {
            int i = view.getId();

            // Play hands this list to the service and sends the play action for the list's current
            // index, or 0 when there is no list; without a service object nothing happens.
            if (i == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                    this.startService(serviceIntent);

                    getEventName();
                    getString(com.dalvitix.dev3.englishaudiobible.R.string.Audio113941_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio113941");
                }
            }
            else if (i == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    this.startService(serviceIntent);
                }
            }
            else if (i == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    this.startService(serviceIntent);
                }
            }
            else if (i == R.id.prev)
            {
                // While the service plays this list the step is sent to the service; otherwise
                // only this list's current marker moves and the rows redraw, without any playback.
                if (isPlayingOurPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    this.startService(serviceIntent);
                }
                else if (playlist != null) {
                    // Move the current track marker in the list only.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
            else if (i == R.id.next)
            {
                if (isPlayingOurPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    this.startService(serviceIntent);
                }
                else if (playlist != null) {
                    // Move the current track marker in the list only.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
            else if (i == R.id.indicator_shuffle)
            {
                // SEQUENTIAL toggles to SHUFFLE and any other mode back to SEQUENTIAL, each with a
                // toast.
                Playlist.ShuffleMode mode = this.getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (i == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
                // toast.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Checks whether a cache file name refers to an existing file.
    private boolean cacheFileExists(String fileName) {
        // A null or empty name, or no bound cache service, counts as missing; otherwise getPath
        // maps the name to the file that is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With a service list in place: when it does not match this activity's playlist field and
        // is not isSameAs the new list, the service keeps its own list and nothing is handed over.
        // Otherwise the playback state is copied, and in the non-matching case the current index
        // is carried over too, before the new list goes to the service with startPosition 0. A
        // service without a list simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept when it still points at the service's
                    // current item; otherwise the new list is searched for that item, by indexOf
                    // and then by uri. For example, an item found at position 2 makes 2 the new
                    // list's current index, while -1 leaves the new list's index unchanged.
                    int current = servicePlaylist.getCurrentIndex();
                    if (current == -1 || !AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            current = newPlaylist.indexOf(currentItem);
                            if (current == -1) {
                                current = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only with a service, a list, and isSameAs holding between them; it does not check
     * whether the service is actually playing.
     */
    private boolean isPlayingOurPlaylist() {
        boolean isOurPlaylist = false;
        if (audioService != null && playlist != null) {
            isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
        }
        return isOurPlaylist;
    }

}
