/*
 * Screen that lists one fixed set of audio tracks and drives their playback, download cache and
 * track-info dialogs. In onStart it binds to AudioService for playback and to AudioCacheService
 * for cached files, and in onStop it releases both bindings and its three local broadcast
 * receivers. The playlist is either built at once from resource arrays or, when expandable,
 * requested from Audio114207_PlaylistManager, whose LOADED or EXPANDED broadcasts then install it,
 * sync it into the service and refresh the adapter. Service broadcasts keep the seek bar, times,
 * title and play/pause buttons in step, and a background CacheSyncTask reconciles cache entries
 * with files on disk and with the playing item.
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
 * Acts as its own click, track-click, track-menu and context-menu listener: onCreate registers it
 * on the control buttons, and updateAdapter passes it three times to PlaylistAdapter, so row taps
 * and row menus come back to onTrackClicked and onCreateTrackContextMenu.
 */
public class Audio114207 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener,
        ContextMenuHelper.ContextItemCallback {
    private static boolean firstLaunch = true;
    /**
     * Static, so one helper object is shared by every instance of this activity and outlives a
     * recreation; isHelperEnabled asks it with the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Set by applyColors only when a real color (not -1) arrives, and painted as the background of
     * the inflated music_controls bar.
     */
    private int accentColor;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText", restored in onCreate, and
     * compared with R.string.no_track by updateControls and the receivers to decide whether the
     * title may be overwritten or cleared.
     */
    private String statusText;
    @Override
    protected final boolean isRootActivity() {
        return false;
    }
    @Override
    protected final String getActivityType() {
        return "Audio";
    }
    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
    }
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio114207_activity_title);
    }
    /**
     * Obtained from the binder in playerConnection and cleared only in onDestroy; almost every
     * playback path checks it for null because it stays null until the first connection completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set in cacheConnection; a disconnect clears cacheBound and trackInfoLoader but leaves this
     * reference as it was. Cache menu actions fall back to explicit service intents when it is
     * null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one scan runs at a time: startPlaylistCacheTask cancels the previous task before
     * starting a new one, and onStop cancels and drops it.
     */
    private CacheSyncTask syncTask;
    /**
     * Only read as the label index handed to TrackLabels.getLabel when a share text comes out
     * empty; it starts at -1.
     */
    int currentTrackIndex = -1;
    /**
     * Together with pendingPermissionTrack this records which sound type (1 ringtone, 2
     * notification, 3 alarm) was asked for and for which track index while permission dialogs or
     * the system settings screen are open; -1 in either means nothing is pending, and every exit
     * path resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors start equal and are replaced by applyThemeColors: activeColor tints the
     * transport buttons and texts, inactiveColor tints shuffle and repeat when those modes are
     * off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is true only after onServiceConnected; serviceBinding is true from the
     * bindService call on. onStart binds only when both are false, and onStop unbinds when either
     * is true, so a bind that has not yet connected is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each BlinkTimer tick to alternate the current-time label between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so its posts run on that thread's looper;
     * track-info callbacks use it to close and open dialogs from there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * and reset to -1 once both the playlist and the bound service are present, in
     * onServiceConnected or updateAdapter.
     */
    private int autoPlayTrack = -1;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, saved while the dialog shows and reapplied
     * by a posted scrollTo in onPrepareDialog; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * These text fields hold the sections of the track-info dialog. They are filled by
     * fillTrackInfo or the metadata callback, saved and restored across recreation, and an empty
     * or null section hides its heading, line and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means the loading dialog is in progress. It is
     * saved as the "GettingTrackInfo" parcelable, and onPrepareDialog starts the fetch for it.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch, if any; cancelled when the loading dialog is cancelled and in
     * onDestroy, and cleared by every completion path.
     */
    TrackInfoTask metadataTask;
    /**
     * Declared volatile so a value written on any thread is visible to the UI thread;
     * isNewMetadata compares a stream URI against it, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true and no autoPlayTrack is set, track 0 starts once the service and playlist are both
     * ready; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item found in onCreateOptionsMenu; null when the menu isn't built yet or the
     * refresh action isn't wanted, in which case updateRefreshAction only sets refreshPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the menu item existed;
     * onCreateOptionsMenu then expands the action view. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh menu item; set whenever the playlist is expandable, saved as
     * "NeedRefreshAction", and when false the item is removed from the menu.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up; OK or cancel clears it, and onCreate uses the
     * restored value to skip the one-day cache age and force a fresh load.
     */
    boolean showingTrackInfo;
    /**
     * Playlist this screen shows. It may be replaced by the service's own instance when both
     * describe the same list, and by the manager's result on LOADED or EXPANDED broadcasts.
     */
    private Playlist playlist;
    private TrackInfoLoader trackInfoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Connection to the playback service, used by onStart and playTrack. On connect it reconciles
     * which playlist object both sides use and then performs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a ServiceBinder; serviceRef.get() can yield null, and the checks
            // below allow for that.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar and title first; the blink starts only when the service is
            // paused on this same playlist, so the time label flashes for this screen's paused
            // track only.
            updateControls();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three cases: the service holds a non-empty playlist equal to ours, so its instance
            // is adopted and both share index and state; it holds none or an empty one, so ours is
            // handed over; or it holds a different non-empty list, which is left playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Autoplay runs only if the service is stopped or paused on another playlist. For
                // example, autoPlayTrack 4 with the service paused on this list leaves playback
                // alone, yet the request is still consumed.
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
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. Each connect selects the shared "audio_cache.dat" store,
     * merges in this screen's "Audio114207_cache.dat", and only then starts the cache scan.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio114207_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The loader is dropped with the binding.
            trackInfoLoader = null;
        }
    };

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // Does nothing while the cache service is unbound; cacheConnection calls this again once
        // the binding completes, and updateAdapter calls it after every playlist change.
        if (audioCacheService != null) {
            if (syncTask != null) {
                syncTask.cancel(true);
            }
            syncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference rather than
            // capturing them at creation.
            syncTask.activity = this;
            syncTask.execute();
        }
    }


    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio114207_activity_title);
        // The controls bar is inflated from a ViewStub. NO_ID keeps the id declared in the
        // inflated layout, which applyColors later looks up as music_controls; if inflation
        // returns nothing, the stub is hidden instead.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
        // other buttons only need a click listener, and any of them may be absent from the layout.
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
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        // RecyclerView setup
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // All rows share one layout, so a fixed size lets the RecyclerView skip re-measuring
        // itself when items change.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        boolean trackInfoPending;
        // Restores dialog and refresh state. trackInfoPending becomes true when the info dialog
        // was showing or a fetch was in progress, and decides the cache age at the load below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            // A restored title is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launching intent asked for no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, the playlist comes either from the saved JSON file
        // (expandable) or is built right here from resource arrays; 86400000 ms is 24 hours, the
        // maximum age of a saved file that may be reused.
        if (!Audio114207_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio114207_track_types, R.array.Audio114207_track_files);
            if (playlistExpandable) {
                // The refresh action is offered only for expandable playlists.
                needRefreshAction = true;
                // Force a reload when track info was being shown before the restart
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);
                // Yields "Audio114207/playlist_254216_214224_114207". expandPlaylist builds the
                // identical string, so both paths produce a playlist with the same path.
                pl.path = "Audio114207" + "/playlist_" + 254216 + "_" + 214224 + "_" + 114207;
                Playlist.PlaylistExpander builder = pl.addTracks(this, R.array.Audio114207_track_files, R.array.Audio114207_track_titles, R.array.Audio114207_track_descriptions, R.array.Audio114207_track_types);
                // The built playlist carries the persisted shuffle and repeat modes and uses the
                // class name as its id, the same id expandPlaylist uses.
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                // Installs the playlist in the list; the bound-service half of autoplay may happen
                // here or later in onServiceConnected, whichever comes second.
                updateAdapter();
            }
        } else {
            // While the manager is busy, the playlist arrives later through a broadcast. On a
            // fresh start both flags are worked out from the resources; after a restart the
            // restored values stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio114207_track_types, R.array.Audio114207_track_files);
            }
            if (Audio114207_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the current rotation so it can be compared later.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take its color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * With -1 the active color is the toolbar theme's text color (left unchanged if no theme is
     * found); any other value is used as the color itself. The inactive color is then derived from
     * the active one and the same theme.
     */
    private void applyThemeColors(int theme) {
        int id;
        if (theme == -1) {
            id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (id != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
            }
        } else {
            activeColor = theme;
        }
        inactiveColor = activeColor;
        id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, id), activeColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint; updateModeIcons recolors them for the
        // current modes.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    @Override
    protected final void applyColors(int color, int theme) {
        // -1 means no accent color was supplied; the theme colors are still reapplied.
        if (color != -1) {
            accentColor = color;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(accentColor);
            }
        }
        applyThemeColors(theme);
    }

    /**
     * Returns "audio_event", the lower-cased activity type plus a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on each start, so a change in the default play mode preference is picked up
        // after returning.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding with START and PLAYER_TYPE 0; BIND_AUTO_CREATE creates the service if it
            // isn't running.
            Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        // Service state, position, now-playing text, track change and error broadcasts all go to
        // AudioServiceReceiver, which ignores them unless the service plays this screen's
        // playlist.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR from this screen's playlist manager drive
        // the asynchronous playlist path.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio114207.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114207.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114207.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Draws the controls from whatever is known now; if the service hasn't connected yet, this
        // shows the idle "no track" state until onServiceConnected calls it again.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio114207_PlaylistManager.getStatus(this);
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
        // Stores the list position and playback state before the activity can be killed.
        savePlaylistState();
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
        if (playlistExpandable) {
            if (!Audio114207_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // cancel(true) also sets isCancelled, which ends the background loop early and suppresses
        // the adapter refresh in onPostExecute.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // A completed or pending binding is unbound. Both flags are reset so the next onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache service is bound on every onStart, so it is unbound unconditionally here.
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
        // Dropping the cached views makes the next updateControls look them up again; a null
        // trackTitleView also lets updateControls rewrite the title.
        trackTitleView = null;
        seekBar = null;
        // Collapses any refresh progress; a later EXPANDED broadcast can't reach this screen once
        // the receiver is gone.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished info fetch so its callback doesn't run after the activity is gone,
        // then drops the service reference and stops the blink timer.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read back in onCreate. The scroll position is measured only while the
        // info dialog shows; otherwise the previously stored trackInfoScrollY is left unsaved.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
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

    /**
     * Starts a full rebuild of the playlist by the manager service. An empty playlist with this
     * screen's path, id and persisted modes is handed over statically, the resource ids of the
     * track arrays travel as extras, and the manager is asked to save the result to
     * "Audio114207_playlist.json"; the finished list comes back as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        // Send a PlaylistManager intent action to expand the playlist
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114207.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio114207_PlaylistManager.class);
        Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);
        pl.path = "Audio114207" + "/playlist_" + 254216 + "_" + 214224 + "_" + 114207;
        pl.loadMode = Playlist.LoadMode.AUTOMATIC;
        pl.shuffleMode = getShuffleMode();
        pl.repeatMode = getRepeatMode();
        pl.id = getClass().getName();
        Audio114207_PlaylistManager.setCurrentPlaylist(pl.build());
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio114207_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio114207_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio114207_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio114207_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114207_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows refresh progress, or defers it until the options menu exists.
        updateRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, restarts the cache scan,
     * scrolls to the row saved as "listIndex", then handles pending autoplay. With no recycler it
     * does nothing at all.
     */
    private void updateAdapter() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio114207));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startPlaylistCacheTask();
        // Scroll recycler to the saved position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Start playing if an autoplay track was requested
        if (playlist != null && audioService != null) {
            // The test reads as stopped, or paused on a different playlist, because && binds
            // tighter than ||. For example, with autoPlayTrack 2 and the service stopped, track 2
            // plays and the request is cleared.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without any pending request the method returns here, leaving autoPlayPending
                // unchanged.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio114207_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio114207");
    }

    /**
     * Moves this playlist's index to the track, hands the playlist to the service and starts
     * playback with an explicit play intent, so playback continues once the screen is unbound.
     * Nothing happens when the adapter has no item at that position or the service isn't bound
     * yet.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // The service supplies its own play action and class, so the intent targets the
            // running service type.
            Intent startPlayIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startPlayIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
            startService(startPlayIntent);
            // Clearing the title view lets the next updateControls replace the title with the new
            // track's text.
            trackTitleView = null;
            // After a disconnect the service reference may still be set while unbound; binding
            // again lets onServiceConnected finish the UI update.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startPlayIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * A named preferences file shared by name, separate from the activity's own getPreferences
     * file that holds the list position; it stores REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the icon and persists it.
     * commit writes synchronously, so getRepeatMode reads the new value at once. Menu choices pass
     * null text and show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            this.showToast(toastString);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the local playlist. The service's playlist gets the mode
     * too, but is reshuffled only when its order differs from ours, so an adopted shared instance
     * keeps the order just produced.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            this.showToast(toastString);
        }
    }

    /**
     * Reads the persisted name, defaulting to OFF; Enum.valueOf throws IllegalArgumentException
     * for a stored string that names no constant. The playlist and service fallbacks are reached
     * only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeString);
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
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleModeString);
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
     * Saves the first fully visible row (0 when none is fully visible) plus the playlist's
     * playback state name and current index; nothing is written when there is no layout manager.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                int id = currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                item = subMenu.findItem(id);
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
        // Always reports that there is no current track.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before the expansion replaces the list.
            savePlaylistState();
            this.expandPlaylist();
            getEventName();
            getString(R.string.Audio114207_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio114207");
            Analytics.trackEvent("Audio", "Refresh", null);
            handled = true;
            break;
        case R.id.repeat_mode_all:
            // Repeat changes are ignored while no playlist exists.
            if (playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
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
        // Builds "listening to" text from the service when it has a track (skipping the no-track
        // text) and appends the URI of remote items; otherwise it describes this playlist's
        // current item. If both yield nothing, a label from TrackLabels fills in.
        case R.id.share: {
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackText = audioService.getNowPlayingText();
                if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, trackText);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            String shareText = text.length() == 0
                    ? getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex)) : text;
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, shareText);
            this.startActivity(share);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_off:
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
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

    /**
     * True only when the service and a playlist both exist and the service holds this same
     * playlist; controls, seek and the service receiver are all gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemID) {
        if (playlist != null && playlist.isValidIndex(itemID)) {
            AudioItem item = playlist.getItem(itemID);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemID, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, itemID, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemID, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemID, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            // The last argument tells the adapter whether this row is the track the service is
            // currently playing from this playlist.
            PlaylistAdapter.addCacheMenuItems(menu, itemID, item, audioCacheService, audioService, isPlayingCurrentPlaylist() && playlist.isCurrentIndex(itemID));
            if (shareEnabled) {
                menu.add(4, itemID, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        if (itemID != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                AudioItem audioItem;
                switch (groupId) {
                case 1:
                    // Sound setting is a two-step permission flow: without WRITE_SETTINGS the
                    // system settings screen comes first, and onActivityResult then continues with
                    // the storage permission.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemID);
                        } else {
                            requestWriteSettingsPermission(1, itemID);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemID);
                        } else {
                            requestWriteSettingsPermission(2, itemID);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemID);
                        } else {
                            requestWriteSettingsPermission(3, itemID);
                        }
                    }
                    break;
                case 4:
                    // Shares the chosen row rather than the playing track, with the same
                    // empty-text fallback as the options menu.
                    if (shareEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemID);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex)) : text;
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            this.startActivity(share);
                        }
                    }
                    break;
                case 11:
                    // Download the track, then play it
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemID);
                        // Downloads only non-live items that report themselves downloadable.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next(), so
                            // the play intent and the load intent aren't treated as the same
                            // PendingIntent.
                            int pendingIntentCode = RequestCodes.next();
                            Playlist servicePlaylist = playlist;
                            String trackTitle = audioItem.title;
                            // This intent fires after the download: it tells the service which
                            // index, playlist id and manager prefix to use, and carries a
                            // PendingIntent that reloads the saved playlist file.
                            Intent startPlayIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                            startPlayIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", itemID);
                            startPlayIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                            if (servicePlaylist != null) {
                                startPlayIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", servicePlaylist.id);
                            }
                            startPlayIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio114207_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                startPlayIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audio114207_PlaylistManager.createLoadIntent(this, "Audio114207_playlist.json");
                            // From API 31 on, a PendingIntent must say whether it is mutable; these are not.
                            startPlayIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent pi = PendingIntent.getService(this, pendingIntentCode, startPlayIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (pi != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with the autoplay
                                // PendingIntent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pi);
                                } else {
                                    Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pi);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getString(R.string.Audio114207_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio114207");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemID);
                        // Download only, with autoplay off; the same fallback intent is used when
                        // the cache service is unbound.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(itemID);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(itemID);
                    getEventName();
                    getString(R.string.Audio114207_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio114207");
                    break;
                // Pausing applies only when the chosen row is the service's current track in this
                // same playlist; otherwise the choice is ignored.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Restart the track from the beginning
                    if (audioService != null && playlist != null) {
                        boolean restarted = false;
                        // For the playing track, the service seeks to 0 and the stored progress is
                        // reset; for any other track only the cache's stored progress is reset,
                        // which needs the cache service. The list is redrawn whenever either
                        // happens.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemID), 0);
                            }
                            restarted = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemID), 0);
                            restarted = true;
                        }
                        if (restarted) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes through the bound service, or sends a DELETE intent when unbound.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemID);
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
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemID);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // The loading dialog's onPrepareDialog starts the fetch for pendingItem.
                    pendingItem = audioItem;
                    showDialog(DIALOG_LOAD_TRACK_INFO_ID);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the pending request, then either acts at once when storage permission is held or
     * asks for it. The request code doubles as the permission request code, so
     * onRequestPermissionsResult maps 1, 2 and 3 to the matching RingtoneManager type; for example
     * code 2 ends in TYPE_NOTIFICATION.
     */
    private void requestStoragePermission(final int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog is shown first when the system says the user declined before; OK
            // asks again, while cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Reads the field instead of requestCode; both hold the same value
                            // unless another request replaced it meanwhile.
                            ActivityCompat.requestPermissions(Audio114207.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionRequest);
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

                showPermissionDialog(message, okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }
        // Permission is already granted, so the sound is set now and nothing stays pending.
        switch (requestCode) {
        case 1:
            setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Both buttons share one click listener, which tells OK from cancel by the button id it
     * receives.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Codes 1–3 are those passed by requestStoragePermission; an empty grantResults, as when the
     * request is interrupted, counts as denied. The pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final String[] permissions,
            final int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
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
     * Asks before leaving for the system page that grants WRITE_SETTINGS to this package; request
     * code 50 is the one onActivityResult checks when the user comes back.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                Intent intent = null;
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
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

        showPermissionDialog(message, okListener, cancelListener);
    }

    /**
     * Before API 23 (M) there is no runtime check, so writing settings is assumed allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Clears the fetch state, then on the handler closes the loading dialog, fills the dialog
     * fields from the item and stream metadata, and shows the info dialog. The analytics label
     * depends on whether the item's URI differs from lastBadHtml.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata newMetadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_LOAD_TRACK_INFO_ID);
                    fillTrackInfo(item, newMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    if (isNewMetadata(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * False for null and for a value equal to the last recorded bad one; for example, a URI equal
     * to lastBadHtml skips fetching stream metadata.
     */
    private boolean isNewMetadata(String latestHtml) {
        return latestHtml != null && !latestHtml.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO_ID:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // Clearing the flag on OK or cancel keeps a later save from recording
                            // the dialog as open.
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
        case DIALOG_LOAD_TRACK_INFO_ID:
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling the spinner stops the fetch and forgets the item; without a running task
            // the dialog just closes.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        Audio114207.this.removeDialog(DIALOG_LOAD_TRACK_INFO_ID);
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
        switch (id) {
        case DIALOG_TRACK_INFO_ID:
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows the "no title" text instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Posted so the scroll happens after the new text has been
                                    // laid out; before that the scroll view has no content height
                                    // to scroll into.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
            break;
        case DIALOG_LOAD_TRACK_INFO_ID:
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                // Live streams fetch stream metadata only when the URI differs from lastBadHtml;
                // otherwise the dialog opens right away with ShoutcastMetadata.empty(), which
                // fillTrackInfo treats as no metadata.
                if (item.type.isLiveStream()) {
                    if (isNewMetadata(item.uri)) {
                        pendingItem = item;
                        TrackInfoLoader.ResultListener listener = new Audio114207TrackDownloadListener(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }
                pendingItem = item;
                // Callback for file tags. Null tags go down the error path, which fills the dialog
                // from the item itself.
                MetadataCallback listener = new MetadataCallback() {
                    @Override
                    public final void onMetadata(TrackMetadata tags) {
                        if (tags == null) { onTrackInfoError(); return; }
                        metadataTask = null;
                        pendingItem = null;
                        // The tag title wins when present; otherwise the playlist item's title is
                        // used.
                        trackInfoTitle = tags.title != null && tags.title.length() > 0 ? tags.title : item.title;
                        trackInfoArtist = tags.artist;
                        trackInfoAlbum = tags.album;
                        trackInfoYear = tags.year;
                        // File tags carry no stream statistics, so that section stays hidden.
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        showLoadedTrackInfo();
                    }

                    public final void onTrackInfoError() {
                        metadataTask = null;
                        pendingItem = null;
                        fillTrackInfo(item, null);
                        showLoadedTrackInfo();
                    }
                };
                // Asset tracks are read through a file descriptor from the app's assets; any other
                // item is fetched by URI.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    metadataTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder leaves just the URI.
                        String fullName = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio114207TrackInfoErrorTask(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                metadataTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Audio114207TrackInfoFailedTask(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            break;
        default:
            break;
        }
    }

    /**
     * Posted to the handler so the dialog swap runs on the thread that created the activity,
     * whatever thread delivered the metadata.
     */
    private void showLoadedTrackInfo() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_LOAD_TRACK_INFO_ID);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
                    requestStoragePermission(this.pendingPermissionRequest,
                            this.pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE
     * counts as none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephoneManager == null || telephoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * phone service when a ringtone is asked for. Then SetRingtoneService does the work with the
     * item, the playlist folder and the type; each failure shows its own toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                        // The folder lets the service locate local files stored under the playlist
                        // folder.
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are expected here; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result = "";
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Formats title plus any of album, artist and year in brackets, and appends the URI for remote
     * items. For example title "T", album "A", year "Y" and no artist give "T (A, Y)". With no
     * title the URI alone is used, and the result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlayingText = title;
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                String itemURI = audioItem.uri;
                if (itemURI != null && itemURI.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        // The empty() instance is matched by identity and means no stream data; real metadata adds
        // the song title two line breaks below the item title, plus a five-line stream status
        // block.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String sep = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(sep)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(sep)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(sep)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(sep)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Stream items have no tag data, so artist, album and year are blanked and their sections
        // hide; the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False when the cache service is unbound or the path is null or empty; otherwise the cache
     * service resolves the entry's file name to a path and the file's existence is checked.
     */
    private boolean cachedFileExists(String cachePath) {
        return audioCacheService != null && cachePath != null && cachePath.length() > 0
                && new File(audioCacheService.getPath(cachePath)).exists();
    }

    /**
     * Background pass over every playlist entry that has a cache record. It returns whether any
     * record changed, and onPostExecute redraws the list only for a change in a task that wasn't
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio114207 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changesMade = (Boolean) result;
            if (!isCancelled() && changesMade && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reads the activity's fields from the worker thread; the loop stops early once the
            // task is cancelled.
            Playlist currentPlaylist = activity.playlist;
            boolean changesMade = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Caching disabled makes every cached file count as missing; auto-download lets
                // QUEUED entries resume.
                boolean allowCaching = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty()
                    // and isCurrentPlaylist is false, so the current-item branch below never runs.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    changesMade = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioURI = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasEntry(audioURI)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioURI);
                                // An entry flagged as cached whose file is gone, or with caching
                                // off, loses the flag. A DOWNLOADED entry not yet flagged gains it
                                // when its file exists and otherwise falls back to NONE.
                                if (cacheItem.cached) {
                                    // Cached file is gone: mark as unavailable
                                    if (!(allowCaching && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setInCache(audioURI, false);
                                        changesMade = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCaching && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setInCache(audioURI, true);
                                    } else {
                                        activity.audioCacheService.setState(audioURI, CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries restart their download when auto-download is on;
                                // a PLAYING or STREAMING entry that isn't the service's current
                                // item is marked STOPPED, so stale play badges clear.
                                if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setState(audioURI, CacheItem.CacheState.STOPPED);
                                    changesMade = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while it plays and PAUSED
                            // while paused; when stopped, its state is left unchanged and no
                            // change is counted.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(audioURI, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(audioURI, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(audioURI, CacheItem.CacheState.PAUSED);
                                }
                                changesMade = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only file presence is reconciled, with the same
                    // cached and DOWNLOADED rules as above; every changed entry counts as a
                    // change.
                    int trackCount = activity.playlist.size();
                    changesMade = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioURI = item.uri;
                            if (activity.audioCacheService.hasEntry(audioURI)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioURI);
                                if (cacheItem.cached) {
                                    if (allowCaching && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setInCache(audioURI, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCaching && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setInCache(audioURI, true);
                                    } else {
                                        activity.audioCacheService.setState(audioURI, CacheItem.CacheState.NONE);
                                    }
                                }
                                changesMade = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changesMade);
        }
    }

    /**
     * Tick action of the pause blink: each run flips the time label between visible and invisible,
     * and does nothing while that view is not yet known.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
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
     * Moves the seek bar and time label to the service position and reschedules itself every 1000
     * ms only while the service is playing. It ends on its own once playback stops, the service is
     * gone or the seek bar was dropped in onStop.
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
            int position = audioService.getCurrentPosition();
            // A position of -1 means no position is known; the label then shows "0:00".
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
        }
    };

    /**
     * Progress shows in the refresh item's expanded action view; without the item the request
     * waits in refreshPending for onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView != null) {
            int id = clickedView.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent startPlayIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, index 0 is sent.
                    startPlayIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startPlayIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                    startService(startPlayIntent);
                    getEventName();
                    getString(R.string.Audio114207_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio114207");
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
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF to
                // ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast naming the new mode.
                Playlist.ShuffleMode old = getShuffleMode();
                if (old == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode old = getRepeatMode();
                switch (old) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Looks up the seek bar again on every call. When the service plays this playlist it enables
     * seeking, sets range, times and title, and schedules progress updates; otherwise it resets
     * everything to the idle "no track" state and redraws the rows.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when no view is cached or the status is unset or
                    // "no track", so other text already on screen is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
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
                    // One progress update is scheduled here; progressUpdater keeps itself going
                    // while playback lasts.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress,
                            boolean fromUser) {
                        // Only user drags seek, and only on this playlist; the time label follows
                        // the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            Audio114207.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state: controls disabled, zero times, "no track" title, blinking stopped.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file. A maxAgeMillis of 0 forces a fresh load,
     * while 86400000 (one day) accepts a file that old; the outcome arrives as a LOADED or
     * NOT_LOADED broadcast, and NOT_LOADED triggers expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Send a PlaylistManager intent action to load the playlist
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114207.PlaylistManager.action.LOAD", null,
                this, Audio114207_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114207_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is handed to the manager through a static setter before the SAVE request,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        // Send a PlaylistManager intent action to save the playlist
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114207.PlaylistManager.action.SAVE", null,
                this, Audio114207_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114207_playlist.json");
        Audio114207_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playback is on and the
     * service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean currentlyPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentlyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentlyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only recolors the current drawable in the active color; every other mode restores
     * the plain shuffle icon in the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (mode) {
            case SHUFFLE:
                ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon, ALL_TRACKS the repeat icon in the active color, and OFF
     * or anything else the repeat icon in the inactive color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
            case ONE_TRACK:
                iv.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * One Toast object is reused and its text replaced, so quick repeated taps update the message
     * instead of queueing new toasts; empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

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
     * statusText is recorded even when the title view is missing, so later checks and a saved
     * state still see the latest title.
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
     * Leaves the time label visible so a stop mid-blink can't leave it hidden; does nothing until
     * the label has been looked up.
     */
    private void stopBlinking() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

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
     * Makes the service use the newly loaded or expanded playlist while keeping its place. Both
     * callers assign playlist to newPlaylist first, so the matches test compares the service's
     * list with the new one. A service on an unrelated list is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the track the service is playing in the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Finds the service's track in the new list: its old index if that slot still
                    // holds the playing item, else by item equality, else by URI. For example, a
                    // track at index 5 that moved to index 7 ends up at 7; an index not found is
                    // left unset.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            currentIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes over the service's playback state before it is handed to
                // the service.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service held no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Mirrors service broadcasts onto the controls, but only while the service plays this
     * playlist; broadcasts about any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf rejects null or an
                // unknown name with an exception.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                switch (state) {
                // Preparing shows the new title, the pause button and a zeroed time; Stopped
                // resets, and clears the title unless it already reads "no track"; Playing redraws
                // all controls; Paused swaps in play and starts the blink.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Update the current time position
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the status/now playing text
                String nowPlayingText = intent
                        .getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty text becomes "no track". While the service is stopped and a title other
                // than "no track" is showing, the title is blanked instead of being replaced by
                // the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a missing message leaves it as it was.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; neither
     * changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Completes the asynchronous playlist path. LOADED and EXPANDED install the manager's playlist
     * with the persisted modes, sync it into the service, refresh the list and icons; NOT_LOADED
     * falls back to expansion; an ERROR with status ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.Audio114207.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: true when the service
                // exists and either has no playlist or has the same one, so the new list is handed
                // to it below.
                boolean playlistIsPlaying = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                Playlist loadedPlaylist = Audio114207_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIcons();
                    // A loaded list is saved again; an expanded one isn't, since the expand
                    // request already asks the manager to save.
                    savePlaylist();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // Resumes the blink if the service is paused on the freshly installed
                    // playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114207.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsPlaying = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                Playlist expandedPlaylist = Audio114207_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIcons();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is stopped even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114207.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114207.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent
                        .getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    /**
     * Ids for the managed dialogs used with showDialog and removeDialog; other ids go to the
     * superclass in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_LOAD_TRACK_INFO_ID = 3;
}
