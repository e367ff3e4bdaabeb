/*
 * Shows one audio playlist with playback controls, driving playback through the bound AudioService
 * and downloads through the bound AudioCacheService. The playlist is built at once from resource
 * arrays. When Playlist.isExpandable says so, the Audio114168_PlaylistManager service instead
 * loads, expands and saves it, and its results return as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver turns playback broadcasts into seek bar, time,
 * title and button updates. onStart binds both services and registers the receivers, while onStop
 * saves an expandable playlist, unbinds and unregisters. CacheStateUpdateTask reconciles cache
 * entries with files in the background, and track info is fetched behind progress dialog 3, then
 * shown in dialog 2.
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
 * Acts as the click listener for the control buttons, the track click and track menu listener for
 * PlaylistAdapter rows, and the context menu source and callback. Every callback works on the
 * shared playlist, audioService and audioCacheService fields, and each of these may be null until
 * its source is ready.
 */
public class Audio114168 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {

    /**
     * Context menu group ids: onContextItemSelected switches on the group id, while the item id
     * carries the track index. The ringtone, notification and alarm values also serve as
     * permission request codes, so onRequestPermissionsResult can tell which sound type to apply.
     * Groups 11 to 19 are handled in onContextItemSelected but are not added by this class's own
     * menu code; onCreateTrackContextMenu calls PlaylistAdapter.addCacheMenuItems for the
     * cache-related items.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CLEAR_FROM_CACHE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_SEEK_TO_BEGINNING = 18;
    private static final int MENU_GROUP_DELETE = 19;

    private static boolean adsEnabled = true;

    /**
     * Shared by every instance of this activity; isHelperEnabled asks it about the key "none".
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Background colour last given to applyColors for the music controls bar.
     */
    private int musicControlsColor;
    /**
     * Text last passed to setTrackTitle. It is kept even when the title view is missing and saved
     * as "StatusText". It is also compared with the no_track string to decide whether updateUi or
     * a broadcast may overwrite the shown title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Every use checks for null because
     * broadcasts, menu items and clicks can arrive before the binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean audioCacheBound;
    /**
     * Set when the cache service connects. startPlaylistCacheTask does nothing while this is null,
     * and menu actions fall back to sending intents to the service instead.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one scan runs: startPlaylistCacheTask cancels the previous task before starting
     * another, and onStop cancels it too.
     */
    private CacheStateUpdateTask cacheStateTask;
    /**
     * Root view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog, and by
     * onSaveInstanceState for the scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. showTrackInfo fills them, and they are written to and
     * read from the saved instance state so dialog 2 can be rebuilt with the same text and scroll
     * offset after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 shows. It is saved as
     * "GettingTrackInfo", so after recreation onCreate treats track info as pending.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info fetch. It is cancelled when dialog 3 is cancelled and in onDestroy, and
     * cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri compared in isNewTrackInfo to skip the live-stream metadata request. It is volatile, so
     * a write from any thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through the manager service rather than straight from resource
     * arrays. It decides whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both playlist and service are ready; refreshAdapter and
     * onServiceConnected check it.
     */
    private boolean autoPlayPending;
    private boolean activityRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null when the menu has not been built or the refresh item was
     * removed. showRefreshing falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is wanted before the menu exists. onCreateOptionsMenu shows the
     * spinner then, and the flag survives restarts in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 should be shown. Its OK and cancel handlers clear it, so a restart does
     * not bring the dialog back.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader trackInfoTask;
    /**
     * updateUi looks this up again and onStop clears it, so the progress updater and position
     * broadcasts stop touching it after the activity stops.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set to null to force updateUi to rewrite the title from the service, as playTrack and onStop
     * do.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index given to TrackLabels.getLabel when no other share text can be built; this class leaves
     * it at -1.
     */
    int lastPlayingIndex = -1;
    /**
     * The pending sound request (a ringtone, notification or alarm group id) and the track index
     * it is for. They are carried across the permission dialog, the system settings screen and the
     * permission result; -1 means none.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    /**
     * serviceBinding is true from bindService until onStop. Together with serviceBound it keeps
     * onStart from binding twice and tells onStop whether an unbind is owed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Current phase of the paused-time blink, flipped on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread, where dialogs
     * and views can be changed.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track to play once from the AutoPlayTrack extra, or -1. It is reset after the first attempt
     * whether or not playback started.
     */
    private int autoPlayTrack = -1;

    @Override
    protected final boolean isHelperEnabled() {
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio114168_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls, wires the buttons and restores saved dialog and refresh state. It
     * then obtains the playlist: from the manager service when the playlist is expandable and the
     * manager is idle, otherwise built synchronously from the four resource arrays. Playback
     * auto-start waits for refreshAdapter or onServiceConnected, whichever finds both playlist and
     * service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio114168_activity_title);

        // Replaces the stub with the music controls layout. NO_ID leaves the inflated root's own
        // id in place rather than giving it the stub's id.
        final ViewStub musicControlViewStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlViewStub != null) {
            musicControlViewStub.setLayoutResource(R.layout.music_controls);
            musicControlViewStub.setInflatedId(View.NO_ID);

            if (musicControlViewStub.inflate() == null) {
                musicControlViewStub.setVisibility(View.GONE);
            }
        }

        // Each control found reports to onClick, which dispatches on the view id; a control
        // missing from the layout is skipped.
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

        final ImageButton repeatLayout = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatLayout != null) {
            repeatLayout.setOnClickListener(this);
        }

        // The layout must contain the recycler, because it is used without a null check here and
        // in playTrack, the receivers and onClick.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a track info dialog was showing or still loading before the restart.
        boolean trackInfoPending;

        // Restores the dialog, status and refresh flags written by onSaveInstanceState, whose keys
        // must match these. A saved pending item also counts as pending track info.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingAudioItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restores the shown title early; updateUi later overwrites it only while it is null
            // or shows the no_track text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        final Intent startIntent = getIntent();

        // Reads the track to auto-play, which is used once both the playlist and the service
        // exist.
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // New work starts only when the manager service is neither loading nor expanding.
        // Otherwise the job already running is left to finish and PlaylistManagerReceiver takes
        // its result.
        if (!Audio114168_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio114168_track_types, R.array.Audio114168_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Loads the saved playlist file with a maximum age of 86400000 ms (24 hours), or 0
                // when track info was showing or pending before the restart. The answer arrives as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built now from the resource arrays, with the saved
                // shuffle and repeat modes and the class name as id, then bound to the list at
                // once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio114168/playlist_254216_214224_114168";
                final Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio114168_track_files,
                        R.array.Audio114168_track_titles, R.array.Audio114168_track_descriptions, R.array.Audio114168_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                refreshAdapter();
            }
        } else {
            // On a fresh start the flags are computed here; after a restart they come from the
            // saved state. The spinner is shown again only while an expansion runs.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio114168_track_types, R.array.Audio114168_track_files);
            }

            if (Audio114168_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Lets the hardware volume keys control music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content ad container; refreshAds repeats this.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Sets accentColor from primaryColor, or from the toolbar theme's text colour when
     * primaryColor is -1, and derives iconColor as the theme's inactive version of it. Play,
     * pause, previous, next and the title and time texts use accentColor. The shuffle and repeat
     * indicators start with iconColor, and updateShuffleIndicator and updateRepeatIndicator later
     * pick between the two colours.
     */
    private void applyThemeColors(final int primaryColor) {
        if (primaryColor == -1) {
            final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            accentColor = primaryColor;
        }
        // Falls back to accentColor when no toolbar theme is found.
        iconColor = accentColor;

        final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackView = (TextView) findViewById(R.id.track_title);

        if (trackView != null) {
            trackView.setTextColor(accentColor);
        }

        final TextView timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null) {
            timeView.setTextColor(accentColor);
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
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalView = (TextView) findViewById(R.id.time_total);

        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    /**
     * A backgroundColor of -1 leaves the music controls background unchanged. The primary colour
     * always goes on to applyThemeColors, where -1 means the theme's colour.
     */
    @Override
    protected final void applyColors(final int backgroundColor, final int primaryColor) {
        if (backgroundColor != -1) {
            musicControlsColor = backgroundColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(musicControlsColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service unless a binding is already bound or in progress, then starts and
     * binds the cache service and registers the three local receivers. The bind callbacks arrive
     * later, so onServiceConnected calls updateUi again after the call here.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a changed preference applies on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            final Intent startIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
            // Player type 0 is the value this activity sends with every play request.
            startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // all three, so every start registers a fresh set.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter rIntentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            rIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            rIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, rIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter pIntentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio114168.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114168.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114168.PlaylistManager.broadcast.ERROR");
            pIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, pIntentFilter);
            }
        }

        updateUi();
    }

    /**
     * Only for expandable playlists: refreshes ads and asks the manager for its status. If the
     * last job was an expansion it expands again, and if it was a save it reloads the saved file
     * with a 24-hour maximum age. Other statuses leave the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Audio114168_PlaylistManager.getStatus(this);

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

    /**
     * Stores the list position and playback state on every pause, before the activity can be
     * killed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();
        activityRetained = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart in order. It saves an expandable playlist unless the manager is already
     * saving or expanding, stops the cache scan, unbinds the services, unregisters the receivers
     * and drops the cached views. After that, position broadcasts and the progress updater no
     * longer reach this activity's views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio114168_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onStart binds the cache service on every start, so it is unbound on every stop without a
        // flag check.
        unbindService(cacheServiceConnection);
        audioCacheBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these makes updateUi look them up again and rewrite the title on the next
        // start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshing();
    }

    /**
     * Cancels any info fetch still running, forgets the service and stops the blink timer before
     * the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        audioService = null;

        if (tickerHelper != null) {
            tickerHelper.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset of dialog 2 is captured only while it
     * is showing and its scroll view exists; otherwise no offset is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager an empty playlist shell with the same path, modes and id as the one
     * onCreate builds. It then starts an EXPAND job with the ids of the four track resource
     * arrays, asking it to save the result to Audio114168_playlist.json. The shell is published
     * through setCurrentPlaylist before the job starts. The PLAYLIST_EXPANDED branch of
     * PlaylistManagerReceiver takes the finished playlist and stops the spinner shown here.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114168.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio114168_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio114168/playlist_254216_214224_114168";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio114168_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio114168_track_files);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio114168_track_titles);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio114168_track_descriptions);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio114168_track_types);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114168_playlist.json");
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshing();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use and swapping its
     * playlist afterwards. It then starts a cache scan and scrolls back to the row saved by
     * savePreferences. When the service is bound it runs a pending auto-play: the AutoPlayTrack
     * index first, otherwise track 0 if autoPlayPending is set. Either plays only when the service
     * is stopped, or paused on a different playlist. For example, a request for track 3 while the
     * service is paused on this same playlist does nothing, and the request is still dropped.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio114168));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
startPlaylistCacheTask();

        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            // Row index stored under "listIndex" by savePreferences; 0 when nothing was saved.
            final int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // No auto-play was requested, so autoPlayPending is left as it is.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored. Otherwise the track plays
     * and a Play analytics event is logged.
     */
    @Override
    public final void onTrackClicked(final int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getString(R.string.Audio114168_activity_title);

        Analytics.trackEvent("Audio", "Play", "Audio114168");
    }

    /**
     * Moves the local playlist cursor to index first, so the adapter and the playlist handed to
     * the service agree. When the adapter has that item and the service is bound, it gives the
     * service the playlist and sends a play intent with the index through startService, which
     * keeps playback going after this activity unbinds. If the adapter, item or service is
     * missing, only the cursor moves.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces updateUi to write the new track's title.
            trackTitleView = null;

            // If the binding was dropped, binding again leads to onServiceConnected, which calls
            // updateUi; otherwise the controls are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateUi();
            }
        }
    }

    /**
     * Preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list position and player state
     * go to getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator. It stores the mode's
     * enum name under REPEAT_MODE with a synchronous commit, so getRepeatMode reads it back at
     * once, and shows the message when it is non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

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
     * Sets the mode on the local playlist and, separately, on the service's playlist, reshuffling
     * each when the mode is SHUFFLE. It then updates the indicator, stores the enum name under
     * PLAYLIST_MODE and shows the optional message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;

        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;

            // The service's list is reshuffled only when hasSameOrder does not report the order of
            // the local list just shuffled, or when there is no local list. A list already in the
            // new order is therefore not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true)) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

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
     * Reads the stored enum name and defaults to OFF when none is stored; for example, a stored
     * "ONE_TRACK" gives ONE_TRACK. Enum.valueOf throws IllegalArgumentException for a name that is
     * not a constant, so a stored value must always come from RepeatMode.name().
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same scheme as getRepeatMode, for PLAYLIST_MODE with a default of SEQUENTIAL. The stored
     * name must be a ShuffleMode constant name, or valueOf throws.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Save the list position and current track.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            // Uses the first fully visible row. NO_POSITION, returned for an empty list or when no
            // row is fully visible, is stored as 0, so refreshAdapter scrolls to the top.
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstPos == RecyclerView.NO_POSITION) {
                firstPos = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstPos);

                    // The playback state is stored by enum name together with the current index,
                    // which may be -1 when no track is current.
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
     * Inflates the options menu, pins share to the action bar or removes it when sharing is off,
     * and keeps refresh only when needRefresh is set. The menu can be built after a refresh has
     * begun, so a spinner requested earlier through startProgressWhenReady is shown here once
     * refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);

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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. SEQUENTIAL
     * checks shuffle_mode_off and any other mode checks shuffle_mode_on. ONE_TRACK and ALL_TRACKS
     * check their own entries, and every other repeat mode checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            final SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            final SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for the items handled here and otherwise defers to the base class. The repeat
     * items count as handled only when a playlist exists. The shuffle items leave handled false,
     * so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saves the list position first, so refreshAdapter can return to it after the
                // expansion finishes.
                savePreferences();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio114168_activity_title);

                Analytics.trackEvent("Audio", "Refresh", "Audio114168");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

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

            // Share text comes from the first source that yields something. The first is the
            // service's now-playing text, unless it is the no_track placeholder, plus the item's
            // uri when the item is remote. Next is the local current item through buildShareText,
            // and last a label for lastPlayingIndex. For example, now-playing text "T" on a remote
            // item gives the listening_to string formatted with "T", then a space and the uri.
            case R.id.share: {
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    final AudioItem currentTrackItem = audioService.getCurrentItem();

                    if (currentTrackItem != null && currentTrackItem.isRemote()) {

                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentTrackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildShareText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, TrackLabels.getLabel(this, lastPlayingIndex));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Sends the stop action to the service; the item counts as handled even with no
            // service.
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound and its playlist isSameAs the local one. Receivers,
     * buttons and the seek bar use this to ignore playback of other lists.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Builds the long-press menu for one row; every item uses the track index as its item id and
     * the action as its group. An invalid index gives no items, and a missing item gives a generic
     * header and no info entry. The ringtone entry also needs a telephony-capable device.
     * addCacheMenuItems is told whether this row is the current track of the playing list.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        final AudioItem audioItem = playlist.getItem(index);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(MENU_GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && isPhone()) {
            menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        PlaylistAdapter.addCacheMenuItems(menu, index, audioItem, audioCacheService, audioService, isPlayingPlaylist() && playlist.isCurrentIndex(index));

        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id, with the track index taken from the item id; an item id of -1
     * goes straight to the base class. Every handled group returns true, even when its action was
     * skipped for lack of a playlist or service.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        final int id = item.getGroupId();

        switch (id) {
            // Sound items need write-settings access first and storage permission second.
            // requestWriteSettingsPermission leads back through onActivityResult to
            // requestRingtonePermission, which ends in applySound.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {

                    if (canWriteSettings()) {
                        requestRingtonePermission(MENU_GROUP_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, index);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {

                    if (canWriteSettings()) {
                        requestRingtonePermission(MENU_GROUP_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, index);
                    }
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmEnabled) {

                    if (canWriteSettings()) {
                        requestRingtonePermission(MENU_GROUP_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_ALARM, index);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareEnabled) {

                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String url = buildShareText(audioItem);

                            if (url.length() == 0) {
                                url = getString(R.string.listening_to, TrackLabels.getLabel(this, lastPlayingIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, url);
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

            // Remembers the item and shows progress dialog 3. onPrepareDialog starts the fetch,
            // and showTrackInfo later swaps in dialog 2.
            case MENU_GROUP_INFO:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        pendingAudioItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Starts a download whose completion can start playback. The cache service gets a
            // PendingIntent that sends PLAY to AudioService with the track index, player type 0,
            // the playlist id, the manager's action prefix and the title when present. It also
            // carries a second PendingIntent that loads Audio114168_playlist.json through the
            // manager. Live streams and items that cannot be downloaded are skipped.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        final int actionRequestCode = RequestCodes.next();
                        final Playlist pl = playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                        if (pl != null) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio114168_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                        }

                        final Intent loadIntent = Audio114168_PlaylistManager.createLoadIntent(this, "Audio114168_playlist.json");

                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        // Without FLAG_UPDATE_CURRENT, an existing PendingIntent with the same request code and
                        // an equal intent is reused as it is.
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, actionRequestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                        if (playPendingIntent != null) {

                            // Calls the bound cache service directly. While that service is not
                            // bound, the same request goes out as a DOWNLOAD intent with AUTOPLAY
                            // set.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", playPendingIntent);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getString(R.string.Audio114168_activity_title);

                            Analytics.trackEvent("Audio", "Play", "Audio114168");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, with the same bound-or-intent fallback and AUTOPLAY false; live
            // streams and items that cannot be downloaded are skipped.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            final Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Needs the bound cache service, since this item has no intent fallback.
            case MENU_GROUP_CLEAR_FROM_CACHE:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case MENU_GROUP_PLAY:
                playTrack(index);

                getEventName();
                getString(R.string.Audio114168_activity_title);

                Analytics.trackEvent("Audio", "Play", "Audio114168");
                break;

            // Stream and play both go through playTrack and log the same Play event.
            case MENU_GROUP_STREAM:
                playTrack(index);

                getEventName();
                getString(R.string.Audio114168_activity_title);

                Analytics.trackEvent("Audio", "Play", "Audio114168");
                break;

            // Pause and stop act only when the row is the current track of the list the service is
            // playing; for any other row nothing is sent.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // On the current track of the playing list, the service seeks to 0 and the saved
            // progress is reset. On any other row, only the saved progress in the cache service is
            // reset. The list is redrawn only when one of these happened.
            case MENU_GROUP_SEEK_TO_BEGINNING:
                if (audioService != null && playlist != null) {
                    boolean seeked = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        seeked = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        seeked = true;
                    }

                    if (seeked) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service, or with a DELETE intent while the
            // service is unbound.
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {

                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            final Intent deleteIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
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
     * Records which sound and row are pending, then checks storage permission. Without it, the
     * code either explains first through a dialog whose OK requests the permission with the
     * pending group id as request code, or requests it directly; onRequestPermissionsResult
     * finishes the job. With it, the sound is applied at once and the pending state cleared.
     * Declining or cancelling the dialog clears the pending state, so a later result cannot reuse
     * it.
     */
    private void requestRingtonePermission(final int requestCode, final int index) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = index;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio114168.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        }
                        , new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                            }

                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {

            switch (requestCode) {
                case MENU_GROUP_RINGTONE:
                    applySound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_GROUP_NOTIFICATION:
                    applySound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_GROUP_ALARM:
                    applySound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by which; dismissing without a
     * button goes to cancelListener instead.
     */
    private void showPermissionDialog(final String message
            , final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {

        // Create the dialog
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                // Display it!
                .show();
    }

    /**
     * Applies the pending sound when the first result is a grant. The index comes from
     * pendingPermissionIndex, because the callback carries only the group id as request code. The
     * pending state is cleared afterwards whatever the outcome, including for codes passed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {

        switch (requestCode) {
            case MENU_GROUP_RINGTONE:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_GROUP_NOTIFICATION:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_GROUP_ALARM:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Explains the need for write-settings access. OK opens the system screen for this package
     * with request code 50, and onActivityResult checks the outcome. Declining or cancelling
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }
                , new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }

                });
    }

    /**
     * Before API 23, write-settings access needs no runtime grant, so this returns true; from API
     * 23 it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Receives a fetch result: clears the pending fetch, then on the main thread removes progress
     * dialog 3, fills the dialog fields and shows dialog 2. Artist, album and year are set empty,
     * so those sections stay hidden. With metadata, a non-empty song title is appended after a
     * blank line: item "A" and song "B" give "A", two line separators, then "B". The status text
     * lists the online state, listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata) {
        pendingTask = null;
        pendingAudioItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // metadata is compared with ShoutcastMetadata.empty() by reference. With no
                    // metadata only the item title is used, and the empty stream text hides that
                    // section in onPrepareDialog.
                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String lineSeparator = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status gives the online text and zero gives the offline text.
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // Marks the dialog as showing before showDialog, so onPrepareDialog fills it
                    // and a restart restores it.
                    showingTrackInfo = true;

                    showDialog(2);

                    // Items whose uri equals lastBadHtml are logged as invalid.
                    if (isNewTrackInfo(audioItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private boolean isNewTrackInfo(final String uri) {
        // This is false for a null uri or one equal to lastBadHtml, which survives restarts
        // through onSaveInstanceState.
        boolean isNew = uri != null;

        isNew = isNew && !uri.equals(lastBadHtml);

        return isNew;
    }

    /**
     * Builds dialog 2, the track info view kept in trackInfoView, and dialog 3, an indeterminate
     * progress dialog; any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        final LayoutInflater inflater;

        switch (id) {
            case 2:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create()
                ;
                break;

            case 3:
                dialog = new ProgressDialog(this);
                final ProgressDialog pd = (ProgressDialog) dialog;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, but
                // only when a fetch is recorded; with none, only the cancel itself closes it.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;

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
     * For dialog 2, fills each section from the trackInfo fields and restores the saved scroll
     * offset. A section's heading, divider and text are hidden when its field is null or empty.
     * For dialog 3, starts the fetch that matches the pending item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            if (showingTrackInfo && trackInfoView != null) {
                {
                    final TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (tv != null) {
                        // An empty title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                }
                {
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoArtist);

                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View headingView = trackInfoView.findViewById(R.id.album_heading);
                    View lineView = trackInfoView.findViewById(R.id.album_line);
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoAlbum);

                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View headingView = trackInfoView.findViewById(R.id.year_heading);
                    View lineView = trackInfoView.findViewById(R.id.year_line);
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {

                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoYear);

                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);

                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View headingView = trackInfoView.findViewById(R.id.description_heading);
                    View lineView = trackInfoView.findViewById(R.id.description_line);
                    final TextView tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoDescription);

                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posting defers the scroll until the text set above has been laid
                                // out, so ScrollView does not clamp the offset against empty
                                // content.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    } else {

                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingAudioItem;

            if (audioItem != null) {

                // Live streams are queried by uri, unless the uri matches lastBadHtml. In that
                // case empty metadata is shown without a request.
                if (audioItem.type.isLiveStream()) {

                    if (isNewTrackInfo(audioItem.uri)) {
                        pendingAudioItem = audioItem;
                        final TrackInfoLoader.ResultListener resultHandler = new Audio114168TrackDownloadListener(this, audioItem);
                        final MetadataFetchTask task = new MetadataFetchTask(resultHandler);
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    }
                } else {
                    // Items that are not streams get their info from a file: assets through an
                    // AssetInfoTask, anything else through a RemoteInfoTask on the uri.
                    pendingAudioItem = audioItem;
                    final MetadataCallback resultHandler = new Audio114168TrackInfoCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(resultHandler);
                        pendingTask = task;

                        try {
                            final String audioFile = audioItem.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            // Assets are looked up under the playlist's folder when it is set and
                            // non-empty. Folder "audio" and uri "a.mp3" give "audio/a.mp3", and no
                            // folder gives "a.mp3".
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + audioFile : audioFile;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingAudioItem = null;

                            if (handler != null) {
                                handler.post(new Audio114168TrackInfoErrorTask(this, audioItem));
                            }
                        }
                    } else {
                        final RemoteInfoTask task = new RemoteInfoTask(resultHandler);
                        pendingTask = task;

                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {

                if (handler != null) {
                    handler.post(new Audio114168TrackInfoFailedTask(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen started by requestWriteSettingsPermission. If
     * access is now granted and a request is pending, the flow continues to the storage permission
     * step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {

            if (canWriteSettings()) {

                if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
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

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, such as on a device
     * without a cellular radio, counts as not a phone.
     */
    private boolean isPhone() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index names an
     * item, the item is not a live stream and, for ringtones, that the device is a phone. A toast
     * is shown and the method stops at the first failure. Otherwise SetRingtoneService receives
     * the item, the playlist folder and the sound type, and its result broadcasts reach
     * SetRingtoneReceiver.
     */
    private void applySound(final int index, final int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for messages. Only the three RingtoneManager types used by applySound
     * are accepted; any other value throws IllegalArgumentException.
     */
    private String getTypeName(final int type) {

        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts, appends the uri for remote
     * items, and falls back to the bare uri when there is no title. The result is wrapped in the
     * listening_to string. For example, title "T", album "A" and year "Y" give "T (A, Y)", artist
     * "R" alone gives "T (R)", and a remote item adds a space and its uri. A null item yields
     * listening_to formatted with an empty string.
     */
    private String buildShareText(final AudioItem audioItem) {
        String message = "";

        if (audioItem != null) {
            String track = audioItem.title;

            if (track != null && track.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    track += " (";

                    if (hasAlbum) {
                        track += album;

                        if (hasArtist) {
                            track += ", " + artist;
                        }

                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else if (hasArtist) {
                        track += artist;

                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else if (hasYear) {
                        track += year;
                    }
                    track += ")";
                }
                message = track;

                if (audioItem.isRemote()) {

                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            } else {
                final String uri = audioItem.uri;

                if (uri != null && uri.length() > 0) {
                    message = audioItem.uri;
                }
            }
        }
        message = getString(R.string.listening_to, message);

        return message;
    }

    /**
     * Dispatches the control buttons by view id. Play gives the service the local playlist and
     * plays its current index (0 without a playlist), and pause and stop send service actions.
     * Previous and next step the service when it plays this list; otherwise they only move the
     * local cursor and redraw the list. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with a toast.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getString(R.string.Audio114168_activity_title);

                Analytics.trackEvent("Audio", "Play", "Audio114168");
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
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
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
     * Turns playback broadcasts into control updates, and ignores every broadcast while the
     * service plays some other playlist. The state name must be an AudioService.PlaybackState
     * constant, since valueOf throws on any other value.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(intentAction)) {
                final String stateName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, the pause button and a zero position, and
                    // stops blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTicker();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets position and buttons, and blanks the title unless it already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTicker();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing runs updateUi, which reads duration and position from the service
                    // and restarts the progress updater.
                    case Playing:
                        updateUi();
                        updatePlayPauseButtons(true);
                        stopTicker();
                        break;

                    // Paused blinks the current time until the next state change.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTicker();
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so rows can show the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(intentAction)) {

                // Position updates are dropped while seekBar is null, for example before updateUi
                // has looked it up.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String text = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A real text that arrives while the service is
                // stopped and a title is already shown blanks the title instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if (!"com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(intentAction)) {
                final String message = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");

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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();

            if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {

            } else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }

    }

    /**
     * Takes the results of the manager's jobs. LOADED and EXPANDED adopt the manager's current
     * playlist with the stored modes, hand it to the service when appropriate and redraw.
     * NOT_LOADED starts an expansion from the resource arrays. ERROR stops the spinner only for
     * expansion errors, and SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();

            if ("com.dalvitix.dev3.englishaudiobible.Audio114168.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {

                // Decided before the local playlist is replaced: the service gets the new list
                // only when it has none or was playing the old local one.
                final boolean syncPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist plist = Audio114168_PlaylistManager.getCurrentPlaylist();

                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist carries the service's current track and state over to the new
                    // list.
                    syncPlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The adopted list is saved again through the manager.
                    savePlaylist();

                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateUi();

                    // Resumes the blink when the service has the adopted list paused.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTicker();
                    }
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                expandPlaylist();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114168.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {

                // Same as LOADED, except that no save is started here and the spinner stops
                // whether or not a playlist came back.
                final boolean syncPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist plist = Audio114168_PlaylistManager.getCurrentPlaylist();

                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshing();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114168.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {

            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114168.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                final String extraStatus = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");

                if (extraStatus != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(extraStatus)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * On connect, takes the service from the binder, refreshes the controls and reconciles
     * playlists. A missing or empty service playlist receives the local one. A matching one
     * replaces the local object, so both sides share one instance and its cursor. A pending
     * auto-play then runs and the indicators are redrawn.
     */
    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {

                @Override
                public final void onServiceConnected(final ComponentName cn, final IBinder service) {
                    audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                    serviceBound = true;

                    updateUi();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTicker();
                    }

                    if (playlist != null && audioService != null) {
                        final Playlist audioPlaylist = audioService.getPlaylist();

                        if (audioPlaylist == null || audioPlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                        } else if (playlist.isSameAs(audioPlaylist)) {
                            playlist = audioPlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.setPlaylist(audioPlaylist);
                            }
                        }

                        // AutoPlayTrack plays only when the service is stopped or paused on
                        // another list, while autoPlayPending plays track 0 without that check.
                        // Both are consumed here.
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
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                }

                @Override
                public final void onServiceDisconnected(final ComponentName cn) {
                    // Only clears the flag; audioService keeps its last value.
                    serviceBound = false;
                }

            };

    /**
     * On connect, selects the shared cache file, merges this activity's cache file into it and
     * starts a cache scan. The scan is started here because startPlaylistCacheTask needs
     * audioCacheService to be set.
     */
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {

                @Override
                public final void onServiceConnected(final ComponentName cn, final IBinder service) {
                    audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    audioCacheBound = true;

                    audioCacheService.selectCache("audio_cache.dat");

                    audioCacheService.loadForMerge("Audio114168_cache.dat");
                    startPlaylistCacheTask();
                }

                @Override
                public final void onServiceDisconnected(final ComponentName cn) {
                    audioCacheBound = false;
                    trackInfoTask = null;
                }

            };

    // Blinks the current time while playback is paused.
    private BlinkTimer tickerHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {

            // Flips visibility on each tick. blinkVisible starts false, so the first tick hides
            // the view; stopTicker makes it visible again.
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
     * Shows the service's position and reposts itself on the seek bar every 1000 ms while the
     * service is playing. It stops on its own when playback stops or when onStop clears seekBar. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            final int currentTime = audioService.getCurrentPosition();

            if (currentTime != -1) {
                seekBar.setProgress(currentTime);
                setCurrentTime(TimeFormatter.format(currentTime));
            } else {
                seekBar.setProgress(currentTime);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000l);
            }
        }

    };

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it.
     */
    private boolean fileExistsInCache(final String file) {
        return audioCacheService != null && file != null && file.length() > 0 && new File(audioCacheService.getPath(file)).exists();
    }

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        if (audioCacheService != null) {
            if (cacheStateTask != null) {
                cacheStateTask.cancel(true);
            }
            cacheStateTask = new CacheStateUpdateTask();
            // The task reads the activity's fields through this reference on its background
            // thread.
            cacheStateTask.playlistTaskResult = this;
            cacheStateTask.execute();
        }
    }

    /**
     * Reconciles cache entries with the playlist in the background and reports whether anything
     * changed. onPostExecute redraws the list only for a changed, uncancelled run.
     */
    final class CacheStateUpdateTask extends AsyncTask {
        Audio114168 playlistTaskResult;

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean updated = (Boolean) result;

            if (!isCancelled() && updated && playlistTaskResult.recyclerView != null) {
                final RecyclerView.Adapter adapter = playlistTaskResult.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * With the service bound, each item that has a cache entry is checked. A cached item whose
         * file is missing, or with caching off, is marked not cached. A DOWNLOADED but unmarked
         * item is marked cached if its file exists, and reset to NONE otherwise. A QUEUED
         * downloadable item that is not a stream is downloaded when auto-download is on. A PLAYING
         * or STREAMING item that is not the current one becomes STOPPED. Without the service, only
         * the file checks run.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist taskPlaylist = playlistTaskResult.playlist;
            boolean updated = false;

            if (taskPlaylist != null && playlistTaskResult.audioCacheService != null) {
                final boolean cacheFilesEnabled = CacheSettings.isCacheEnabled();
                final boolean cacheQueueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (playlistTaskResult.audioService != null) {
                    final boolean samePlaylist = playlistTaskResult.playlist.isSameAs(playlistTaskResult.audioService.getPlaylist());
                    // For another playlist a placeholder item is used, and isCurrentItem is
                    // combined with samePlaylist below, so no row counts as current.
                    final AudioItem currentItem = samePlaylist ? playlistTaskResult.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = playlistTaskResult.playlist.size();

                    // Checking isCancelled on each pass lets cancel(true) stop a long scan early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = playlistTaskResult.playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);

                            if (playlistTaskResult.audioCacheService.hasEntry(uri)) {
                                final CacheItem cacheItem = playlistTaskResult.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {

                                    if (!(cacheFilesEnabled && playlistTaskResult.fileExistsInCache(cacheItem.fileName))) {
                                        playlistTaskResult.audioCacheService.setInCache(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    if (cacheFilesEnabled && playlistTaskResult.fileExistsInCache(cacheItem.fileName)) {
                                        playlistTaskResult.audioCacheService.setInCache(uri, true);
                                    } else {
                                        playlistTaskResult.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;

                                if (cacheQueueEnabled && cacheState == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        playlistTaskResult.audioCacheService.download(item.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentItem)) {
                                    playlistTaskResult.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current item of the playing list is then marked STREAMING or
                            // PLAYING while playing, or PAUSED while paused. A stopped current
                            // item is left as it is and does not count as a change.
                            if (samePlaylist && isCurrentItem) {

                                if (playlistTaskResult.audioService.isPlaying()) {

                                    if (playlistTaskResult.audioService.isStreaming()) {
                                        playlistTaskResult.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        playlistTaskResult.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!playlistTaskResult.audioService.isPaused()) {
                                        continue;
                                    }
                                    playlistTaskResult.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    final int size = playlistTaskResult.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = playlistTaskResult.playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;

                            if (playlistTaskResult.audioCacheService.hasEntry(uri)) {
                                final CacheItem cacheItem = playlistTaskResult.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {

                                    if (cacheFilesEnabled && playlistTaskResult.fileExistsInCache(cacheItem.fileName)) {
                                        continue;
                                    }
                                    playlistTaskResult.audioCacheService.setInCache(uri, false);
                                } else {

                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheFilesEnabled && playlistTaskResult.fileExistsInCache(cacheItem.fileName)) {
                                        playlistTaskResult.audioCacheService.setInCache(uri, true);
                                    } else {
                                        playlistTaskResult.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (playlistTaskResult.playlist != null) {
                final AudioCacheService cacheService = playlistTaskResult.audioCacheService;
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * Asks the manager to load Audio114168_playlist.json, passing maxAge in milliseconds.
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED comes back to PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114168.PlaylistManager.action.LOAD", null, this, Audio114168_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114168_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Publishes the local playlist through setCurrentPlaylist before starting the SAVE job for
     * Audio114168_playlist.json.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114168.PlaylistManager.action.SAVE", null, this, Audio114168_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114168_playlist.json");

        Audio114168_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view as a progress indicator. While the menu is not built,
     * it records the request for onCreateOptionsMenu instead.
     */
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator if present and always cancels any deferred request.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again. When the service plays this list, it enables the bar and shows
     * duration, position, title and the play or pause button, starting the progress updater while
     * playing. Otherwise it disables and zeroes the controls, shows no_track, stops blinking and
     * redraws the list. Nothing happens when the layout has no seek bar.
     */
    private void updateUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when the view has not been looked up since a
                    // reset or no real title is shown, so text set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int currentTime = audioService.getCurrentPosition();

                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int totalTime = audioService.getDuration();

                    // A duration of -1 shows 0:00.
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000l);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    // Only user drags seek, and only while the service plays this list; otherwise
                    // the time label follows the thumb without moving playback.
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTicker();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Points the service at the given playlist, carrying over its current track and state.
    private void syncPlaylist(final Playlist newPlaylist) {
        // Hands newPlaylist to the service. When the service's list does not match the local one
        // but isSameAs the new one, the current index is recomputed. The service list's own index
        // is kept if its item equals the service's current item; otherwise the current item is
        // looked up in newPlaylist by item, then by uri. For example, a current item at index 5
        // before a reload and at 7 after gets index 7. A service list that is not the same
        // playlist leaves the service untouched.
        if (audioService != null && newPlaylist != null) {
            final Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                Playlist.prepare();

                // Both callers assign playlist to newPlaylist first, so this compares the
                // service's list with the new one.
                if (!audioPlaylist.matches(playlist)) {

                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = audioPlaylist.getCurrentIndex();

                    if (currentIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied so the new list reports what the service is doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shows pause and hides play only when playing and the service plays this list, and does the
     * reverse otherwise; a missing button is skipped.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean isPlayingOurList = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {

            if (isPlayingOurList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {

            if (isPlayingOurList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the current icon with accentColor. SEQUENTIAL and any other mode restore the
     * shuffle icon in iconColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (view != null) {

            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in accentColor; OFF
     * and any other mode show the repeat icon in iconColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {

            switch (repeatMode) {
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast instance and replaces its text, so repeated taps update the message rather
     * than creating new toasts; empty messages are ignored.
     */
    private void showToast(final String message) {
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
     * Looks the view up once and caches it; onStop does not clear this cache.
     */
    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text is still saved and compared
     * later.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void startTicker() {
        if (tickerHelper != null) {
            tickerHelper.start();
        }
    }

    /**
     * Stops the blink and makes the time visible again, but only once currentTimeView has been
     * looked up; before that the timer is left running.
     */
    private void stopTicker() {
        if (tickerHelper != null && currentTimeView != null) {
            tickerHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
