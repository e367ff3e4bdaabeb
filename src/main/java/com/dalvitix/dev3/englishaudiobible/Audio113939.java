/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls, and plays it through a bound AudioService while a started and bound
 * AudioCacheService tracks downloads. The playlist is either built at once from resource arrays or
 * loaded, expanded and saved by the Audio113939_PlaylistManager service, which reports back
 * through local broadcasts. onStart binds both services and registers the receivers, and onStop
 * undoes each step, so the handlers and service fields are live only between those calls. Shuffle
 * and repeat modes persist in a named preferences file, and per-track context menu actions show
 * track info, share text, set sounds or manage cached files.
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
 * The implemented interfaces let PlaylistAdapter and ContextMenuHelper hand row taps and row menu
 * creation back to this activity, which is passed to the adapter as its listeners in
 * updateTrackList; the control buttons share the single onClick handler.
 */
public class Audio113939 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener,
        ContextMenuHelper.ContextItemCallback {

    /**
     * Looked up in onCreate without a null check, so the content layout must contain the recycler
     * view; later methods reach the adapter through it.
     */
    protected RecyclerView recyclerView;
    /**
     * Vertical list manager whose first fully visible position is saved by saveListState and
     * restored by updateTrackList.
     */
    protected LinearLayoutManager layoutManager;
    /*
     * Member variables
     */
    int currentTrackIndex = -1;
    /**
     * Context-menu group waiting for a permission (1 ringtone, 2 notification sound, 3 alarm
     * sound), also used as the permission request code; -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the track the pending permission request is for; it is set and cleared
     * together with pendingPermissionRequest.
     */
    private int pendingPermissionTrack = -1;
    /**
     * The playlist shown in the list; after the player binds it may become the very object the
     * service plays, so index and mode changes made here are then seen by the service too.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Toast toast = null;
    /**
     * Starting value only; applyToolbarColors replaces it with the theme text color or the title
     * color passed to applyColors, and it tints the main controls and the active shuffle and
     * repeat states.
     */
    private int accentColor = -536870913;
    /**
     * Dimmer variant of accentColor derived by ThemeUtils.getInactiveColor, used for the shuffle
     * and repeat indicators when their mode is off.
     */
    private int tintColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested marks a bind in
     * flight; onStop unbinds when either is set and clears both, so a bind is never issued twice
     * between onStart and onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These three flags gate the ringtone, notification and alarm context items both when the menu
     * is built and when an item is handled; with the values shown those items are left out.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled gates the per-track share item; shareMenuEnabled decides whether the options
     * menu keeps its share action.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flip-flop read by titleBlinker; it toggles the elapsed-time view, not the title view.
     */
    private boolean titleBlinkVisible = false;
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle; saved across recreation and compared with the no-track
     * string to decide whether the title may be overwritten.
     */
    private String statusText;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private TrackInfoLoader cacheConfigurationManager;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created with the activity, so runnables posted from fetch callbacks run on the thread that
     * built the activity, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at creation.
     */
    private int lastRotation = -1;
    /**
     * Null until onCreateOptionsMenu finds the refresh item; while null, startRefreshSpinner only
     * records the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true when the playlist is expandable, and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * True while the track info dialog is meant to be on screen; cleared by its OK button or
     * cancel, and saved so a recreated activity does not reload the playlist under it.
     */
    boolean showingTrackInfo;
    private static boolean isFirstRun = true;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text shown by the info dialog; they are written just before
     * showDialog(2) and survive recreation through the saved state bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog is up; cleared as soon as a
     * result or error arrives, and saved so a recreated activity knows a fetch was in flight.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Fetch running for the info dialog; cancelled from the progress dialog's cancel listener and
     * in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Address that isNewMetadataUrl treats as known bad; volatile because it is read where fetch
     * callbacks may run on another thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes through the playlist manager (load, expand, save) rather than
     * straight from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are available; cleared after
     * it has been acted on.
     */
    private boolean autoPlayFirst;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
     * to -1 once consumed.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Set when the activity is being recreated for a configuration change and reset in onPause.
     */
    private boolean retainingConfig;

    final static private AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isHelperEnabled() {
        // The helper decides from this activity and the given string whether the base class helper
        // runs.
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Class names of the app's screens, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio113939_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // Called by the base class to inflate audio_main, which must contain the views looked up
        // in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean isRootActivity() {
        // Marks this screen as not the root of the app's navigation for the base class.
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs the base class setup first, which is expected to have called setContentLayout
        // before the views below are looked up.
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio113939_activity_title);

        // Music controls

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // their visibility; the other controls only need the click listener.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize tells the recycler that adapter changes never alter its own size, so it
        // can skip relayout on item updates.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Retain State
        boolean trackInfoPending;
        // A visible info dialog or a saved in-flight fetch marks track info as pending, which
        // later makes the playlist load use a max age of 0 instead of a day.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Keys read here must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Puts the last status text back on the title so it does not flash empty before the
            // service reports.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Intent extras
        Intent intent = getIntent();
        // Reads the requested auto-play index; it is acted on in updateTrackList or
        // onServiceConnected, whichever finds both playlist and service present.
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // Initialize stuff
        if (!Audio113939_PlaylistManager.isLoading(this)) {
            // An expandable playlist is requested from the manager with a max age of 86400000 ms
            // (24 hours); with track info showing or pending, 0 is passed instead.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio113939_track_types, R.array.Audio113939_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the track arrays, using
                // the same path and id as expandPlaylist, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio113939/playlist_254216_214224_113939";
                expander = expander.addTracks(this, R.array.Audio113939_track_files, R.array.Audio113939_track_titles, R.array.Audio113939_track_descriptions, R.array.Audio113939_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                updateTrackList();
            }

        } else {
            // On a fresh start the expandability is recomputed; on a restore the saved
            // PlaylistIsExpandable and NeedRefreshAction values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio113939_track_types, R.array.Audio113939_track_files);
            }

            // Shows the refresh spinner if the manager is mid-expansion; the request is deferred
            // if the menu is not created yet.
            if (Audio113939_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentLayout);

        {
            // Records the current rotation once at creation; the block scope keeps display local.
            final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                lastRotation = display.getRotation();
            }
        }

        // -1 means the toolbar theme supplies the color.
        applyToolbarColors(-1);
    }

    // A title color of -1 means the color is taken from the toolbar theme.
    private void applyToolbarColors(int titleColor) {
        // accentColor is taken from the toolbar theme text color when titleColor is -1, else from
        // titleColor; if the theme attribute resolves to 0 the previous accentColor stays.
        if (titleColor == -1) {
            // Use the theme color
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                Context theme = ThemeUtils.getThemedContext(this, themeRes);
                accentColor = ThemeUtils.getTextColor(theme);
            }
        } else {
            accentColor = titleColor;
        }

        // tintColor falls back to accentColor when no toolbar theme is found, so off and on
        // indicator states then look the same.
        tintColor = accentColor;

        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            Context theme = ThemeUtils.getThemedContext(this, themeRes);
            tintColor = ThemeUtils.getInactiveColor(theme, accentColor);
        }

        // The play, pause, previous and next icons and the title and time texts take accentColor;
        // the shuffle and repeat icons take tintColor until their update methods change it.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected final void applyColors(int primaryColor, int titleColor) {
        // A primaryColor of -1 leaves the controls background as it was; any other value is stored
        // and painted on the music_controls layout.
        if (primaryColor != -1) {
            // The music controls take the primary color as background
            controlsBackgroundColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        // Title color handling is shared with onCreate's -1 call.
        applyToolbarColors(titleColor);
    }



    /*
     * This section deals with android life cycle stuff. All broadcast receivers
     * should be registered/unregistered here. Everything is paired pretty
     * closely to show they match up together.
     */

    private static String eventName() {
        // Returns the lower-cased word "audio" followed by "_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Starts and binds the audio service. Also registers all broadcast
    // receivers.
    @Override
    protected void onStart() {
        // Each onStart re-binds and re-registers what the previous onStop released.
        super.onStart();

        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        // Playback mode is re-read from preferences on each start.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding alone creates the service if needed; it keeps running after unbind only once a
        // play intent has started it through startService.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startPlayerIntent = new Intent(
                    "com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
            startPlayerIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(startPlayerIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls them, so a start-stop pair never leaves a receiver registered twice.
        if (audioServiceReceiver == null) {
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Listens for the manager's outcomes for loading, saving, expanding and errors;
            // PlaylistManagerReceiver dispatches on the action.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio113939.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113939.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113939.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the player connection completes on a first start, so it usually shows the
        // idle state until onServiceConnected calls it again.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        // When coming back from stopped, an expandable playlist is refreshed according to the
        // manager's status: EXPANDED triggers a fresh expansion, SAVED a reload with the 24-hour
        // max age, any other status nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStat = Audio113939_PlaylistManager.getStatus(this);
            if (playlistStat == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStat == PlaylistStatus.SAVED) {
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
        // Saves the scroll position and playback state every time the screen leaves the
        // foreground.
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    @Override
    public final void refreshAds() {
        // Reloads the content ad after the base class refresh.
        super.refreshAds();

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentLayout);
    }

    // Clears the receivers here and releases any resources the player may be
    // holding.
    @Override
    protected void onStop() {

        // Releases in roughly reverse order of onStart: cache binding, a final save, the cache
        // scan, the player binding, the receivers, then cached views and the spinner.
        super.onStop();

        // The cache service was bound in every onStart, so it is unbound unconditionally; it keeps
        // running because onStart also started it.
        unbindService(cacheConnection);
        cacheBound = false;
        // An expandable playlist is saved unless the manager is already saving, so two saves are
        // not queued.
        if (playlistExpandable && !Audio113939_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The scan reads activity fields from a background thread, so it is cancelled before those
        // fields go stale.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these cached views makes updatePlayerUi and playTrack look them up again, and
        // makes progressUpdater stop rescheduling.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // The fetch task is cancelled and the pending item dropped so no result tries to show a
        // dialog on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        // Stops the blink timer so it no longer toggles views of this instance.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the current recreation is a configuration change before the base class builds
        // its retained object.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        // Everything saved here is read back in onCreate under the same keys.
        super.onSaveInstanceState(outstate);

        if (pendingTrackInfoItem != null) {
            outstate.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outstate.putString("LastBad7Html", lastBadHtml);
        outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The info dialog's scroll position is captured only while the dialog is shown, so
        // onPrepareDialog can scroll back to it after recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outstate.putString("TrackInfoTitle", trackInfoTitle);
        outstate.putString("TrackInfoAlbum", trackInfoAlbum);
        outstate.putString("TrackInfoArtist", trackInfoArtist);
        outstate.putString("TrackInfoYear", trackInfoYear);
        outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outstate.putString("TrackInfoDescription", trackInfoDescription);

        outstate.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outstate.putBoolean("NeedRefreshAction", needRefreshAction);
        outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Saved so the title can be restored before the service reports again.
        outstate.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outstate) {
        // Restoration is done in onCreate; nothing is read here.
        super.onRestoreInstanceState(outstate);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds an empty playlist carrying path, modes and id, hands it to the manager as its current
     * playlist, then starts the manager's EXPAND action with the track resource arrays; the result
     * arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // Update the playlist
        Intent expandListIntent = new Intent(
                "com.dalvitix.dev3.englishaudiobible.Audio113939.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio113939_PlaylistManager.class);

        // build the playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio113939/playlist_254216_214224_113939";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.id = this.getClass().getName();

        Playlist playlist = expander.build();

        // The manager fills this object, so it must be set before the service starts.
        Audio113939_PlaylistManager.setCurrentPlaylist(playlist);

        expandListIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113939_track_files);
        expandListIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113939_track_titles);
        expandListIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113939_track_descriptions);
        expandListIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113939_track_types);
        expandListIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113939_playlist.json");
        // The manager is asked to write Audio113939_playlist.json after expanding, which is why
        // the expanded handler does not call savePlaylist.
        expandListIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandListIntent);
        // PLAYLIST_EXPANDED or an ERROROUS status of ERROR_EXPANDING later stops the spinner.
        startRefreshSpinner();
    }

    // Sets up the list of tracks and starts any pending auto play.
    private void updateTrackList() {

        // Called from broadcast handlers as well as onCreate, so it tolerates a missing recycler.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist so the scroll state is
        // kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio113939));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Refreshes per-row cache states for the new playlist; it does nothing until the cache
        // service is bound.
        startPlaylistCacheTask();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the first row saved by saveListState, 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto play only interrupts playback when the service is stopped, or is paused on some
        // other playlist. The requested index is consumed even when it is not played. If the
        // playlist or the service is missing, the pending request is kept for onServiceConnected.
        if (playlist != null && audioService != null) {
            // Example: with autoPlayTrackIndex 3 and the service paused on this same playlist,
            // nothing is played but the index still becomes -1, so a later call cannot start it.
            if (autoPlayTrackIndex >= 0) {
                boolean shownPlaylistIsExecuting = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !shownPlaylistIsExecuting)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayFirst) {
                boolean shownPlaylistIsExecuting = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !shownPlaylistIsExecuting)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request the method returns before clearing autoPlayFirst.
                return;
            }
            autoPlayFirst = false;
        }
    }

    @Override
    public final void onTrackClicked(int track) {

        // Negative indexes from the adapter are ignored.
        if (track < 0) {
            return;
        }

        playTrack(track);

        eventName();
        getString(R.string.Audio113939_activity_title);
        // Counts a user-started play for analytics.
        Analytics.trackEvent("Audio", "Play", "Audio113939");

    }

    /**
     * Moves the playlist cursor first, then resolves the item through the adapter; if there is no
     * adapter or item it returns with the cursor already moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null ? adapter.getItem(index) : null);

        if (track == null) {
            return;
        }

        if (audioService != null) {
            // The service is given the shown playlist and told to start at position 0 without auto
            // resume before the play intent is sent.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
            // startService keeps the service alive on its own after unbind, unlike the auto-create
            // bind from onStart.
            startService(playIntent);

            // Clearing the cached title view makes updatePlayerUi rewrite the title from the
            // service's now-playing text.
            trackTitleView = null;
            // When not yet bound, a bind is requested and onServiceConnected refreshes the UI;
            // when bound, the UI is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * A named preferences file, unlike the activity-private getPreferences used for list state; it
     * holds the REPEAT_MODE and PLAYLIST_MODE entries read by loadRepeatMode and loadShuffleMode.
     */
    private SharedPreferences getPlayerPreferences() {
        String prefsKey = "com.dalvitix.dev3.englishaudiobible.AudioActivity";
        return getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the shown playlist, repaints the indicator, persists the
     * name with a synchronous commit, then shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The shown playlist is reshuffled every time SHUFFLE is chosen, even if it was already
     * shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist gets the same mode. It is shuffled on its own only when it does
        // not have the shown playlist's order, or when there is no shown playlist.
        Playlist execPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (execPlaylist != null) {
            execPlaylist.shuffleMode = shuffleMode;
            if (execPlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = (playlist != null
                        ? !execPlaylist.hasSameOrder(playlist) : true);
                if (needShuffle) {
                    execPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the persisted name with OFF as default; valueOf throws IllegalArgumentException for a
     * name that is not a RepeatMode. The playlist, service and OFF fallbacks are used only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPreferences();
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
     * Same lookup as loadRepeatMode with SEQUENTIAL as the default and the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPreferences();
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
     * Stores the top fully visible row plus the playlist's playback state and current index in the
     * activity's private preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Get index of topmost item (close enough)
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) is returned when no row is fully visible, for example with an empty
            // list, and is stored as 0 instead.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu items are inflated each time, then share and refresh are kept or removed by their
        // flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add or remove the Share option
        if (shareMenuEnabled) {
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

        // Add or remove the Refresh option
        refreshMenuItem = null;
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts a spinner that was requested before the menu existed.
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base class helper, whose result becomes this method's
        // return value.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle submenu entry matching the persisted mode; anything other than
        // SEQUENTIAL counts as on.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                int modeId = (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem modeMenuItem = modeMenu.findItem(modeId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                // Maps the persisted repeat mode onto its submenu entry, with OFF as the default
                // id.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeMenuItem = modeMenu.findItem(modeId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true means fully handled here; false passes the item on to the base class, which the
        // shuffle items also get after being applied.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat changes are refused when there is no playlist, and the item goes to the
                // base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            case R.id.goto_current_track:
                // Only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Share text is built from the service's now-playing text plus a remote item's
            // address, else from the playlist's current item, else from the label for
            // currentTrackIndex.
            case R.id.share:
                // Get some text to share
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder no-track text is not shared. Example: now-playing text T
                    // with a remote item at address U gives the listening_to text for T, a space,
                    // then U.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getListeningToText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    // If no track got shared, use the last displayed track
                    int trackIndex = currentTrackIndex;
                    shareText = getString(R.string.listening_to,
                            TrackLabels.getLabel(this, trackIndex)
                    );
                }

                // Plain-text ACTION_SEND; the platform lets the user pick the app that receives
                // it.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;

            case R.id.stop:
                // Sends the stop action to the service rather than calling it, so the service
                // handles it in its own command path.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.refresh:
                // Saves the scroll position before the list is replaced by the expansion result.
                saveListState();
                expandPlaylist();

                eventName();
                getString(R.string.Audio113939_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio113939");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;

            default:
                result = false;
        }
        // Only unhandled items reach the base class.
        return (result ? result : super.onOptionsItemSelected(item));
    }

    /**
     * True only when the service's playlist is the same list as the one shown; isSameAs is the
     * playlist's own comparison, not reference equality.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /*
     * This method sets up the context menu for the media controls.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int which) {

        // The menu is built only for valid rows of a loaded playlist.
        if (playlist == null || !playlist.isValidIndex(which)) {
            return;
        }

        AudioItem track = playlist.getItem(which);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            // Each item's group id encodes the action and its item id the row index: 6 info, 1
            // ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected decodes them.
            menu.add(6, which, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone needs a phone radio; devices with PHONE_TYPE_NONE do not get the item.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, which, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, which, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, which, 0, R.string.audio_context_menu_alarm_sound);
        }
        // The last argument tells addCacheMenuItems whether this row is the one the service is
        // playing from this playlist.
        PlaylistAdapter.addCacheMenuItems(menu, which, track, cacheService, audioService, isPlayingPlaylist() && playlist.isCurrentIndex(which));
        if (shareEnabled) {
            menu.add(4, which, 0, R.string.audio_context_menu_share);
        }
    }

    /*
     * This handles context menu option selections. The track index is saved
     * as the menu item id and the action as the group id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Item ids carry the row index; -1 marks items that do not belong to this menu and are
        // left to the base class.
        int which = item.getItemId();
        if (which == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        Intent intent = null;
        switch (groupId) {
            case 1:
                if (!ringtoneEnabled) {
                    break;
                }
                // Write-settings permission is obtained first, then storage permission; both paths
                // end in setAsSound for the saved group and row.
                if (canWriteSettings()) {
                    ensureStoragePermission(1, which);
                } else {
                    ensureWriteSettingsPermission(1, which);
                }
                break;

            case 2:
                if (!notificationEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    ensureStoragePermission(2, which);
                } else {
                    ensureWriteSettingsPermission(2, which);
                }
                break;

            case 3:
                if (!alarmEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    ensureStoragePermission(3, which);
                } else {
                    ensureWriteSettingsPermission(3, which);
                }
                break;

            case 4:
                if (!shareEnabled) {
                    break;
                }

                // Shares a single row, falling back to the label of currentTrackIndex when the
                // built text is empty.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(which);
                    if (track != null) {
                        String text = getListeningToText(track);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                    TrackLabels.getLabel(this, currentTrackIndex)
                            );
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
                break;

            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(which);
                    if (track != null) {
                        // Showing dialog 3 makes onPrepareDialog start the fetch for
                        // pendingTrackInfoItem.
                        track.type.isLiveStream();
                        // Show the progress dialog.  When data is fetched, the
                        // dialog will be removed and pendingTrackInfoItem will
                        // be cleared.
                        pendingTrackInfoItem = track;
                        showDialog(3);
                    }
                }
                break;

            // Downloads the row and plays it when done; only downloadable, non-live items qualify.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(which);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Two separate request codes keep the play and load PendingIntents from
                        // being merged with other pending intents of the same service.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String savedTitle = track.title;

                        // Intent to start playback
                        Intent playIntent = new Intent(
                                "com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", which);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra(
                                    "com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra(
                                "com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio113939_PlaylistManager.getActionPrefix());
                        if (savedTitle != null && !savedTitle.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", savedTitle);
                        }
                        // A nested PendingIntent lets the receiver reload
                        // Audio113939_playlist.json through the manager before playing.
                        Intent loadIntent = Audio113939_PlaylistManager.createLoadIntent(this, "Audio113939_playlist.json");
                        playIntent.putExtra(
                                "com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent playPI = PendingIntent.getService(this, requestCode,
                                playIntent, PendingIntent.FLAG_IMMUTABLE);

                        if (playPI != null) {
                            // When bound the cache service is called directly; otherwise the same
                            // request goes out as a DOWNLOAD intent with the auto-play extras.
                            if (cacheService != null) {
                                // Download the one item
                                cacheService.startDownload(track.uri, false, true, playPI);

                            } else {
                                // Download the one item
                                Intent cacheIntent = new Intent(
                                        "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", playPI);
                                startService(cacheIntent);
                            }

                            eventName();
                            getString(R.string.Audio113939_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio113939");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, with the same eligibility rule as group 11 and the same direct-call
            // or intent choice.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(which);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            // Download the one item
                            cacheService.download(track.uri, false);

                        } else {
                            // Download the one item
                            Intent cacheIntent = new Intent(
                                    "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one the item is silently handled.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(which);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;

            // Groups 14 and 15 both just play the row.
            case 14:
                playTrack(which);
                eventName();
                getString(R.string.Audio113939_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113939");
                break;

            case 15:
                playTrack(which);
                eventName();
                getString(R.string.Audio113939_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113939");
                break;

            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case 16:
                if (audioService != null && (playlist != null && playlist.isSameAs(audioService.getPlaylist()))) {
                    if (playlist.isCurrentIndex(which)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                if (audioService != null && (playlist != null && playlist.isSameAs(audioService.getPlaylist()))) {
                    if (playlist.isCurrentIndex(which)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // Rewinds a row: the playing row is seeked to 0 and its cached progress reset; any
            // other row only has its cached progress reset, which needs the cache service. The
            // list is redrawn only if something changed.
            case 18:
                if (audioService != null && (playlist != null)) {
                    boolean playlistIsExecuting = playlist.isSameAs(audioService.getPlaylist());
                    boolean notifyList = false;
                    if (playlistIsExecuting && playlist.isCurrentIndex(which)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(which), 0);
                        }
                        notifyList = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(which), 0);
                        notifyList = true;
                    }
                    if (notifyList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(which);
                    if (track != null) {
                        if (cacheService != null) {
                            // Delete the cached file
                            cacheService.deleteCachedFile(track.uri);

                        } else {
                            // Delete the cached file
                            Intent cacheIntent = new Intent(
                                    "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", track.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group, including ones skipped by their flag, consumes the event.
        return true;
    }

    /**
     * Records group and row, then either asks for WRITE_EXTERNAL_STORAGE (using the group as
     * request code) or, when already granted, sets the sound at once and clears the pending
     * fields.
     */
    private void ensureStoragePermission(final int which, int track) {
        pendingPermissionRequest = which;
        pendingPermissionTrack = track;
        boolean needStoragePermission = (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
        if (needStoragePermission) {
            // When the platform says a rationale is due, the explanation dialog is shown first and
            // the request is sent only from its OK button.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This which is the dialog button; the outer group is read back from
                        // pendingPermissionRequest.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio113939.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, back or any other button drops the pending request.
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showPermissionRationale(message, clickListener, cancelListener);

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, which);
            }

        } else {
            // Groups 1, 2 and 3 map to the ringtone, notification and alarm sound types.
            switch (which) {
                case 1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }


    /**
     * Both buttons share one listener, which tells them apart by the button code it receives.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Request codes 1 to 3 are the context-menu groups; an empty result array, as for an
     * interrupted request, counts as denied. The pending fields are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // permission denied
                } else {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // permission denied
                } else {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // permission denied
                } else {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this app with request
     * code 50; the pending fields stay set until onActivityResult checks the permission again.
     */
    private void ensureWriteSettingsPermission(final int which, int track) {
        pendingPermissionRequest = which;
        pendingPermissionTrack = track;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        };
        showPermissionRationale(message, clickListener, cancelListener);
    }

    /**
     * Before API 23 there is no runtime write-settings check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Called by fetch listeners that may not run on the main thread; it clears the fetch state at
     * once and posts the dialog work to the handler.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Null or the shared empty metadata object, compared by identity, gives a
                    // dialog with just the track title and no stream section.
                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";

                    } else {
                        // Example: track title A and song title B give A, two line separators,
                        // then B; an empty song title leaves just A.
                        String EOL = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + EOL + EOL + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // Builds the stream section: online or offline status, then listener
                        // counts and bitrate, one per line.
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + EOL +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + EOL +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + EOL +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + EOL +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // Logs whether the address differs from lastBadHtml.
                    boolean validMetadata = isNewMetadataUrl(track.uri);
                    if (validMetadata) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for a null address or one equal to lastBadHtml; any other address counts as new.
     */
    private boolean isNewMetadataUrl(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the fetch progress dialog; each is created
     * once and refilled by onPrepareDialog on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogType) {
        Dialog dialog = null;
        switch (dialogType) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dismiss paths clear showingTrackInfo so a recreated
                                // activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = dialogBuilder.create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and drops dialog 3 so the
                // next showDialog(3) builds and prepares it afresh.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogType);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogType, final Dialog dialog) {
        super.onPrepareDialog(dialogType, dialog);
        if (dialogType == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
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

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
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

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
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

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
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

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the new text has been laid out;
                        // otherwise the saved offset would be clamped to the old height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }

        } else if (dialogType == 3) {
            // Preparing dialog 3 starts the fetch for the pending item; a null item posts the
            // failure task instead.
            final AudioItem track = pendingTrackInfoItem;
            if (track != null) {
                // Live streams fetch stream metadata only from an address not marked bad;
                // otherwise the dialog opens with the empty metadata.
                if (track.type.isLiveStream()) {
                    // Only get the metadata if it is from a new 7.html url
                    boolean validMetadata = isNewMetadataUrl(track.uri);
                    if (validMetadata) {
                        pendingTrackInfoItem = track;
                        TrackInfoLoader.ResultListener listener = new Audio113939TrackDownloadListener(this, track);
                        MetadataFetchTask task =
                                new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});

                    } else {
                        // We have no valid metadata.
                        showTrackInfo(track, ShoutcastMetadata.empty());
                    }

                } else {
                    // Fetch the album metadata
                    pendingTrackInfoItem = track;
                    // Other items read their tags: bundled assets through a file descriptor,
                    // anything else through its address.
                    AudioItemAlbumListener listener = new AudioItemAlbumListener(this, track);
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        // The asset path is the item address, prefixed with the playlist folder
                        // and a slash when one is set: folder f and address t.mp3 give f/t.mp3.
                        StringBuilder sb = new StringBuilder();
                        sb.append(track.uri);

                        String folder = (playlist != null ? playlist.folder : null);
                        if (folder != null && !"".equals(folder)) {
                            sb.insert(0, "/");
                            sb.insert(0, folder);
                        }
                        try {
                            AssetFileDescriptor afd = getAssets().openFd(sb.toString());
                            task.execute(new AssetFileDescriptor[]{afd});

                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // Just say that no data was found
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoTitle = track.title;
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;
                                        trackInfoShoutcast = "";
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }
            } else {
                // Reached with no pending item; the failure task is posted and an analytics event
                // is logged.
                if (handler != null) {
                    handler.post(new Audio113939TrackInfoFailedTask(this));
                }

                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by ensureWriteSettingsPermission; the result code is not
        // used, the permission itself is checked again.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Continues to the storage step only if a request is still pending.
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    ensureStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }

            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Treats the device as a phone unless the telephony manager reports PHONE_TYPE_NONE; a missing
     * manager counts as a phone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager telman = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telman != null && telman.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Checks in order: external storage mounted, a valid row, not a live stream, and telephony for
     * ringtones; only then starts SetRingtoneService with the item, folder and sound type.
     */
    private void setAsSound(int index, final int type) {
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        }

        if (!mExternalStorageAvailable) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem selectedTrack = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
            if (selectedTrack != null) {
                if (selectedTrack.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", selectedTrack);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three sound types are valid; any other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Example: title T, album A, no artist, year Y gives T (A, Y); a remote item also gets a space
     * and its address; with no title the address alone is used. The result is always wrapped in
     * the listening_to text.
     */
    private String getListeningToText(AudioItem currentTrack) {
        String trackTitle = "";
        if (currentTrack != null) {
            String title = currentTrack.title;
            if (title != null && title.length() > 0) {
                StringBuilder builder = new StringBuilder();
                builder.append(title);
                String album = currentTrack.album;
                String artist = currentTrack.artist;
                String year = currentTrack.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    builder.append(" (");
                    if (hasAlbum) {
                        builder.append(album);
                        if (hasArtist) {
                            builder.append(", ").append(artist);
                        }
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        builder.append(artist);
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        builder.append(year);
                    }
                    builder.append(")");
                }
                title = builder.toString();

                if (currentTrack.isRemote()) {
                    trackTitle = (title.length() > 0 ? title + " " : title) + currentTrack.uri;
                } else {
                    trackTitle = title;
                }

            } else {
                String url = currentTrack.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = currentTrack.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /*
     * These are the button click handlers
     */

    @Override
    public void onClick(View view) {
        // Dispatches on the view id; each control was given this listener in onCreate.
        if (view != null) {
            int id = view.getId();

            if (id == R.id.indicator_shuffle) {
                // Toggles shuffle from the persisted mode, not the playlist's, and toasts the new
                // state.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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

            } else if (id == R.id.play) {
                // Play hands the shown playlist to the service and plays its current index, or 0
                // when there is no playlist; unlike playTrack it leaves auto resume as it was.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    eventName();
                    getString(R.string.Audio113939_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio113939");
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this list; otherwise only the
                // playlist cursor moves and the rows are redrawn.
                if (isPlayingPlaylist()) {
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

            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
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
            }
        }
    }

    /**
     * Expands the refresh item's action view; if the menu is not built yet, the request is kept in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if present and always drops a deferred request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // Refreshes the seek bar, times, title and play/pause buttons from the service state.
    private void updatePlayerUi() {
        // The seek bar is looked up again on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is live only when the service plays the shown playlist; in every other case
            // the controls drop to the idle state with no track.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view was dropped, no
                    // status is known, or it still shows the no-track text.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // A position or duration of -1 is shown as 0:00.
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
                        // Starts the one-second progress loop, which keeps rescheduling itself
                        // while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this playlist is the one playing;
                        // the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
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
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved json if it is no older than maxAgeMillis; the answer is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113939.PlaylistManager.action.LOAD",
                null, this, Audio113939_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio113939_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113939.PlaylistManager.action.SAVE",
                null, this, Audio113939_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio113939_playlist.json");
        // The manager saves whatever is set as its current playlist, so it must be set before the
        // service starts.
        Audio113939_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible: pause only while the service is playing this
        // playlist.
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE keeps the current drawable and uses accentColor; every other mode shows the
            // shuffle icon in tintColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // ONE_TRACK switches to the repeat-one icon; ALL_TRACKS uses the plain icon in
            // accentColor, which is the filter left by the second setColorFilter call; OFF uses
            // tintColor.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators() {
        // Repaints both indicators from the persisted modes.
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    // Points the service at the loaded playlist, keeping the current track if it is the same list.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Without a service or loaded playlist nothing happens. If the service has a playlist that
        // neither matches the shown one nor is the loaded one, the method returns and the service
        // keeps its own.
        if (audioService != null && loadedPlaylist != null) {
            Playlist execList = audioService.getPlaylist();
            if (execList != null) {
                Playlist.prepare();
                if (!execList.matches(playlist)) {
                    if (!execList.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item there is the service's
                    // current item; otherwise that item is searched in the loaded list, first as
                    // an item, then by address. Example: the playing item sat at 4 and is now at
                    // 2, so the loaded list gets index 2.
                    int execTrack = execList.getCurrentIndex();
                    if (execTrack == -1 || !AudioItem.areSame(execList.getItem(execTrack), audioService.getCurrentItem())) {
                        // Find the player's current item by item, then by url
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            execTrack = loadedPlaylist.indexOf(item);
                            if (execTrack == -1) {
                                execTrack = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            execTrack = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(execTrack)) {
                        loadedPlaylist.setCurrentIndex(execTrack);
                    }
                }
                // The loaded list inherits the service's playback state before replacing the
                // service's playlist.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * These static methods return fixed values; isCachePlaybackEnabled returning false makes
     * onServiceConnected turn auto resume off.
     */
    private static boolean shouldRefreshPlayerUi() {
        return true;
    }

    private static boolean shouldTraceSeekBar() {
        return false;
    }

    private static boolean shouldTraceNowPlaying() {
        return true;
    }

    private static boolean isCachePlaybackEnabled() {
        return false;
    }

    /**
     * Reuses one Toast so quick mode changes replace the text instead of queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Time views are found lazily and cached; a missing view is silently skipped.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found.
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
     * Stops the blinking and leaves the time visible; nothing happens until the time view has been
     * cached.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Receives tag results for bundled and remote items and shows them in the info dialog for the
     * given track.
     */
    final class AudioItemAlbumListener implements MetadataCallback {

        final private Audio113939 activity;
        final private AudioItem track;

        AudioItemAlbumListener(Audio113939 activity, AudioItem track) {
            this.activity = activity;
            this.track = track;
        }

        @Override
        public final void onMetadata(TrackMetadata tags) {
            // Null tags are treated like a failed read.
            if (tags == null) { onError(); return; }
            show(tags.title, tags.album, tags.artist, tags.year);
        }

        public final void onError() {
            // On failure the null title makes the dialog fall back to the track's own title, with
            // empty album, artist and year sections hidden.
            show(null, "", "", "");
        }

        private void show(final String title, final String album, final String artist, final String year) {
            // Clearing the fetch state before posting keeps the progress dialog's cancel listener
            // from cancelling a finished task.
            activity.trackInfoTask = null;
            activity.pendingTrackInfoItem = null;
            if (activity.handler != null) {
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.removeDialog(3);
                        activity.trackInfoTitle = (title != null && title.length() > 0 ? title : track.title);
                        activity.trackInfoAlbum = album;
                        activity.trackInfoArtist = artist;
                        activity.trackInfoYear = year;
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = track.description;
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;
                        activity.showDialog(2);
                    }
                });
            }
        }
    }


    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        if (cacheService != null) {
            // Any running scan is cancelled first so only one scan updates the rows.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The activity must be set before execute, since doInBackground reads it.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Background pass that reconciles each row's cache entry with the cache settings and the
     * player state; it returns whether any row changed so the main thread redraws once.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio113939 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean notifyAdapter = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // Cache settings are read once per scan.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The service's current item counts only when it plays this playlist;
                    // otherwise AudioItem.empty() is the value rows are compared with.
                    boolean playlistIsExecuting = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playlistIsExecuting
                            ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int size = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentTrack = (item.isSameAs(currentItem));
                            boolean cached = (activity.cacheService.hasEntry(url));
                            if (cached) {
                                CacheItem citem = activity.cacheService.getItem(url);
                                if (citem.cached) {
                                    // A cached entry stays cached only if caching is on and its
                                    // file name is non-empty and its file exists; otherwise it is
                                    // marked not in cache.
                                    boolean pinned = keepCached &&
                                            (activity.cacheService != null) &&
                                            (citem.fileName != null) && (citem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getPath(url))).exists();
                                    if (!pinned) {
                                        activity.cacheService.setInCache(url, false);
                                        notifyAdapter = true;
                                    }
                                } else if (citem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean pinned = keepCached &&
                                            (activity.cacheService != null) &&
                                            (citem.fileName != null) && (citem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getPath(url))).exists();
                                    if (pinned) {
                                        activity.cacheService.setInCache(url, true);
                                    } else {
                                        activity.cacheService.setState(
                                                url, CacheItem.CacheState.NONE);
                                    }
                                    notifyAdapter = true;
                                }
                                CacheItem.CacheState cacheState = citem.state;
                                // Queued rows are downloaded when auto-download is on; PLAYING or
                                // STREAMING left on a row that is not the current track of the
                                // playing list becomes STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!currentTrack || !playlistIsExecuting) {
                                        activity.cacheService.setState(
                                                url, CacheItem.CacheState.STOPPED);
                                        notifyAdapter = true;
                                    }
                                }
                            }
                            // The current row of the playing list mirrors the player: STREAMING or
                            // PLAYING while it plays, PAUSED while paused.
                            if (currentTrack && playlistIsExecuting) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(
                                                url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(
                                                url, CacheItem.CacheState.PLAYING);
                                    }
                                    notifyAdapter = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(
                                            url, CacheItem.CacheState.PAUSED);
                                    notifyAdapter = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cache file rules are applied; play states are
                    // left untouched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean cached = (activity.cacheService.hasEntry(url));
                            if (cached) {
                                CacheItem citem = activity.cacheService.getItem(url);
                                if (citem.cached) {
                                    boolean keepIt = keepCached &&
                                            (activity.cacheService != null) &&
                                            (citem.fileName != null) && (citem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getPath(url))).exists();
                                    if (!keepIt) {
                                        activity.cacheService.setInCache(url, false);
                                        notifyAdapter = true;
                                    }
                                } else if (citem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean pinned = keepCached &&
                                            (activity.cacheService != null) &&
                                            (citem.fileName != null) && (citem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getPath(url))).exists();
                                    if (pinned) {
                                        activity.cacheService.setInCache(url, true);
                                    } else {
                                        activity.cacheService.setState(
                                                url, CacheItem.CacheState.NONE);
                                    }
                                    notifyAdapter = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed because the raw AsyncTask passes results as Object.
            return new Boolean(notifyAdapter);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled scan does not redraw.
            boolean update = (Boolean) result;
            if (!isCancelled() && update) {
                // Update the list
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Each tick flips the elapsed-time view between visible and invisible; it starts when playback
     * is paused and stops through resetTitleBlink or onDestroy.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Once bound, the UI is refreshed, the pause blink started if needed, then the playlists are
     * reconciled and any pending auto-play is run.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder mbinder = (ServiceBinder) binder;
            audioService = (AudioService) mbinder.serviceRef.get();
            serviceBound = true;

            updatePlayerUi();
            shouldTraceSeekBar();

            // Paused playback of this playlist makes the time blink.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist execList = audioService.getPlaylist();
                // When the service plays the same list, its object replaces the shown one so both
                // share one playlist; when the service has none or an empty one, it gets the shown
                // playlist.
                if (execList != null && execList.size() != 0) {
                    if (playlist.isSameAs(execList)) {
                        playlist = execList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(isCachePlaybackEnabled());
                        isCachePlaybackEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(execList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(isCachePlaybackEnabled());
                }
                isCachePlaybackEnabled();

                // An explicit index plays only if the service is stopped or paused on another
                // list; autoPlayFirst plays track 0 without that check.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Indicators are repainted from the persisted modes.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared here.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Once bound, the shared cache file is selected, this screen's cache file merged in,
            // and a scan started.
            ServiceBinder mbinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) mbinder.serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.loadForMerge("Audio113939_cache.dat");
            startPlaylistCacheTask();
            isCachePlaybackEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the bound flag and the configuration manager reference.
            cacheBound = false;
            cacheConfigurationManager = null;
            isCachePlaybackEnabled();
        }
    };

    /**
     * Updates the bar and elapsed time once a second; it stops rescheduling when playback stops or
     * when the seek bar field has been cleared by onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }
                shouldTraceSeekBar();
            }
        }
    };

    /**
     * Both outcome broadcasts are received and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do when the ringtone was set

            } else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the shown one, a
     * missing saved copy triggers an expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.Audio113939.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the loaded playlist to the service when it is not
                // executing a different playlist.
                boolean autoPlay = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    autoPlay = false;
                }
                // Persisted modes override whatever the loaded copy carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio113939_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: the service is synced before updateTrackList can auto-play,
                    // and the playlist is saved back after the modes are applied.
                    syncServicePlaylist(playlist);

                    updateTrackList();
                    updateModeIndicators();

                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    shouldRefreshPlayerUi();
                    updatePlayerUi();
                    shouldTraceSeekBar();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                    isCachePlaybackEnabled();
                }
                return;
            }

            // No usable saved copy, so the playlist is rebuilt from resources.
            if ("com.dalvitix.dev3.englishaudiobible.Audio113939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.Audio113939.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without saving since the expansion saves itself; the
                // spinner stops even if no playlist came back.
                boolean autoPlay = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    autoPlay = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist expandedPlaylist = Audio113939_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateTrackList();
                    updateModeIndicators();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCachePlaybackEnabled();
                }

                stopRefreshSpinner();
                return;
            }

            // Saving needs no UI change.
            if ("com.dalvitix.dev3.englishaudiobible.Audio113939.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.Audio113939.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, else valueOf throws; only
                // ERROR_EXPANDING changes the UI, by stopping the spinner.
                String status = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStat = PlaylistStatus.valueOf(status);
                    switch (playlistStat)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Only calls isCachePlaybackEnabled on each broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachePlaybackEnabled();
        }
    }

    /**
     * Ignores every service broadcast unless the service is playing the shown playlist, so another
     * screen's playback does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name a PlaybackState constant; valueOf throws on anything
                // else, including null.
                String state = intent.getStringExtra(
                        "com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra(
                        "com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState groundState = AudioService.PlaybackState.valueOf(state);
                switch (groundState) {
                    case Stopped:
                        // Stopped resets the bar and time, shows play, stops the blink, and blanks
                        // the title unless it already shows the no-track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows pause at once, before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Playing rebuilds the whole control area, which also restarts the progress
                    // loop.
                    case Playing:
                        shouldRefreshPlayerUi();
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                }

                // Rows are redrawn after every state change so the row states follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra reads as 0; nothing is shown until the seek bar has
                // been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                shouldTraceSeekBar();
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldTraceNowPlaying();
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text; while stopped, a title that is not already
                // no-track is blanked instead of replaced.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
                return;
            }

            // Track changes need no handling here.
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title area.
                String error = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
                return;
            }
        }
    }
}
