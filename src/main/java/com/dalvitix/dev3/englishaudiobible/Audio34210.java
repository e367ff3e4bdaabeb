/*
 * Shows one playlist of audio tracks with play controls and keeps that screen in step with a bound
 * playback service and a bound cache service. onCreate either builds a fixed playlist from
 * resource arrays or asks the playlist manager service to load a saved copy.
 * PlaylistManagerReceiver then swaps the loaded or expanded list in, hands it to the playback
 * service and saves it back. onStart binds both services and registers three local broadcast
 * receivers, and onStop undoes each of those steps, so every call through audioService or
 * cacheService checks for null. The context menu, keyed by group id, starts downloads, deletions,
 * seeks, sound assignments behind a permission flow, or the track info dialog, whose fields
 * survive recreation through the saved-instance bundle.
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
import android.text.format.DateUtils;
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
 * The listener interfaces let PlaylistAdapter and ContextMenuHelper call back into this activity
 * for row clicks and row menus; the base activity supplies the title, ads and color hooks that the
 * final overrides below fill in.
 */
public class Audio34210 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback
{
    /**
     * Codes 1 to 3 serve both as permission request codes and as the pending sound kind held in
     * pendingPermissionType; requestSoundPermission and onRequestPermissionsResult map each one to
     * a RingtoneManager type.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    /**
     * Used with startActivityForResult for the system write-settings screen, and matched again in
     * onActivityResult to resume the sound flow.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs passed to showDialog; they live apart from the request codes
     * above even where the numbers coincide.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean resumeOnBind = true;
    /**
     * Static, so every instance of this screen shares one helper; isHelperEnabled asks it whether
     * theme handling is on.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Passed to TrackLabels.getLabel when a share message would otherwise be empty;
     * onContextItemSelected declares a local of the same name, so its share case reaches this
     * field through this.selectedIndex.
     */
    int selectedIndex = -1;
    /**
     * Holds a request code from 1 to 3 while a permission or settings dialog is open, and -1 when
     * nothing is pending; each outcome of those dialogs resets both fields to -1.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the track waiting for the pending sound assignment, or -1.
     */
    private int pendingPermissionItem = -1;
    /**
     * Replaced on every onStart by the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Color for active controls and text; applyThemeColors replaces this starting value from the
     * toolbar theme or from the color the base activity passes in.
     */
    private int primaryColor = -536870913;
    /**
     * Color for inactive shuffle and repeat indicators, derived from primaryColor in
     * applyThemeColors.
     */
    private int secondaryColor = -536870913;
    /**
     * Set only when applyColors receives a color other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Looked up lazily, both here in onCreate and again in updatePlayPauseButtons, so either may
     * run first.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * The list shown on screen; it can be replaced by the playback service's own instance when
     * both describe the same playlist, or by the one the playlist manager delivers.
     */
    private Playlist playlist;
    /**
     * Mirrors the text last put in the title view; saved in the bundle, and compared with the
     * no_track string to decide whether a new title may overwrite it.
     */
    private String statusText;
    /**
     * serviceBound is set once the playback connection reports in; serviceBinding marks a bind
     * call still in flight, so onStart does not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Non-null only after onCreateOptionsMenu kept the refresh item, which happens only when
     * needRefresh is true.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * starts it then.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the options menu; it is set when the playlist can
     * be expanded.
     */
    private boolean needRefresh;
    /**
     * Result of Playlist.isExpandable over the track arrays; when true the list goes through the
     * playlist manager for loading, expanding and saving, otherwise it is built in place.
     */
    private boolean playlistExpandable;
    /**
     * At most one scan runs; startPlaylistCacheTask cancels the old one before starting another,
     * and onStop cancels it.
     */
    private CacheSyncTask activeSyncTask;

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // Without a bound cache service there is nothing to scan; cacheConnection calls this
        // method again once the service connects.
        if (cacheService != null) {
            if (activeSyncTask != null) {
                // Cancelling makes the old scan leave its loop at the next track and skip its
                // onPostExecute redraw.
                activeSyncTask.cancel(true);
            }
            activeSyncTask = new CacheSyncTask();
            // The task reaches the playlist and both services through this reference, so it must
            // be set before execute.
            activeSyncTask.activity = this;
            activeSyncTask.execute();
        }
    }
    /**
     * These three start false, so onCreateTrackContextMenu adds no ringtone, notification or alarm
     * items unless they are switched on.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is pinned to the action bar with an icon; when false it is removed
     * from the options menu.
     */
    private boolean shareAsAction = true;
    /**
     * Set when the system retains state for a configuration change and cleared again in onPause.
     */
    private boolean retainedForConfigChange;
    private boolean blinkToggle = false;
    /**
     * Created while the activity is constructed, so posted work runs on the main thread;
     * showTrackInfo and the track info code use it to reach the UI from task callbacks.
     */
    private final Handler mainHandler = new Handler();
    /**
     * URL of a stream status page already found invalid; isNewInfoUrl skips fetching it again. It
     * is volatile so a write from another thread is seen on the main thread, and it is saved
     * across recreation.
     */
    volatile String lastInvalidUrl;
    private TrackInfoLoader cacheListener;
    /**
     * Display rotation captured in onCreate, -1 until then.
     */
    private int displayRotation = -1;
    /**
     * One toast is reused so a new message replaces the text of the previous one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1; onServiceConnected or updateList
     * consumes it once both the playlist and the service exist, then resets it to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * Requests playing track 0 once the service and playlist are ready; cleared after use.
     */
    private boolean autoPlayPending;

    // Toggles the visibility of the current time while blinking
    private BlinkTimer blinkController = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // The view is found lazily by setCurrentTime, so it may still be null on an
                    // early tick.
                    if (currentTimeView != null) {
                        if (blinkToggle) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkToggle = !blinkToggle;
                    }
                }
            }
    );

    @Override
    protected final boolean isHelperEnabled()
    {
        // Asks the shared helper with the key "none" whether theme handling applies to this
        // activity.
        return(themeHelper.isEnabled(this, "none"));
    }

    @Override
    public final String[] getActivityClasses() {
        // The class names come from a string array resource.
        return(getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio34210_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final boolean isRootActivity() {
        return(false);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Reloads the ad into the content ad area after the base class refresh.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio34210_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The controls layout is chosen here and inflated in place of the stub; NO_ID leaves
            // the inflated view with the id its own layout gives it.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            // If inflation yields nothing the stub is hidden so it takes no space.
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Every control gets this activity as its click listener; onClick tells them apart by view
        // id.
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

        // The recycler view is dereferenced without a check here and in later methods, so the
        // layout must provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a track info dialog was showing or an info fetch was in progress before
        // recreation; it makes loadPlaylist use a max age of 0 instead of one day.
        boolean showTrackInfo = false;
        // Restore saved state
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = showTrackInfo;

            // Get track info task state
            lastInvalidUrl = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a track info fetch was still running when the state was saved.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the bundle has no scroll offset, which happens when the dialog
            // was not showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get status text
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back on screen; setTrackTitle also stores it in statusText
            // again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags keep the refresh spinner and refresh menu item consistent across
            // recreation.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no automatic playback.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is not already busy, this instance starts its own request; otherwise an
        // earlier request is in flight and its broadcast will deliver the playlist to
        // PlaylistManagerReceiver.
        if (!Audio34210_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio34210_track_types, R.array.Audio34210_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // One day in milliseconds, 86,400,000, is the max age normally sent with the load
                // request.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showTrackInfo || trackInfoShowing) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            }
            else {
                // Not expandable: the playlist is built directly from the resource arrays with no
                // round trip through the manager service.
                String playlistStaticId = "Audio34210/playlist_254216_214224_34210";
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = playlistStaticId;
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio34210_track_files, R.array.Audio34210_track_titles, R.array.Audio34210_track_descriptions, R.array.Audio34210_track_types);
                // The saved shuffle and repeat modes are applied so the list opens in the mode the
                // user left it in.
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // The class name becomes the playlist id; the download-and-play path later sends
                // playlist.id to the service.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                // Attaches the adapter, restores the scroll position and starts the cache scan for
                // the new list.
                updateList();
            }
        }
        else {
            // Without a saved bundle the flags were not restored, so they are worked out again
            // from the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio34210_track_types, R.array.Audio34210_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio34210_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet, so this only sets progressPending and
                // onCreateOptionsMenu starts the spinner.
                startRefreshAnimation();
            }
        }

        // Set hardware volume keys to control music playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // The rotation is read once here and kept in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set theme colors
        applyThemeColors(-1);
    }

    /**
     * Picks primaryColor from the argument, or from the toolbar theme's text color when the
     * argument is -1, then derives secondaryColor as the theme's inactive shade of it. Play,
     * pause, prev, next and the time and title texts take the primary color; shuffle and repeat
     * start in the secondary one until updateShuffleButton or updateRepeatButton recolors them.
     */
    private void applyThemeColors(int themeColor)
    {
        if (themeColor == -1) {
            int toolbarResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarResId));
            }
        }
        else {
            primaryColor = themeColor;
        }
        // If no toolbar theme is found, the secondary color falls back to the primary one.
        secondaryColor = primaryColor;
        int toolbarResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarResId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarResId), primaryColor);
        }

        // The buttons are ImageButtons, so casting them to ImageView gives access to
        // setColorFilter; SRC_IN replaces the icon color while keeping its shape.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyColors(int color, int themeColor)
    {
        // A color of -1 leaves the controls background unchanged; the theme colors are applied
        // either way.
        if (color != -1) {
            controlsBackgroundColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(themeColor);
    }

    /**
     * Returns "audio_event", the lowercase category followed by _event.
     */
    private static String trackingEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Reread on each start so a change in preferences takes effect when the screen returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Connect to audio service
        if (!serviceBound) {
            // serviceBinding blocks a second bind while the first is still connecting; playTrack
            // can also start a bind and sets the same flag.
            if (!serviceBinding) {
                serviceBinding = true;
                Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
                // The play intent carries player type 0 as an extra for the service.
                serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        // startService comes before bindService so the service keeps running when the bind ends.
        startService(cacheIntent);
        // Bound on every onStart with no guard; onStop unbinds unconditionally, so the two calls
        // must stay paired one to one.
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

        // Register audio service broadcast receiver
        if (audioReceiver == null) {
            // The filter lists exactly the five actions that AudioServiceReceiver branches on.
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Register set ringtone service broadcast receiver
        if (ringtoneReceiver == null) {
            // Ringtone results arrive as the RINGTONE_SET or ERROR broadcast from the ringtone
            // service.
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register playlist manager broadcast receiver
        if (playlistReceiver == null) {
            // Covers loaded, not loaded, saved, expanded and error results from this screen's
            // playlist manager.
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio34210.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34210.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34210.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // At this point the service may not be connected yet, so the controls show the no-track
        // state until onServiceConnected refreshes them.
        updatePlaybackUi();
    }

    /**
     * Only an expandable playlist is refreshed on restart: an EXPANDED status triggers a fresh
     * expansion, a SAVED status reloads the saved copy with a one-day max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus pmStatus = Audio34210_PlaylistManager.getStatus(this);
            if (pmStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (pmStatus == PlaylistStatus.SAVED) {
                long maxAge = 1 * DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onResume() {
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

        // Remember where the user is
        savePosition();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it again when the system
        // retains state for a configuration change.
        retainedForConfigChange = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the list
        if (playlistExpandable && !Audio34210_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel any running tasks
        if (activeSyncTask != null) {
            activeSyncTask.cancel(true);
            activeSyncTask = null;
        }

        // Disconnect from audio service
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // No guard is needed because onStart always binds the cache service; cacheService itself
        // keeps its old reference.
        unbindService(cacheConnection);
        cacheServiceBound = false;

        // Unregister audio service broadcast receiver
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister set ringtone service broadcast receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist manager broadcast receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so setTrackTitle and updatePlaybackUi look the views up again; with seekBar null
        // the progressUpdater loop also stops posting itself.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch stops a callback that would try to show a dialog on a destroyed
        // activity; onSaveInstanceState has already stored trackInfoItem by the time onDestroy
        // runs.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Dropped here rather than in onStop, so code between onStop and onDestroy can still see
        // the old service reference.
        audioService = null;

        if (blinkController != null) {
            blinkController.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is going away for a configuration change; onPause clears the
        // flag.
        retainedForConfigChange = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save track info task state
        if (trackInfoItem != null) {
            // Restored in onCreate, where a non-null item makes the load use a max age of 0.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastInvalidUrl);

        // Save track info dialog state
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live view only while the dialog is up; otherwise the
        // key is left out and onCreate falls back to 0.
        if (trackInfoShowing && trackInfoView != null) {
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

        // Spinner and refresh flags are saved so onCreateOptionsMenu in the new instance can
        // restore the same menu state.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Connection to the playback service. On connect it records the service, refreshes the
     * controls, and reconciles playlists: an empty service playlist receives ours, an equivalent
     * one replaces ours so its state and current index show, and a different one is left playing
     * untouched.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceRef; audioService is null-checked
            // before each use below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // Runs before the playlist reconciliation, so updatePlaybackUi may show no track if
            // the service still holds another list.
            updatePlaybackUi();

            // Start blinking the position if playback of this playlist is paused
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Both the playlist and the service must exist; if the playlist arrives later,
            // PlaylistManagerReceiver performs the same handover.
            if (playlist != null && audioService != null) {
                // Check if the playlist has changed
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    // The service had nothing to play, so it gets this list starting at position 0
                    // without auto resume.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    if (playlist.isSameAs(svcPlaylist)) {
                        // Adopting the service's instance means index changes made by the service
                        // show directly in this screen's list.
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                // Auto play starts only when the service is stopped, or paused on another
                // playlist, so it never interrupts active playback; for example, AutoPlayTrack 3
                // with the service stopped calls playTrack(3). The index is then reset so it fires
                // only once.
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // The pending flag plays from the first track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Buttons are redrawn from the saved settings once the service is known.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it names the cache files to use and then starts
     * the scan that aligns cache entries with the playlist; startPlaylistCacheTask comes last
     * because it needs cacheService set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheServiceBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.loadForMerge("Audio34210_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // cacheService itself is not cleared here, so it can still hold a reference after a
            // disconnect.
            cacheListener = null;
        }
    };

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays. The manager
     * first receives a playlist carrying this screen's id, path and saved modes but no tracks,
     * then the EXPAND intent with the array ids and file name. SAVE_AFTER_EXPANDING makes the
     * manager save the result, which is why the PLAYLIST_EXPANDED branch of the receiver does not
     * save it again.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34210.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio34210_PlaylistManager.class);

        String playlistStaticId = "Audio34210/playlist_254216_214224_34210";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = playlistStaticId;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // Set before startService so the manager sees this playlist when it handles the EXPAND
        // action.
        Audio34210_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio34210_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio34210_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio34210_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio34210_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34210_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the recycler view, creating the adapter on first use and
     * passing this activity as context, click listener and menu listener. It then restarts the
     * cache scan, scrolls to the index savePosition stored, and finally runs any pending auto play
     * if the service is connected.
     */
    private void updateList()
    {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio34210);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) adapter;
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        // Each new list gets a fresh cache scan that replaces any scan already running.
        startPlaylistCacheTask();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top row when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto play does not interrupt playback: it runs only if the service is stopped or
            // paused on another list. For example, AutoPlayTrack 2 while the service plays this
            // list only clears the index.
            if (autoPlayIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // With nothing pending there is nothing to clear, so the method returns here.
                return;
            }
            // Reached after either auto play branch, so the pending request is used at most once.
            autoPlayPending = false;
        }
    }

    @Override
    public final void onTrackClicked(int track) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (track < 0) {
            return;
        }
        playTrack(track);
        trackingEventName();
        getString(R.string.Audio34210_activity_title);
        // Records a play event with the category Audio and this screen's name as label.
        Analytics.trackEvent("Audio", "Play", "Audio34210");
    }

    /**
     * Plays a track by index. The playlist's current index moves even when no service is
     * connected, so the list highlights the choice. With both the adapter item and the service
     * present, the service receives this playlist, replacing whatever it held, and a play intent
     * with the index is sent through startService; the service is rebound if it is not bound,
     * otherwise the controls refresh now.
     */
    private void playTrack(int track)
    {
        // Update current track pointer
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(track);
        }
        if (item != null && audioService != null) {
            // This replaces the service's list even if it was playing another playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", track);

            // Start service and bind to it to start playing
            startService(intent);

            // Reset title view so it is looked up again
            titleView = null;

            // Binding again lets onServiceConnected finish the setup; serviceBinding stops onStart
            // from binding a second time meanwhile.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * A named preferences file for repeat and shuffle modes, separate from getPreferences, which
     * holds the scroll position and track state.
     */
    private SharedPreferences getActivityPreferences()
    {
        return(getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE));
    }

    /**
     * Applies a repeat mode to the service and to this playlist, redraws the indicator, stores the
     * mode name under REPEAT_MODE, and shows toastText only when it is non-empty. The options menu
     * passes null so it changes the mode silently; the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatButton(mode);

        // Save new repeat mode in app settings
        SharedPreferences settings = getActivityPreferences();
        if (settings != null) {

            // Make changes
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so getRepeatMode sees the new value immediately.
                editor.commit();
            }
        }

        // Tell user
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, shuffling both when
     * the mode is SHUFFLE. When the two lists are one object, adopted in onServiceConnected, the
     * first shuffle already reordered it, and hasSameOrder decides whether the service list gets a
     * second shuffle. The mode name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicelist = null;
        if (audioService != null) {
            audioServicelist = audioService.getPlaylist();
        }
        if (audioServicelist != null) {
            audioServicelist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean equalLists = false;
                if (playlist != null) {
                    equalLists = audioServicelist.hasSameOrder(playlist);
                }
                if (!equalLists) {
                    audioServicelist.shuffle();
                }
            }
        }

        updateShuffleButton(mode);

        // Save new shuffle mode in app settings
        SharedPreferences settings = getActivityPreferences();
        if (settings != null) {

            // Make changes
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Tell user
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reads REPEAT_MODE from the settings, defaulting to OFF. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant. The playlist,
     * service and OFF fallbacks run only when no settings object is available.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        // Get mode from app settings
        SharedPreferences settings = getActivityPreferences();
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return(mode);
    }

    /**
     * Same as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown stored name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        // Get mode from app settings
        SharedPreferences settings = getActivityPreferences();
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return(mode);
    }

    /**
     * Records the first fully visible row so updateList can scroll back to it, together with the
     * playlist's playback state name and current index.
     */
    private void savePosition()
    {
        if (layoutManager != null) {
            // Remember current scroll position
            int myPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (myPosition == RecyclerView.NO_POSITION) {
                // NO_POSITION, which is -1, arises when no row is fully visible; it is stored as
                // 0.
                myPosition = 0;
            }

            // Save current scroll position and selected list item index
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", myPosition);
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // The menu is inflated first, and items are then kept, pinned or removed according to the
        // flags.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is captured only when kept; a spinner requested earlier through
        // progressPending starts now that the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base activity's helper adds its own items and supplies the return value.
        return(super.createOptionsMenu(inflater, menu));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Checks the radio item that matches the stored shuffle mode; any mode other than
                // SEQUENTIAL checks the on item.
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subMenuItem = shuffleSubMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts with the off item so any mode other than ONE_TRACK or ALL_TRACKS checks
                // off.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = repeatSubMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return(super.onPrepareOptionsMenu(menu));
    }

    /**
     * Handles the options menu items. Items that set handled return true; the shuffle items leave
     * handled false, and the repeat items do too when playlist is null, so those fall through to
     * super.onOptionsItemSelected as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                if (handled == false) {
                    // This item only shows the no-current-track message.
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                // The share text comes from the service's current track when it has one, otherwise
                // from this playlist's current item, otherwise from the label for selectedIndex.
                String shareMessageTrack = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // Text equal to the no_track string is not shared.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareMessageTrack += getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    // Only a remote track has its URI appended, after a space when text precedes
                    // it.
                    if (track != null && track.isRemote()) {
                        if (shareMessageTrack.length() > 0) {
                            shareMessageTrack += " ";
                        }
                        shareMessageTrack += track.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem track = playlist.getCurrentItem();
                        // describeTrack wraps its result in the listening_to format, so this
                        // branch gives text whenever that format string does.
                        shareMessageTrack += describeTrack(track);
                    }
                }
                if (shareMessageTrack.length() == 0) {
                    shareMessageTrack = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessageTrack);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saving the scroll position first lets updateList restore it when the expanded
                // list arrives.
                savePosition();
                expandPlaylist();

                trackingEventName();
                getString(R.string.Audio34210_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio34210");
                // Two refresh events are logged, one with this screen's label and one with none.
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Sends the service's own stop action through startService.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // The menu passes no toast text, so the change is silent.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // A repeat choice is applied only while a playlist exists.
                if (handled == false && playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (handled == false && playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (handled == false && playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
        }
        return(handled || super.onOptionsItemSelected(item));
    }

    private boolean isPlayingCurrentPlaylist()
    {
        boolean isCurrent = false;
        if (audioService != null && playlist != null) {
            isCurrent = playlist.isSameAs(audioService.getPlaylist());
        }
        return(isCurrent);
    }

    /**
     * Builds the long-press menu for one row. Each item's id is the row index, which
     * onContextItemSelected reads back as the track; the group id picks the action, with 6 for
     * track info, 1 to 3 for sound assignments and 4 for share.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // Create popup menu
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is the track info group handled in onContextItemSelected.
                int groupId = 6;
                int uniqueId = index;
                menu.add(groupId, uniqueId, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item also needs a phone radio, as reported by isTelephonyAvailable.
            if (ringtoneMenuEnabled && isTelephonyAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            // The helper receives both services and whether this row is the track now playing from
            // this playlist.
            PlaylistAdapter.addCacheMenuItems(menu, index, item, cacheService, audioService, isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index));
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs the action of a long-press item. The item id carries the playlist index and the group
     * id selects the case; -1 ids and unknown groups go to the base class. Info and
     * download-and-play return true at once, while other known groups fall through to the closing
     * return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int selectedIndex = item.getItemId();
        if (selectedIndex == -1) {
            return(super.onContextItemSelected(item));
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: {
                if (ringtoneMenuEnabled) {
                    // When system settings can be written, the storage permission step follows
                    // directly; otherwise the user is sent to the write-settings screen first and
                    // onActivityResult resumes from there.
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_PERMISSION_RINGTONE, selectedIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, selectedIndex);
                    }
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_PERMISSION_NOTIFICATION, selectedIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, selectedIndex);
                    }
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_PERMISSION_ALARM, selectedIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, selectedIndex);
                    }
                }
                break;
            }
            case 4: {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem track = playlist.getItem(selectedIndex);
                        if (track != null) {
                            String shareMessageTrack = describeTrack(track);
                            // describeTrack wraps its text in the listening_to format, so the
                            // label fallback applies only when that whole result is empty.
                            if (shareMessageTrack.length() == 0) {
                                shareMessageTrack = getString(R.string.listening_to, TrackLabels.getLabel(this, this.selectedIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessageTrack);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 6: {
                if (this.playlist != null) {
                    AudioItem track = playlist.getItem(selectedIndex);
                    if (track != null) {
                        track.type.isLiveStream();
                        // trackInfoItem must be set before showDialog, because onPrepareDialog
                        // reads it to start the fetch.
                        trackInfoItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return(true);
            }
            // Download first, then play: the play intent is wrapped in a PendingIntent and handed
            // to the cache service, directly when it is bound or through a DOWNLOAD intent's
            // extras when not. Live streams and non-remote tracks do nothing here, yet the item
            // still counts as handled.
            case 11: {
                if (this.playlist != null) {
                    AudioItem track = playlist.getItem(selectedIndex);
                    if (track != null) {
                        if (track.isRemote()) {
                            if (!track.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next; PendingIntent matching ignores extras, so
                                // with a shared code a play intent for another track would reuse
                                // an existing one and keep its old track index.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;

                                String title = track.title;
                                Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", selectedIndex);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio34210_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio34210_PlaylistManager.createLoadIntent(this, "Audio34210_playlist.json");
                                // The load intent lets the playback service reload this screen's
                                // saved playlist by file name.
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                                // FLAG_IMMUTABLE stops the receiver of the PendingIntent from
                                // filling in or altering the intent.
                                PendingIntent serviceIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);

                                if (serviceIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(track.uri, false, true, serviceIntent);
                                    }
                                    else {
                                        intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", track.uri);
                                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", serviceIntent);
                                        startService(intent);
                                    }

                                    trackingEventName();
                                    getString(R.string.Audio34210_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio34210");
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                return(true);
            }
            case 12: {
                if (this.playlist != null) {
                    AudioItem track = playlist.getItem(selectedIndex);
                    if (track != null) {
                        if (track.isRemote()) {
                            if (!track.type.isLiveStream()) {
                                if (cacheService != null) {
                                    // A plain download without autoplay, for remote tracks that
                                    // are not live streams.
                                    cacheService.download(track.uri, false);
                                }
                                else {
                                    Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 13: {
                if (this.playlist != null) {
                    AudioItem track = playlist.getItem(selectedIndex);
                    if (track != null && cacheService != null) {
                        // Cancelling has no intent fallback, so it works only while the cache
                        // service is bound.
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            case 14: {
                playTrack(selectedIndex);
                trackingEventName();
                getString(R.string.Audio34210_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio34210");
                break;
            }
            case 15: {
                playTrack(selectedIndex);
                trackingEventName();
                getString(R.string.Audio34210_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio34210");
                break;
            }
            case 16: {
                boolean isPlaying = false;
                if (audioService != null && playlist != null) {
                    // Pause is sent only when the row is the current track of the playlist the
                    // service is playing.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        isPlaying = true;
                    }
                }
                if (isPlaying) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                boolean isPlaying = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        isPlaying = true;
                    }
                }
                if (isPlaying) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Resetting progress always sets the stored progress to 0 when the cache
                    // service is bound; if the row is also the track playing now, the service
                    // seeks to the start as well. The list redraws only when something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(selectedIndex), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(selectedIndex), 0);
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
            case 19: {
                if (this.playlist != null) {
                    AudioItem track = playlist.getItem(selectedIndex);
                    if (track != null) {
                        if (cacheService != null) {
                            // When the cache service is not bound, the delete goes through a
                            // DELETE intent instead.
                            cacheService.deleteCachedFile(track.uri);
                        }
                        else {
                            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return(super.onContextItemSelected(item));
            }
        }
        return(true);
    }

    /**
     * Second step of the sound flow, after write-settings access. It stores the pending request,
     * then asks for storage permission with a rationale dialog when the system suggests one, or
     * directly otherwise. If the permission is already held, the sound is set at once and the
     * pending request is cleared.
     */
    private void requestSoundPermission(int requestCode, int index)
    {
        pendingPermissionType = requestCode;
        pendingPermissionItem = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the pending sound kind, so
                                // onRequestPermissionsResult can tell which sound to set.
                                ActivityCompat.requestPermissions(Audio34210.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Any answer other than OK clears the pending request.
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case REQUEST_PERMISSION_RINGTONE: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_PERMISSION_NOTIFICATION: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_PERMISSION_ALARM: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value; dismissing
     * with back or an outside touch calls the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE: {
                // An empty grantResults, which happens when the request is interrupted, counts as
                // a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Other permission requests
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, including codes handed to the base
        // class.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * First step of the sound flow when the app cannot write system settings. OK opens the system
     * settings screen for this package and keeps the pending request for onActivityResult; any
     * other answer, or a cancel, clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int item)
    {
        pendingPermissionType = requestCode;
        pendingPermissionItem = item;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page for this app rather than a
                        // general list.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    private boolean canWriteSettings()
    {
        boolean allowed = true;
        // Before Android 6.0 (API 23) writing settings needs no runtime grant, so the method
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return(allowed);
    }

    /**
     * Fills the track info fields and shows the dialog. It clears the running task and item at
     * once, then posts the UI work to the main thread, where the progress dialog is removed and
     * the info dialog is shown. For example, a track titled Track A whose metadata has the song
     * title Live gets the title Track A, two line breaks, then Live.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastMetadata metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Only the exact object returned by ShoutcastMetadata.empty() counts as empty
                    // here (identity, not equality). Null is treated the same way.
                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // The system line separator joins the title parts and the status lines.
                        String newline = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + newline + newline + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = track.title;
                        }
                        // Five lines: online or offline from a non-zero status, current and unique
                        // listeners, peak listeners, max listeners, then bitrate.
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;

                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Log results
                    if (isNewInfoUrl(track.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from lastInvalidUrl, so a null URL is never
     * treated as new.
     */
    private boolean isNewInfoUrl(String url)
    {
        boolean isNewUrl = (url != null && !url.equals(lastInvalidUrl));
        return(isNewUrl);
    }

    /**
     * Inflated in onCreateDialog and searched in onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while an info fetch is in progress; showTrackInfo and the cancel listener clear it.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog is on screen; OK and cancel reset it, and onPrepareDialog fills
     * the view only while it is set.
     */
    boolean trackInfoShowing;

    /**
     * Creates each managed dialog once per id; onPrepareDialog fills it each time it is shown. The
     * info dialog inflates trackInfoView, and the progress dialog's cancel listener stops the
     * running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog so
                        // the next request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return(dialog);
    }

    /**
     * For the info dialog, shows each of the five sections only when its text is non-empty and
     * hides heading, line and text otherwise. For the progress dialog, starts the fetch chosen by
     * the track kind: stream status for live streams, asset info for local assets, remote info for
     * other files.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled when the dialog is not meant to show or the view is missing.
                if (!trackInfoShowing || trackInfoView == null) {
                    return;
                }

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        // A missing or empty title shows the track_has_no_title string instead.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                }
                else {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                }
                else {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                }
                else {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                }
                else {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting the scroll lets it run after layout, when the view has a
                            // height to scroll within; the saved offset is reapplied only inside
                            // this description branch.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem track = trackInfoItem;
                // With no track to inspect, a failure task is posted and an error event is logged.
                if (track == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Audio34210TrackInfoFailedTask(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                    return;
                }
                if (track.type.isLiveStream()) {
                    // Live stream: fetch the stream status page unless it was found invalid before
                    if (isNewInfoUrl(track.uri)) {
                        trackInfoItem = track;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio34210TrackDownloadListener(this, track));
                        trackInfoTask = task;
                        task.execute(track.uri);
                    }
                    else {
                        showTrackInfo(track, ShoutcastMetadata.empty());
                    }
                }
                else {
                    trackInfoItem = track;
                    MetadataCallback completionHandler = new Audio34210TrackInfoCallback(this, track);
                    if (track.isAsset()) {
                        // local asset
                        AssetInfoTask task = new AssetInfoTask(completionHandler);
                        trackInfoTask = task;
                        try {
                            String filename = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset names are relative to the playlist folder when it is set; for
                            // example folder audio and uri a.mp3 open audio/a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(filename);
                            task.execute(assetFd);
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, task and item are cleared and an
                            // error task is posted to the main thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Audio34210TrackInfoErrorTask(this, track));
                            }
                        }
                    }
                    else {
                        // Remote file
                        RemoteInfoTask task = new RemoteInfoTask(completionHandler);
                        trackInfoTask = task;
                        task.execute(track.uri);
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                // Returning from the system settings screen, the flow continues to the storage
                // permission step only if writing is now allowed and a request is still pending;
                // otherwise the pending request is dropped.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                        requestSoundPermission(pendingPermissionType, pendingPermissionItem);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isTelephonyAvailable()
    {
        // Starts true, so it stays true when no telephony manager is available; only
        // PHONE_TYPE_NONE makes it false.
        boolean available = true;
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                available = false;
            }
        }
        return(available);
    }

    /**
     * Asks the ringtone service to set a track as a ringtone, notification or alarm sound. It
     * refuses, with a toast, when external storage is not mounted, the index is invalid, the track
     * is a live stream, or a ringtone is wanted on a device without a phone radio. The result
     * arrives as a broadcast for SetRingtoneReceiver.
     */
    private void setAsSound(int index, int soundType)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isTelephonyAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                // The folder is sent along because track URIs can be relative to it, as for assets
                // in onPrepareDialog.
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the display name for the three RingtoneManager types and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int soundType)
    {
        String soundTypeName = "???";
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                soundTypeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                soundTypeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                soundTypeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return(soundTypeName);
    }

    /**
     * Builds a share line for a track, wrapped in the listening_to format. With a title, the
     * non-empty artist, album and year follow in parentheses, separated by commas, with the URI
     * appended for remote tracks; for example title T, artist A and album B give T (A, B). With no
     * title, the URI alone is used, or an empty text when that is empty too; a null track also
     * gives empty text.
     */
    private String describeTrack(AudioItem track)
    {
        String nowPlayingText = "";
        if (track != null) {
            nowPlayingText = track.title;
            if (nowPlayingText == null || nowPlayingText.length() <= 0) {
                nowPlayingText = track.uri;
                if (nowPlayingText != null && nowPlayingText.length() > 0) {
                    nowPlayingText = track.uri;
                }
                else {
                    nowPlayingText = "";
                }
            }
            else {
                String persons = track.artist;
                String scripture = track.album;
                String date = track.year;
                boolean havePersons = (persons != null && persons.length() > 0);
                boolean haveScripture = (scripture != null && scripture.length() > 0);
                boolean haveDate = (date != null && date.length() > 0);
                if (havePersons || haveScripture || haveDate) {
                    nowPlayingText += " (";
                    if (havePersons) {
                        nowPlayingText += persons;
                        if (haveScripture) {
                            nowPlayingText += ", " + scripture;
                            if (haveDate) {
                                nowPlayingText += ", " + date;
                            }
                        }
                        else if (haveDate) {
                            nowPlayingText += ", " + date;
                        }
                    }
                    else if (haveScripture) {
                        nowPlayingText += scripture;
                        if (haveDate) {
                            nowPlayingText += ", " + date;
                        }
                    }
                    else if (haveDate) {
                        nowPlayingText += date;
                    }
                    nowPlayingText += ")";
                }
                if (track.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += track.uri;
                }
            }
        }
        return(getString(R.string.listening_to, nowPlayingText));
    }

    /**
     * Handles the player controls by view id. Play hands this playlist to the service and starts
     * at its current index; pause and stop send the service's actions. Prev and next go to the
     * service only when it is playing this list, otherwise they move this list's own pointer and
     * redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to
     * OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play replaces the service's playlist even when it was playing another list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // Resume at current track, or track 0 if unknown
                int defaultTrack = 0;
                if (playlist != null) {
                    defaultTrack = playlist.getCurrentIndex();
                }
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", defaultTrack);
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);

                trackingEventName();
                getString(R.string.Audio34210_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio34210");
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // Without playback of this list, only the highlighted row moves; nothing starts
                // playing.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on and is switched off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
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

    /**
     * Background scan that brings cache entries in line with the files on disk and, when the
     * playback service is bound, with the track now playing. Each track is checked between
     * cancellation tests, so a cancelled scan stops at the next track. It returns whether any
     * entry changed, and only then does onPostExecute redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * Set by startPlaylistCacheTask before execute; the scan reads the playlist and both
         * services through it.
         */
        Audio34210 activity;

        @Override
        protected final Boolean doInBackground(Object... dummy)
        {
            boolean cacheTouched = false;

            // Make sure all services that we need are connected
            if (activity.playlist != null && activity.cacheService != null) {
                // When caching is disabled, stillDownloaded stays false, so every cached entry is
                // reset below.
                boolean deleteWhenMeasured = CacheSettings.isCacheEnabled();
                boolean activelyPrefetch = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist the current track is AudioItem.empty(), which is what
                    // each row is compared against in that case.
                    AudioItem currentTrack = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String key = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);

                            // Update cache item if no longer in file system
                            if (activity.cacheService.hasEntry(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                // An entry marked cached is kept only if it has a file name and
                                // the file still exists at the service's path.
                                if (cacheItem.cached) {
                                    // Reset the item if its file has been deleted from the file system
                                    boolean stillDownloaded = false;
                                    if (deleteWhenMeasured && activity.cacheService != null) {
                                        stillDownloaded = cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getPath(key)).exists();
                                    }
                                    if (!stillDownloaded) {
                                        activity.cacheService.setInCache(key, false);
                                        cacheTouched = true;
                                    }
                                }
                                else {
                                    // Reset items that show downloaded status but no longer exist in file system
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean stillDownloaded = false;
                                        if (deleteWhenMeasured && activity.cacheService != null) {
                                            stillDownloaded = cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getPath(key)).exists();
                                        }
                                        if (stillDownloaded) {
                                            activity.cacheService.setInCache(key, true);
                                        }
                                        else {
                                            activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                                        }
                                        cacheTouched = true;
                                    }
                                }

                                // Start prefetching as needed
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued remote tracks that are not live
                                // streams begin downloading.
                                if (activelyPrefetch && state == CacheItem.CacheState.QUEUED) {
                                    // Download any queued track that is not a live stream
                                    if (track.isRemote()) {
                                        if (!track.type.isLiveStream()) {
                                            activity.cacheService.download(track.uri, false);
                                        }
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Reset items that show playing or streaming but are not current item
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        cacheTouched = true;
                                    }
                                }
                            }

                            // The current track's entry takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheTouched = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    cacheTouched = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the playback service, only the file checks run; play states are left
                    // as they are.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String key = track.uri;

                            // Update cache item if no longer in file system
                            if (activity.cacheService.hasEntry(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.cached) {
                                    // Reset the item if its file has been deleted from the file system
                                    boolean stillDownloaded = false;
                                    if (deleteWhenMeasured && activity.cacheService != null) {
                                        stillDownloaded = cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getPath(key)).exists();
                                    }
                                    if (!stillDownloaded) {
                                        activity.cacheService.setInCache(key, false);
                                        cacheTouched = true;
                                    }
                                }
                                else {
                                    // Reset items that show downloaded status but no longer exist in file system
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean stillDownloaded = false;
                                        if (deleteWhenMeasured && activity.cacheService != null) {
                                            stillDownloaded = cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getPath(key)).exists();
                                        }
                                        if (stillDownloaded) {
                                            activity.cacheService.setInCache(key, true);
                                        }
                                        else {
                                            activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                                        }
                                        cacheTouched = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return(Boolean.valueOf(cacheTouched));
        }

        /**
         * Changes are written straight into the cache service as the scan goes, so a cancelled
         * scan has nothing to undo.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean cacheTouched)
        {
            // A cancelled scan or one that changed nothing leaves the list alone.
            if (isCancelled() || !cacheTouched) {
                return;
            }
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Collapses the refresh item's action view if it exists and always clears the pending request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Moves the seek bar and time label once per run and posts itself again after 1000 ms while
     * the service is playing. The loop ends when playback stops or when onStop clears seekBar. A
     * position of -1 shows 0:00, and setProgress clamps -1 to the bar's minimum.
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
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        long delay = 1000;
                        seekBar.postDelayed(this, delay);
                    }
                }
            }
        }
    };

    /**
     * Refreshes the seek bar, times, title and play or pause buttons from the service. When there
     * is no service, or it is playing another playlist, everything is reset to the no-track state
     * and the rows redraw. Otherwise the bar's maximum becomes the track duration, the title is
     * replaced only when none has been set or it shows no_track, and the progress loop starts if
     * playing.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // This check keeps a title set by a newer broadcast from being overwritten by the
            // service's text.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            // A duration of -1 is shown as 0:00.
            if (duration != -1) {
                setTotalTime(TimeFormatter.format(duration));
            }
            else {
                setTotalTime("0:00");
            }
            if (audioService.isPlaying()) {
                long delay = 1000;
                seekBar.postDelayed(progressUpdater, delay);
            }
        }
        else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags act: they seek the service only when it plays this list, but the
                // time label follows the thumb either way.
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge in milliseconds; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34210.PlaylistManager.action.LOAD", null, this, Audio34210_PlaylistManager.class);
        String filename = "Audio34210_playlist.json";
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34210.PlaylistManager.action.SAVE", null, this, Audio34210_PlaylistManager.class);
        String filename = "Audio34210_playlist.json";
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
        // The manager reads the playlist to save from this static slot, so it is set before the
        // SAVE intent is sent.
        Audio34210_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows pause instead of play only when showStop is true and the service is playing this
     * playlist; otherwise play is shown.
     */
    private void updatePlayPauseButtons(boolean showStop)
    {
        boolean showingStop = showStop && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingStop) {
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
            if (showingStop) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Shuffle on keeps the current drawable and only switches to the active color.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatButton(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text)
    {
        // Empty or null text shows nothing; the single toast gets its text replaced and is shown
        // again.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when the view is missing, so saved state and the no_track
        // checks still see the latest title.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Stops any blinking and leaves the current time visible; it does nothing until the time view
     * has been looked up.
     */
    private void startBlinking()
    {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Applies playback broadcasts to the controls. Every broadcast is ignored unless the service
     * is playing this screen's playlist. State changes adjust the buttons, title, position and
     * blinking and then redraw the rows; position, now-playing text and error broadcasts update
     * single views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state name is null or not a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Preparing:
                        // Update active track title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Switch to pause button
                        updatePlayPauseButtons(true);

                        // Playback is starting, so the time stops blinking and stays visible.
                        startBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Reset position
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        // Update controls
                        updatePlayPauseButtons(false);

                        startBlinking();

                        // Remove active track title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Update seek bar and track title
                        updatePlaybackUi();

                        // Switch to pause button
                        updatePlayPauseButtons(true);

                        startBlinking();
                        break;
                    case Paused:
                        // Switch back to play button
                        updatePlayPauseButtons(false);

                        // Start blinking the position while paused
                        if (blinkController != null) {
                            // Paused is the one state that starts the blinking time.
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }

                // Update track list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string; while the service is stopped, a real title
                // already on screen is replaced with blank text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                // Tell user
                String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The error message takes the place of the title.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String stateName = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(stateName)) {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(stateName)) {
            }
        }
    }

    /**
     * Handles results from this screen's playlist manager. Loaded and expanded lists replace the
     * shown one, keep the saved shuffle and repeat modes, take over the service's current track,
     * and go to the service when it held this list or none. A not-loaded result starts an
     * expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String stateName = intent.getAction();

            if ("com.dalvitix.dev3.englishaudiobible.Audio34210.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(stateName)) {
                // Worked out before playlist is replaced, because it compares the service's list
                // with the old one.
                boolean playlistMatches = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio34210_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    loadPlaylistInto(playlist);
                    updateList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // A loaded list is saved back at once; expanded lists are saved by the manager
                    // itself.
                    savePlaylist();
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // After a load, a paused service playing this list makes the time blink again.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Start blinking the position while paused
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio34210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(stateName)) {
                expandPlaylist();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio34210.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(stateName)) {
                boolean playlistMatches = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio34210_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    loadPlaylistInto(playlist);
                    updateList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner started by expandPlaylist stops whether or not a list arrived.
                stopRefreshAnimation();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio34210.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(stateName)) {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio34210.PlaylistManager.broadcast.ERROR".equals(stateName)) {
                String status = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // STATUS must name a PlaylistStatus constant. Only an expanding error ends the
                    // spinner.
                    PlaylistStatus code = PlaylistStatus.valueOf(status);
                    switch (code) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Keeps the service's current track and state when its playlist is replaced by the new one
        private void loadPlaylistInto(Playlist newPlaylist)
        {
            // Needs both the service and a new list; otherwise the service is left unchanged.
            if (audioService == null || newPlaylist == null) {
                return;
            }

            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // Callers have already assigned newPlaylist to playlist, so this compares the
                // service's list with the new one. When they do not match but are the same
                // playlist, the current track is carried over: its index is kept if it still
                // points at the service's item, otherwise the item is searched by identity and
                // then by URI. For example, a track at index 4 that moves to 5 after an insertion
                // is found at 5.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        // A different playlist playing in the service is left alone, and the new
                        // list is not handed to it.
                        return;
                    }
                    int currentTrack = currentPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    // The index is applied only when valid, so a track missing from the new list
                    // leaves its current index as it was.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The playback state is copied over so the list shows the service's state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
}
