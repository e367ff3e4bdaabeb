/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService. It mirrors their state in a control bar of buttons,
 * seek bar, time labels and shuffle and repeat indicators. The playlist is built at once from
 * resource arrays or, when expandable, is loaded, expanded and saved as a JSON file by
 * Audio113947_PlaylistManager, which answers through local broadcasts. onStart binds both services
 * and registers the receivers and onStop undoes this, so service fields can be null when any
 * method runs. A per-track context menu leads to ringtone setting behind permission checks,
 * sharing, track info and cache actions.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.Manifest;
import android.app.AlarmManager;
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
 * Acts as its own click, track-click, track-menu and context-menu listener, so PlaylistAdapter and
 * ContextMenuHelper call straight back into the methods below. Shared state such as playlist,
 * audioService and audioCacheService is read by all of these callbacks, and also by CacheSyncTask
 * from its background thread.
 */
public class Audio113947 extends AndromoActivity
                    implements View.OnClickListener,
                            PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener,
                            ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback
{
    private static boolean firstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isHelperEnabled asks it
     * with the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    
    /**
     * Set once in onCreate; receivers registered through it get only broadcasts sent within this
     * app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Non-null only between onStart, which registers it when the field is null, and onStop, which
     * unregisters it and sets it back to null; the two receiver fields below follow the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Filled in by cacheConnection once the bind from onStart completes and not cleared by onStop.
     * Until then it is null, and the download, delete and download-and-play menu actions fall back
     * to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * At most one scan runs at a time: startPlaylistCacheTask cancels the previous task before
     * starting another, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Starts at -1 and is read here only as the index passed to TrackLabels.getLabel when a share
     * text comes out empty.
     */
    int currentTrackIndex = -1;
    
    /**
     * Together with pendingTrackIndex, remembers which sound to set while a permission dialog, a
     * permission request or the system write-settings screen is open: 1 ringtone, 2 notification,
     * 3 alarm, matching the context-menu groups and the permission request codes. -1 means nothing
     * is pending; the dialogs, onRequestPermissionsResult and onActivityResult reset both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set by playerConnection when the bind completes and cleared only in onDestroy, so after
     * onStop it still refers to the last bound service.
     */
    private AudioService audioService;
    /**
     * Created on first use by showToast and reused, with only its text changed, for every later
     * message.
     */
    private Toast toast = null;

    /**
     * Cached lookup of the title view. onStop and playTrack set it to null so the next
     * setTrackTitleText looks it up again, and updatePlayerUi treats null as a reason to refresh
     * the title from the service.
     */
    private TextView trackTitleView;
    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, restored by a posted scrollTo in onPrepareDialog and
     * reset to 0 whenever loadTrackInfo fills in new info.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are set by loadTrackInfo, saved and restored through the
     * instance-state bundle, and shown by onPrepareDialog, which hides any section whose string is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3. It is saved as a parcelable, and
     * a non-null value on restore makes onCreate treat track info as showing.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed; loadTrackInfo drops the reference when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from loadTrackInfo until the user closes dialog 2 with OK or by cancelling;
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Volatile, so a value written on another thread is seen by the UI thread. isNewInvalidUrl
     * compares each URI with it, and it is saved under the key "LastBad7Html".
     */
    volatile String lastInvalidUrl;
    /**
     * Last text given to setTrackTitleText, kept even when the view is absent so that it can be
     * saved, restored and compared with the no_track string.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Both colours start at the same value and are replaced by applyThemeColors; primaryColor
     * tints the active controls and secondaryColor the inactive shuffle and repeat indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Each flag gates both adding its entry in onCreateTrackContextMenu and acting on it in
     * onContextItemSelected; the three sound flags start false and sharing starts true.
     */
    private boolean ringtoneAllowed;
    private boolean notificationSoundAllowed;
    private boolean alarmSoundAllowed;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the action bar or
     * removed.
     */
    private boolean shareMenuEnabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Replaced whenever the playlist manager reports a loaded or expanded list, and may become the
     * very object the service holds once playerConnection adopts the service's copy.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand; it
     * switches onCreate, onRestart and onStop onto the manager-based load and save path.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next point that has both a playlist and a bound service plays track 0 and
     * clears it; onCreate starts it false.
     */
    private boolean autoPlayPending;

    private boolean configChangeRetained;
    /**
     * Found in onCreateOptionsMenu only when needRefreshAction holds, otherwise null;
     * showRefreshLoading and hideRefreshLoading expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed, so
     * onCreateOptionsMenu can carry it out; it is saved across instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; set from playlistExpandable and saved
     * across instance state.
     */
    private boolean needRefreshAction;

    private TrackInfoLoader trackInfoCacheTask;

    /**
     * Phase of the blinking current-time label: each tick shows the label if this is true, hides
     * it otherwise, then flips it, so the first tick after construction hides the label.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Blinks the current-time label while playback is paused; started on a Paused state and
     * stopped by stopTimeBlink or onDestroy.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null)
            {
                if (timeBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Created with the looper of the thread that constructs the activity, so runnables posted to
     * it from fetch callbacks run on that thread, where dialogs and views are touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate, or -1 when no display was available.
     */
    private int displayRotation = -1;
    private int controlsBackgroundColor;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when there is none. It is
     * consumed once, by refreshPlaylistView or playerConnection, whichever first has both a
     * playlist and a bound service.
     */
    private int autoPlayTrackIndex = -1;

    @Override
    protected final boolean isRootActivity()
    {
        return false;
    }

    @Override
    protected final boolean isHelperEnabled()
    {
        // Delegates to the shared static helper with the key "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio113947_activity_title);
    }

    /**
     * Empty override without a super call, so the base class behaviour does not run when the user
     * leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * serviceBinding is set before bindService so onStart does not bind a second time while a
     * connection is pending. serviceBound turns true in onServiceConnected, and onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio113947_activity_title);

        // Inflates the control bar into the stub; setInflatedId(View.NO_ID) lets the inflated root
        // keep the id it has in its own layout.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }

        // Buttons are looked up only if not yet cached; a button absent from the layout stays null
        // and gets no listener, and updatePlayPauseButtons tries the lookup again later.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        //Previous/Next buttons

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        boolean showingInfo = false;
        // The layout must contain this view, since the next call uses it without a null check;
        // setHasFixedSize(true) tells RecyclerView that item changes do not alter its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null)
        {
            // Restores what onSaveInstanceState stored under the same keys. showingInfo also turns
            // true when a track-info fetch was pending, which makes the playlist load below use a
            // maximum age of 0.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastInvalidUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                showingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored title straight into the view, which also records it again in
            // statusText.
            if (statusText != null)
                setTrackTitleText(statusText);
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means the launching intent did not ask to play a track.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);

        }
        autoPlayPending = false;

        // When the manager is already loading, no new request is sent here; the else branch only
        // restores the refresh-action state.
        if (!Audio113947_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio113947_track_types, R.array.Audio113947_track_files);
            // Expandable lists come from the manager. The load request passes a maximum age of
            // AlarmManager.INTERVAL_DAY, 86,400,000 ms, when no track info was showing, and 0
            // otherwise; the result arrives later through PlaylistManagerReceiver.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !showingInfo ? AlarmManager.INTERVAL_DAY : 0L);
            }
            else
            {
                // A list that needs no expanding is built here straight from the four resource
                // arrays, with shuffle and repeat modes read from preferences and the class name
                // as its id, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio113947/playlist_254216_214224_113947";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio113947_track_files,
                        R.array.Audio113947_track_titles,
                        R.array.Audio113947_track_descriptions,
                        R.array.Audio113947_track_types);
                tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            /*
                Check to see if we're reloading and this is a new instance. If so, figure expandable value from
                original run. This is used to update the refresh button in the action bar.
             */
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio113947_track_types, R.array.Audio113947_track_files);

            /*
                If the playlist is already being expanded, show progress indicator as appropriate.
             */
            if (Audio113947_PlaylistManager.isExpanding(this))
                showRefreshLoading();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC); //This should enable music volume keys

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is read once here; a null display leaves it at -1.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors to take the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    //Theme color tweaks
    private void applyThemeColors(int primaryColor) {
        // -1 means read the text colour of the toolbar theme; any other value is used as is.
        // Because -1 is also the int of opaque white 0xFFFFFFFF, that colour always takes the
        // theme path. With no toolbar theme the primary colour keeps its earlier value, at first
        // the field's initial value.
        if (primaryColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
            this.primaryColor = primaryColor;
        // The inactive colour starts equal to the primary one and is replaced by the theme's
        // inactive variant of it when a toolbar theme exists.
        secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }

        // Play, pause, previous and next icons and the title and time texts get primaryColor,
        // while the shuffle and repeat indicators get secondaryColor; each view absent from the
        // layout is skipped.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(this.primaryColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(this.primaryColor);

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(this.primaryColor);
    }

    @Override
    protected final void applyColors(int backgroundColor, int primaryColor) {
        // A background of -1 leaves the control bar unchanged; the primary colour is passed on
        // unchanged, so -1 there also means take it from the theme.
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.controlsBackgroundColor);
        }

        applyThemeColors(primaryColor);
    }

    /**
     * Always yields "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds only when neither bound nor a bind is pending; the START intent carries
        // PLAYER_TYPE 0, and the connection completes asynchronously in playerConnection.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);

        // The receiver fields are null here after onStop, so each start registers each receiver
        // once; every filter lists exactly the actions that its receiver's onReceive tests.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio113947.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113947.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113947.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113947.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
        }

        // On a first start audioService is still null, so this shows the idle state until
        // onServiceConnected calls it again.
        updatePlayerUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Coming back from stopped, ads are refreshed and an expandable playlist is brought up to
        // date: if the manager last finished expanding it is expanded again, if it last saved it
        // is loaded with the one-day maximum age, and any other status sends nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio113947_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(AlarmManager.INTERVAL_DAY);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores the list scroll position and, when a playlist exists, its playback state and
        // current index each time the screen is paused.
        savePlayerState();
        configChangeRetained = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves the expandable playlist unless the manager is still saving or expanding it.
        if (playlistExpandable)
        {
            if (!Audio113947_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // Stops the background cache scan, which reads this activity's fields.
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds when a bind has completed or is still pending, then clears both flags so the
        // next onStart binds again.
        if (this.serviceBound || this.serviceBinding)
        {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // onStart binds the cache service every time, so it is unbound here unconditionally; its
        // started state is not touched.
        this.unbindService(this.cacheConnection);
        this.cacheServiceBound = false;

        if (this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Forgets these cached views so they are looked up again after the next start; a null
        // seekBar also ends the progressUpdater loop, which checks it.
        trackTitleView = null;
        seekBar = null;

        hideRefreshLoading();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running track-info fetch and drops the pending item and service reference
        // before the base class tears the activity down.
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        if (this.timeBlinker != null)
        {
            this.timeBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared in onPause.
        this.configChangeRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The keys written here are the ones onCreate reads back.
        if (this.pendingItem != null)
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        outState.putString("LastBad7Html", this.lastInvalidUrl);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing and its view exists;
        // otherwise the last stored offset is saved.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                int scrollY = scrollView.getScrollY();
                this.trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager service to expand the playlist. A playlist holding the path, load
     * mode, stored shuffle and repeat modes and id is put in the manager's static slot, the intent
     * names the four resource arrays and the JSON file, and the manager is told to save after
     * expanding. PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING, later hides the
     * progress shown here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113947.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio113947_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio113947/playlist_254216_214224_113947";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio113947_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113947_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113947_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113947_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113947_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113947_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",  true);
        startService(intent);
        showRefreshLoading();
    }

    /**
     * Shows the current playlist: the first call installs a PlaylistAdapter with this activity as
     * its three listeners, and later calls only swap the playlist in. It then restarts the cache
     * scan, scrolls to the position saved under "listIndex" by savePlayerState, and, if the
     * service is bound, carries out a pending auto-play; without a bound service the auto-play
     * waits for playerConnection.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio113947));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        startPlaylistCacheTask();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisiblePosition);
        }

        if (playlist != null && audioService != null)
        {
            // An index from the launching intent takes precedence over autoPlayPending and is
            // consumed whether or not it played.
            if (autoPlayTrackIndex >= 0)
            {
                boolean playingDifferentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||. The track plays when the service is stopped, or when it
                // is paused on a different playlist. A service paused on this same playlist is
                // left alone.
                if (audioService.isStopped() || audioService.isPaused() && playingDifferentPlaylist)
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean playingDifferentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && playingDifferentPlaylist)
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Negative indexes are ignored; otherwise the track plays and an analytics event is logged.
     */
    @Override
    public final void onTrackClicked(int index)
    {
        if (index < 0)
            return;
        playTrack(index);
        eventName();
        getString(R.string.Audio113947_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio113947");
    }

    /**
     * Marks the index as current, then hands the playlist to the service with start position 0 and
     * auto-resume off, and sends a play command carrying TRACK_INDEX through startService. If
     * audioService is null or the adapter has no item at that index, only the playlist's current
     * index changes.
     */
    private void playTrack(int index)
    {
        if ( playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem item = null;
        // recyclerView is used here without a null check, so it must exist.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            item = adapter.getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist( playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
            startService(intent);
            /*
                Set trackTitleView to null to ensure it's reset below
             */
            trackTitleView = null;
            // When serviceBound is false, for example after onStop, the same intent is used to
            // bind again and onServiceConnected refreshes the UI; otherwise the UI is refreshed at
            // once.
            if (!serviceBound)
            {
                serviceBinding = true;
                this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    /**
     * Completes a bind started in onStart or playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceRef; the null checks below allow for
            // get() returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A service paused on this playlist restarts the blinking time label, matching the
            // Paused handling in AudioServiceReceiver.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null)
                        timeBlinker.start();
                }
            }

            // Reconciles the two playlists: a service with no tracks receives ours; one holding
            // the same list is adopted, so activity, adapter and service share one object and its
            // current index; a service on another list is left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // As in refreshPlaylistView, the requested track plays only when the service is
                // stopped or paused on another playlist. The index is consumed afterwards.
                if (autoPlayTrackIndex >= 0)
                {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Unlike the index case, a pending auto-play of track 0 runs here whatever
                    // state the service is in.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators show the modes stored in preferences.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Named preferences file for the shuffle and repeat modes, separate from the activity's own
     * getPreferences file that holds the list position and playback state.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, stores the
     * mode name under "REPEAT_MODE" with a synchronous commit, and shows the message only if one
     * is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatButton(repeatMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Turning shuffle on reshuffles the local playlist. The service's playlist is reshuffled too
     * only when its order differs from the local one, so a list that already has the new order is
     * not shuffled twice; with no local playlist the service list is shuffled whenever shuffle is
     * chosen. The mode name is stored under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleButton(shuffleMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The stored name wins, defaulting to OFF. valueOf either returns a constant or throws
     * IllegalArgumentException for an unknown stored name, so the playlist, service and OFF
     * fallbacks run only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, using "PLAYLIST_MODE" and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Records the first completely visible row, with NO_POSITION stored as 0, which
     * refreshPlaylistView scrolls back to; when a playlist exists its playback state name and
     * current index are stored too. Nothing is written before layoutManager exists.
     */
    private void savePlayerState(){
        if (layoutManager != null)
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is pinned to the action bar with a share icon when enabled and removed
     * otherwise. The refresh item is kept only when needRefreshAction holds, and a progress
     * request made before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        }
        else
            menu.removeItem(R.id.share);
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshLoading();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The inflater and menu go to the base class's createOptionsMenu, whose result is
        // returned.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching each stored mode: SEQUENTIAL checks shuffle off and
        // any other value checks shuffle on; ONE_TRACK and ALL_TRACKS check their own repeat
        // entries and anything else checks repeat off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checked != null)
                    checked.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checked = subMenu.findItem(menuId);
                if (checked != null)
                    checked.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.share:
                // The share text comes from the service's now-playing title, unless it is empty or
                // the no_track string, formatted with listening_to, plus the URI of a remote
                // current item. With no service track it is the playlist's current item through
                // describeItem, and if still empty the label of currentTrackIndex is used.
                String sharingText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track)))
                    {
                        sharingText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (sharingText.length() > 0)
                            sharingText = sharingText + " ";
                        sharingText = sharingText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1){
                    sharingText = describeItem(playlist.getCurrentItem());
                }

                if (sharingText.length() == 0) {
                    sharingText = getString(R.string.listening_to,
                            TrackLabels.getLabel(this, currentTrackIndex));
                }

                Intent mediaShareIntent = new Intent(Intent.ACTION_SEND);
                mediaShareIntent.setType("text/plain");
                mediaShareIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
                startActivity(mediaShareIntent);
                handled = true;
                break;

            // Refresh saves the list position first, then asks the manager for a fresh expansion.
            case R.id.refresh:
                savePlayerState();

                expandPlaylist();

                eventName();
                getString(R.string.Audio113947_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio113947");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                handled = true;
                break;

            // This entry only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle entries leave handled false, so the base class also receives the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat entries act only when a playlist exists; otherwise handled stays false and
            // the base class gets the item.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask()
    {
        if (audioCacheService != null)
        {
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference from its
            // background thread.
            cacheSyncTask.audioActivity = this;
            cacheSyncTask.execute();
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // False when either the service or the local playlist is null; otherwise whether the
        // service holds the same list.
        return audioService != null && playlist != null ?
                playlist.isSameAs(audioService.getPlaylist()) : false;
    }

    /**
     * Builds the long-press menu for one row: each entry's group id names the action and its item
     * id carries the track index, which onContextItemSelected decodes. Group 6 is track info, 1 to
     * 3 are the three sounds and 4 is share; onContextItemSelected also handles groups 11 to 19,
     * which this method does not add itself. An invalid index gets no entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Setting a ringtone also needs a device with telephony; notification and alarm sounds
            // do not.
            if (ringtoneAllowed && isPhoneCapable())
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);

            if (notificationSoundAllowed)
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);

            if (alarmSoundAllowed)
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            // The last argument tells the adapter whether this row is the track the service is
            // currently on.
            PlaylistAdapter.addCacheMenuItems(menu, index, item, audioCacheService, audioService, isPlayingThisPlaylist() && playlist.isCurrentIndex(index));

            if (shareAllowed)
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set when the menu was built; -1 is left to the base
        // class.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        switch(item.getGroupId())
        {
            // Ringtone
            case 1:
                // Each sound entry first needs permission to write system settings, asked through
                // the system screen when absent, and then storage permission; both helpers keep
                // the group number and row as the pending request.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        requestStoragePermissionThenSet(1,index);
                    else
                        requestWriteSettingsPermission(1,index);
                }
                break;

            // Notification sound
            case 2:
                if (notificationSoundAllowed)
                {
                    if (canWriteSettings())
                        requestStoragePermissionThenSet(2,index);
                    else
                        requestWriteSettingsPermission(2,index);
                }
                break;

            // Alarm sound
            case 3:
                if (alarmSoundAllowed)
                {
                    if (canWriteSettings())
                        requestStoragePermissionThenSet(3,index);
                    else
                        requestWriteSettingsPermission(3,index);
                }
                break;

            // Share
            case 4:
                if (shareAllowed)
                {
                    // Shares describeItem's text for the chosen row, falling back to the label of
                    // currentTrackIndex when it is empty; an absent item or playlist shows a
                    // message instead.
                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String sharingText = describeItem(audioItem);
                            if (sharingText.length() == 0) {
                                sharingText = getString(R.string.listening_to,
                                        TrackLabels.getLabel(this, currentTrackIndex));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;

            // Track info
            case 6:
            {
                // Only records the item; showing dialog 3 makes onPrepareDialog start the actual
                // fetch.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        this.pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Play
            case 14:
            {
                // Groups 14 and 15 both play the chosen row and log the same analytics event.
                playTrack(index);

                eventName();
                getString(R.string.Audio113947_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113947");
                break;
            }

            // Play
            case 15:
            {
                playTrack(index);

                eventName();
                getString(R.string.Audio113947_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113947");
                break;
            }

            // Pause
            case 16:
            {
                // Pause and stop act only when the service is on this list and the row is its
                // current track; other rows are ignored without a message.
                if (audioService != null)
                {
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                }
                break;
            }

            // Stop
            case 17:
            {
                if (audioService != null)
                {
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                }
                break;
            }

            // Replay from the start
            case 18:
            {
                // For the current track of this list the service seeks to 0 and the cached
                // progress is reset; for any other row only the cached progress is reset, which
                // needs the bound cache service. The list redraws only when something was reset.
                if (audioService != null && playlist != null)
                {
                    boolean seekAlreadyDone = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        seekAlreadyDone = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        seekAlreadyDone = true;
                    }
                    if (seekAlreadyDone)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Download to cache
            case 12:
            {
                // Queues a download without autoplay for downloadable, non-live items, through the
                // bound cache service or, when it is not bound, a DOWNLOAD intent.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri, false);
                        else
                        {
                            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancel download
            case 13:
            {
                // Cancelling needs a bound cache service. Unlike download and delete, it has no
                // intent fallback.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }

            // Delete cached file
            case 19:
            {
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when it is not bound.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        else
                        {
                            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Download and then play
            case 11:
            {
                // Download then play: builds a PendingIntent that starts AudioService with PLAY
                // for this row, carrying player type 0, the playlist id, the manager's action
                // prefix, the title when present, and a nested PendingIntent that loads the saved
                // playlist JSON. It goes to the cache service with the download request. Each
                // PendingIntent gets its own request code from RequestCodes.next, so they do not
                // replace one another, and FLAG_IMMUTABLE keeps their contents from being changed
                // when sent.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        int requestCode = RequestCodes.next();

                        Playlist playlistToPlay = playlist;

                        String trackTitle = audioItem.title;

                        Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                        if (playlistToPlay != null)
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlistToPlay.id);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio113947_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", trackTitle);

                        Intent loadIntent = Audio113947_PlaylistManager.createLoadIntent(this, "Audio113947_playlist.json");

                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                        if (autoplayIntent != null)
                        {
                            if (audioCacheService != null)
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            else
                            {
                                Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            eventName();
                            getString(R.string.Audio113947_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio113947");
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true; unknown groups went to the base class above.
        return true;
    }

    /**
     * Sets the chosen sound once storage write permission is held. The group number doubles as the
     * permission request code, so onRequestPermissionsResult can tell which sound was requested,
     * while pendingTrackIndex keeps the row. With permission already granted the sound is set at
     * once and the pending values are cleared.
     */
    private void requestStoragePermissionThenSet(int ringtoneTypeArg, int trackIndex)
    {
        pendingPermissionRequest = ringtoneTypeArg;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // BUTTON1 is OK
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio113947.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    // BUTTON2 is cancel
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = - 1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneTypeArg);
            }

        }
        else
        {
            switch (ringtoneTypeArg)
            {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant; dismissing
     * the dialog any other way goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelled)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelled)
                .create().show();
    }

    /**
     * Request codes 1 to 3 are the sound groups from requestStoragePermissionThenSet, and only the
     * first grant result decides; an empty result array sets nothing. The pending values are
     * cleared afterwards in every case, including unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need, then on OK opens the system screen that lets this package write settings,
     * with request code 50 so onActivityResult can resume the chain; Cancel or dismissal clears
     * the pending request.
     */
    private void requestWriteSettingsPermission(final int ringtoneTypeArg, final int trackIndex)
    {
        pendingPermissionRequest = ringtoneTypeArg;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                                startActivityForResult(intent, 50);
                                break;

                            //Cancel Button
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = - 1;

                    }
                });
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime check, so this reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Permission check.
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Handles a fetch result: clears the task and pending item immediately, then on the handler's
     * thread closes the progress dialog, fills the track-info fields and opens dialog 2.
     */
    void loadTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
    {
        this.trackInfoTask = null;
        this.pendingItem = null;

        if (this.handler != null)
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // Null, or the very object returned by ShoutcastMetadata.empty(), gives just
                    // the item title and no server section. Otherwise a non-empty song title is
                    // appended after two line separators; for example item "Station" and song
                    // "Hymn" give "Station", a blank line, then "Hymn".
                    if (metadata == null || metadata == ShoutcastMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // The server section has five lines: online or offline by whether status
                        // is non-zero, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackInfoShoutcast =
                                getString(metadata.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                        newLine +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                        newLine +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                        newLine +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                        newLine +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on what isNewInvalidUrl says about the item's
                    // URI.
                    String label = null;
                    if (isNewInvalidUrl(item.uri))
                        label = "Valid 7.html";
                    else
                        label = "Invalid 7.html";
                    Analytics.trackEvent("Audio", "Show Track Info", label);
                }
            });
    }

    /**
     * True for a non-null URI that differs from lastInvalidUrl; while lastInvalidUrl is null every
     * non-null URI counts.
     */
    private boolean isNewInvalidUrl(String uri) {
        return uri != null && !uri.equals(this.lastInvalidUrl);
    }

    /**
     * Creates the two managed dialogs: 2 shows track info in an inflated view and 3 is an
     * indeterminate progress dialog during a fetch; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch(id)
        {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);

                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                // OK and cancel both mark the info as no longer showing, so onSaveInstanceState
                // stores false and onPrepareDialog stops filling the view.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling during a fetch stops the task, forgets the item and removes the
                // dialog so the next showDialog(3) builds a fresh one; with no task running,
                // cancelling does nothing more.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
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

    /**
     * Managed dialogs pass through here each time they are shown, so dialog 2 is refilled from the
     * fields and dialog 3 starts a fresh fetch on every show.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Nothing is filled unless info is marked as showing and the view has been inflated.
            if (!this.showingTrackInfo ||
                this.trackInfoView == null)
                return;
            TextView title = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (title != null)
            {
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                    title.setText(this.trackInfoTitle);
                else
                    title.setText(getString(R.string.track_has_no_title));
            }

            // Each section's heading, divider and text are shown together when its string is
            // non-empty and hidden together otherwise; the same pattern repeats for album, year,
            // server status and description.
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artist != null) {
                    artist.setText(this.trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artist != null)
                    artist.setVisibility(View.GONE);
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (album != null) {
                    album.setText(this.trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (album != null)
                    album.setVisibility(View.GONE);
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (year != null) {
                    year.setText(this.trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (year != null)
                    year.setVisibility(View.GONE);
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcast != null)
                {
                    shoutcast.setText(this.trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcast != null)
                    shoutcast.setVisibility(View.GONE);
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView description = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (description != null)
                {
                    description.setText(this.trackInfoDescription);
                    description.setVisibility(View.VISIBLE);

                    // The scroll position is restored in a posted runnable so that it runs after
                    // the new text has been laid out.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, Audio113947.this.trackInfoScrollY);
                            }
                        });
                }
            }
            else
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (description != null)
                    description.setVisibility(View.GONE);
            }
        }
        else if (id == 3) {
            // A null item leaves nothing to fetch: a failure task is posted to the handler and an
            // error event logged.
            final AudioItem item = this.pendingItem;
            if (item == null) {
                if (this.handler != null)
                    this.handler.post(new Audio113947TrackInfoFailedTask(this));

                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");

                return;
            }

            // Live streams fetch server metadata only when isNewInvalidUrl accepts the URI;
            // otherwise the info is built at once from empty metadata.
            if (item.type.isLiveStream()) {
                if (isNewInvalidUrl(item.uri)) {
                    this.pendingItem = item;
                    TrackInfoLoader.ResultListener fetchListener = new Audio113947TrackDownloadListener(this, item);
                    this.trackInfoTask = new MetadataFetchTask(fetchListener);
                    ((MetadataFetchTask) this.trackInfoTask).execute(new String[]{item.uri});
                } else {
                    loadTrackInfo(item, ShoutcastMetadata.empty());
                }
            } else {
                // Other items take their info from the media: assets through a file descriptor
                // opened here, anything else through RemoteInfoTask with the URI; both tasks
                // report to the same callback object.
                this.pendingItem = item;

                MetadataCallback assetListener = new Audio113947TrackInfoCallback(this, item);

                if (item.isAsset()) {
                    this.trackInfoTask = new AssetInfoTask(assetListener);

                    try {
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String url = item.uri;

                        // For example, folder "audio" and uri "track.mp3" give "audio/track.mp3".
                        // A null or empty folder uses the uri alone.
                        if (folder != null && !"".equals(folder))
                            url = folder + "/" + url;

                        AssetFileDescriptor asset = getAssets().openFd(url);

                        ((AssetInfoTask) this.trackInfoTask).execute(new AssetFileDescriptor[]{asset});
                    } catch (IOException exc) {
                        // If the asset cannot be opened, the fetch is abandoned and an error task
                        // is posted to the handler.
                        exc.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;

                        if (this.handler != null)
                            this.handler.post(new Audio113947TrackInfoErrorTask(this, item));
                    }
                } else {
                    this.trackInfoTask = new RemoteInfoTask(assetListener);
                    ((RemoteInfoTask) this.trackInfoTask).execute(new String[]{item.uri});
                }
            }
        }
    }



    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // The 50 response is for the WRITE_SETTINGS permission response.
            case 50:
                if (canWriteSettings())
                {
                    // Permission is now held, so the chain continues to the storage check with the
                    // remembered sound and row; otherwise the request is dropped.
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                        requestStoragePermissionThenSet(pendingPermissionRequest, pendingTrackIndex);
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // The base class still receives every result, including request code 50.
        super.onActivityResult(requestCode,resultCode, data);
    }
    
    private boolean isPhoneCapable()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone capable; only PHONE_TYPE_NONE rules it out.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Validates and hands the work to SetRingtoneService: external storage must be mounted, the
     * index valid, the item not a live stream, and for a ringtone the device must have telephony.
     * The service gets the item, the playlist folder and the RingtoneManager type; each failed
     * check shows a message instead.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        switch(ringtoneType)
        {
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

    /**
     * Builds share text wrapped in listening_to. An untitled item uses its URI alone; a titled one
     * adds the non-empty artist, album and year in parentheses joined by commas, then the URI when
     * remote. For example title "Song", artist "Choir", no album and year "1999" give "Song
     * (Choir, 1999)"; with no extra fields the title stands alone.
     */
    private String describeItem(AudioItem item)
    {
        String sharingText = "";
        if (item != null)
        {
            String itemTitle = item.title;

            if (itemTitle == null || itemTitle.length() == 0)
            {
                String trackSource = item.uri;
                if (trackSource != null && trackSource.length() > 0)
                    sharingText = item.uri;
            }
            else
            {
                String artistName = item.artist;
                String albumName = item.album;
                String yearName = item.year;
                boolean hasArtistName = artistName != null && artistName.length() > 0;
                boolean hasAlbumName = albumName != null && albumName.length() > 0;
                boolean hasYearName = yearName != null && yearName.length() > 0;
                if (hasArtistName || hasAlbumName || hasYearName) {
                    sharingText = itemTitle + " (";
                    if (hasArtistName) {
                        sharingText += artistName;
                        if (hasAlbumName) {
                            sharingText += ", " + albumName;
                            if (hasYearName) {
                                sharingText += ", " + yearName;
                            }
                        } else {
                            if (hasYearName) {
                                sharingText += ", " + yearName;
                            }
                        }
                    } else if (hasAlbumName) {
                        sharingText += albumName;
                        if (hasYearName) {
                            sharingText += ", " + yearName;
                        }
                    } else if (hasYearName) {
                        sharingText += yearName;
                    }
                    sharingText += ")";
                } else {
                    sharingText = itemTitle;
                }
                if (item.isRemote())
                {
                    if (sharingText.length() > 0)
                        sharingText += " ";
                    sharingText += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, sharingText);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play hands the local playlist to the service and asks it to play the playlist's
                // current index, or 0 without a playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getString(R.string.Audio113947_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio113947");
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null)
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            else if (id == R.id.stop) {
                if (this.audioService != null)
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            else if (id == R.id.prev) {
                // Previous and next go through the service when it plays this list; otherwise they
                // only move the local playlist's current index and redraw the list.
                if (this.isPlayingThisPlaylist())
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist())
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE; the repeat
                // indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a
                // message.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                else
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private void showRefreshLoading()
    {
        /*
            The menu may not be available when this gets called. If refreshMenuItem isn't set yet,
            remember it in startProgressWhenReady so onCreateOptionsMenu can show progress later.
         */
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else
            this.startProgressWhenReady = true;
    }

    /**
     * Collapses the spinner when the menu item exists and always cancels a deferred request.
     */
    private void hideRefreshLoading()
    {
        if (this.refreshMenuItem != null)
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        this.startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service; the seek bar is looked up afresh each time and is
     * live only while the service plays this playlist. Its maximum is the track duration, a
     * position or duration of -1 shows 0:00, and while playing the position is polled once a
     * second through progressUpdater. Otherwise the bar is disabled, times reset, the title set to
     * no_track, blinking stopped and the list redrawn; without a seek bar nothing is updated.
     */
    private void updatePlayerUi()
    {
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is taken from the service when the cached view was reset or the
                    // status is empty or no_track, so a message already on screen is not
                    // overwritten.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(this.audioService.getNowPlayingText());

                    int currentPosition = this.audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1)
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    else
                        this.setTotalTimeText("0:00");

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // User drags seek the service only when it plays this list, but the time label
                // follows the thumb in any case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);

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

                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitleText(this.getString(R.string.no_track));
                this.stopTimeBlink();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the playlist JSON file, passing the maximum age as
     * MAX_AGE_MILLISECS; PlaylistManagerReceiver handles PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED
     * by expanding.
     */
    private void loadPlaylist(long maxAgeMilisecs)
    {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113947.PlaylistManager.action.LOAD", null, this, Audio113947_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113947_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilisecs);
        this.startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113947.PlaylistManager.action.SAVE", null, this, Audio113947_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113947_playlist.json");
        // The list to save is placed in the manager's static slot before the SAVE intent goes out;
        // expandPlaylist uses the same slot.
        Audio113947_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Playing is shown only for this playlist, and exactly one of play and pause is visible
        // whenever both buttons exist.
        final boolean displayedIsPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (displayedIsPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (displayedIsPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE only retints the button with primaryColor and keeps its current drawable; SEQUENTIAL
     * and any other value reset the icon and use secondaryColor.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain icon with secondaryColor; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending with primaryColor.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Polls the service position once a second while it plays. The loop ends by itself when
     * playback stops or pauses, or when seekBar is null, as after onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTrackTitleText(String title)
    {
        // statusText is recorded before the view lookup, so it is kept even when the view cannot
        // be found.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Leaves the label visible after stopping, whatever phase the blink was in; without a found
     * time view nothing happens.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Carries the service's playback position and current track over to the given playlist.
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // Acts only with a bound service and a non-null list; a service with no list simply
        // receives it. If the service's list does not match the activity's playlist but is the
        // same list as the new one, the current track is found again: the service list's index is
        // kept if its item is the service's current item, else the item and then its URI are
        // looked up. A service on a different list is left unchanged; otherwise the playback state
        // is copied and the service receives the list.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Mirrors playback broadcasts in the control bar, ignoring every broadcast unless the service
     * plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing already shows the pause button and the service's title, with the
                    // position reset to 0.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets position and buttons and blanks the title, unless it
                    // currently reads no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null)
                            timeBlinker.start();
                        break;
                }

                // Every state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates move the seek bar and time label only while the seek bar is
                // known.
                if (Audio113947.this.seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or absent text shows no_track.
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null &&
                         audioService.getState() == AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    // Keep the title cleared while stopped
                    nowPlayingText = "";
                }

                setTrackTitleText(nowPlayingText);
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; an absent message leaves it.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitleText(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies the playlist manager's results to the screen and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.Audio113947.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced: the service should receive the new list if
                // it has none or holds the old one.
                boolean updatingAudioService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio113947_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    // The loaded list takes the stored modes, is synced with the service, shown,
                    // and saved back through the manager.
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    savePlaylist();

                    if (updatingAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    // A paused service on this list restarts the blinking time label.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null)
                                timeBlinker.start();
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio113947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to expanding the playlist from the resources.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio113947.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as a load, except the list is not saved again here, since the expand
                // request asked the manager to save, and the refresh progress is hidden even when
                // no list came back.
                boolean updatingService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio113947_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (updatingService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshLoading();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio113947.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Do Nothing
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio113947.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an expansion error hides the refresh progress; load and save errors are
                // ignored. A missing status does nothing, and an unknown one makes valueOf throw.
                String stateName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (stateName != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stateName);
                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshLoading();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty URI whose path, as mapped by the cache
     * service, exists on disk.
     */
    private boolean fileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Background scan that brings each track's cache entry in line with the files on disk and the
     * player's state. It reads the activity's fields directly through audioActivity from its
     * worker thread, and its Boolean result triggers a list redraw on the UI thread when something
     * changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio113947 audioActivity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist activityPlaylist = audioActivity.playlist;
            boolean cacheChanged = false;
            if (activityPlaylist != null && audioActivity.audioCacheService != null)
            {
                // keepCompleted is whether caching is enabled; without it, cached entries are
                // dropped even if their file exists.
                boolean keepCompleted = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioActivity.audioService != null) {
                    boolean playerMatches = audioActivity.playlist.isSameAs(audioActivity.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so no row counts as playing.
                    AudioItem currentItem = playerMatches ? audioActivity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = audioActivity.playlist.size();
                    cacheChanged = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = audioActivity.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUri = item.uri;
                            boolean playing = item.isSameAs(currentItem);

                            CacheItem cacheItem;
                            if (audioActivity.audioCacheService.hasEntry(itemUri))
                            {
                                cacheItem = audioActivity.audioCacheService.getItem(itemUri);
                                // A cached entry whose file is gone, or any cached entry while
                                // caching is off, is marked not cached. A finished download not
                                // yet marked cached becomes cached if its file exists and caching
                                // is on, and returns to NONE otherwise.
                                if (cacheItem.cached)
                                {
                                    if (!(keepCompleted && audioActivity.fileExists(itemUri)))
                                    {
                                        audioActivity.audioCacheService.setInCache(itemUri, false);
                                        cacheChanged = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (keepCompleted && audioActivity.fileExists(itemUri))
                                            audioActivity.audioCacheService.setInCache(itemUri, true);
                                        else
                                            audioActivity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                        cacheChanged = true;
                                    }
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Queued entries download automatically when that setting is on
                                // and the item is downloadable and not live; entries still marked
                                // playing or streaming that are not the service's current track
                                // are set to STOPPED.
                                if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        audioActivity.audioCacheService.download(item.uri, false);
                                }
                                else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!playerMatches || !playing)
                                    {
                                        audioActivity.audioCacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The row the service is on gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused, whether or not it had an entry.
                            if (playerMatches && playing)
                            {
                                if (audioActivity.audioService.isPlaying())
                                {
                                    if (audioActivity.audioService.isStreaming())
                                        audioActivity.audioCacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
                                    else
                                        audioActivity.audioCacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
                                    cacheChanged = true;
                                }
                                else if (audioActivity.audioService.isPaused())
                                {
                                    audioActivity.audioCacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the file reconciliation is done.
                    int trackCount = audioActivity.playlist.size();
                    cacheChanged = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = audioActivity.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUri = item.uri;
                            CacheItem cacheItem;
                            if (audioActivity.audioCacheService.hasEntry(itemUri))
                            {
                                cacheItem = audioActivity.audioCacheService.getItem(itemUri);
                                if (cacheItem.cached)
                                {
                                    if (!(keepCompleted && audioActivity.fileExists(itemUri)))
                                    {
                                        audioActivity.audioCacheService.setInCache(itemUri, false);
                                        cacheChanged = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (keepCompleted && audioActivity.fileExists(itemUri))
                                            audioActivity.audioCacheService.setInCache(itemUri, true);
                                        else
                                            audioActivity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (audioActivity.playlist != null)
            {
                AudioCacheService cacheService = audioActivity.audioCacheService;
            }

            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            Boolean cacheChanged = (Boolean)o;
            // The redraw runs only if the scan was not cancelled meanwhile and the list view
            // exists.
            if (!isCancelled() && cacheChanged && audioActivity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = audioActivity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Finishes the cache bind from onStart: selects the cache file "audio_cache.dat", loads
     * "Audio113947_cache.dat" for merging, then starts a scan, which needs both the service and a
     * playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio113947_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag and task field are cleared; audioCacheService keeps its reference.
            cacheServiceBound = false;
            trackInfoCacheTask = null;
        }
    };
}
