/*
 * Shows one audio playlist as a scrolling list with transport controls, per-track context actions
 * and a track-info dialog. The list is built straight from resource arrays, or, when its tracks
 * are expandable, it comes from a playlist manager service. That service loads, expands and saves
 * the list and answers through local broadcasts and a static hand-over slot. Playback lives in a
 * bound AudioService: the activity binds in onStart and unbinds in onStop, mirrors the service's
 * state onto the seek bar, buttons and rows, and ignores service broadcasts unless the service
 * holds this playlist. A bound AudioCacheService runs downloads, and a background task reconciles
 * its records with files on disk. Dialog 3 runs a track-info fetch and dialog 2 shows the result.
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

public class Audio34173 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback, PlaylistAdapter.TrackMenuListener {
    /**
     * Static, so one helper is shared by every instance of this activity; it is only asked whether
     * the helper is enabled.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    /**
     * Last background colour applied to the music controls; applyColors leaves it unchanged when
     * given -1.
     */
    private int controlsBackgroundColor;
    /**
     * The text last put in the title view by setTrackTitle. It is saved in the bundle and compared
     * with the no-track string to decide whether a broadcast or a control refresh may overwrite
     * the title.
     */
    private String statusText;
    /**
     * Null until the audio service connection arrives and again after onDestroy, so nearly every
     * control path checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when the cache connection arrives. The context actions check it and, when it is null,
     * send start commands to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one scan runs at a time. A new start cancels the previous task, and onStop cancels
     * and clears it.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Inflated when dialog 2 is created and read by onPrepareDialog and onSaveInstanceState. It
     * stays null until the info dialog has been built once.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. It is set to 0 for each new track, captured
     * when state is saved while the dialog shows, and applied after layout when a description is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields feed dialog 2. They are filled by showTrackInfo or the fetch
     * callbacks and saved across recreation. onPrepareDialog hides any section whose text is null
     * or empty, except the title, which falls back to a no-title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. The context menu sets it before showDialog(3),
     * onPrepareDialog reads it to start the fetch, and a result, an error or a cancel clears it. A
     * non-null value in the saved bundle tells onCreate that a fetch was under way.
     */
    AudioItem gettingTrackItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog or destroying the activity
     * can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this value is shown without a new fetch, as hasNewTrackInfo
     * decides. It is saved under the LastBad7Html key and restored in onCreate.
     */
    volatile String lastInvalidHtml;
    /**
     * True when the track arrays call for expansion by the playlist manager. It selects loading,
     * expanding and saving through the manager instead of building the list directly in onCreate,
     * and it is saved across recreation.
     */
    private boolean playlistIsExpandable;
    private boolean pendingAutoPlay;
    private boolean isRetainingConfig;
    /**
     * Created in onCreate. Several methods call getAdapter on it without a null check, so the
     * layout must provide this view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The menu item that hosts the refresh spinner while an expansion runs. It is null until the
     * options menu is built, and it stays null when the menu has no refresh action.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item. It is set only for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be showing. onPrepareDialog fills the dialog only when it is
     * set, and onSaveInstanceState reads the scroll offset only then.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It may be null until the manager answers, and a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast replaces it with a new instance.
     */
    private Playlist playlist;
    private TrackInfoLoader pendingTrackInfoHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to TrackLabels.getLabel to build share text when neither the service nor the playlist
     * gives anything better.
     */
    int lastTrackIndex = -1;
    /**
     * -1 means no ringtone request is waiting. Otherwise the two fields hold the group code (1 to
     * 3) and the track index of a request deferred for a permission prompt or the settings screen.
     * Every exit path of that request resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused for mode messages, created on the first showToast.
     */
    private Toast toast = null;
    /**
     * accentColor keeps this starting value only when applyThemeColors gets -1 and finds no
     * toolbar theme. secondaryColor is always recomputed from the accent.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true when the connection arrives, and false on disconnect or stop.
     * serviceBindRequested marks a bind call already made, so onStart does not bind twice and
     * onStop knows to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * Share is offered in the context menu, and shown as an always-visible toolbar action, while
     * these stay true.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean titleVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted here run on
     * the main thread. The fetch callbacks use it to move dialog work there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent, played once both the service and the playlist are
     * ready. -1 when none is pending.
     */
    private int autoPlayTrack = -1;
    /**
     * Handles the audio service binding and is the only place audioService is assigned.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // The service comes from a reference held by the binder and may still be null, so each
            // step below checks it.
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed at once, so the seek bar and buttons reflect the service
            // without waiting for a broadcast.
            updateMusicControls();
            // A paused service on this playlist starts the current-time blink now, rather than
            // waiting for a state broadcast.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                blinkCurrentTime();
            // The two copies are reconciled here. If the service holds a non-empty copy of this
            // playlist, the activity adopts that instance, so both share index and order. If the
            // service has no tracks, it is given this playlist. A service holding some other
            // non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistadapter != null)
                            playlistadapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // This callback and updateTrackList both check the requested track once the
                // service and the playlist are ready. Whichever runs first with both present
                // handles it and clears it, so the track plays at most once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Indicators are drawn from the stored preferences, which also covers the case where
            // no playlist exists yet.
            updateShuffleIndicator(getPlaylistOrder());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            serviceBound = false;
        }
    };
    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        if (cacheService != null) {
            if (cacheStateTask != null) {
                // cancel(true) makes the old scan stop at its next isCancelled check, and it then
                // makes no redraw.
                cacheStateTask.cancel(true);
            }
            cacheStateTask = new CacheStateTask();
            // The task reads the playlist and both services through this reference from its worker
            // thread.
            cacheStateTask.activity = this;
            cacheStateTask.execute();
        }
    }

    /**
     * Handles the cache service binding. startPlaylistCacheTask only does work once this
     * connection has set cacheService.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // The cache service gets a global cache file shared by all screens and a per-activity
            // file for this playlist.
            cacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadForMerge("Audio34173_cache.dat");
            // The scan starts as soon as the cache is ready, because an earlier call from
            // updateTrackList may have run with no cache service and done nothing.
            startPlaylistCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            // A dropped cache connection also forgets the pending track-info holder.
            cacheServiceBound = false;
            pendingTrackInfoHolder = null;
        }
    };
    /**
     * Each tick flips the current-time view between visible and invisible. titleVisible holds the
     * state for the next tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens until setCurrentTimeText has looked up and cached the current-time
            // view.
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs on the seek bar's message queue and reposts itself each second only while the
            // service reports playing.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 is an unknown position and shows as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The loop reposts on the seek bar held in the field. Once onStop nulls that
                    // field, the next run finds no seek bar and stops reposting.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected final boolean isRootActivity() {
        return false;
    }

    @Override
    protected final boolean isHelperEnabled() {
        return themeHelper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * -1 for the background colour leaves the controls background unchanged. The text colour is
     * passed on to applyThemeColors.
     */
    @Override
    protected final void applyColors(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(controlsBackgroundColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio34173_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // One LocalBroadcastManager is used for every receiver that onStart registers and onStop
        // removes.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio34173_activity_title);
        // The controls layout is swapped into the stub on every create, before any control is
        // looked up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The stub is told to keep the inflated layout's own id. If inflation yields nothing,
            // the stub is hidden (visibility 8 is GONE).
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often.
        // The other buttons only need this activity as click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imagebutton = (ImageButton) findViewById(R.id.prev);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);
        imagebutton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // A linear layout manager; savePlaybackPosition and updateTrackList use it to save and
        // restore the first visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoActive;
        // On recreation, trackInfoActive becomes true if the info dialog was open or a fetch was in progress.
        // It then picks the playlist load age below.
        if (bundle != null) {
            // The restored flag is copied into trackInfoActive, so a pending fetch can also set it
            // without changing showingTrackInfo.
            trackInfoActive = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastInvalidHtml = bundle.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                trackInfoActive = true;
            }
            // These keys match those written by onSaveInstanceState. A missing string comes back
            // null, and a missing scroll offset comes back as 0.
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // setTrackTitle stores the text back into statusText and caches the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh flags are restored, so a spinner requested before recreation reappears
            // when the menu is rebuilt.
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A track index of 0 or more in the launching intent is played once the service and
            // playlist are both ready. -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // If the playlist manager is idle, the list is either loaded from its saved file (when
        // tracks are expandable) or built at once from the resource arrays.
        if (!Audio34173_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio34173_track_types, R.array.Audio34173_track_files);
            // Expandable playlists get the refresh menu action, and the list is filled later by
            // the PLAYLIST_LOADED broadcast.
            if (playlistIsExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                // When a track-info dialog was showing or being fetched before recreation, a max
                // age of 0 is passed instead of one day (86,400,000 ms = 24 × 60 × 60 × 1000).
                if (!showingTrackInfo && !trackInfoActive) {
                    maxAgeMillis = 86400000L;
                } else {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist uses the same id and stored modes as expandPlaylist,
                // so isSameAs can match it against the service's copy.
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.path = "Audio34173/playlist_254216_214224_34173";
                Playlist.PlaylistExpander builder = playlistexpander.addTracks(this, R.array.Audio34173_track_files, R.array.Audio34173_track_titles, R.array.Audio34173_track_descriptions, R.array.Audio34173_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistOrder();
                builder.repeatMode = getRepeatMode();
                // The class name is the id, so every instance of this screen builds playlists that
                // share it.
                builder.id = getClass().getName();
                playlist = builder.build();
                // Unlike the expandable path, the list is shown at once, without waiting for a
                // manager broadcast.
                updateTrackList();
            }
        } else {
            // While the manager is busy, expandability is recomputed only on a fresh start,
            // because a restored bundle already carries both flags. The refresh animation restarts
            // if an expansion is in flight.
            if (bundle == null)
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio34173_track_types, R.array.Audio34173_track_files);
            if (Audio34173_PlaylistManager.isExpanding(this))
                startRefresh();
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad is loaded into its own layout; refreshAds repeats the same call.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        // The starting rotation is kept as lastRotation.
        if (display != null)
            lastRotation = display.getRotation();
        applyThemeColors(-1);
    }

    /**
     * -1 takes the accent colour from the toolbar theme's primary text colour. The secondary
     * colour starts as the accent and is replaced by the theme's secondary text colour when a
     * toolbar theme exists.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // A missing toolbar theme (id 0) leaves accentColor at its previous value.
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            accentColor = color;
        }
        // Example: with no toolbar theme, the secondary colour equals the accent, so active and
        // inactive indicators are tinted alike.
        secondaryColor = accentColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }
        // SRC_IN keeps each icon's shape and replaces its colour, so the icons follow the theme
        // whatever colour their drawable has.
        ImageView imageview = (ImageView) findViewById(R.id.play);
        if (imageview != null)
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView) findViewById(R.id.pause);
        if (imageview != null)
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView) findViewById(R.id.track_title);
        if (textview != null)
            textview.setTextColor(accentColor);
        textview = (TextView) findViewById(R.id.time_current);
        if (textview != null)
            textview.setTextColor(accentColor);
        imageview = (ImageView) findViewById(R.id.prev);
        if (imageview != null)
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView) findViewById(R.id.next);
        if (imageview != null)
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        // The shuffle and repeat indicators use the secondary colour until a mode turns on and
        // they switch to the accent.
        imageview = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageview != null)
            imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null)
            imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        textview = (TextView) findViewById(R.id.time_total);
        if (textview != null)
            textview.setTextColor(accentColor);
    }

    /**
     * Returns "audio_event": the lower-cased type label plus a suffix.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binding is requested only once per start. serviceBindRequested blocks a second bind while
     * the first connection is still pending.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is read again from preferences on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent names the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        // This bind has no guard. onStart always binds the cache service and onStop always unbinds
        // it, so each start is matched by one stop.
        bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // them and nulls the fields, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio34173.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34173.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34173.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34173.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Controls are drawn from whatever state is known now. The connection callback draws them
        // again once the service is bound.
        updateMusicControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the background, a playlist the manager finished expanding meanwhile is
        // re-expanded. A saved one is reloaded with a one-day (86,400,000 ms) max age.
        if (playlistIsExpandable) {
            AdManager.refresh();
            // Any status other than EXPANDED or SAVED leaves the current list as it is.
            PlaylistStatus playliststatus = Audio34173_PlaylistManager.getStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playliststatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
        // The list scroll position and playlist state are saved on every pause, before any stop or
        // destroy.
        savePlaybackPosition();
        isRetainingConfig = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding, so two
        // writes do not overlap.
        if (playlistIsExpandable && !Audio34173_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache task is cancelled so it cannot touch the adapter after the activity stops.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // After unbinding, both flags are reset so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Unbound unconditionally, to match the unconditional bind in onStart.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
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
        // The cached title view and seek bar are dropped. The next update looks them up again.
        trackTitleView = null;
        seekBar = null;
        // Collapsing the spinner also clears startProgressWhenActionReady, so a stopped screen
        // does not replay a refresh when its menu is rebuilt.
        stopRefresh();
    }

    @Override
    protected void onDestroy() {
        // A running track-info fetch is cancelled so its callback cannot post dialogs to a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        // The blink timer is stopped so it does not go on toggling the time view after the
        // activity is gone.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // super.onDestroy runs last, after the fetch is cancelled and the timer stopped.
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag marks a configuration-change restart. onPause sets it back to false.
        isRetainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item being fetched is saved so onCreate knows a fetch was in progress.
        if (gettingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        // Saved even when null, so a restored null clears the value in onCreate as well.
        bundle.putString("LastBad7Html", lastInvalidHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog scroll offset is read only while the info dialog is showing. Otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The info text is saved whether or not a dialog is showing, so dialog 2 can be refilled
        // after recreation.
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        // statusText is saved so that onCreate can put the same title back before the service
        // reconnects.
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * The playlist built here only carries the id, modes and owner. The manager service fills in
     * tracks from the resource arrays passed as extras, then saves the result to the JSON file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34173.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio34173_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.path = "Audio34173/playlist_254216_214224_34173";
        playlistexpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistexpander.shuffleMode = getPlaylistOrder();
        playlistexpander.repeatMode = getRepeatMode();
        playlistexpander.id = getClass().getName();
        // The template is placed in the manager's static slot before the start command is sent.
        Audio34173_PlaylistManager.setLoadedPlaylist(playlistexpander.build());
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio34173_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio34173_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio34173_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio34173_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34173_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with status
        // ERROR_EXPANDING, stops it.
        startRefresh();
    }

    /**
     * The adapter is created once and later only given the new playlist. The list then scrolls to
     * the index saved in the preferences.
     */
    private void updateTrackList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            // The adapter is built once, with this activity, the current playlist and this
            // screen's row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio34173));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Each playlist change restarts the cache scan, so row states match the new list.
        startPlaylistCacheTask();
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is the first fully visible row stored by savePlaybackPosition. With
            // nothing stored, the list goes to row 0.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            // Auto-play never interrupts other playback. It starts only if the service is stopped,
            // or paused on a different playlist. The requested track index is cleared even when it
            // does not play.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play there is nothing more to do, and the playlist is
                // left as it is.
                if (!pendingAutoPlay)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            // pendingAutoPlay is cleared once either branch has run with both the service and the
            // playlist ready.
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEvent();
        getString(R.string.Audio34173_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio34173");
    }

    /**
     * The index is selected in the local playlist before that playlist is handed to the service,
     * so the service starts on the same track.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        // The item is looked up through the adapter. Without an adapter, an item or a bound
        // service, nothing is sent, although the local index has already changed.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            // startPosition 0 and auto-resume off are set before the play command, as the
            // context-menu pause and stop actions also do.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // The command goes to the service's own class with its play action and the track
            // index. startService delivers it even while the activity is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next title update look it up again.
            trackTitleView = null;
            // If the service is not bound yet, the play intent is also used to bind. The
            // connection callback then refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateMusicControls();
        }
    }

    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The repeat mode is set on the service, the local playlist and the indicator, and stored by
     * enum name in the shared player preferences. A toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatmode;
        }
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getPlayerPreferences();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                // commit writes synchronously, so the new name is stored before getRepeatMode next
                // reads it.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * When shuffle is turned on, the local playlist is reshuffled. The service's copy is
     * reshuffled only if it does not already share that order, so one list is not shuffled twice.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode shufflemode, String message) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            // Turning shuffle off only sets the mode; nothing here restores the original order.
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shufflemode);
        SharedPreferences sharedpreferences = getPlayerPreferences();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Example: with nothing stored, the default name "OFF" is read back, so repeat starts off on a
     * fresh install.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatmode = null;
        SharedPreferences sharedpreferences = getPlayerPreferences();
        // Enum.valueOf throws IllegalArgumentException when the stored name matches no constant.
        // It never returns null, so the fallbacks below apply only when the preferences are null.
        if (sharedpreferences != null)
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatmode == null)
            if (playlist != null)
                repeatmode = playlist.repeatMode;
            else if (audioService != null)
                repeatmode = audioService.getRepeatMode();
            else
                repeatmode = Playlist.RepeatMode.OFF;
        return repeatmode;
    }

    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode shufflemode = null;
        SharedPreferences sharedpreferences = getPlayerPreferences();
        // Same rule as the repeat mode: an unknown stored name throws, and a missing one gives
        // SEQUENTIAL.
        if (sharedpreferences != null)
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shufflemode == null)
            if (playlist != null)
                shufflemode = playlist.shuffleMode;
            else if (audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        return shufflemode;
    }

    /**
     * Writes to the activity's private preferences from getPreferences, not to the shared player
     * preferences that hold the modes. Nothing is written when the layout manager is missing.
     */
    private void savePlaybackPosition() {
        int listIndex;
        if (layoutManager != null) {
            // -1 means no row is fully visible, and 0 is stored instead.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playlist state and current index are stored by enum name and
                        // position alongside the scroll index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        // While shareMenuVisible is set, the share item is shown as a toolbar action with the
        // share icon. Otherwise it is removed from the menu.
        if (shareMenuVisible) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null) {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept for the spinner. A refresh started before the menu existed is
        // run now that the item is there.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
                startRefresh();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuinflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu entries follow the stored modes every time the menu opens.
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        if (menuitem != null) {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null) {
                int checkedId;
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                Playlist.ShuffleMode shufflemode = getPlaylistOrder();
                if (shufflemode == Playlist.ShuffleMode.SEQUENTIAL)
                    checkedId = R.id.shuffle_mode_off;
                else
                    checkedId = R.id.shuffle_mode_on;
                menuitem = submenu.findItem(checkedId);
                if (menuitem != null)
                    menuitem.setChecked(true);
            }
        }
        menuitem = menu.findItem(R.id.repeat_mode);
        if (menuitem != null) {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null) {
                int checkedId;
                Playlist.RepeatMode repeatmode = getRepeatMode();
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the "off" entry.
                switch (repeatmode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                menuitem = submenu.findItem(checkedId);
                if (menuitem != null)
                    menuitem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled;
        switch (menuitem.getItemId()) {
            // This entry only shows a message; it never scrolls the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion, so the rebuilt list returns
                // to the same row when updateTrackList runs.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getString(R.string.Audio34173_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio34173");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries are handled only when a playlist exists. Otherwise they fall
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareText = "";
                // Share text comes from the service's now-playing text, with the remote uri
                // appended. Failing that, it is built from the playlist's current item, and
                // failing that, from the label for lastTrackIndex.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioitem = audioService.getCurrentItem();
                    if (audioitem != null && audioitem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioitem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                String text;
                // Example: with no service track and no current index, shareText stays empty, and
                // the text is built from the label for lastTrackIndex.
                if (shareText.length() == 0)
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));
                else
                    text = shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                // The send intent goes to startActivity directly, without a chooser.
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle entries return false, so the selection also reaches the superclass
            // handler.
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop is sent as a start command to the service's class. It does nothing while
                // unbound but still counts as handled.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // The superclass sees an item only when this switch did not handle it.
        return handled || super.onOptionsItemSelected(menuitem);
    }

    /**
     * True when a bound service holds a playlist isSameAs this one, whatever its playback state,
     * so paused and stopped count too.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextmenu, int position) {
        // The menu item id is the track index and the group id encodes the action. Ringtone is
        // offered only on devices with telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioitem = playlist.getItem(position);
            if (audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.title);
                // Track info (group 6) is offered only when the item exists; a null item gets the
                // generic header instead.
                contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
                contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            // The cache and playback entries come from the adapter helper. Its last argument tells
            // it whether this row is the track the service is on.
            PlaylistAdapter.addCacheMenuItems(contextmenu, position, audioitem, cacheService, audioService, isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position));
            if (shareEnabled)
                contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        // The item id carries the track index set in buildTrackContextMenu, not a menu resource
        // id. The group id selects the action.
        int trackIndex = menuitem.getItemId();
        if (trackIndex != -1) {
            int groupId = menuitem.getGroupId();
            // Groups 1–3 set the track as ringtone, notification or alarm sound and need
            // write-settings access first. Group 4 shares the track. Groups 11–19 handle download,
            // play, pause, stop, reset and delete.
            if (groupId != 6) {
                Intent intent = null;
                switch (groupId) {
                    case 1: //ringtone
                        if (ringtoneEnabled) {
                            // Without permission to write system settings, the request is
                            // deferred. The group and track are kept in the pending fields until
                            // the settings screen returns to onActivityResult.
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, trackIndex);
                                break;
                            }
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                        break;
                    case 2: //notification_sound
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, trackIndex);
                                break;
                            }
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                        break;
                    case 3: //alarm_sound
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, trackIndex);
                                break;
                            }
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                        break;
                    case 4: //share
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem audioitem = playlist.getItem(trackIndex);
                                if (audioitem != null) {
                                    // Built the same way as the toolbar share, including the
                                    // fallback label for lastTrackIndex.
                                    String shareText = buildShareText(audioitem);
                                    String text;
                                    if (shareText.length() == 0)
                                        text = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));
                                    else
                                        text = shareText;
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
                        }
                        break;
                    // Group 11 downloads the track and then plays it. The cache service gets a
                    // PendingIntent that starts AudioService with the PLAY action, the track
                    // index, player type 0, the playlist id, the manager prefix and the title.
                    case 11:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = item.title;
                                Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null)
                                    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio34173_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                                Intent loadIntent = Audio34173_PlaylistManager.createLoadIntent(this, "Audio34173_playlist.json");
                                // The download request carries a second PendingIntent that reloads
                                // this playlist from its saved file, so the audio service can
                                // rebuild it when it starts playback later.
                                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next(). The play and load intents target the same
                                // service, and equal intents with the same code would be treated
                                // as one PendingIntent.
                                PendingIntent pendingintent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                                if (pendingintent != null) {
                                    // A bound cache service is called directly. Otherwise the same
                                    // download, with autoplay and the play intent, is sent as a
                                    // start command to AudioCacheService.
                                    if (cacheService != null) {
                                        cacheService.startDownload(item.uri, false, true, pendingintent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingintent);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEvent();
                                    getString(R.string.Audio34173_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio34173");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Group 12 only queues the download: AUTOPLAY is false and no play intent is
                    // attached.
                    case 12:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            // Live streams and items that are not downloadable are never queued
                            // for download.
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false);
                                } else {
                                    Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs the bound cache service; with none bound, this choice
                        // does nothing.
                        if (playlist != null && cacheService != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                cacheService.cancelDownload(item.uri);
                            }
                        }
                        break;
                    case 14:
                        // Groups 14 and 15 both go through playTrack, which moves the local index
                        // and sends the play command.
                        playTrack(trackIndex);
                        getAnalyticsEvent();
                        getString(R.string.Audio34173_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio34173");
                        break;
                    case 15:
                        playTrack(trackIndex);
                        getAnalyticsEvent();
                        getString(R.string.Audio34173_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio34173");
                        break;
                    case 16:
                        // Pause and stop act only on the track the service is actually playing
                        // from this playlist. On any other track they do nothing.
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean refreshed = false;
                            // Resetting the current track seeks the service to 0 and also clears
                            // its saved cache position. For another track only the saved position
                            // is cleared, and that needs the cache service.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                }
                                refreshed = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                refreshed = true;
                            }
                            // The rows are redrawn only when a position was reset, so any per-row
                            // progress shown from the cache matches.
                            if (refreshed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    // Group 19 deletes the cached file, either directly or through a DELETE start
                    // command to AudioCacheService.
                    case 19:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCachedFile(item.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    default:
                        // Unknown group ids go to the superclass and do not reach the shared
                        // return of true below.
                        return super.onContextItemSelected(menuitem);
                }
            } else if (playlist != null) { //track info
                // Only the item is stored and the progress dialog requested. onPrepareDialog for
                // dialog 3 starts the fetch.
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    item.type.isLiveStream();
                    gettingTrackItem = item;
                    showDialog(3);
                }
            }
            // Every item that carries an index counts as handled, even when its action did
            // nothing.
            return true;
        }
        return super.onContextItemSelected(menuitem);
    }

    /**
     * The group code requestCode (1, 2 or 3) doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound type to set. trackIndex is the track index.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // The pending fields are set first, so the rationale dialog's button and
        // onRequestPermissionsResult can find the request.
        pendingRequestCode = requestCode;
        pendingRequestTrack = trackIndex;
        // A result other than 0 from checkSelfPermission means storage write access is not granted
        // yet. The rationale dialog is shown first when the platform asks for it.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        switch (which) {
                            // -1 is the positive dialog button and re-requests the permission with
                            // the pending code. Any other button drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio34173.this, new String[]{
                                        "android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), onclicklistener, oncancellistener);
                return;
            }
            // Without a rationale, the platform prompt is requested at once. Its answer reaches
            // onRequestPermissionsResult under the same code.
            ActivityCompat.requestPermissions(this, new String[]{
                    "android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes map to ringtone types 1, 2 and 4, the same values getRingtoneTypeName
        // accepts. Code 3 (alarm) becomes type 4.
        switch (requestCode) {
            case 1:
                setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The pending request is cleared on every path that gets this far, so a later permission
        // result cannot reuse a stale track index.
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. A back press
     * or an outside tap reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * A grant is a non-empty result array whose first entry is 0. The track comes from the pending
     * field set before the request, and that field is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    /**
     * The pending group and track survive the trip to system settings. Request code 50 links the
     * returning result to onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestTrack = trackIndex;
        DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialoginterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The positive button leaves for the settings screen and keeps the pending
                        // request. Only the negative button or a cancel drops it.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The settings screen is opened for this app's own package so the user can
                        // grant write-settings access.
                        intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                        Audio34173.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), onclicklistener, oncancellistener);
    }

    private boolean canWriteSettings() {
        // Write-settings access is only a runtime permission from API 23. Earlier versions always
        // report true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called from the fetch task's callback. The UI work is posted to the main-thread handler, and
     * the progress dialog is removed before the info dialog opens.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // Task and item are cleared at once on the calling thread, before the posted work runs, so
        // a cancel arriving in between finds no task.
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // The metadata is compared by identity against ShoutcastMetadata.empty(), so only
                    // the shared empty instance counts as no metadata.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        final String NEW_LINE = System.getProperty("line.separator");
                        // Example: item title "News" with song title "Song" gives "News", two line
                        // separators, then "Song". An empty song title leaves just "News".
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + NEW_LINE + NEW_LINE + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Five lines are built: online or offline (any non-zero status counts as
                        // online), current and unique listeners, peak, maximum, and bitrate, each
                        // formatted through a string resource.
                        trackInfoShoutcast = new StringBuilder()
                                .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(NEW_LINE).append(getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                                .append(NEW_LINE).append(getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(metadata.peakListeners)))
                                .append(NEW_LINE).append(getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(metadata.maxListeners)))
                                .append(NEW_LINE).append(getString(R.string.metadata_bitrate,
                                        Integer.valueOf(metadata.bitrate))).toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream metadata carries no artist, album or year, so those sections are
                    // blank and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which reads the fields just set.
                    showDialog(2);
                    // The analytics label only records whether the stream uri differs from the one
                    // last marked invalid. The dialog is shown either way.
                    if (hasNewTrackInfo(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
    }

    /**
     * False for a null uri and for the uri recorded as invalid. lastInvalidHtml is volatile
     * because the fetch callbacks may read it off the UI thread.
     */
    private boolean hasNewTrackInfo(String uri) {
        return uri != null && !uri.equals(lastInvalidHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track-info dialog and dialog 3 the indeterminate progress dialog shown
        // while info is fetched.
        Dialog dialog;
        switch (id) {
            case 2:
                // Inflated without a parent and kept in trackInfoView, so onPrepareDialog can fill
                // it each time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialoginterface, int which) {
                                // Both dismissal paths clear the flag, so a restored activity does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialoginterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                dialog = progressdialog;
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        // Cancelling the progress dialog stops the running fetch and forgets the
                        // item, so a late result does not open the info dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Managed dialogs pass through here on every showDialog. Dialog 2 is therefore refilled
        // from the fields even when it was created earlier, and dialog 3 starts a new fetch each
        // time.
        if (id == 2) {
            // Each section is shown only when its text is non-empty. Otherwise its heading,
            // divider and text are hidden together, so no empty heading appears.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textview != null) {
                    // An empty title shows a no-title string instead of hiding the row.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textview.setText(trackInfoTitle);
                    else
                        textview.setText(getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied after layout by posting to the scroll
                        // view. Scrolling before the text is measured would have no effect.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        // This return skips nothing further, since the description is the last
                        // section.
                        return;
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 drives the fetch. A live stream fetches stream metadata unless its uri was
            // marked invalid, in which case only the title and description are shown. Other tracks
            // read their tags from the asset or the remote file.
            final AudioItem audioitem = gettingTrackItem;
            if (audioitem != null) {
                if (audioitem.type.isLiveStream()) {
                    if (hasNewTrackInfo(audioitem.uri)) {
                        gettingTrackItem = audioitem;
                        // The fetch is kept in trackInfoTask so cancelling dialog 3 can stop it.
                        // Its listener gets this activity and the item.
                        MetadataFetchTask fetch = new MetadataFetchTask(new Audio34173TrackDownloadListener(this, audioitem));
                        trackInfoTask = fetch;
                        fetch.execute(new String[]{audioitem.uri});
                        return;
                    }
                    showTrackInfo(audioitem, ShoutcastMetadata.empty());
                    return;
                }
                gettingTrackItem = audioitem;
                MetadataCallback trackInfoListener = new Audio34173TrackInfoCallback(this, audioitem);
                // For asset items the file descriptor is opened here on the main thread; only the
                // tag reading runs in the task.
                if (audioitem.isAsset()) {
                    AssetInfoTask assettask = new AssetInfoTask(trackInfoListener);
                    trackInfoTask = assettask;
                    try {
                        String uri = audioitem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are prefixed with the playlist folder when it is set. For
                        // example, folder "audio" and uri "t1.mp3" open "audio/t1.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assettask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ioexception) {
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (handler != null)
                            handler.post(new Audio34173TrackInfoErrorTask(this, audioitem));
                        return;
                    }
                }
                // Any item that is neither a live stream nor an asset reads its tags from its uri
                // in a background task.
                RemoteInfoTask remoteinfotask = new RemoteInfoTask(trackInfoListener);
                trackInfoTask = remoteinfotask;
                remoteinfotask.execute(new String[]{audioitem.uri});
                return;
            }
            // With no stored item there is nothing to fetch. The progress dialog is removed and
            // the failure is recorded.
            if (handler != null) {
                handler.post(new Audio34173TrackInfoFailedTask(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the write-settings request code. If access was granted, the deferred ringtone
        // request is replayed, but only when both pending values survive. A refusal clears them.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        }
        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A missing TelephonyManager counts as having telephony. Phone type 0 means no phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Setting a sound needs mounted external storage and a valid index. Live streams are refused,
     * and a ringtone is refused on devices without telephony.
     */
    private void setTrackAs(int trackIndex, int ringtoneType) {
        // Example: with storage unmounted and type TYPE_ALARM, the message names the alarm sound,
        // and no playlist checks run.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem audioitem = null;
                if (playlist.isValidIndex(trackIndex))
                    audioitem = playlist.getItem(trackIndex);
                if (audioitem != null) {
                    if (audioitem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The ringtone service gets the item, the playlist folder and the type.
                        // Its RINGTONE_SET and ERROR broadcasts go to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Accepts only ringtone types 1, 2 and 4. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Example: title "Track 1", no artist, album "Live", year "1999" gives "Track 1 (Live, 1999)".
     * A remote item then gets a space and its uri added. An item without a title falls back to its
     * uri alone. The result is always passed through the listening_to string.
     */
    private String buildShareText(AudioItem audioitem) {
        String text = "";
        if (audioitem != null) {
            String title = audioitem.title;
            if (title != null && title.length() > 0) {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Trace with title "T", artist "A", year "1999" and no album: "T (" becomes "T
                    // (A", then "T (A, 1999", and is closed to "T (A, 1999)".
                    String label = title + " (";
                    if (hasArtist) {
                        String labelWithArtist = label + artist;
                        label = labelWithArtist;
                        if (hasAlbum)
                            label = labelWithArtist + ", " + album;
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
                    title = label + ")";
                }
                if (audioitem.isRemote()) {
                    String prefix = title;
                    if (title.length() > 0) {
                        prefix = title + " ";
                    }
                    text = prefix + audioitem.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0)
                    text = audioitem.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Each transport button does nothing until the service is bound.
                if (audioService != null) {
                    // Play sends the current playlist and its current index. Unlike playTrack, it
                    // leaves auto-resume as the service has it.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex;
                    // Play starts the service on the playlist's current track, or on track 0 when
                    // there is no playlist.
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    else
                        trackIndex = 0;
                    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getString(R.string.Audio34173_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio34173");
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // While this playlist is playing, prev and next go through the service.
                    // Otherwise they only move the local selection and redraw the rows.
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                if (id == R.id.next) {
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                if (id == R.id.indicator_shuffle) {
                    // The toggle reads the stored mode, so the icon and the next tap always follow
                    // the preferences.
                    if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatmode = getRepeatMode();
                    // Each tap cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF.
                    switch (repeatmode) {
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
    }

    /**
     * Before the menu exists there is no refresh item. The request is remembered and replayed from
     * onCreateOptionsMenu.
     */
    private void startRefresh() {
        MenuItem menuitem = refreshMenuItem;
        if (menuitem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(menuitem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Collapses the spinner if the menu exists and clears the replay flag, so onCreateOptionsMenu
     * does not start it again.
     */
    private void stopRefresh() {
        MenuItem menuitem = refreshMenuItem;
        if (menuitem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(menuitem);
        startProgressWhenActionReady = false;
    }

    private void updateMusicControls() {
        // The seek bar is looked up on every call because onStop clears the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only while the service plays this playlist. Its maximum is
            // the track duration, so progress values are positions on the same scale.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached,
                    // nothing was shown yet, or the no-track text is showing. A message set by a
                    // broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    // A position or duration of -1 is unknown and shows as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    // The progress updater reposts itself every 1000 ms only while audio plays, so
                    // it stops once playback pauses or ends.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and the seek happens only while this playlist is
                        // the one playing. The time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                // Play or pause follows isPlaying; updatePlayPauseButtons shows pause only if this
                // playlist is also the service's.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // With nothing of this playlist playing, the controls reset to a disabled bar, zero
            // times and the no-track title.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTimeBlink();
            // Rows are redrawn so they match the reset controls.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver answers the
     * latter by calling expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The max age is sent as MAX_AGE_MILLISECS together with the file name.
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34173.PlaylistManager.action.LOAD", null, this, Audio34173_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34173_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from onStop and after every load. The manager answers with PLAYLIST_SAVED, which
     * needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34173.PlaylistManager.action.SAVE", null, this, Audio34173_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34173_playlist.json");
        // The playlist is placed in the manager's static slot before the save command is sent.
        Audio34173_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause;
        // The pause button shows only while this playlist is the one playing. Exactly one of play
        // and pause is visible.
        if (isPlaying && isCurrentPlaylistPlaying())
            showPause = true;
        else
            showPause = false;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Called with the stored mode after binding, after loads and after toggles, so the icon
     * matches the preferences.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {
        ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null)
            switch (shufflemode) {
                case SEQUENTIAL:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Shuffle-on keeps the current drawable and only switches to the accent tint.
                case SHUFFLE:
                    imagebutton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat drawable
     * and differ only in tint: secondary for OFF, accent for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode) {
        ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null)
            switch (repeatmode) {
                case OFF:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                // The later SRC_IN accent filter replaces the primary-colour filter set just
                // before it.
                case ALL_TRACKS:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so quick repeated taps replace its text instead of
            // stacking messages.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        // The view is looked up once and cached. onStop does not clear this cache, unlike the
        // title view's.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        // This lookup is what makes currentTimeView available to the blink timer and
        // startTimeBlink.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText changes even when the view is missing, so the saved state and later
        // comparisons see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * This stops any blinking and leaves the current time visible.
     */
    private void startTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cacheFileExists(String fileName) {
        // False without a cache service or for a null or empty path. Otherwise it checks the file
        // at the service's cache path.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists();
    }

    /**
     * Unlike updateMusicControls, it leaves the bar's enabled state and maximum untouched.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void blinkCurrentTime() {
        if (blinkTimer != null) {
            // Starts the toggle loop. The time view alternates until startTimeBlink or onDestroy
            // stops the timer.
            blinkTimer.start();
        }
    }

    // Keeps the service's playlist position in step with a newly loaded copy of the playlist.
    private void syncPlaylist(Playlist newPlaylist) {
        // The service's selected index is carried over only when it holds a different instance of
        // this same playlist. The index is found by the service's current item, or else by that
        // item's uri.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service on a different playlist keeps it, and nothing below runs.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: service index 4, whose item is not the service's current item, is
                    // replaced by the position of that current item in the new copy, and failing
                    // that by a uri match. If both miss, index -1 fails isValidIndex and the new
                    // copy keeps its own index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new copy takes the service's playback state even when no index was carried
                // over.
                newPlaylist.playbackState = audioService.getState();
            }
            // A service without any playlist also receives the new copy here.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LocalBroadcastManager delivers asynchronous broadcasts on the main thread, so this
         * handler may touch views and fields directly.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.Audio34173.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sameServicePlaylist;
                // The "same service playlist" test must run before the field is replaced below,
                // because it compares the service's playlist with the old one. It is true when no
                // service playlist exists or the service holds this one. Only then is the newly
                // loaded copy pushed to the service.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    sameServicePlaylist = false;
                else
                    sameServicePlaylist = true;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                // The manager hands the loaded playlist over through a static slot rather than the
                // broadcast. The stored repeat and shuffle preferences are laid over it, because
                // the file copy may carry other modes.
                Playlist loadedPlaylist = Audio34173_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist may already hand the new copy to the service. The check saved
                    // above decides whether it is handed over again.
                    syncPlaylist(playlist);
                    updateTrackList();
                    updateShuffleIndicator(getPlaylistOrder());
                    updateRepeatIndicator(getRepeatMode());
                    // After a load the playlist is written straight back, so the saved file
                    // carries the repeat and shuffle modes just applied.
                    savePlaylist();
                    if (sameServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Controls are redrawn for the new copy, and a paused service on it restarts
                    // the time blink.
                    updateMusicControls();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                        blinkCurrentTime();
                }
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.Audio34173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the activity falls back to a full
                // expansion from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.Audio34173.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameServicePlaylist;
                // This is the same pre-swap check as in the loaded branch. It must be computed
                // before the field is reassigned.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    sameServicePlaylist = false;
                else
                    sameServicePlaylist = true;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist expandedPlaylist = Audio34173_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateTrackList();
                    updateShuffleIndicator(getPlaylistOrder());
                    updateRepeatIndicator(getRepeatMode());
                    // Unlike the loaded branch, nothing is saved here, because the expand request
                    // already asked the manager to save after expanding.
                    if (sameServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh indicator stops whether or not the manager returned a playlist, so
                // the progress animation never outlives the expansion.
                stopRefresh();
                return;
            }
            // Only the ERROR action carries a status extra. PLAYLIST_SAVED needs no handling here.
            if (!"com.dalvitix.dev3.englishaudiobible.Audio34173.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev3.englishaudiobible.Audio34173.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status name matches no
                    // PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            return;

                        case ERROR_LOADING:
                            return;

                        // Only an expansion failure clears the refresh animation. Save and load
                        // errors leave the UI as it is.
                        case ERROR_EXPANDING:
                            stopRefresh();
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

    /**
     * Registered in onStart for the service's state, position, now-playing, track and error
     * broadcasts, and unregistered in onStop, so it acts only while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast from the audio service is ignored unless the service is playing this
            // activity's playlist. That keeps another screen's playback from driving these
            // controls.
            if (!isCurrentPlaylistPlaying())
                return;
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                // The state name must be present and match a PlaybackState constant. A null or
                // unknown name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While preparing, the pause button shows and the time resets to 0:00 before
                    // any position is known.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        // On stop the title is cleared rather than set to the no-track text,
                        // unless it already shows that text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // updateMusicControls also sets the duration and restarts the
                        // once-a-second progress updater.
                        updateMusicControls();
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;

                    case Paused:
                        // Paused shows the play button and starts the time blink.
                        updatePlayPauseButtons(false);
                        blinkCurrentTime();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list rows so per-track play, pause and stop
                // markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is read as 0 and moves the bar back to the start.
                    int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty or missing now-playing text shows the no-track string. A non-empty text
                // that arrives while the service is stopped blanks the title, unless the title
                // already reads no-track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs no work here. Only the ERROR action shows its message, and only
            // when it carries one.
            if (!"com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    // Reconciles the cached/playing state of each playlist track with the audio cache service.
    final class CacheStateTask extends AsyncTask {
        /**
         * Set by startPlaylistCacheTask before execute. The worker thread reads the playlist and
         * both services through it.
         */
        Audio34173 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds.
            Boolean changed = (Boolean) result;
            // The list is redrawn only when a record changed and the task was not cancelled.
            // onStop cancels it, so a stopped activity gets no late redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both settings are read once per scan, so a change during the walk takes effect
                // on the next scan.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The playing item is compared only when the service holds this same playlist.
                    // Otherwise an empty item stands in, so no track counts as the one playing.
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every pass, so cancel(true) from onStop ends
                    // a long walk early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(currentItem);
                            // Tracks without a cache entry skip the file checks, but they can
                            // still get the live-state update below.
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked cached is unmarked when storage is gone or its
                                // file no longer exists.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setInCache(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setInCache(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Downloads left queued are restarted once the network is up. Live
                                // streams and items that are not downloadable are skipped.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isPlayingItem)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track the service is on gets its live state: STREAMING or
                            // PLAYING while audio runs, PAUSED when paused. In any other service
                            // state the record is left alone.
                            if (isCurrent && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only file presence is reconciled, and play
                    // states are left as stored.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        // A cached record whose file is still present needs no
                                        // change and is skipped without marking a redraw.
                                        continue;
                                    }
                                    activity.cacheService.setInCache(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setInCache(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // changed stays false when the playlist or the cache service is missing, so no redraw
            // follows.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}
    }
}
