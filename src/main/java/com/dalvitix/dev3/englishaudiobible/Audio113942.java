/*
 * Shows one fixed audio playlist as a list with play, pause, previous, next, seek, shuffle and
 * repeat controls, and mirrors the playback state of a bound AudioService. When the resource
 * arrays mark the playlist as expandable, Audio113942_PlaylistManager loads, expands and saves it
 * in the background, and PlaylistManagerReceiver swaps the result in and hands it to the service;
 * otherwise the Playlist is built directly from the arrays. A bound AudioCacheService holds
 * per-track download state, which CacheRefreshTask reconciles with files on disk and with the
 * playing track before redrawing the list. Services and local receivers are bound or registered in
 * onStart and released in onStop, so every use of the service fields checks them for null.
 * Long-press menus send group ids to ringtone setting behind permission flows, sharing, a two-step
 * track-info dialog and cache actions.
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

import com.dalvitix.dev3.englishaudiobible.AndromoActivity.ActivityHelper;
import com.dalvitix.dev3.englishaudiobible.AudioService.PlaybackState;
import com.dalvitix.dev3.englishaudiobible.CacheItem.CacheState;
import com.dalvitix.dev3.englishaudiobible.Playlist.AdvanceReason;
import com.dalvitix.dev3.englishaudiobible.Playlist.LoadMode;
import com.dalvitix.dev3.englishaudiobible.Playlist.PlaylistExpander;
import com.dalvitix.dev3.englishaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev3.englishaudiobible.Playlist.ShuffleMode;
import com.dalvitix.dev3.englishaudiobible.PlaylistAdapter.TrackClickListener;
import com.dalvitix.dev3.englishaudiobible.PlaylistAdapter.TrackMenuListener;
import com.dalvitix.dev3.englishaudiobible.ContextMenuHelper.ContextItemCallback;
import com.dalvitix.dev3.englishaudiobible.ContextMenuHelper.ContextMenuListener;

import java.io.File;
import java.io.IOException;

public class Audio113942 extends AndromoActivity implements View.OnClickListener, TrackClickListener, TrackMenuListener, ContextMenuListener, ContextItemCallback
{
    private static boolean sEnabled = true;
    /**
     * Shared helper whose isEnabled answer is returned by isHelperEnabled for every instance of
     * this screen.
     */
    private static ActivityHelper sRouter = new ActivityHelper();
    private static String getEventName() {return "audio" + "_event";}
    @Override
    protected final String getActivityType() {return "Audio";}
    @Override
    protected final boolean isRootActivity() {return false;}
    /**
     * Does not call super, so any leave-hint handling in AndromoActivity is skipped for this
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {}
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can outlive the binding;
     * every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects; null until then, and most cache actions fall back to
     * sending an Intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one scan is kept here; startPlaylistCacheTask cancels the previous one before
     * replacing it, and onStop cancels and clears it.
     */
    private CacheRefreshTask cacheUpdateTask;
    /**
     * Scroll offset of the track-info dialog, restored after rotation and reset to 0 each time new
     * info is shown.
     */
    int trackInfoScrollY;
	/**
	 * Text fields of the track-info dialog (id 2). showTrackInfo fills them, onPrepareDialog
	 * renders them, and they pass through the instance-state bundle so the dialog survives
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; a non-null value means a fetch is in progress, it is saved
	 * as "GettingTrackInfo", and onPrepareDialog(3) reads it to pick the fetch type.
	 */
	AudioItem trackInfoItem;
	/**
	 * Fetch in flight for the track-info dialog; cancelled by the progress dialog's cancel
	 * listener or by onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Root view of the inflated track-info dialog, used by onPrepareDialog to fill sections and by
	 * onSaveInstanceState to read the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * URL compared by isNewUrl; a live stream whose URL equals it skips the network fetch.
	 * volatile makes a write from another thread visible to the UI thread.
	 */
	volatile String lastInvalidUrl;
    private int controlsBackgroundColor;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; it gates load, save and expand calls and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set and both playlist and service are ready, track 0 is started once and the flag is
     * cleared.
     */
    private boolean autoPlayPending;
    /**
     * Set true while the system retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; compared with
     * the no_track string to decide whether a title should be replaced or blanked.
     */
    private String statusText;
    /**
     * Records that the refresh animation was asked for before the options menu existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The list shown here. It is replaced by PlaylistManagerReceiver and, in onServiceConnected,
     * by the service's own instance when both describe the same list, so activity and service can
     * share one object.
     */
    private Playlist playlist;
    private TrackInfoLoader pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index passed to TrackLabels.getLabel for the share fallback text when no better description
     * exists.
     */
    int playingIndex = -1;
    /**
     * pendingActionType and pendingTrackIndex hold the sound request across permission dialogs,
     * the settings screen and the permission callback; -1 in either means no request is pending.
     */
    private int pendingActionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean cacheServiceBound;
    private Toast statusToast = null;
    /**
     * Colour for active controls; applyToolbarColors replaces this initial value when the toolbar
     * theme supplies a text colour or a colour is passed in.
     */
    private int primaryColor = -536870913;
    /**
     * Colour for inactive indicators (shuffle off, repeat off); derived from primaryColor in
     * applyToolbarColors.
     */
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true on connection; serviceBindRequested turns true when bindService is
     * called. Together they keep onStart from binding twice, and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Only these flags decide which long-press entries exist; ringtone, notification and alarm
     * entries start disabled and sharing starts enabled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareVisible = true;
    /**
     * Blink phase for the current-time label; flipped on each titleBlinker tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, or -1. Whichever of onServiceConnected and
     * refreshPlaylistView first has both a playlist and a service consumes it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Reconciles this screen's playlist with the one the service holds as soon as the binding
     * completes, then handles any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder carries a reference to the service; get() can yield null, which is why
            // the following steps test audioService again.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;
            // Refreshes the controls before the playlists are reconciled, using whatever the
            // service already holds.
            updateNowPlayingUi();
            // Restarts the blinking time label when the service is paused on this same playlist,
            // matching the Paused case of AudioServiceReceiver.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused && titleBlinker != null)
                titleBlinker.start();
            if (playlist != null && audioService != null)
            {
                Playlist playlistLoadedInService = audioService.getPlaylist();
                // A service with no tracks simply receives this list, starting from position 0
                // with auto-resume off.
                if (playlistLoadedInService == null || playlistLoadedInService.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(playlistLoadedInService))
                {
                    playlist = playlistLoadedInService;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(playlistLoadedInService);
                }
                // An explicit track index wins over autoPlayPending. It only starts when the
                // service is stopped, or paused on a different playlist; if the service is busy
                // with this list the request is dropped without playing.
                if (autoPlayTrackIndex >= 0)
                {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        startPlayback(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    startPlayback(0);
                    autoPlayPending = false;
                }
            }
            // Icons are read back from the stored modes so they match what the service was given.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The shared cache file is selected first and this screen's own file is merged into it
            // afterwards; the scan then starts because it needs the bound service.
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio113942_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheServiceBound = false;
            // The loader belonged to the cache service session that just ended.
            pendingLoader = null;
        }
    };
    /**
     * Each tick alternates the current-time label between visible and invisible: with
     * titleBlinkVisible true it becomes VISIBLE and the flag turns false, so the next tick hides
     * it.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (titleBlinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    @Override
    protected final boolean isHelperEnabled()
    {
        return sRouter.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio113942_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        // The layout must provide the music_controls stub, the recycler and the ad container
        // looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, restores dialog and status state, then picks where the playlist comes
     * from: the playlist manager when it is already busy or the list is expandable, or a Playlist
     * built directly from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(com.dalvitix.dev3.englishaudiobible.R.string.Audio113942_activity_title);

        // Inflates the controls into the stub. NO_ID as inflated id makes the inflated root keep
        // the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(com.dalvitix.dev3.englishaudiobible.R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Reuses a cached button when present, otherwise looks it up; the same lazy lookup guards
        // updatePlayPauseButtons.
        ImageButton playView = this.playButton;
        if (playView == null) {
            playView = (ImageButton) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.play);
        }
        this.playButton = playView;
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        ImageButton pauseView = this.pauseButton;
        if (pauseView == null) {
            pauseView = (ImageButton) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.pause);
        }
        this.pauseButton = pauseView;
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // Each control is optional; missing views are skipped rather than failing.
        View prevView = findViewById(com.dalvitix.dev3.englishaudiobible.R.id.prev);
        if (prevView != null) {
            prevView.setOnClickListener(this);
        }

        View nextView = findViewById(com.dalvitix.dev3.englishaudiobible.R.id.next);
        if (nextView != null) {
            nextView.setOnClickListener(this);
        }

        View shuffleView = findViewById(com.dalvitix.dev3.englishaudiobible.R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setOnClickListener(this);
        }

        View repeatView = findViewById(com.dalvitix.dev3.englishaudiobible.R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setOnClickListener(this);
        }

        // The recycler is required: it is dereferenced without a null check here and in several
        // handlers.
        this.recyclerView = (RecyclerView) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean gettingTrackInfo = false;

        // Restores what onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastInvalidUrl = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a fetch was running when the old instance died; gettingTrackInfo
            // later selects a zero max age for loading.
            if (this.trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Re-applies the saved title text, which also records it in statusText.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track should autoplay; the extra is consumed later once playlist and
            // service are both available.
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // When the playlist manager is idle, an expandable list is loaded from its saved file.
        // Example: with track info showing or being fetched the max age is 0, otherwise 86400000
        // ms, which is one day.
        if (!Audio113942_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean expandable = Playlist.isExpandable(this, R.array.Audio113942_track_types, R.array.Audio113942_track_files);
            this.playlistExpandable = expandable;
            if (expandable) {
                this.needRefreshAction = true;
                loadPlaylist(gettingTrackInfo || this.showingTrackInfo ? 0L : 86400000L);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays with
                // the stored shuffle and repeat modes; the class name becomes the playlist id.
                PlaylistExpander playlistExpander = new PlaylistExpander(this);
                playlistExpander.path = "Audio113942/playlist_254216_214224_113942";
                playlistExpander = playlistExpander.addTracks(this, R.array.Audio113942_track_files, R.array.Audio113942_track_titles, R.array.Audio113942_track_descriptions, R.array.Audio113942_track_types);
                playlistExpander.loadMode = LoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.id = getClass().getName();
                this.playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already working, so its result arrives later through
            // PlaylistManagerReceiver. The flags are recomputed only on a fresh start, since a
            // restore brought them from the bundle.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio113942_track_types, R.array.Audio113942_track_files);
                this.needRefreshAction = expandable;
                this.playlistExpandable = expandable;
            }
            // Shows the refresh progress again, or defers it until the menu item exists.
            if (Audio113942_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.contentAdLayout));

        // "window" is the window service name; the current rotation is recorded here.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Picks primaryColor from the argument or from the toolbar theme's text colour, derives
     * secondaryColor as its inactive variant, and tints every control. Main controls use
     * primaryColor, while shuffle and repeat start with secondaryColor until updateShuffleIcon and
     * updateRepeatIcon mark them active.
     */
    private void applyToolbarColors(int toolbarBackgroundColor) {
        if (toolbarBackgroundColor == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, com.dalvitix.dev3.englishaudiobible.R.attr.toolbar_theme);
            // With no toolbar theme attribute, primaryColor keeps its previous value.
            if (toolbarThemeResId != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            this.primaryColor = toolbarBackgroundColor;
        }
        // secondaryColor equals primaryColor unless the theme can derive an inactive colour.
        this.secondaryColor = this.primaryColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, com.dalvitix.dev3.englishaudiobible.R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.primaryColor);
        }

        ImageView playView = (ImageView) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        TextView timeCurrentView = (TextView) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.primaryColor);
        }
    }

    /**
     * backgroundColor is the controls background, and -1 leaves it unchanged. textColor goes to applyToolbarColors with
     * the same -1 convention.
     */
    @Override
    protected final void applyColors(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Reads the player type, binds the audio service once, starts and binds the cache service,
     * registers three local receivers, then refreshes the now-playing controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // The bind intent names the START action and player type 0.
            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, this.cacheServiceConnection, BIND_AUTO_CREATE);

        // Each receiver field is null after onStop, so every onStart registers a fresh receiver
        // exactly once and onStop can unregister it.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            // These five broadcasts carry the playlist manager's load, save and expand results
            // back to this screen.
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio113942.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113942.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113942.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // Without a service, or with another playlist playing, the controls are reset to the empty
        // state.
        updateNowPlayingUi();
    }

    /**
     * For expandable lists, picks up work the manager finished while the screen was stopped: an
     * EXPANDED status starts another expansion and a SAVED status reloads the file with a one-day
     * max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistManagerAction = Audio113942_PlaylistManager.getStatus(this);
            if (playlistManagerAction == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistManagerAction == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
        // Stores the scroll position and playback state every time the screen leaves the
        // foreground.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache scan, and releases both services and every receiver so onStart can set them up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio113942_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }

        // Unbinds when bound or binding, and resets both flags so the next onStart binds again.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        // The cache service is unbound unconditionally because onStart always binds it.
        unbindService(this.cacheServiceConnection);
        this.cacheServiceBound = false;

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping the seek bar makes any pending progressUpdater run do nothing and stop
        // rescheduling; both views are looked up again later.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The fetch task and item are dropped so a late callback finds no request in progress.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        if (this.titleBlinker != null) {
            this.titleBlinker.stop();
        }
        // Cleared last so nothing in this instance keeps the service alive.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause clears the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state and the playlist flags under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastInvalidUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Hands the playlist manager an empty Playlist shell with path, modes and id, then starts an
     * EXPAND request that names the four resource arrays and the JSON file to save to afterwards.
     * The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113942.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio113942_PlaylistManager.class);

        PlaylistExpander playlistExpander = new PlaylistExpander(this);
        playlistExpander.path = "Audio113942/playlist_254216_214224_113942";
        playlistExpander.loadMode = LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        // The shell goes through the manager's static slot before the service starts, so the
        // expansion fills this instance.
        Audio113942_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113942_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113942_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113942_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113942_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113942_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches an adapter the first time and otherwise swaps its playlist, starts a cache scan,
     * scrolls to the row saved by savePlaylistState, and handles a pending autoplay.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                // This activity acts as the adapter's click, track-menu and context-menu listener.
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio113942));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            startPlaylistCacheTask();

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // listIndex is the first fully visible row stored in onPause; 0 when nothing was
                // stored.
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                // Same rule as onServiceConnected: play only when the service is stopped, or
                // paused on a different list, and consume the request either way.
                if (this.autoPlayTrackIndex >= 0) {
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        startPlayback(this.autoPlayTrackIndex);
                    }
                    this.autoPlayTrackIndex = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        startPlayback(0);
                    }
                    this.autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's no-position value -1, are ignored.
     */
    @Override
    public final void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }
        startPlayback(position);
        getEventName();
        getString(R.string.Audio113942_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio113942");
    }

    /**
     * Plays track trackIndex of this playlist through the service. The list's current index is set first,
     * so the highlight moves even before the service connects. Playback is skipped when there is
     * no adapter item at trackIndex or no service.
     */
    private void startPlayback(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (selectedItem == null || this.audioService == null) {
            return;
        }

        // The service receives this list before the PLAY command so TRACK_INDEX refers to the same
        // tracks.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;
        this.audioService.setAutoResume(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Clearing the cached title view makes the next updateNowPlayingUi fetch the service's
        // now-playing text.
        this.trackTitleView = null;
        // If the service is not bound yet, binding with the same intent lets onServiceConnected
        // refresh the UI once it arrives.
        if (!this.serviceBound) {
            this.serviceBindRequested = true;
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateNowPlayingUi();
        }
    }

    /**
     * Shuffle and repeat modes live in this named preference file, apart from the per-activity
     * file that holds scroll and track state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the list, stores it as "REPEAT_MODE" with a synchronous
     * commit, and shows message as a toast when it is non-empty. Menu callers pass null to stay
     * silent.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showStatusToast(message);
        }
    }

    /**
     * Sets the mode on the local list and the service's list, reshuffling where needed, then
     * updates the icon, stores "PLAYLIST_MODE" synchronously and shows message when it is
     * non-empty.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only when its order differs from the local one. When
            // both are the same object, shuffling the local list already reordered it,
            // hasSameOrder is true, and it is not shuffled twice.
            if (shuffleMode == ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showStatusToast(message);
        }
    }

    /**
     * Reads "REPEAT_MODE" with OFF as default. valueOf never returns null and throws on a name
     * that is not a constant, so the fallback chain runs only when the preferences object is null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads "PLAYLIST_MODE" with SEQUENTIAL as default; the same valueOf rule as getRepeatMode
     * means the fallbacks apply only without a preferences object.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Writes the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * playback state name and current index, in one synchronous commit.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Pins the share action to the bar with its icon, or removes it, and keeps the refresh item
     * only for expandable lists, starting its progress now if it was asked for earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.dalvitix.dev3.englishaudiobible.R.menu.audio_list_options_menu, menu);

        MenuItem item;
        if (this.shareVisible && (item = menu.findItem(com.dalvitix.dev3.englishaudiobible.R.id.share)) != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(com.dalvitix.dev3.englishaudiobible.R.drawable.ic_share_black_24dp);
            }
        } else if (!this.shareVisible) {
            menu.removeItem(com.dalvitix.dev3.englishaudiobible.R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(com.dalvitix.dev3.englishaudiobible.R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.dalvitix.dev3.englishaudiobible.R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Checks the radio entries that match the stored modes. Example: ONE_TRACK checks
     * repeat_mode_single; any mode other than ALL_TRACKS or ONE_TRACK checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatChoice;
        MenuItem shuffleChoice;
        SubMenu subMenu;
        MenuItem shuffleItem = menu.findItem(com.dalvitix.dev3.englishaudiobible.R.id.shuffle_mode);
        if (shuffleItem != null && (subMenu = shuffleItem.getSubMenu()) != null && (shuffleChoice = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? com.dalvitix.dev3.englishaudiobible.R.id.shuffle_mode_off : com.dalvitix.dev3.englishaudiobible.R.id.shuffle_mode_on)) != null) {
            shuffleChoice.setChecked(true);
        }
        MenuItem repeatItem = menu.findItem(com.dalvitix.dev3.englishaudiobible.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        repeatChoice = repeatSubMenu.findItem(com.dalvitix.dev3.englishaudiobible.R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        repeatChoice = repeatSubMenu.findItem(com.dalvitix.dev3.englishaudiobible.R.id.repeat_mode_single);
                        break;
                    default:
                        repeatChoice = repeatSubMenu.findItem(com.dalvitix.dev3.englishaudiobible.R.id.repeat_mode_off);
                        break;
                }
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // Refresh stores the scroll position first, then asks the manager to expand the list
            // again.
            case com.dalvitix.dev3.englishaudiobible.R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getString(com.dalvitix.dev3.englishaudiobible.R.string.Audio113942_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio113942");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case com.dalvitix.dev3.englishaudiobible.R.id.share: {
                // Share text comes from the service when it has a track: "listening to" plus the
                // now-playing text, then the item's URI for remote items. Example: now playing "T"
                // on a remote item with URI U gives listening_to("T") + " " + U.
                String displayText = "";
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        displayText = getTrackDisplayText(this.playlist.getCurrentItem());
                    }
                } else {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(com.dalvitix.dev3.englishaudiobible.R.string.no_track))) {
                        displayText = getString(com.dalvitix.dev3.englishaudiobible.R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (displayText.length() > 0) {
                            displayText = displayText + " ";
                        }
                        displayText = displayText + currentItem.uri;
                    }
                }
                // With no usable text, the label for playingIndex is shared instead.
                if (displayText.length() == 0) {
                    displayText = getString(com.dalvitix.dev3.englishaudiobible.R.string.listening_to, TrackLabels.getLabel(this, this.playingIndex));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", displayText);
                startActivity(intent);
                handled = true;
                break;
            }
            case com.dalvitix.dev3.englishaudiobible.R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case com.dalvitix.dev3.englishaudiobible.R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat changes apply only with a playlist loaded; without one, the item is passed on
            // to super.
            case com.dalvitix.dev3.englishaudiobible.R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case com.dalvitix.dev3.englishaudiobible.R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case com.dalvitix.dev3.englishaudiobible.R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case com.dalvitix.dev3.englishaudiobible.R.id.stop: {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case com.dalvitix.dev3.englishaudiobible.R.id.goto_current_track: {
                Toast.makeText(this, com.dalvitix.dev3.englishaudiobible.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        // Items not handled above go to the superclass.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        if (this.audioCacheService != null) {
            if (this.cacheUpdateTask != null) {
                this.cacheUpdateTask.cancel(true);
            }
            this.cacheUpdateTask = new CacheRefreshTask();
            this.cacheUpdateTask.activity = this;
            this.cacheUpdateTask.execute();
        }
    }

    /**
     * True only when both exist and the service's list is the same as this screen's; it keeps
     * another screen's playback out of these controls.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for track position. The group id carries the action (6 track info, 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share) and the item id carries the track
     * index; onContextItemSelected reads both back. An invalid index gets no entries at all.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, com.dalvitix.dev3.englishaudiobible.R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(com.dalvitix.dev3.englishaudiobible.R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, com.dalvitix.dev3.englishaudiobible.R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, com.dalvitix.dev3.englishaudiobible.R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, com.dalvitix.dev3.englishaudiobible.R.string.audio_context_menu_alarm_sound);
            }
            // Adds cache-related entries, told whether this row is the track the service is
            // playing from this list.
            PlaylistAdapter.addCacheMenuItems(contextMenu, position, item, this.audioCacheService, this.audioService, isPlayingThisPlaylist() && this.playlist.isCurrentIndex(position));
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, com.dalvitix.dev3.englishaudiobible.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index and the group id is the action. Groups 1 to 3 need
     * WRITE_SETTINGS on Android M and later before the storage flow; the others act on the
     * playlist, the audio service or the cache service.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent = null;
        int itemId = menuItem.getItemId();
        // An id of -1 carries no track index, so the item belongs to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
                        requestWriteSettingsPermission(1, itemId);
                    } else {
                        requestStoragePermissionAndSet(1, itemId);
                    }
                }
                // Returns true even when the ringtone entry is disabled, so the superclass never
                // sees group 1.
                return true;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
                        requestWriteSettingsPermission(2, itemId);
                    } else {
                        requestStoragePermissionAndSet(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
                        requestWriteSettingsPermission(3, itemId);
                    } else {
                        requestStoragePermissionAndSet(3, itemId);
                    }
                }
                return true;
            }
            case 4: {
                if (this.shareMenuEnabled) {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String displayText = getTrackDisplayText(item);
                            String shareText = displayText.length() == 0 ? getString(com.dalvitix.dev3.englishaudiobible.R.string.listening_to, TrackLabels.getLabel(this, this.playingIndex)) : displayText;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, com.dalvitix.dev3.englishaudiobible.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.dalvitix.dev3.englishaudiobible.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            // Stores the item and shows the progress dialog; onPrepareDialog(3) starts the fetch
            // that later replaces it with the info dialog.
            case 6: {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.trackInfoItem = item;
                        showDialog(3);
                    }
                }
                return true;
            }
            // Downloads the track and plays it when done. The play request rides in a
            // PendingIntent carrying track index, player type, playlist id, manager action prefix,
            // title and a nested PendingIntent that reloads the playlist file.
            case 11: {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // With FLAG_IMMUTABLE alone, equal intents under one code would resolve to the same
                        // PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio113942_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio113942_PlaylistManager.createLoadIntent(this, "Audio113942_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (service == null) {
                            Toast.makeText(this, com.dalvitix.dev3.englishaudiobible.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            // A bound cache service gets the PendingIntent directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries it.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(item.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(com.dalvitix.dev3.englishaudiobible.R.string.Audio113942_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio113942");
                        }
                    }
                }
                return true;
            }
            // Downloads without playing, skipping items that cannot be downloaded and live
            // streams.
            case 12: {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            }
            case 14: {
                startPlayback(itemId);
                getEventName();
                getString(com.dalvitix.dev3.englishaudiobible.R.string.Audio113942_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113942");
                return true;
            }
            case 15: {
                startPlayback(itemId);
                getEventName();
                getString(com.dalvitix.dev3.englishaudiobible.R.string.Audio113942_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113942");
                return true;
            }
            // Pauses only when this row is the service's current track on this same list; other
            // rows are ignored.
            case 16: {
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrent = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
                        isCurrent = this.playlist.isCurrentIndex(itemId);
                    }
                    if (isCurrent) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrent = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
                        isCurrent = this.playlist.isCurrentIndex(itemId);
                    }
                    if (isCurrent) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }
                return true;
            }
            // Rewinds to 0: the current track seeks in the service and its stored progress is
            // cleared, while any other row only has its stored progress cleared. The list is
            // redrawn only when something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    boolean isCurrent = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
                        isCurrent = this.playlist.isCurrentIndex(itemId);
                    }
                    if (isCurrent) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // it is not bound.
            case 19: {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    /**
     * Sets sound type actionType (1 ringtone, 2 notification, 3 alarm) from track trackIndex once
     * WRITE_EXTERNAL_STORAGE is granted. The menu group doubles as the permission request code,
     * which onRequestPermissionsResult maps to startSetSound types 1, 2 and 4. The pending pair is
     * cleared whenever the flow ends, whether granted or not.
     */
    private void requestStoragePermissionAndSet(final int actionType, final int trackIndex) {
        this.pendingActionType = actionType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the user denied once before, a rationale dialog comes first; its OK button
            // makes the request using pendingActionType as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showRationaleDialog(getString(com.dalvitix.dev3.englishaudiobible.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio113942.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingActionType);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingActionType = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                            default: {
                                pendingActionType = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingActionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed: the action type itself is the request code, answered in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, actionType);
            return;
        }
        // Permission already held, so the sound is set at once; action 3 maps to TYPE_ALARM.
        switch (actionType) {
            case 1: {
                startSetSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                startSetSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                startSetSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        this.pendingActionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside taps reach the cancel listener.
     */
    private void showRationaleDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 match the menu groups. An empty grantResults array, as from an
     * interrupted request, counts as denial. The pending pair is cleared for every code, including
     * ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingActionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Keeps the pending pair and asks the user to open the system write-settings screen for this
     * package; onActivityResult picks up request code 50 and continues with the storage
     * permission.
     */
    private void requestWriteSettingsPermission(int actionType, int trackIndex) {
        this.pendingActionType = actionType;
        this.pendingTrackIndex = trackIndex;
        showRationaleDialog(getString(com.dalvitix.dev3.englishaudiobible.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingActionType = -1;
                        pendingTrackIndex = -1;
                        return;
                    }
                    default: {
                        pendingActionType = -1;
                        pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingActionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Below Android M the permission is granted with the install, so this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Receives fetch results, which may arrive off the UI thread, clears the in-progress markers,
     * and posts the dialog work to the main handler. There the progress dialog closes, the text
     * fields are rebuilt, and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the "getting track info" progress dialog (id 3).
                    removeDialog(3);

                    String lineSeparator = System.getProperty("line.separator");

                    // Empty metadata is recognised either by null or by being the
                    // ShoutcastMetadata.empty() instance, compared by reference.
                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title follows the item title after a blank line.
                        // Example: title "A" and song "B" give "A", an empty line, then "B".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Status non-zero selects the online string; the listener counts, peak,
                        // maximum and bitrate follow, one per line.
                        trackInfoShoutcast = getString(metadata.status != 0 ? com.dalvitix.dev3.englishaudiobible.R.string.metadata_status_online : com.dalvitix.dev3.englishaudiobible.R.string.metadata_status_offline) + lineSeparator + getString(com.dalvitix.dev3.englishaudiobible.R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSeparator + getString(com.dalvitix.dev3.englishaudiobible.R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineSeparator + getString(com.dalvitix.dev3.englishaudiobible.R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineSeparator + getString(com.dalvitix.dev3.englishaudiobible.R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    }

                    // Fields left empty are hidden by onPrepareDialog, so only title, stream
                    // status and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label depends on whether the URL differs from lastInvalidUrl.
                    if (isNewUrl(audioItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for null or for the URL recorded as lastInvalidUrl; anything else counts as new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastInvalidUrl);
    }

    /**
     * Dialog 2 is the track-info view, whose OK and cancel both clear showingTrackInfo. Dialog 3
     * is an indeterminate progress dialog whose cancel aborts the fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            case 2: {
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState read it.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // removeDialog drops the managed instance, so the next showDialog(3)
                        // builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
        }
        return dialog;
    }

    /**
     * For dialog 2, fills title, artist, album, year, stream and description sections, hiding the
     * heading, divider and text of any empty one. For dialog 3, starts the fetch that suits the
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title string instead of a
                    // blank line.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(com.dalvitix.dev3.englishaudiobible.R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is restored only when a description exists; it is
                        // posted so it runs after layout has measured the text.
                        final ScrollView view = (ScrollView) this.trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.scrollview);
                        if (view != null) {
                            view.post(new Runnable() {
                                @Override
                                public void run() {
                                    view.scrollTo(0, trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                }
            }
        } else if (id == 3) {
            AudioItem audioItem;
            // Non-live assets are read from the APK's assets, other non-live items are fetched
            // remotely, new live-stream URLs get a metadata fetch, and a live stream at
            // lastInvalidUrl shows at once with empty metadata.
            if (this.trackInfoItem != null) {
                audioItem = this.trackInfoItem;
                if (!audioItem.type.isLiveStream()) {
                    this.trackInfoItem = audioItem;
                    MetadataCallback remoteListener = new Audio113942TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask;
                        this.trackInfoTask = assetInfoTask = new AssetInfoTask(remoteListener);
                        String folder;
                        String path;
                        try {
                            path = audioItem.uri;
                            // The playlist folder prefixes the asset path when it is non-empty.
                            // Example: folder "f" and uri "a.mp3" open "f/a.mp3".
                            folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio113942TrackInfoErrorTask(this, audioItem));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask;
                        this.trackInfoTask = remoteInfoTask = new RemoteInfoTask(remoteListener);
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    }
                } else if (this.isNewUrl(audioItem.uri)) {
                    this.trackInfoItem = audioItem;
                    TrackInfoLoader.ResultListener metadataListener = new Audio113942TrackDownloadListener(this, audioItem);
                    MetadataFetchTask metadataFetchTask;
                    this.trackInfoTask = metadataFetchTask = new MetadataFetchTask(metadataListener);
                    metadataFetchTask.execute(new String[]{audioItem.uri});
                } else {
                    this.showTrackInfo(audioItem, ShoutcastMetadata.empty());
                }
            } else {
                // With no item to describe, a failure task is posted and the error is recorded.
                if (this.handler != null) {
                    this.handler.post(new Audio113942TrackInfoFailedTask(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Request code 50 returns from the write-settings screen. If the permission is now held and a
     * request is pending, the storage step follows; otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingActionType != -1 && this.pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(this.pendingActionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingActionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * "phone" is the telephony service name. A missing manager counts as having telephony; only
     * PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * trackIndex is the track index and soundType the sound type (1 ringtone, 2 notification, 4 alarm). It needs
     * mounted external storage and a valid, non-live item, and ringtones also need telephony; each
     * failure shows a toast instead.
     */
    private void startSetSound(int trackIndex, int soundType) {
        // "mounted" is the only external storage state accepted.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(com.dalvitix.dev3.englishaudiobible.R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, com.dalvitix.dev3.englishaudiobible.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // An out-of-range index gives a null item and the "could not get selected item" toast.
        AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, com.dalvitix.dev3.englishaudiobible.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(com.dalvitix.dev3.englishaudiobible.R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, com.dalvitix.dev3.englishaudiobible.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            // SetRingtoneService receives the item, the playlist folder and the RingtoneManager
            // type, and broadcasts RINGTONE_SET or ERROR when done.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(com.dalvitix.dev3.englishaudiobible.R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(com.dalvitix.dev3.englishaudiobible.R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(com.dalvitix.dev3.englishaudiobible.R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, adds the URI for remote
     * items, and uses the URI alone when there is no title. Example: title "T", artist "A", year
     * "Y" and no album give "T (A, Y)". The result is always formatted through listening_to, even
     * when the title part is empty.
     */
    private String getTrackDisplayText(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                trackTitle = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String label = trackTitle + " (";
                    if (hasArtist) {
                        label = label + artist;
                        if (hasAlbum) {
                            label = label + ", " + album;
                        }
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasAlbum) {
                        label = label + album;
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasYear) {
                        label = label + year;
                    }
                    trackTitle = label + ")";
                }
                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }
        return getString(com.dalvitix.dev3.englishaudiobible.R.string.listening_to, trackTitle);
    }
    /**
     * Handles the control bar. Play hands this list to the service and starts the list's current
     * index, or 0 without a playlist. Previous and next go to the service only when it is playing
     * this list; otherwise they just move the highlight.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            if (viewId == R.id.play)
            {
                // Without a bound service the play button does nothing.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getString(R.string.Audio113942_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio113942");
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // Moves the current index locally and redraws, without starting playback.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
                ShuffleMode mode = getShuffleMode();

                if (mode == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress; without the item yet, sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when present and always drops any deferred start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    // ========================================
    // Now-playing UI
    // ========================================

    private void updateNowPlayingUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view was dropped, no text exists yet, or
                    // the text is still the no_track placeholder, so text set by broadcasts is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int secondsElapsed = audioService.getCurrentPosition();

                    // -1 means the position is unknown; the bar and label then show 0 and "0:00".
                    if (secondsElapsed != -1)
                    {
                        seekBar.setProgress(secondsElapsed);
                        setCurrentTime(TimeFormatter.format(secondsElapsed));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalSeconds = audioService.getDuration();

                    if (totalSeconds != -1)
                    {
                        setTotalTime(TimeFormatter.format(totalSeconds));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Progress then updates every 1000 ms through progressUpdater until
                        // playback stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only when this list is playing; the time label
                        // follows the thumb in both cases.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                // Redraws the list so no row stays highlighted as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // ========================================
    // Audio playlist loader and saver
    //
    // To save and reload the playlist when the activity is stopped
    private void loadPlaylist(long expandMaxAgeMilliSecs)
    {
        // Asks the playlist manager to load the saved JSON file. The manager answers
        // PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
        Intent loadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113942.PlaylistManager.action.LOAD",
                null, this, Audio113942_PlaylistManager.class);

        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113942_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", expandMaxAgeMilliSecs);
        startService(loadIntent);
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113942.PlaylistManager.action.SAVE",
                null, this, Audio113942_PlaylistManager.class);

        saveIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113942_playlist.json");
        // The manager reads the list from its static slot, so it must be set before the SAVE
        // request starts.
        Audio113942_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    /**
     * Shows exactly one of play and pause: pause only when playing and the service's list is this
     * one. Example: the service playing another screen's playlist leaves play visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        ImageButton playView = this.playButton;
        if (playView == null) {
            playView = (ImageButton) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.play);
        }
        this.playButton = playView;
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        ImageButton pauseView = this.pauseButton;
        if (pauseView == null) {
            pauseView = (ImageButton) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.pause);
        }
        this.pauseButton = pauseView;
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the icon with primaryColor; SEQUENTIAL or any other value restores the plain
     * drawable tinted with secondaryColor.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                    imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SEQUENTIAL:
                default:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(com.dalvitix.dev3.englishaudiobible.R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
        }
    }

    /**
     * OFF shows the repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in primaryColor,
     * and ALL_TRACKS the repeat icon in primaryColor.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(com.dalvitix.dev3.englishaudiobible.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(com.dalvitix.dev3.englishaudiobible.R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(com.dalvitix.dev3.englishaudiobible.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, com.dalvitix.dev3.englishaudiobible.R.attr.colorPrimary));
                    // This SRC_IN filter replaces the one set on the line before, so primaryColor
                    // is what shows.
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(com.dalvitix.dev3.englishaudiobible.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
        }
    }
    /**
     * Updates bar and label once and reposts itself every 1000 ms while the service is playing.
     * The chain ends when playback pauses or stops, or when the service or seek bar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    // ProgressBar clamps a -1 progress to its minimum, so the bar shows the start.
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * One Toast is reused so rapid taps replace the message instead of queueing several toasts;
     * null or empty messages are ignored.
     */
    private void showStatusToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        TextView textView = this.totalTimeView;
        if (textView == null) {
            textView = (TextView) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.time_total);
        }
        this.totalTimeView = textView;
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        TextView textView = this.currentTimeView;
        if (textView == null) {
            textView = (TextView) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.time_current);
        }
        this.currentTimeView = textView;
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it is still saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        TextView textView = this.trackTitleView;
        if (textView == null) {
            textView = (TextView) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.track_title);
        }
        this.trackTitleView = textView;
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Stops the blinking and leaves the time visible; does nothing until the time view has been
     * looked up.
     */
    private void resetTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the newly loaded playlist to the service, carrying over the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Prepared before the comparisons below.
                Playlist.prepare();
                // When the service list does not match the old local list, the track is carried
                // over only if it is the same as the new one; otherwise the method returns and the
                // service keeps its list.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when its item there is the service's current
                    // item; otherwise the current item is looked up in the new list by item, then
                    // by URI. Example: index 3 holding the current item gives index 3 in the new
                    // list.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before the service receives it,
                // with playback starting from position 0.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Scans the playlist against the cache service on a background thread and returns whether any
     * entry changed; onPostExecute redraws the list only for a completed scan that changed
     * something. It reads the activity's fields directly, so the activity reference must be set
     * before execute.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Object, Object>
    {
        Audio113942 activity;

        @Override
        protected final void onPostExecute(Object boolResult)
        {
            Boolean changed = (Boolean) boolResult;

            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            // With no playlist or no cache service the scan does nothing and returns false.
            if (activity.playlist == null || activity.audioCacheService == null)
            {
                if (activity.playlist != null)
                {
                    AudioCacheService audioCachingService = activity.audioCacheService;
                }
            }
            else
            {
                // The cache settings are read once per scan.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cacheQueueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // and isPlayingItem is also checked together with playingPlaylist below.
                    AudioItem playingItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    // The loop stops between items as soon as the task is cancelled.
                    for (int i = 0;
                            i < count && !isCancelled();
                            i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String fromUri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);

                            if (activity.audioCacheService.hasEntry(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                // An entry marked cached whose file is gone, or any cached entry
                                // while caching is disabled, is marked not cached.
                                if (cacheItem.cached)
                                {
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(fromUri)).exists();

                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setInCache(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(fromUri)).exists();

                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setInCache(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(fromUri, CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheState cacheState = cacheItem.state;

                                // With auto-download on, queued entries start downloading unless
                                // the item cannot be downloaded or is a live stream.
                                if (cacheQueueEnabled && cacheState == CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri, false);
                                    }
                                }
                                else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                {
                                    if (!playingPlaylist || !isPlayingItem)
                                    {
                                        activity.audioCacheService.setState(fromUri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The row the service is playing gets STREAMING or PLAYING while it
                            // plays, or PAUSED when paused; other service states leave it
                            // unchanged.
                            if (playingPlaylist && isPlayingItem)
                            {
                                CacheState state;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        state = CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        state = CacheState.PLAYING;
                                    }

                                    activity.audioCacheService.setState(fromUri, state);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(fromUri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only files are reconciled; no playback states
                    // change.
                    int count = activity.playlist.size();

                    for (int i = 0;
                         i < count && !isCancelled();
                         i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String fromUri = item.uri;

                            if (activity.audioCacheService.hasEntry(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                if (cacheItem.cached)
                                {
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(fromUri)).exists();

                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setInCache(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(fromUri)).exists();

                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setInCache(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(fromUri, CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Ignores every service broadcast unless the service is playing this list, then maps state,
     * position, now-playing text and error broadcasts onto the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            RecyclerView.Adapter adapter;

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws for any other
                // value.
                PlaybackState state = PlaybackState.valueOf(stateName);

                switch (state) {
                    // Playing rebuilds the controls, which also restarts progress updates, and
                    // stops the blinking.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;

                    // Paused shows the play button and starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    // Stopped zeroes the bar and time and blanks the title, unless it already
                    // shows the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText == null || statusText.equals(getString(com.dalvitix.dev3.englishaudiobible.R.string.no_track))) {
                            break;
                        }
                        setTrackTitle("");
                        break;

                    // Preparing shows the service's now-playing text, the pause button and a
                    // zeroed bar.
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
                }

                // The list is redrawn after every state change so the playing row's look updates.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when the extra is missing.
                    int progress = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text is blanked while the
                // service is stopped and the title already holds something other than the
                // placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(com.dalvitix.dev3.englishaudiobible.R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(com.dalvitix.dev3.englishaudiobible.R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
                return;
            }

            // The condition reduces to the action being ERROR; TRACK_CHANGED is not handled here,
            // and an ERROR broadcast without a message changes nothing.
            if (!"com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results: loaded and expanded lists replace this screen's list
     * and reach the service, a missing file starts an expansion, and expansion errors stop the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean actionToPerform = "com.dalvitix.dev3.englishaudiobible.Audio113942.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);

            if (actionToPerform)
            {
                AudioService boundService = audioService;
                // This is decided before the list is replaced, so isSameAs() compares the service's
                // list with the old one. A service that held nothing or held this list is updated;
                // one playing another playlist is not.
                boolean updateService = boundService != null && (boundService.getPlaylist() == null || boundService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through its static slot, not through the
                // broadcast.
                Playlist savedPlaylist = Audio113942_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    // The stored modes win over whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the list, now carrying the current modes, back to the file.
                    savePlaylist();

                    if (updateService)
                    {
                        // The bound service is read again here, after the replacement, and
                        // receives the new list.
                        AudioService service = audioService;
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }

                    updateNowPlayingUi();

                    // Blinking resumes when the service is paused on this newly loaded list.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                    }
                }

                return;
            }

            actionToPerform = "com.dalvitix.dev3.englishaudiobible.Audio113942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);

            if (actionToPerform)
            {
                expandPlaylist();
                return;
            }

            actionToPerform = "com.dalvitix.dev3.englishaudiobible.Audio113942.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);

            if (actionToPerform)
            {
                AudioService boundService = audioService;
                // Same check as for PLAYLIST_LOADED, taken before the list is replaced.
                boolean updateService = boundService != null && (boundService.getPlaylist() == null || boundService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio113942_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService)
                    {
                        AudioService service = audioService;
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                }

                // The refresh progress stops whether or not the manager supplied a list.
                stopRefreshAnimation();
                return;
            }

            actionToPerform = "com.dalvitix.dev3.englishaudiobible.Audio113942.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);

            if (actionToPerform)
            {
                return;
            }

            actionToPerform = "com.dalvitix.dev3.englishaudiobible.Audio113942.PlaylistManager.broadcast.ERROR".equals(action);

            if (actionToPerform)
            {
                // STATUS must hold a PlaylistStatus name; valueOf throws for any other value.
                String playlistStatus = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");

                if (playlistStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    boolean stopRefreshAnimation = false;

                    switch (status)
                    {
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        // ERROR_EXPANDING sets the flag and falls through into ERROR_SAVING's
                        // break, so only expansion errors stop the refresh progress.
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation = true;
                        }
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }

                    if (stopRefreshAnimation)
                    {
                        stopRefreshAnimation();
                    }
                }
            }
        }
    }
}
