/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle,
 * repeat and seek controls, and drives a bound AudioService for playback and a bound
 * AudioCacheService for downloads and cache state. The playlist is either built on the spot from
 * resource arrays or loaded, expanded and saved by the Audio34196_PlaylistManager service, which
 * answers through local broadcasts that PlaylistManagerReceiver turns into a new local list,
 * synced with the service and handed to the adapter. onStart binds both services and registers
 * three local receivers, and onStop undoes each of those steps and saves an expandable playlist.
 * Long-pressing a row offers track info, cache actions, sharing and setting the track as a
 * ringtone, notification or alarm sound; that last path can cross a write-settings screen and a
 * storage permission request, with pendingRequestCode and pendingItemId carrying the choice
 * through.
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
 * The activity is itself the click listener for the control buttons and the track-click,
 * track-menu and context-menu callbacks, so onCreate and setupAdapter pass this for each of them.
 */
public class Audio34196 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {
    private static boolean controlsEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isHelperEnabled asks it
     * with the key "none".
     */
    private static AndromoActivity.ActivityHelper andromoHelper = new AndromoActivity.ActivityHelper();
    // are we currently displaying track info?
    boolean showingTrackInfo;
    /**
     * recyclerView shows one row per playlist item through PlaylistAdapter; layoutManager is kept
     * so savePlaybackState can read the first fully visible row and setupAdapter can scroll back
     * to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Only read as the index passed to TrackLabels.getLabel when a share text is needed as a
     * fallback.
     */
    int currentTrackIndex = -1;
    /**
     * Display rotation captured in onCreate; stays -1 when no default display is returned.
     */
    private int lastRotation = -1;
    /**
     * Last text given to setTrackTitle; saved under "StatusText" so a recreated activity shows the
     * same title, and compared with R.string.no_track to tell a real title from the placeholder.
     */
    private String statusText;
    /**
     * Ringtone choice carried across permission dialogs and the write-settings screen: 1 ringtone,
     * 2 notification, 3 alarm, with the list index in pendingItemId; both go back to -1 once the
     * choice is carried out or dropped.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    private int controlsBackgroundColor;
    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar; // scrubber
    /**
     * When true, the first track is played as soon as both the service and the playlist are ready;
     * it is cleared once handled so a later rebinding does not start playback again.
     */
    private boolean autoPlayOnLoad;
    /**
     * serviceStarting is set when a bind is requested and serviceBound when onServiceConnected
     * runs; onStop unbinds if either is set, because the connection counts as bound from the
     * bindService call on, not from the callback.
     */
    private boolean serviceStarting = false;
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    /**
     * Flags deciding which items onCreateTrackContextMenu and onCreateOptionsMenu offer; the
     * ringtone, notification and alarm flags are checked again in onContextItemSelected before
     * acting.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;
    /**
     * Phase of the paused-time blink, flipped on each BlinkTimer tick.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so runnables posted here run on the thread that built it;
     * showTrackInfo and the metadata callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when none; it is played once the
     * service is bound and the playlist is ready, then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Taken from the binder in onServiceConnected; null before the first connection and after
     * onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The running cache scan, if any; startPlaylistCacheTask cancels it before starting a new one
     * and onStop cancels it outright.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Layout of the track info dialog, inflated in onCreateDialog(2) and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog; saved while it is shown, restored by a post once its
     * contents are filled, and reset to 0 for every newly shown track.
     */
    int trackInfoScrollY;
    // track info stuff
    AudioItem pendingTrackInfoItem;
    /**
     * Values shown by dialog 2, filled either by fillTrackInfo or by the tag callback in
     * onPrepareDialog; all of them go into the saved state so the dialog can be refilled after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The metadata fetch in flight, if any; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared in isNewInfoHtml; a live stream whose URI equals it opens its info without a
     * fetch. Saved under "LastBad7Html", and volatile makes a value written on one thread visible
     * to reads on another.
     */
    volatile String lastInvalidInfoHtml;
    /**
     * True when the playlist comes from Audio34196_PlaylistManager (load, expand, save) rather
     * than straight from resource arrays; it keeps the refresh action and triggers the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private TrackInfoLoader cacheHelper;
    /**
     * Reread from PodcastPreferences in every onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;

    /**
     * On connection, adopts the service's playlist or hands it this one, refreshes the controls,
     * and then carries out any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio34196.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio34196.this.serviceBound = true;
            // Refreshes seek bar, title and buttons now that the service can be queried.
            Audio34196.this.updatePlayerControls();
            Audio34196.shouldLogProgress();
            // A paused track of this same playlist makes the current time blink, as a Paused
            // broadcast would.
            if (Audio34196.this.audioService != null && Audio34196.this.isCurrentPlaylist()
                    && Audio34196.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio34196.this.startTimeBlink();
            }
            // When the service already holds a non-empty list that isSameAs this one, its instance
            // replaces the local one so both share one current index and mode set; an empty or
            // missing service list gets this one instead. A non-empty service list for another
            // playlist is left in place.
            if (Audio34196.this.playlist != null && Audio34196.this.audioService != null) {
                final Playlist serviceList = Audio34196.this.audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (Audio34196.this.playlist.isSameAs(serviceList)) {
                        Audio34196.this.playlist = serviceList;
                        Audio34196.this.audioService.startPosition = 0;
                        Audio34196.this.audioService.setAutoResume(Audio34196.isCacheSyncEnabled());
                        Audio34196.isCacheSyncEnabled();
                        final PlaylistAdapter pla = (PlaylistAdapter)Audio34196.this.recyclerView.getAdapter();
                        if (pla != null) {
                            pla.setPlaylist(serviceList);
                        }
                    }
                } else {
                    Audio34196.this.audioService.setPlaylist(Audio34196.this.playlist);
                    Audio34196.this.audioService.startPosition = 0;
                    Audio34196.this.audioService.setAutoResume(Audio34196.isCacheSyncEnabled());
                }
                Audio34196.isCacheSyncEnabled();
                // An auto-play index only starts playback when the service is stopped, or paused
                // on another playlist, so playback already under way is not interrupted. Example:
                // service paused on this same list with autoPlayTrackIndex 3, so nothing plays,
                // yet the index is still reset to -1.
                if (Audio34196.this.autoPlayTrackIndex >= 0) {
                    if (Audio34196.this.audioService.isStopped() ||
                            (Audio34196.this.audioService.isPaused() && !Audio34196.this.playlist.isSameAs(Audio34196.this.audioService.getPlaylist()))) {
                        Audio34196.this.playTrackAt(Audio34196.this.autoPlayTrackIndex);
                    }
                    // Reset so a later reconnection does not replay the request.
                    Audio34196.this.autoPlayTrackIndex = -1;
                    Audio34196.this.autoPlayOnLoad = false;
                } else if (Audio34196.this.autoPlayOnLoad) {
                    Audio34196.this.playTrackAt(0);
                    Audio34196.this.autoPlayOnLoad = false;
                }
            }
            // Icons follow the stored shuffle and repeat modes.
            Audio34196.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes; audioService keeps its value.
            Audio34196.this.serviceBound = false;
        }
    };

    /**
     * Selects the shared cache file, merges this activity's own cache file into it, then rescans
     * the playlist, which needs the bound service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio34196.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audio34196.this.cacheServiceBound = true;
            Audio34196.this.cacheService.selectCache("audio_cache.dat");
            Audio34196.this.cacheService.loadForMerge("Audio34196_cache.dat");
            // The scan starts only after both cache calls, since CacheSyncTask reads its entries
            // from this service.
            startPlaylistCacheTask();
            Audio34196.isCacheSyncEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and cacheHelper.
            Audio34196.this.cacheServiceBound = false;
            Audio34196.this.cacheHelper = null;
            Audio34196.isCacheSyncEnabled();
        }
    };

    // toggles the current time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // On each tick the text is made visible when timeVisible is set and invisible
            // otherwise, then the flag flips, so the current time alternates while paused. The
            // view is null until setCurrentTimeText has looked it up.
            if (Audio34196.this.currentTimeText != null) {
                if (Audio34196.this.timeVisible) {
                    Audio34196.this.currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    Audio34196.this.currentTimeText.setVisibility(View.INVISIBLE);
                }
                Audio34196.this.timeVisible = !Audio34196.this.timeVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time from the service, then reschedules itself 1000 ms
     * later only while the service is playing, so it stops after a pause or stop;
     * updatePlayerControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio34196.this.audioService != null) {
                // When onStop has cleared the seek bar, nothing is updated or rescheduled.
                if (Audio34196.this.seekBar != null) {
                    final int position = Audio34196.this.audioService.getCurrentPosition();
                    // -1 is treated as no position, and the time then reads 0:00.
                    if (position != -1) {
                        Audio34196.this.seekBar.setProgress(position);
                        Audio34196.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio34196.this.seekBar.setProgress(position);
                        Audio34196.this.setCurrentTimeText("0:00");
                    }
                    if (Audio34196.this.audioService.isPlaying()) {
                        Audio34196.this.seekBar.postDelayed(Audio34196.this.progressUpdater, 1000L);
                    }
                    return;
                }
                Audio34196.shouldLogProgress();
            }
        }
    };

    @Override
    protected final boolean isHelperEnabled() {
        return Audio34196.andromoHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio34196_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls, wires the buttons and restores saved track info and refresh state,
     * then gets a playlist: loaded by the manager when expandable, built directly from resource
     * arrays otherwise, or left to a manager operation already running, which reports by
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio34196_activity_title);
        // The controls come from a ViewStub; if inflation gives no view, the stub is hidden.
        final ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id it has in music_controls instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because setPlayPauseVisibility swaps their visibility
        // later; the other buttons only need a listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, so adapter updates skip a full
        // relayout of it.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo;
        // restoringTrackInfo is true if the info dialog was showing or a fetch was still pending,
        // and then the playlist load below passes a max age of 0 instead of 24 hours.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastInvalidInfoHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null pending item means the progress dialog was up when the state was saved.
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service is bound.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // A refresh started before the options menu existed is remembered so
            // onCreateOptionsMenu can show its progress.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayOnLoad = false;
        // When the playlist manager is not already loading or expanding, the activity obtains its
        // list itself.
        if (!Audio34196_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio34196_track_types, R.array.Audio34196_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86,400,000 ms is 24 hours; the value goes to the LOAD action as
                // MAX_AGE_MILLISECS, and 0 is passed instead while track info is showing or
                // pending.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built in place from the file, title, description and
                // type arrays, with the stored modes and the class name as id, and is shown at
                // once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio34196/playlist_254216_214224_34196";
                final Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio34196_track_files,
                        R.array.Audio34196_track_titles, R.array.Audio34196_track_descriptions,
                        R.array.Audio34196_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = this.getShuffleMode();
                loaded.repeatMode = this.getRepeatMode();
                // expandPlaylist gives the same class-name id, so both ways of building the list
                // carry one id.
                loaded.id = this.getClass().getName();
                this.playlist = loaded.build();
                this.setupAdapter();
            }
        } else {
            // A manager operation is already running and will report by broadcast; on a fresh
            // start the expandable flag is computed here, while after recreation it was restored
            // above.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio34196_track_types, R.array.Audio34196_track_files);
            }
            // Shows refresh progress while an expansion is in flight.
            if (Audio34196_PlaylistManager.isExpanding(this)) {
                this.startRefreshing();
            }
        }
        // Hardware volume keys then adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks for the colors to be taken from the toolbar theme.
        this.applyColorScheme(-1);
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
    protected final void applyColors(int controlsColor, int schemeColor) {
        // -1 for controlsColor leaves the controls background as it is; the scheme color is always
        // applied, with -1 again meaning the theme color.
        if (controlsColor != -1) {
            this.controlsBackgroundColor = controlsColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        this.applyColorScheme(schemeColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starting colors until applyColorScheme runs; primaryColor tints the active controls and
     * accentColor the inactive shuffle and repeat states.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * With -1 the primary color becomes the text color of the toolbar theme, or stays as it was
     * when the attribute resolves to no theme; any other value is used as given. The accent is the
     * theme's inactive shade of the primary, or the primary itself without a theme. Transport
     * buttons and the time and title texts take the primary; shuffle and repeat take the accent
     * until their update methods tint them per mode.
     */
    private void applyColorScheme(int schemeColor) {
        if (schemeColor == -1) {
            final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.primaryColor = schemeColor;
        }
        this.accentColor = this.primaryColor;
        final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
        }

        ImageView iv = (ImageView)this.findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)this.findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)this.findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }

        tv = (TextView)this.findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }

        iv = (ImageView)this.findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)this.findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)this.findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }
    }

    /**
     * Binds the player and cache services and registers the three local receivers; onStop undoes
     * each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.streamingMode = PodcastPreferences.getDefaultPlayMode(this);

        // Only one bind is requested until onStop resets the flags; serviceStarting covers the gap
        // before onServiceConnected sets serviceBound.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent bi = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
            // Player type 0 is the same value the play intents put in PLAYER_TYPE.
            bi.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            this.bindService(bi, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        // Started as well as bound, as the comment above says, while the same intent serves both
        // calls.
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is created only when its field is null; onStop unregisters and nulls them,
        // so every start registers a fresh set once.
        if (this.audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            iFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            iFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, iFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            iFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, iFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio34196.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34196.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34196.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory("android.intent.category.DEFAULT");

            this.playlistManagerReceiver = new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, iFilter);
            }
        }
        // If audioService is still null, this puts the controls into their disabled, no-track
        // state.
        this.updatePlayerControls();
    }

    /**
     * Only expandable lists are refreshed here: an EXPANDED status runs the expansion again and a
     * SAVED status reloads the saved file with a 24-hour max age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus plStatus = Audio34196_PlaylistManager.getStatus(this);
            if (plStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (plStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        // Saves the list scroll position and the playback index so setupAdapter can restore them.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding, the running cache
     * scan is cancelled, both services are unbound and all receivers removed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio34196_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // unbindService throws IllegalArgumentException for a connection that was never bound, so
        // the player is unbound only when a bind was requested.
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        // onStart binds the cache connection every time, so it is unbound without a check.
        unbindService(cacheConnection);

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
        // Title view and seek bar are dropped so the next updatePlayerControls or setTrackTitle
        // looks them up again.
        this.mTrackTitleText = null;
        this.seekBar = null;
        // Collapses the refresh progress view and clears any deferred refresh request.
        this.stopRefreshing();
    }

    /**
     * Cancels a pending metadata fetch and stops the blink timer so neither touches the views
     * after destruction; the service reference is dropped too.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state and refresh flags that onCreate reads back; the scroll position
     * is read from the dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastInvalidInfoHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and save it to
     * Audio34196_playlist.json afterwards. A bare list carrying path, modes and id is handed over
     * first through the manager's static slot. The result comes back as PLAYLIST_EXPANDED or as an
     * ERROR broadcast with ERROR_EXPANDING, and either one stops the progress that startRefreshing
     * shows here.
     */
    private void expandPlaylist() {
        Intent piIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34196.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio34196_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio34196/playlist_254216_214224_34196";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        Audio34196_PlaylistManager.setCurrentPlaylist(expander.build());
        piIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio34196_track_files);
        piIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio34196_track_titles);
        piIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio34196_track_descriptions);
        piIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio34196_track_types);
        piIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34196_playlist.json");
        piIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(piIntent);
        this.startRefreshing();
    }

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        if (cacheService != null) {
            if (cacheSyncTask != null) {
                // The older scan is cancelled; its loop checks isCancelled between rows, and a
                // cancelled task does not redraw the list.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field, so it must be set
            // before execute.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, rescans the
     * cache and scrolls to the saved row. A pending auto-play request is then handled if the
     * service is already bound; otherwise it waits for onServiceConnected.
     */
    private void setupAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio34196));
        } else {
            final PlaylistAdapter pla = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (pla != null) {
                pla.setPlaylist(playlist);
            }
        }
        startPlaylistCacheTask();

        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Row stored by savePlaybackState, 0 when none was stored.
            final int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            // Playback starts only when the service is stopped, or paused on a different list.
            // Example: service stopped and autoPlayTrackIndex 2, so track 2 plays and the index
            // goes back to -1; service playing, so nothing plays but the index is still reset.
            if (this.autoPlayTrackIndex >= 0) {
                final boolean sameList = this.playlist.isSameAs(audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !sameList)) {
                    this.playTrackAt(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else if (this.autoPlayOnLoad) {
                final boolean sameList = this.playlist.isSameAs(audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !sameList)) {
                    this.playTrackAt(0);
                }
            } else {
                // No request pending, so autoPlayOnLoad is left unchanged.
                return;
            }
            this.autoPlayOnLoad = false;
        }

    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        eventName();
        this.getString(R.string.Audio34196_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio34196");
    }

    /**
     * Marks the position as current in the local list, then hands the whole list to the service
     * and starts it with the track index. startService keeps the service running beyond the
     * binding. Nothing is sent when the adapter has no item there or the service is not bound,
     * though the local current index has already moved.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter pla = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (pla != null) {
            audioItem = pla.getItem(position);
        }
        if (audioItem == null || this.audioService == null) {
            return;
        }
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;
        this.audioService.setAutoResume(false);
        Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
        this.startService(startIntent);
        // Clearing the view field makes updatePlayerControls write the title again from the
        // service.
        this.mTrackTitleText = null;
        // If the service is not bound yet, the same intent binds it, and onServiceConnected then
        // refreshes the controls.
        if (!this.serviceBound) {
            this.serviceStarting = true;
            this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            this.updatePlayerControls();
        }
    }

    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * activity-private file written by savePlaybackState.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local list, updates the icon and stores the mode
     * name, which getRepeatMode then returns. commit writes synchronously. A null or empty msg
     * shows no toast, which is how the menu items call it.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIcon(mode);
        final SharedPreferences sp = this.getAudioPrefs();
        if (sp != null) {
            final SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    /**
     * The local list reshuffles itself when shuffle is turned on. The service's list is reshuffled
     * only when its order differs from the local list, so a list whose order already matches is
     * not shuffled again. The mode name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String msg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !serviceList.hasSameOrder(this.playlist))) {
                serviceList.shuffle();
            }
        }
        this.updateShuffleIcon(mode);
        final SharedPreferences sp = this.getAudioPrefs();
        if (sp != null) {
            final SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    /**
     * Reads the stored name with OFF as default; Enum.valueOf throws IllegalArgumentException for
     * a name that is no RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences sp = this.getAudioPrefs();
        Playlist.RepeatMode mode = null;
        if (sp != null) {
            mode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Only when no preferences object came back: the local list's mode, then the service's,
        // then OFF.
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Reads the stored name with SEQUENTIAL as default; Enum.valueOf throws
     * IllegalArgumentException for a name that is no ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences sp = this.getAudioPrefs();
        Playlist.ShuffleMode mode = null;
        if (sp != null) {
            mode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Only when no preferences object came back: the local list's mode, then the service's,
        // then SEQUENTIAL.
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in this activity's private preferences.
     */
    private void savePlaybackState() {
        if (this.layoutManager == null) {
            return;
        }
        final int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        // findFirstCompletelyVisibleItemPosition gives NO_POSITION (-1) when no row is fully
        // visible, as with an empty list, and 0 is stored instead.
        final int fixedIndex = (listIndex == RecyclerView.NO_POSITION) ? 0 : listIndex;

        final SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putInt("listIndex", fixedIndex);
                if (this.playlist != null) {
                    ed.putString("playerState", this.playlist.playbackState.name());
                    ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    /**
     * The share item, when enabled, always sits in the app bar with its icon. The refresh item
     * exists only when needRefreshAction is set, and is kept so startRefreshing can expand it; a
     * refresh requested before the menu existed starts its progress here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater mi = this.getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareMenuItem) {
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

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshing();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(mi, menu);
    }

    /**
     * Checks the submenu entries matching the stored modes: SEQUENTIAL marks shuffle off and
     * anything else shuffle on; ONE_TRACK and ALL_TRACKS pick their own entries and any other
     * repeat mode marks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem miShuffle = menu.findItem(R.id.shuffle_mode);
        if (miShuffle != null) {
            final SubMenu subMenu = miShuffle.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                final int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem mi = subMenu.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        final MenuItem miRepeat = menu.findItem(R.id.repeat_mode);
        if (miRepeat != null) {
            final SubMenu subMenu = miRepeat.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem mi = subMenu.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the items this activity adds. For items that leave result false, including both
     * shuffle entries and repeat entries without a list, the base class handler is called too.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt.
                this.savePlaybackState();
                this.expandPlaylist();
                eventName();
                this.getString(R.string.Audio34196_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio34196");
                Analytics.trackEvent("Audio", "Refresh", null);
                result = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                break;
            }
            case R.id.share: {
                String title = "";
                // Share text priority: the service's now-playing text unless it is the no-track
                // placeholder, plus the URI of a remote item; else the local current item through
                // buildShareText; else a label for currentTrackIndex. Example: now-playing "Song"
                // and remote URI u give the listening_to string filled with "Song", a space, then
                // u.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String tn = this.audioService.getNowPlayingText();
                    if (tn != null && tn.length() > 0 && !tn.equals(this.getString(R.string.no_track))) {
                        title = this.getString(R.string.listening_to, tn);
                    }
                    final AudioItem ai = this.audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += ai.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    title = this.buildShareText(this.playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = this.getString(R.string.listening_to, TrackLabels.getLabel(this, this.currentTrackIndex));
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", title);
                this.startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                // Sends the stop action; the item counts as handled even when the service is not
                // bound.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                result = true;
                break;
            }
            default: {
                break;
            }
        }
        if (result || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * True only when the service is bound and plays a list that isSameAs the local one; most
     * control paths check this before touching the service.
     */
    private boolean isCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for one row. Each item's group id names the action and its item
     * id carries the list index, which onContextItemSelected reads back. An invalid index gets no
     * header and no items.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int listIndex) {
        if (this.playlist == null || !this.playlist.isValidIndex(listIndex)) {
            return;
        }
        final AudioItem listItem = this.playlist.getItem(listIndex);
        if (listItem != null) {
            menu.setHeaderTitle(listItem.title);
            // Group 6 opens track info and is offered only when the item exists.
            menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Group 1 (ringtone) also needs telephony; groups 2 (notification) and 3 (alarm) depend
        // only on their flags.
        if (this.showRingtoneOption && this.hasTelephony()) {
            menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.showNotificationOption) {
            menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.showAlarmOption) {
            menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        // Cache actions come from the adapter; the last argument tells it whether this row is the
        // current track of the list the service plays.
        PlaylistAdapter.addCacheMenuItems(menu, listIndex, listItem, this.cacheService, this.audioService, this.isCurrentPlaylist() && this.playlist.isCurrentIndex(listIndex));

        if (this.showShareOption) {
            menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the list index set in onCreateTrackContextMenu; the group id picks the
        // action. Handled groups return true even when their checks stop them from doing anything.
        final int listIndex = item.getItemId();
        if (listIndex == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        final int group_id = item.getGroupId();
        switch (group_id) {
            case 1: {
                // Sound-setting actions first need permission to change system settings; with it
                // the storage permission step follows, without it the settings screen is requested
                // and onActivityResult resumes the choice.
                if (this.showRingtoneOption) {
                    if (this.canWriteSettings()) {
                        this.requestStorageThenSet(1, listIndex);
                        break;
                    }
                    this.requestWriteSettings(1, listIndex);
                }
                break;
            }
            case 2: {
                if (this.showNotificationOption) {
                    if (this.canWriteSettings()) {
                        this.requestStorageThenSet(2, listIndex);
                        break;
                    }
                    this.requestWriteSettings(2, listIndex);
                }
                break;
            }
            case 3: {
                if (this.showAlarmOption) {
                    if (this.canWriteSettings()) {
                        this.requestStorageThenSet(3, listIndex);
                        break;
                    }
                    this.requestWriteSettings(3, listIndex);
                }
                break;
            }
            case 4: {
                Intent shareIntent = null;
                // Shares the row's text from buildShareText, or shows a toast when the item or the
                // playlist is missing.
                if (this.showShareOption) {
                    if (this.playlist != null) {
                        final AudioItem ai = this.playlist.getItem(listIndex);
                        if (ai != null) {
                            String shareText = this.buildShareText(ai);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, TrackLabels.getLabel(this, this.currentTrackIndex));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            }
            case 6: {
                if (this.playlist != null) {
                    final AudioItem ai = this.playlist.getItem(listIndex);
                    if (ai != null) {
                        ai.type.isLiveStream();
                        // The item is stored before showDialog(3), because onPrepareDialog reads
                        // it to start the fetch.
                        this.pendingTrackInfoItem = ai;
                        this.showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                // Download then play: a PLAY intent with this index, the list id, the manager
                // prefix, the title and a PendingIntent that reloads the saved playlist is wrapped
                // in an immutable PendingIntent and given to the cache service to fire once the
                // download is done. Two calls to RequestCodes.next give the two PendingIntents
                // their own request codes.
                if (this.playlist != null) {
                    final AudioItem ai = this.playlist.getItem(listIndex);
                    // Only downloadable items that are not live streams qualify; others are
                    // ignored.
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        final Playlist pl = this.playlist;
                        final String title = ai.title;
                        final Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", listIndex);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio34196_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                        }
                        final Intent listIntent = Audio34196_PlaylistManager.createLoadIntent(this, "Audio34196_playlist.json");
                        // FLAG_IMMUTABLE means the service that receives these PendingIntents
                        // cannot fill in or change their intents.
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), listIntent, PendingIntent.FLAG_IMMUTABLE));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (autoplayIntent != null) {
                            // With the cache service bound it is called directly; otherwise the
                            // same request goes out as a DOWNLOAD intent with AUTOPLAY set.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(ai.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", ai.uri);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            eventName();
                            this.getString(R.string.Audio34196_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio34196");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download only, with AUTOPLAY false when the request goes out as an intent.
                if (this.playlist != null) {
                    final AudioItem ai = this.playlist.getItem(listIndex);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(ai.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", ai.uri);
                            downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem ai = this.playlist.getItem(listIndex);
                    if (ai != null) {
                        this.cacheService.cancelDownload(ai.uri);
                    }
                }
                break;
            }
            case 14: {
                // Groups 14 and 15 both play the row.
                this.playTrackAt(listIndex);
                eventName();
                this.getString(R.string.Audio34196_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio34196");
                break;
            }
            case 15: {
                this.playTrackAt(listIndex);
                eventName();
                this.getString(R.string.Audio34196_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio34196");
                break;
            }
            case 16: {
                // Pause here and stop in group 17 act only when the row is the current track of
                // the list the service is playing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(listIndex)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(listIndex)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 18: {
                // Resets the row's stored progress to 0. For the track the service is playing it
                // also seeks to 0; other rows only need the cache service. Rows are redrawn when
                // anything changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(listIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(listIndex), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(listIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem ai = this.playlist.getItem(listIndex);
                    if (ai != null) {
                        // With the cache service bound, the cached file is deleted; otherwise a
                        // DELETE action for the file is sent to the cache service.
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(ai.uri);
                            break;
                        }
                        Intent deleteIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", ai.uri);
                        this.startService(deleteIntent);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Remembers the choice, then either requests the storage permission with the choice code 1 to
     * 3 as request code, after a rationale dialog when the system says one is due, or, if already
     * granted, sets the sound at once and clears the choice. A requested permission is finished in
     * onRequestPermissionsResult.
     */
    private void requestStorageThenSet(final int requestCode, final int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // Only the positive button requests the permission, with the stored code;
                        // negative, other buttons and cancel drop the pending choice.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio34196.this.pendingRequestCode = -1;
                                Audio34196.this.pendingItemId = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio34196.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio34196.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio34196.this.pendingRequestCode = -1;
                                Audio34196.this.pendingItemId = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio34196.this.pendingRequestCode = -1;
                        Audio34196.this.pendingItemId = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1: {
                this.setRingtoneFromTrack(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtoneFromTrack(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtoneFromTrack(itemId, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 are the ones requestStorageThenSet uses. An empty grantResults array, as
        // when the request is interrupted, counts as denied. The pending choice is cleared in
        // every case, including codes passed on to the base class.
        switch (requestCode) {
            case 1: {
                final boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    this.setRingtoneFromTrack(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                final boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    this.setRingtoneFromTrack(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                final boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    this.setRingtoneFromTrack(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    /**
     * Keeps the choice pending and asks the user to open the system screen for writing settings;
     * it opens for this app's package with request code 50, which onActivityResult checks.
     */
    private void requestWriteSettings(final int requestCode, final int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio34196.this.pendingRequestCode = -1;
                        Audio34196.this.pendingItemId = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                        Audio34196.this.startActivityForResult(settingsIntent, 50);
                        break;
                    }
                    default: {
                        Audio34196.this.pendingRequestCode = -1;
                        Audio34196.this.pendingItemId = -1;
                        break;
                    }
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                Audio34196.this.pendingRequestCode = -1;
                Audio34196.this.pendingItemId = -1;
            }
        };

        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Before API 23 the permission is granted at install, so true comes back without asking.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true : Settings.System.canWrite(this);
    }

    /**
     * Stops blinking and leaves the time visible, so it is not stuck hidden in mid-blink.
     */
    private void resetTimeBlink() {
        if (this.blinkTimer != null && this.currentTimeText != null) {
            this.blinkTimer.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Clears the fetch state at once, then on the handler's thread replaces the progress dialog
     * with the info dialog filled from the item and metadata. The analytics label depends on
     * whether the item's URI differs from lastInvalidInfoHtml.
     */
    void showTrackInfo(final AudioItem ai, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards dialog 3 rather than hiding it, so it is created
                    // afresh the next time it is shown.
                    Audio34196.this.removeDialog(3);
                    Audio34196.this.fillTrackInfo(ai, metadata);
                    Audio34196.this.trackInfoScrollY = 0;
                    Audio34196.this.showingTrackInfo = true;
                    Audio34196.this.showDialog(2);
                    if (Audio34196.this.isNewInfoHtml(ai.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * False for a null URI. Example: with lastInvalidInfoHtml "u1", "u2" gives true and "u1"
     * false; with lastInvalidInfoHtml null any non-null URI gives true.
     */
    private boolean isNewInfoHtml(final String url) {
        return url != null && !url.equals(this.lastInvalidInfoHtml);
    }

    /**
     * Fills the dialog fields for a live stream. Metadata is compared by reference with
     * ShoutcastMetadata.empty(). With a song title, the title reads item title, a blank line, then
     * the song title, e.g. "Station" + nl + nl + "Song". Artist, album and year are always blank
     * here, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(final AudioItem ai, final ShoutcastMetadata metadata) {
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            final String nl = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = ai.title + nl + nl + metadata.getSongTitle();
            }
            else {
                this.trackInfoTitle = ai.title;
            }
            // Any non-zero status reads online and 0 reads offline; listener counts, peak, maximum
            // and bitrate follow on their own lines, joined by the platform line separator.
            this.trackInfoShoutcast =
                    this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            nl +
                            this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) +
                            nl +
                            this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) +
                            nl +
                            this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) +
                            nl +
                            this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        }
        else {
            this.trackInfoTitle = ai.title;
            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description always comes from the item itself.
        this.trackInfoDescription = ai.description;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 shows track info in the inflated layout and dialog 3 is the indeterminate
        // progress shown while info is fetched; other ids go to the base class.
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        // Dismissing by OK or by cancel clears showingTrackInfo, so the dialog is
                        // not shown again after recreation.
                        Audio34196.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio34196.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(this.getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress cancels the fetch and discards the dialog, but
                        // only while a task is set.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs before each showing. For dialog 2 it fills the title and, for artist, album, year,
        // stream status and description, shows heading, divider and text only when the value is
        // non-empty. For dialog 3 it starts the fetch that fits the pending item.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView tv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or missing title shows the no-title string.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        tv.setText(this.trackInfoTitle);
                    }
                    else {
                        tv.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                ScrollView tmpScrollView = null;
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        tmpScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the new text is laid out; the
                        // saved offset is restored only when there is a description.
                        if (tmpScrollView != null) {
                            final ScrollView scrollView = tmpScrollView;
                            tmpScrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio34196.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem ai = this.pendingTrackInfoItem;
            if (ai != null) {
                // Live streams: unless the URI equals lastInvalidInfoHtml, a MetadataFetchTask
                // starts with a listener that reports back; otherwise the info opens at once with
                // empty metadata.
                if (ai.type.isLiveStream()) {
                    if (this.isNewInfoHtml(ai.uri)) {
                        this.pendingTrackInfoItem = ai;
                        final TrackInfoLoader.ResultListener callback = new Audio34196TrackDownloadListener(this, ai);
                        final MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{ ai.uri });
                        return;
                    }
                    this.showTrackInfo(ai, ShoutcastMetadata.empty());
                    return;
                }
                this.pendingTrackInfoItem = ai;
                // For other items this callback copies the tags, using the item's title when the
                // tags have none and blanks when tags is null, then posts the switch from dialog 3
                // to dialog 2.
                final MetadataCallback callback = new MetadataCallback() {
                    @Override
                    public final void onMetadata(final TrackMetadata tags) {
                        Audio34196.this.trackInfoTask = null;
                        Audio34196.this.pendingTrackInfoItem = null;
                        Audio34196.this.trackInfoTitle = (tags != null && tags.title != null && tags.title.length() > 0) ? tags.title : ai.title;
                        Audio34196.this.trackInfoAlbum = tags != null ? tags.album : "";
                        Audio34196.this.trackInfoArtist = tags != null ? tags.artist : "";
                        Audio34196.this.trackInfoYear = tags != null ? tags.year : "";
                        Audio34196.this.trackInfoShoutcast = "";
                        Audio34196.this.trackInfoDescription = ai.description;
                        if (Audio34196.this.handler != null) {
                            Audio34196.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio34196.this.removeDialog(3);
                                    Audio34196.this.trackInfoScrollY = 0;
                                    Audio34196.this.showingTrackInfo = true;
                                    Audio34196.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset tracks are read through an asset file descriptor. The path joins the
                // playlist folder and the file name, e.g. folder "audio" and uri "a.mp3" give
                // "audio/a.mp3"; a null or empty folder gives "a.mp3". An IOException clears the
                // fetch state and posts the error task.
                if (ai.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetTask;
                    try {
                        final String fileName = ai.uri;
                        final String audioFolder = this.playlist != null ? this.playlist.folder : null;
                        final String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{ this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio34196TrackInfoErrorTask(this, ai));
                        }
                        return;
                    }
                }
                // Any other item is read remotely from its URI.
                final RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[] { ai.uri });
                return;
            }
            // No pending item: the failure task is posted and an error event is logged.
            if (this.handler != null) {
                this.handler.post(new Audio34196TrackInfoFailedTask(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request 50 is the return from the write-settings screen; the result code is not read,
        // canWriteSettings is asked again instead. If allowed and a choice is pending, the storage
        // step follows; if not, the choice is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemId != -1) {
                    this.requestStorageThenSet(this.pendingRequestCode, this.pendingItemId);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A phone type of NONE means no telephony; when no TelephonyManager comes back, telephony is
     * assumed.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for ringtones; each failure shows a toast. SetRingtoneService then receives the
     * item, the playlist folder and the type.
     */
    private void setRingtoneFromTrack(final int listIndex, final int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            final AudioItem ai = this.playlist.isValidIndex(listIndex) ? this.playlist.getItem(listIndex) : null;
            if (ai != null) {
                if (ai.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", ai);
                setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(setRingtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Display name for a RingtoneManager type; any type other than ringtone, alarm or notification
     * throws IllegalArgumentException, and the callers pass only those three.
     */
    private String getTypeName(final int ringtoneType) {
        String typeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = this.getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = this.getString(R.string.notification_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return typeName;
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts only, adds the URI for remote
     * items and wraps the result in the listening_to string. Example: title "Song", album "Book",
     * artist "Reader", empty year, local item: "Song (Book, Reader)". Without a title the URI is
     * used; a null item gives listening_to with an empty string.
     */
    private String buildShareText(final AudioItem ai) {
        String title = "";
        if (ai != null) {
            title = ai.title;
            if (title != null && title.length() > 0) {
                final String ab = ai.album;
                final String ar = ai.artist;
                final String yr = ai.year;
                final boolean hasAlbum = ab != null && ab.length() > 0;
                final boolean hasArtist = ar != null && ar.length() > 0;
                final boolean hasYear = yr != null && yr.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += ab;
                        if (hasArtist) {
                            title = title + ", " + ar;
                        }
                        if (hasYear) {
                            title = title + ", " + yr;
                        }
                    } else if (hasArtist) {
                        title += ar;
                        if (hasYear) {
                            title = title + ", " + yr;
                        }
                    } else if (hasYear) {
                        title += yr;
                    }
                    title += ")";
                }
                if (ai.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += ai.uri;
                }
            } else if (ai.uri != null && ai.uri.length() > 0) {
                title = ai.uri;
            } else {
                title = "";
            }
        }

        title = this.getString(R.string.listening_to, title);
        return title;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Play, pause and stop go to the service as started intents; prev and next do the same when
     * the service plays this list, and otherwise only move the local current index and redraw the
     * rows.
     */
    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play: {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The local list's current index is sent, or 0 when there is no list.
                    final int listIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", listIndex);
                    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    eventName();
                    this.getString(R.string.Audio34196_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio34196");
                }
                break;
            }
            case R.id.pause: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case R.id.prev: {
                if (this.isCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (this.isCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            case R.id.indicator_shuffle: {
                final Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    break;
                }
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                break;
            }
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
            case R.id.indicator_repeat: {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Non-null only while the menu keeps the refresh item; startRefreshing expands it as a
     * progress indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records a refresh started before the menu existed; needRefreshAction
     * keeps the refresh item in the menu and is set for expandable playlists.
     */
    private boolean startProgressWhenReady, needRefreshAction;

    /**
     * Expands the refresh action view if the menu is built, otherwise records the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshing() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service. When the service plays this list, the seek bar
     * is enabled with the duration as maximum, title and times are set, the progress updater is
     * scheduled while playing, and user drags seek. Otherwise every control goes back to the
     * no-track state and the rows are redrawn.
     */
    private void updatePlayerControls() {
        // Looked up on every call, since onStop clears the field.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is overwritten only when the view has not been looked up since
                    // onStop or playTrackAt, or when it shows nothing or the no-track placeholder;
                    // another text already shown is kept.
                    if (this.mTrackTitleText == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    // -1 is treated as no position: bar at 0 and time 0:00; a duration of -1
                    // likewise shows 0:00 as total.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int total = this.audioService.getDuration();
                    if (total != -1) {
                        this.setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek, and only when the service plays this list; the
                        // time text follows the drag whenever the service is bound.
                        if (fromUser) {
                            if (Audio34196.this.audioService != null) {
                                if (Audio34196.this.isCurrentPlaylist()) {
                                    Audio34196.this.audioService.seekTo(progress);
                                }
                                Audio34196.this.setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.setPlayPauseVisibility(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.setPlayPauseVisibility(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.resetTimeBlink();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Finds the seek bar again if onStop cleared it, then zeroes bar and time.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Asks the manager to load the saved playlist file with the given age limit as
     * MAX_AGE_MILLISECS; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter starts an expansion.
     */
    private void loadPlaylist(final long minAgeMillisecs) {
        final Intent piIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34196.PlaylistManager.action.LOAD", null, this, Audio34196_PlaylistManager.class);
        piIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34196_playlist.json");
        piIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", minAgeMillisecs);
        this.startService(piIntent);
    }

    private void savePlaylist() {
        final Intent piIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34196.PlaylistManager.action.SAVE", null, this, Audio34196_PlaylistManager.class);
        piIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34196_playlist.json");
        // The list is handed over through the manager's static slot before the SAVE action is
        // sent.
        Audio34196_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(piIntent);
    }

    // points the service at the given playlist, keeping its current track where the lists match
    private void syncServicePlaylist(final Playlist pl) {
        // When the service has no list, pl is simply handed over.
        if (this.audioService != null && pl != null) {
            final Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // If the service's list neither matches the local list nor isSameAs pl, the method
                // returns and the service keeps its own list.
                if (!serviceList.matches(this.playlist)) {
                    if (!serviceList.isSameAs(pl)) {
                        return;
                    }
                    // Otherwise pl takes the service's current track: the service's index if that
                    // row still holds the item playing, else a search in pl by item and then by
                    // URI. Example: index 4 no longer holds the playing item, which sits at row 2
                    // of pl, so pl's current index becomes 2. An index that is not valid in pl
                    // leaves it unchanged.
                    int activeIndex = serviceList.getCurrentIndex();
                    if (activeIndex == -1 || !AudioItem.areSame(serviceList.getItem(activeIndex), this.audioService.getCurrentItem())) {
                        final AudioItem ai = this.audioService.getCurrentItem();
                        if (ai != null) {
                            activeIndex = pl.indexOf(ai);
                            if (activeIndex == -1) {
                                activeIndex = pl.indexOfUri(ai.uri);
                            }
                        }
                        else {
                            activeIndex = -1;
                        }
                    }
                    if (pl.isValidIndex(activeIndex)) {
                        pl.setCurrentIndex(activeIndex);
                    }
                }
                // The playback state is copied from the service before pl becomes the service's
                // list.
                pl.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(pl);
            this.audioService.startPosition = 0;
        }
    }

    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * True only with the cache service bound and a non-empty path naming an existing file.
     */
    private boolean cachedFileExists(final String filePath) {
        return this.cacheService != null && filePath != null && filePath.length() > 0 && new File(filePath).exists();
    }

    private static boolean shouldUpdateControls() {
        return true;
    }

    private static boolean shouldLogProgress() {
        return false;
    }

    private static boolean shouldUpdateTitle() {
        return true;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Exactly one of play and pause is made visible: pause only when playing and the service plays
     * this list.
     */
    private void setPlayPauseVisibility(final boolean isPlaying) {
        final boolean isPlaying2 = isPlaying && this.isCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying2) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying2) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color; SEQUENTIAL and
     * anything else restore the shuffle drawable in the accent color.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleBtn = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleBtn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable; ONE_TRACK and ALL_TRACKS end up tinted with the
     * primary color, OFF and other modes with the accent.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        final ImageView repeatBtn = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            switch (mode) {
                case OFF: {
                    repeatBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatBtn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatBtn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * One Toast is created on first use and reused, its text replaced for each message; null or
     * empty messages show nothing.
     */
    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    private Toast toast = null;

    private void setTotalTimeText(final String timeText) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(timeText);
        }
    }

    private void setCurrentTimeText(final String timeText) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(timeText);
        }
    }

    /**
     * Records the text in statusText even when the view cannot be found, so it is still saved and
     * compared later.
     */
    private void setTrackTitle(final String titleText) {
        this.statusText = titleText;
        if (this.mTrackTitleText == null) {
            this.mTrackTitleText = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.mTrackTitleText != null) {
            this.mTrackTitleText.setText(titleText);
        }
    }

    /**
     * Found on first use; mTrackTitleText is also cleared in onStop and playTrackAt so
     * updatePlayerControls writes the title again.
     */
    private TextView totalTimeText;
    private TextView currentTimeText;
    private TextView mTrackTitleText;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies service broadcasts to the controls; every broadcast is ignored unless the service is
     * playing this same list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio34196.this.isCurrentPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, or valueOf throws.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and zeroes the bar before audio starts;
                    // Stopped resets the bar and clears a real title; Playing does a full refresh,
                    // which also restarts the progress updater; Paused starts the time blinking.
                    // Rows are redrawn after any state.
                    case Preparing: {
                        if (Audio34196.this.audioService != null) {
                            Audio34196.this.setTrackTitle(Audio34196.this.audioService.getNowPlayingText());
                        }
                        Audio34196.this.setPlayPauseVisibility(true);
                        Audio34196.this.resetTimeBlink();
                        if (Audio34196.this.seekBar != null) {
                            Audio34196.this.seekBar.setProgress(0);
                        }
                        Audio34196.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio34196.this.resetSeekBar();
                        Audio34196.this.setPlayPauseVisibility(false);
                        Audio34196.this.resetTimeBlink();
                        if (Audio34196.this.statusText != null && !Audio34196.this.statusText.equals(Audio34196.this.getString(R.string.no_track))) {
                            Audio34196.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio34196.shouldUpdateControls();
                        Audio34196.this.updatePlayerControls();
                        Audio34196.this.setPlayPauseVisibility(true);
                        Audio34196.this.resetTimeBlink();
                        break;
                    }
                    case Paused: {
                        Audio34196.this.setPlayPauseVisibility(false);
                        Audio34196.this.startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio34196.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio34196.this.seekBar != null) {
                    // The position is applied only while a seek bar is held.
                    final int progress = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    Audio34196.this.seekBar.setProgress(progress);
                    Audio34196.this.setCurrentTimeText(TimeFormatter.format(progress));
                    return;
                }
                Audio34196.shouldLogProgress();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio34196.shouldUpdateTitle();
                String tn = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track placeholder; a non-empty one is blanked when
                // the service is stopped and a real title is already shown.
                if (tn == null || tn.length() == 0) {
                    tn = Audio34196.this.getString(R.string.no_track);
                }
                else {
                    if (Audio34196.this.audioService != null && Audio34196.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio34196.this.statusText != null && !Audio34196.this.statusText.equals(Audio34196.this.getString(R.string.no_track))) {
                        tn = "";
                    }
                }
                Audio34196.this.setTrackTitle(tn);
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a missing message changes nothing.
                final String error = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (error != null) {
                    Audio34196.this.setTrackTitle(error);
                }
            }
        }
    }

    /**
     * A loaded or expanded list replaces the local one, keeps the stored modes, is synced with the
     * service and shown; a missing saved list starts an expansion; expansion errors stop the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.Audio34196.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the local list is replaced. Since && binds tighter than ||, the
                // flag turns false when the service is not bound or holds a list not the same as
                // the old local one, and stays true when the service has no list or the same one.
                // Example: service playing list B while this shows A, so false and the service
                // keeps B.
                boolean serviceNeedsNewPlaylist = true;
                if (Audio34196.this.audioService == null || Audio34196.this.audioService.getPlaylist() != null &&
                        !Audio34196.this.audioService.getPlaylist().isSameAs(Audio34196.this.playlist)) {
                    serviceNeedsNewPlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = Audio34196.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio34196.this.getShuffleMode();
                final Playlist pl = Audio34196_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    Audio34196.this.playlist = pl;
                    Audio34196.this.playlist.repeatMode = repeatMode;
                    Audio34196.this.playlist.shuffleMode = shuffleMode;
                    Audio34196.this.syncServicePlaylist(Audio34196.this.playlist);
                    Audio34196.this.setupAdapter();
                    Audio34196.this.updateModeIcons();
                    // A loaded list is written back through the manager.
                    Audio34196.this.savePlaylist();
                    if (serviceNeedsNewPlaylist) {
                        Audio34196.this.audioService.setPlaylist(Audio34196.this.playlist);
                        Audio34196.this.audioService.startPosition = 0;
                    }
                    Audio34196.shouldUpdateControls();
                    Audio34196.this.updatePlayerControls();
                    Audio34196.shouldLogProgress();
                    if (Audio34196.this.audioService != null && Audio34196.this.isCurrentPlaylist()
                            && Audio34196.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio34196.this.startTimeBlink();
                    }
                    Audio34196.isCacheSyncEnabled();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio34196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved list was loaded, the list is rebuilt by expansion.
                Audio34196.this.expandPlaylist();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio34196.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean serviceNeedsNewPlaylist = true;
                if (Audio34196.this.audioService == null || Audio34196.this.audioService.getPlaylist() != null &&
                        !Audio34196.this.audioService.getPlaylist().isSameAs(Audio34196.this.playlist)) {
                    serviceNeedsNewPlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = Audio34196.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio34196.this.getShuffleMode();
                final Playlist pl = Audio34196_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // No save follows here; expandPlaylist already asks for SAVE_AFTER_EXPANDING.
                    Audio34196.this.playlist = pl;
                    Audio34196.this.playlist.repeatMode = repeatMode;
                    Audio34196.this.playlist.shuffleMode = shuffleMode;
                    Audio34196.this.syncServicePlaylist(Audio34196.this.playlist);
                    Audio34196.this.setupAdapter();
                    Audio34196.this.updateModeIcons();
                    if (serviceNeedsNewPlaylist) {
                        Audio34196.this.audioService.setPlaylist(Audio34196.this.playlist);
                        Audio34196.this.audioService.startPosition = 0;
                    }
                    Audio34196.isCacheSyncEnabled();
                }
                // Progress stops even when the manager returned no playlist.
                Audio34196.this.stopRefreshing();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio34196.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio34196.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // A missing status ends handling; otherwise it must name a PlaylistStatus
                // constant, and only ERROR_EXPANDING changes anything by stopping the progress.
                final String sStatus = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (sStatus == null) {
                    return;
                }
                final PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                switch (status) {
                    case ERROR_SAVING: {
                        break;
                    }
                    case ERROR_LOADING: {
                        break;
                    }
                    case ERROR_EXPANDING: {
                        Audio34196.this.stopRefreshing();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Audio34196.isCacheSyncEnabled();
        }
    }

    /**
     * Reconciles each row's cache entry with the files on disk and with the service's playback, in
     * the background; the activity field must be set before execute. It returns whether any entry
     * changed, and onPostExecute then redraws the rows unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio34196 activity;

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist pl = this.activity.playlist;
            boolean changed = false;
            if (pl != null && this.activity.cacheService != null) {
                // Cache settings are read once per scan.
                final boolean cacheForOfflinePlayback = CacheSettings.isCacheEnabled();
                final boolean prefetchNextSong = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // When the service plays another list, AudioItem.empty() is compared with each
                    // row instead of the service's current item.
                    final boolean currentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    final AudioItem audioItem = currentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String fileName = item.uri;
                            final boolean isCurrentTrack = item.isSameAs(audioItem);
                            if (this.activity.cacheService.hasEntry(fileName)) {
                                final CacheItem cacheData = this.activity.cacheService.getItem(fileName);
                                if (cacheData.cached) {
                                    // A cached entry stays cached only while offline caching is on
                                    // and its file exists; otherwise it is marked not cached.
                                    if (!(cacheForOfflinePlayback && this.activity.cachedFileExists(cacheData.fileName))) {
                                        this.activity.cacheService.setInCache(fileName, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheData.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes cached when caching is on and
                                    // its file exists, and goes back to NONE otherwise; either way
                                    // the entry counts as changed.
                                    if (cacheForOfflinePlayback && this.activity.cachedFileExists(cacheData.fileName)) {
                                        this.activity.cacheService.setInCache(fileName, true);
                                    }
                                    else {
                                        this.activity.cacheService.setState(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheData.state;
                                // With auto-download on, a QUEUED entry for a downloadable
                                // non-live item starts its download; this alone does not set
                                // changed.
                                if (prefetchNextSong && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // current track of the list the service plays is reset to
                                    // STOPPED.
                                    this.activity.cacheService.setState(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track then gets STREAMING or PLAYING while the service
                            // plays and PAUSED while paused; in any other state it is left as it
                            // is and changed is not set for it.
                            if (currentPlaylist && isCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setState(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setState(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.cacheService.setState(fileName, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the cached and downloaded reconciliation runs, with
                    // the same rules as above.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String fileName = item.uri;
                            if (this.activity.cacheService.hasEntry(fileName)) {
                                final CacheItem cacheData = this.activity.cacheService.getItem(fileName);
                                if (cacheData.cached) {
                                    if (cacheForOfflinePlayback && this.activity.cachedFileExists(cacheData.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setInCache(fileName, false);
                                }
                                else {
                                    if (cacheData.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheForOfflinePlayback && this.activity.cachedFileExists(cacheData.fileName)) {
                                        this.activity.cacheService.setInCache(fileName, true);
                                    }
                                    else {
                                        this.activity.cacheService.setState(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                final AudioCacheService audioCacheService = this.activity.cacheService;
            }
            // Boxed for onPostExecute, which casts and unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
