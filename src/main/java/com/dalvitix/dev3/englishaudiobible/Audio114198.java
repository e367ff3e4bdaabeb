/*
 * Shows one audio playlist as a list with player controls, driving playback through a bound
 * AudioService while a bound AudioCacheService tracks cache state. The playlist is built from
 * resource arrays or, when expandable, loaded or expanded by Audio114198_PlaylistManager, whose
 * results return as local broadcasts to PlaylistManagerReceiver. onStart binds both services and
 * registers receivers, and onStop undoes this. The audio connection callback hands over the
 * playlist and serves a pending auto-play. Seek bar, times, title and buttons show live service
 * data only while the service's playlist is this one. Track context menus set sounds after
 * permission checks, share, show track info and control caching.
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

public class Audio114198 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener,
        ContextMenuHelper.ContextItemCallback {

    /**
     * Static, so every instance of this activity shares one helper; isHelperEnabled asks it with
     * the key "none".
     */
    private static AndromoActivity.ActivityHelper andromoHelper = new AndromoActivity.ActivityHelper();
    private static boolean autoStartEnabled = true;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText" and restored in onCreate. Comparing it with the no_track string decides
     * whether refreshPlayerUi may overwrite the title and whether a stop blanks it.
     */
    private String statusText;
    /**
     * True when the track list comes from Audio114198_PlaylistManager rather than straight from
     * the resource arrays. Only then does onRestart reload or re-expand, onStop save the list, and
     * refreshNeeded start out true. It is saved in the bundle, so a recreated activity keeps the
     * first decision.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both the service and the playlist are ready.
     * onServiceConnected and refreshTrackList each check it and clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and set back to false in every onPause.
     */
    private boolean configRetained;
    /**
     * Index passed to TrackLabels.getLabel for the share text used when nothing else yields one.
     */
    int currentIndex = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting for a permission
     * answer, with -1 meaning nothing waits. Both survive the trip to the system settings screen
     * or the permission request and are cleared after each outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Cached title view. playTrack and onStop set it to null so the next lookup is fresh, and
     * refreshPlayerUi treats null as a sign that the title must be rewritten from the service's
     * now-playing text.
     */
    private TextView titleTextView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * Starting tint, replaced by theme-derived colors in applyThemeColors during onCreate. The
     * accent goes on active controls; the inactive color goes on shuffle and repeat while their
     * mode is off.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set in onServiceConnected. serviceBinding is set before bindService is
     * called, so a second onStart during a pending bind does not bind again. onStop unbinds when
     * either flag is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches: each decides whether its context-menu entry is added and whether choosing
     * that entry does anything.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility to apply on the next blink tick; the blink runnable flips it after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread. It moves track-info results and
     * error handling back onto the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Contents of the track info dialog (id 2). They are kept in fields and saved in the instance
     * state so onPrepareDialog can rebuild the dialog after recreation. trackInfoScrollY is the
     * offset of the dialog's scroll view.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog (id 3). Non-null means a fetch
     * was asked for. It is saved in the bundle and cleared when the result arrives, when the fetch
     * fails, or when the dialog is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Volatile, so a write from another thread is seen by the UI thread. isNewTrackPage compares a
     * stream's address with it, and a match skips the metadata fetch.
     */
    volatile String lastInvalidUrl;
    /**
     * The activity's playlist. On connection it is replaced by the service's own instance when the
     * two are the same playlist. It is also replaced by the manager's result when a load or
     * expansion finishes.
     */
    private Playlist playlist;
    /**
     * Only one cache scan runs at a time; startPlaylistCacheTask cancels the old one before
     * starting another.
     */
    private CacheSyncTask cacheTask;
    private TrackInfoLoader cacheHelper;
    private int controlsColor;
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The refresh action while the options menu keeps it, otherwise null. While it is null,
     * startRefreshAnimation falls back to startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Deferred request to show refresh progress, honoured by onCreateOptionsMenu once the refresh
     * item exists. It is saved in the bundle so it survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. On a fresh start it equals
     * playlistExpandable.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is served
     * once, by onServiceConnected or refreshTrackList, whichever first finds both the service and
     * a playlist.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the audio service, adopts or supplies the playlist, refreshes the controls and
     * serves a pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the null checks that follow cover a
            // reference that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshing before the playlist step shows the service's state at once.
            // isThisPlaylistActive decides between live values and the empty no_track state.
            refreshPlayerUi();
            if (audioService != null
                    && isThisPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused track of this playlist is shown by blinking the elapsed time.
                startBlinking();
            }

            // Both are needed here; when the playlist only arrives later, the playlist receiver
            // hands it to the service through syncServicePlaylist.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // The service already holds a non-empty playlist. If it is this one, the
                    // activity switches to the service's instance so both share the current index
                    // and playback state, and the adapter is pointed at it. A different playlist
                    // in the service is left alone and keeps playing.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service holds no playlist or an empty one, so it gets this one without
                    // starting playback: position 0 and no auto-resume.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An auto-play request plays only if the service is stopped, or is paused on
                // another playlist. A track of this playlist that is playing or paused is
                // therefore not restarted. Example: AutoPlayTrack 3 with the service paused on
                // this playlist plays nothing. The request is cleared either way, so a later
                // reconnection does not repeat it.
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
            // Shuffle and repeat indicators are redrawn from the stored modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value, so playTrack can find a
            // service object while unbound and then binds again.
            serviceBound = false;
        }
    };
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * Receives the cache service, selects its cache files and starts a cache scan for the
     * playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadForMerge("Audio114198_cache.dat");
            // startPlaylistCacheTask does nothing while cacheService is null, so a playlist that
            // arrived before this connection gets scanned here.
            startPlaylistCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        if (cacheService != null) {
            if (cacheTask != null) {
                // cancel(true) interrupts the worker. The scan loop also stops at its next item
                // once isCancelled is true, and onPostExecute then skips the redraw.
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            // The task reads the playlist, both services and cacheFileExists through this
            // reference.
            cacheTask.owner = this;
            cacheTask.execute();
        }
    }

    /**
     * Each tick flips the elapsed-time view between shown and hidden. The first tick hides it
     * because blinkVisible starts false. startBlinking and stopBlinking control the timer, and
     * stopBlinking leaves the view shown.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
     * Reads the position from the service and shows it. It reposts itself 1000 ms later only while
     * the service is playing, so the chain ends by itself after a pause or stop. refreshPlayerUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getCurrentPosition();
                    // -1 from the service means no position is known, and the label then reads
                    // 0:00.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected final boolean isHelperEnabled() {
        return andromoHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(com.dalvitix.dev3.englishaudiobible.R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(com.dalvitix.dev3.englishaudiobible.R.string.Audio114198_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(com.dalvitix.dev3.englishaudiobible.R.layout.audio_main);
    }

    @Override
    protected final boolean isRootActivity() {
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Builds the controls, restores saved dialog and title state, and reads auto-play from the
     * intent. It then either starts a playlist load or expansion, or builds the playlist at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(com.dalvitix.dev3.englishaudiobible.R.string.Audio114198_activity_title);

        // The controls layout replaces the stub. With NO_ID the inflated root keeps the id from
        // its own layout file. If inflation yields nothing, the stub is hidden.
        ViewStub controlsView = (ViewStub) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(com.dalvitix.dev3.englishaudiobible.R.layout.music_controls);
            controlsView.setInflatedId(View.NO_ID);
            View inflatedView = controlsView.inflate();
            if (inflatedView == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and cached. updatePlayButtons does the same lazy lookup, so
        // it does not matter which runs first.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // prev, next, shuffle and repeat are optional in the layout; each gets this activity as
        // listener only if present.
        ImageButton button = (ImageButton) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list view must exist in audio_main, because setHasFixedSize and the later adapter
        // calls use it directly.
        recyclerView = (RecyclerView) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // true while the track info dialog was showing or being fetched
        boolean trackInfoPending;
        // After recreation the dialog fields come back so onPrepareDialog can rebuild the managed
        // dialogs. A saved trackInfoItem means a fetch was asked for, and preparing dialog 3 again
        // restarts it.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastInvalidUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once, before any service data arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // AutoPlayTrack picks a track to play as soon as the service and the playlist are both
        // ready; when absent, it reads -1.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // A load or expansion already under way is not started again; its result arrives as a
        // broadcast once onStart has registered playlistReceiver. Expandability is recomputed only
        // on a fresh start, since a recreated activity restored it from the bundle.
        if (Audio114198_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.dalvitix.dev3.englishaudiobible.R.array.Audio114198_track_types, com.dalvitix.dev3.englishaudiobible.R.array.Audio114198_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Progress is shown only for an expansion. Until the menu exists, the request is
            // deferred through startProgressWhenReady.
            if (Audio114198_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }

        } else {
            playlistExpandable = Playlist.isExpandable(this, com.dalvitix.dev3.englishaudiobible.R.array.Audio114198_track_types, com.dalvitix.dev3.englishaudiobible.R.array.Audio114198_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A saved playlist may be at most 86,400,000 ms (24 hours) old. While the info
                // dialog shows or its fetch is pending, the limit passed is 0.
                long maxAge = 86400000L;
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                }
                // The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
                // starts an expansion.
                loadPlaylist(maxAge);

            } else {
                // A non-expandable playlist is built here from the four resource arrays, with the
                // stored shuffle and repeat modes. Its path, load mode and id match the ones set
                // in expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio114198/playlist_254216_214224_114198";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, com.dalvitix.dev3.englishaudiobible.R.array.Audio114198_track_files, com.dalvitix.dev3.englishaudiobible.R.array.Audio114198_track_titles, com.dalvitix.dev3.englishaudiobible.R.array.Audio114198_track_descriptions, com.dalvitix.dev3.englishaudiobible.R.array.Audio114198_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                // Sets the adapter at once; auto-play waits there until the service is connected.
                refreshTrackList();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Tints the controls. An argument of -1 means no color was given: the accent is then the
     * toolbar theme's text color when that theme attribute resolves, otherwise the previous accent
     * stays. The inactive color is derived from the accent through the same theme, or equals the
     * accent without one. Play, pause, prev, next, the title and both times take the accent.
     * Shuffle and repeat start inactive and are retinted by their indicator updates.
     */
    private void applyThemeColors(int inactiveAccentColor) {
        int color;
        if (inactiveAccentColor == -1) {
            color = ThemeUtils.getThemeResId(this, com.dalvitix.dev3.englishaudiobible.R.attr.toolbar_theme);
            if (color != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, color));
            }
        } else {
            accentColor = inactiveAccentColor;
        }

        inactiveColor = accentColor;
        color = ThemeUtils.getThemeResId(this, com.dalvitix.dev3.englishaudiobible.R.attr.toolbar_theme);
        if (color != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, color), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Gets a controls background and a toolbar accent. A background of -1 leaves the background as
     * it is. The accent goes through applyThemeColors, where -1 again means the theme decides.
     */
    @Override
    protected final void applyColors(int color, int toolbarInactiveAccentColor) {
        if (color != -1) {
            controlsColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(toolbarInactiveAccentColor);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service once, starts and binds the cache service, and registers the three
     * local receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // serviceBinding is set before binding, so a repeated onStart while the bind is pending
        // does not bind a second time.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        // Bound on every onStart without a guard, matched by the unconditional unbind in onStop.
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        // Receivers go through LocalBroadcastManager, so only broadcasts sent through it within
        // this process arrive. A null field means the receiver is not registered; onStop
        // unregisters and clears each one.
        if (audioReceiver == null) {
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
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio114198.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114198.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114198.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Until onServiceConnected runs, audioService may be null, and the controls then show the
        // empty no_track state.
        refreshPlayerUi();
    }

    /**
     * Only expandable playlists react to a restart. With manager status EXPANDED a new expansion
     * is requested. With SAVED the file is reloaded under the 24-hour limit. Any other status
     * keeps the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus loadStatus = Audio114198_PlaylistManager.getStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (loadStatus == PlaylistStatus.SAVED) {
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
        // List position and playback state are written on every pause, so refreshTrackList can
        // scroll back to the same row.
        super.onPause();
        saveListState();
        configRetained = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // No save starts while the manager is already saving or expanding.
        if (playlistExpandable && !Audio114198_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The scan reads fields of this activity and the cache service, which is unbound below, so
        // the scan is cancelled first.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even while a bind is only pending, since bindService was called in that case
        // too.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped; refreshPlayerUi and setTrackTitle look them up again on the
        // next start.
        titleTextView = null;
        seekBar = null;
        // Collapses the refresh progress and clears any deferred request, since the playlist
        // receiver that would end it is unregistered above.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running fetch would report back into this instance, so it is cancelled. The blink
        // timer, which touches the elapsed-time view, is stopped too.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, title and refresh state for onCreate. The scroll offset is read only while the
     * info dialog shows; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastInvalidUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.scrollview);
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to build the playlist from the resource arrays. First, a playlist with the
     * same path, load mode, modes and id as onCreate's is handed over through the manager's static
     * slot. The intent names the four arrays and the file, and SAVE_AFTER_EXPANDING asks for the
     * file to be written afterwards. The result returns as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING, and either one ends the refresh progress started here.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114198.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio114198_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio114198/playlist_254216_214224_114198";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio114198_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", com.dalvitix.dev3.englishaudiobible.R.array.Audio114198_track_files);
        expand.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", com.dalvitix.dev3.englishaudiobible.R.array.Audio114198_track_titles);
        expand.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.dalvitix.dev3.englishaudiobible.R.array.Audio114198_track_descriptions);
        expand.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.dalvitix.dev3.englishaudiobible.R.array.Audio114198_track_types);
        expand.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114198_playlist.json");
        expand.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        startRefreshAnimation();
    }

    /**
     * Points the list at the current playlist, rescans the cache for it and scrolls to the row
     * saved by saveListState. It also serves a pending auto-play when the service is present.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and afterwards only given the new playlist, so the view
        // keeps its adapter across loads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.dalvitix.dev3.englishaudiobible.R.layout.audio_list_row_audio114198));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startPlaylistCacheTask();
        // getPreferences is private to this activity, unlike getPrefs, and holds listIndex; before
        // any save the list starts at row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Same rule as onServiceConnected: play only if the service is stopped or paused on
        // another list. Without the service nothing happens, and the request waits for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean servicesMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicesMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (autoPlayPending) {
                boolean servicesMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicesMatch)) {
                    playTrack(0);
                }
            } else {
                // With no request pending, the return skips clearing autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A row tap plays that track and records a Play event; negative indexes do nothing.
     */
    @Override
    public final void onTrackClicked(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getString(com.dalvitix.dev3.englishaudiobible.R.string.Audio114198_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio114198");
    }

    /**
     * Selects the track in the activity's playlist even without a service. If the adapter has an
     * item at that index and the service exists, the playlist goes to the service and a play
     * intent carries the track index. Sending it through startService keeps the service running
     * beyond the binding. When not bound, it binds with the same intent and returns, leaving the
     * refresh to onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);
            // Clearing the cached title view makes refreshPlayerUi write the new track's title.
            titleTextView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE, separate from the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, and commits the
     * mode synchronously. The menu passes no toast; the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SHUFFLE reorders the activity's playlist, then the service's list unless that list already
     * has the same order, so it is not shuffled again. SEQUENTIAL only sets the mode field; no
     * reorder call is made.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The stored name wins, with OFF as the default when the key is absent. The playlist and the
     * service are asked only when no preferences object exists. A stored name that matches no
     * constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Records the first fully visible row; NO_POSITION, as with an empty list, is stored as 0.
     * When a playlist exists, its playback state name and current index are saved with it.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Share is either pinned to the action bar with its icon or removed. The refresh item stays
     * only when refreshNeeded is true, and a progress request deferred in startProgressWhenReady
     * is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.dalvitix.dev3.englishaudiobible.R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(com.dalvitix.dev3.englishaudiobible.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.dalvitix.dev3.englishaudiobible.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.dalvitix.dev3.englishaudiobible.R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(com.dalvitix.dev3.englishaudiobible.R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.dalvitix.dev3.englishaudiobible.R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Each time the menu opens, it checks the radio entries that match the stored modes. Any
     * shuffle mode other than SEQUENTIAL checks on; any repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem selectItem;
        MenuItem listItem = menu.findItem(com.dalvitix.dev3.englishaudiobible.R.id.shuffle_mode);
        if (listItem != null) {
            SubMenu subMenu = listItem.getSubMenu();
            if (subMenu != null) {
                int resId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = com.dalvitix.dev3.englishaudiobible.R.id.shuffle_mode_off;
                } else {
                    resId = com.dalvitix.dev3.englishaudiobible.R.id.shuffle_mode_on;
                }
                selectItem = subMenu.findItem(resId);
                if (selectItem != null) {
                    selectItem.setChecked(true);
                }
            }
        }
        listItem = menu.findItem(com.dalvitix.dev3.englishaudiobible.R.id.repeat_mode);
        if (listItem != null) {
            SubMenu subMenu = listItem.getSubMenu();
            if (subMenu != null) {
                int resId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = com.dalvitix.dev3.englishaudiobible.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = com.dalvitix.dev3.englishaudiobible.R.id.repeat_mode_all;
                        break;
                    default:
                        resId = com.dalvitix.dev3.englishaudiobible.R.id.repeat_mode_off;
                        break;
                }
                selectItem = subMenu.findItem(resId);
                if (selectItem != null) {
                    selectItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries need a playlist and otherwise fall through to super. Shuffle entries return
     * false, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case com.dalvitix.dev3.englishaudiobible.R.id.goto_current_track:
                Toast.makeText(this, com.dalvitix.dev3.englishaudiobible.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.dalvitix.dev3.englishaudiobible.R.id.refresh:
                // The scroll position is saved first, so the list can return to it after the
                // expansion replaces the playlist.
                saveListState();
                expandPlaylist();
                getEventName();
                getString(com.dalvitix.dev3.englishaudiobible.R.string.Audio114198_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio114198");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case com.dalvitix.dev3.englishaudiobible.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.dalvitix.dev3.englishaudiobible.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.dalvitix.dev3.englishaudiobible.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text prefers the service's track: the formatted listening_to text for its
            // now-playing text, unless that is empty or equals no_track, plus the address of a
            // remote item. Example: now-playing "Track A" with a remote item gives that formatted
            // text, a space, then its uri. Otherwise the activity's current item goes through
            // buildShareText. An empty result falls back to the label for currentIndex.
            case com.dalvitix.dev3.englishaudiobible.R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(com.dalvitix.dev3.englishaudiobible.R.string.no_track))) {
                        text = getString(com.dalvitix.dev3.englishaudiobible.R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(com.dalvitix.dev3.englishaudiobible.R.string.listening_to, TrackLabels.getLabel(this, currentIndex))
                        : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case com.dalvitix.dev3.englishaudiobible.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.dalvitix.dev3.englishaudiobible.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.dalvitix.dev3.englishaudiobible.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is known and its playlist is this one. It decides whether
     * controls show live data and whether commands go to the service.
     */
    private boolean isThisPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each entry encodes its action in the group id and the track index in the item id, which
     * onContextItemSelected reads back. Track info needs an item, and the ringtone entry needs a
     * phone-capable device. Cache entries come from PlaylistAdapter, which is told whether this
     * row is the service's current track.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int listItemIndex) {
        if (playlist != null && playlist.isValidIndex(listItemIndex)) {
            AudioItem item = playlist.getItem(listItemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, listItemIndex, 0, com.dalvitix.dev3.englishaudiobible.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.dalvitix.dev3.englishaudiobible.R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, listItemIndex, 0, com.dalvitix.dev3.englishaudiobible.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, listItemIndex, 0, com.dalvitix.dev3.englishaudiobible.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, listItemIndex, 0, com.dalvitix.dev3.englishaudiobible.R.string.audio_context_menu_alarm_sound);
            }
            PlaylistAdapter.addCacheMenuItems(menu, listItemIndex, item, cacheService, audioService, isThisPlaylistActive() && playlist.isCurrentIndex(listItemIndex));
            if (shareEnabled) {
                menu.add(4, listItemIndex, 0, com.dalvitix.dev3.englishaudiobible.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index, and -1 goes to super. Groups 1 to 3 set a sound, checking
     * write-settings access first and storage inside prepareSetSound. Group 4 shares and 6 opens
     * track info. Groups 11 to 19 act on caching and playback for the row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Without write access to system settings, the settings screen is offered
                    // first, and onActivityResult continues with prepareSetSound.
                    if (canWriteSettings()) {
                        prepareSetSound(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        prepareSetSound(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        prepareSetSound(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (!shareEnabled) {
                    break;
                }
                Intent intent = null;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // When buildShareText yields no text, the label for currentIndex is used
                        // instead.
                        String shareText = buildShareText(item);
                        if (shareText.length() == 0) {
                            shareText = getString(com.dalvitix.dev3.englishaudiobible.R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                        }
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
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Showing dialog 3 runs onPrepareDialog, which starts the fetch for
                        // trackInfoItem.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem autoplayItem = playlist.getItem(trackIndex);
                    // Download-then-play applies only to downloadable items that are not live
                    // streams.
                    if (autoplayItem != null && autoplayItem.isDownloadable() && !autoplayItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the play intent and the load intent are not treated as the same
                        // PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = autoplayItem.title;
                        Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio114198_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                        }
                        // Besides the playlist id, manager prefix and title, the play intent
                        // carries a PendingIntent that loads the saved playlist file.
                        Intent loadIntent = Audio114198_PlaylistManager.createLoadIntent(this, "Audio114198_playlist.json");
                        // From API 31 on, a PendingIntent must say whether it is mutable; these are not.
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        // The cache service gets this to fire after the download. When the service
                        // is not bound, the same request goes out as a DOWNLOAD intent.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(autoplayItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", autoplayItem.uri);
                                cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getString(com.dalvitix.dev3.englishaudiobible.R.string.Audio114198_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio114198");
                        } else {
                            Toast.makeText(this, com.dalvitix.dev3.englishaudiobible.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(trackIndex);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(downloadItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem cancelItem = playlist.getItem(trackIndex);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            case 14:
                playTrack(trackIndex);
                getEventName();
                getString(com.dalvitix.dev3.englishaudiobible.R.string.Audio114198_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio114198");
                break;
            case 15:
                playTrack(trackIndex);
                getEventName();
                getString(com.dalvitix.dev3.englishaudiobible.R.string.Audio114198_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio114198");
                break;
            case 16:
                // Pause and stop act only when the row is the service's current track of this
                // playlist.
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
                // Restart from zero. For the current track the service seeks to 0 and the saved
                // progress is zeroed. For other rows only the saved progress is zeroed, which
                // needs the cache service. Rows are redrawn only if one of these happened.
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        positionReset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(trackIndex);
                    if (deleteItem != null) {
                        // Deletes the cached copy through the bound service, or through a DELETE
                        // intent when not bound.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(deleteItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Records the pending request, then sets the sound at once if storage permission is held.
     * Otherwise it asks, either directly or through a rationale dialog: OK requests permission
     * with the pending code, and Cancel clears the request. The answer reaches
     * onRequestPermissionsResult with code 1, 2 or 3. Example: group 2 with permission held calls
     * setAsSound with TYPE_NOTIFICATION.
     */
    private void prepareSetSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(com.dalvitix.dev3.englishaudiobible.R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio114198.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes 1, 2 and 3 map to ringtone, notification and alarm.
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument; dismissing
     * without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Codes 1 to 3 match prepareSetSound's requests, and an empty grantResults counts as a
     * refusal. The pending request is cleared in every case, including codes forwarded to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * OK opens the system screen for this app's write-settings access with request code 50, and
     * onActivityResult checks again and continues. The pending request stays set during that trip
     * and is cleared on Cancel or dismissal.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String message = getString(com.dalvitix.dev3.englishaudiobible.R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before API 23 there is no runtime check, so access counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Called by the fetch listeners with the item and its metadata. The task and item are cleared
     * at once. The dialog work is posted to the handler: close the progress dialog, fill the
     * fields, reset the scroll and show dialog 2, then log whether the address counted as new.
     */
    void onTrackInfoLoaded(final AudioItem audioItem, final ShoutcastMetadata info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed dialog, so the next showDialog(3) builds a
                    // fresh one.
                    Audio114198.this.removeDialog(3);
                    fillTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (isNewTrackPage(audioItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True for any non-null address other than lastInvalidUrl; while lastInvalidUrl is null, every
     * non-null address counts.
     */
    private boolean isNewTrackPage(String htmlUrl) {
        return htmlUrl != null && !htmlUrl.equals(lastInvalidUrl);
    }

    /**
     * Dialog 2 shows the info. Its view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and OK or cancel ends showingTrackInfo. Dialog 3 is the fetch progress;
     * cancelling it stops the fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(com.dalvitix.dev3.englishaudiobible.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.dalvitix.dev3.englishaudiobible.R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(com.dalvitix.dev3.englishaudiobible.R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown, including after recreation. For dialog 2 it fills
     * the view from the trackInfo fields; for dialog 3 it starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(com.dalvitix.dev3.englishaudiobible.R.string.track_has_no_title));
                    }
                }
                View artistTitle = trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.artist_text);
                // Each optional section hides its heading, line and text together when its field
                // is null or empty. After fillTrackInfo, artist, album and year are empty strings,
                // so those sections are hidden.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistTitle != null) {
                        artistTitle.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistTitle != null) {
                        artistTitle.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumTitle = trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumTitle != null) {
                        albumTitle.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumTitle != null) {
                        albumTitle.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearTitle = trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearTitle != null) {
                        yearTitle.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearTitle != null) {
                        yearTitle.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastTitle = trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastTitle != null) {
                        shoutcastTitle.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastTitle != null) {
                        shoutcastTitle.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionTitle = trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionTitle != null) {
                        descriptionTitle.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                    // Without a description, the return skips restoring the saved scroll offset.
                    return;
                }
                if (descriptionTitle != null) {
                    descriptionTitle.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.dalvitix.dev3.englishaudiobible.R.id.scrollview);
                    if (scrollView != null) {
                        // Posted, so the scroll happens after the view is laid out with its new
                        // text.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams fetch stream metadata unless the address equals lastInvalidUrl; in
                // that case empty metadata is reported at once.
                if (item.type.isLiveStream()) {
                    if (isNewTrackPage(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio114198TrackDownloadListener(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Empty metadata makes fillTrackInfo show only the item's title and
                    // description.
                    onTrackInfoLoaded(item, ShoutcastMetadata.empty());
                    return;
                }
                trackInfoItem = item;
                MetadataCallback fileInfoListener = new Audio114198TrackInfoCallback(this, item);
                // Assets are read through a file descriptor; other items go to RemoteInfoTask with
                // their uri.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(fileInfoListener);
                    trackInfoTask = task;
                    try {
                        String itemUri = item.uri;
                        String folderPath = playlist != null ? playlist.folder : null;
                        // The path joins the playlist folder and the item uri. Example: folder "f"
                        // and uri "a.mp3" give "f/a.mp3", while a null or empty folder gives
                        // "a.mp3".
                        String fullPath = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + itemUri : itemUri;
                        // openFd throws IOException for a missing asset or one stored compressed.
                        // In that case the progress dialog is taken down and the info dialog shows
                        // only the title and description.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The fetch state is cleared before the error task is posted, so a later
                        // save does not record a fetch as pending.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio114198TrackInfoErrorTask(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(fileInfoListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Without an item, a failure task is posted to the handler and an error event is
            // logged.
            if (handler != null) {
                handler.post(new Audio114198TrackInfoFailedTask(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen opened in requestWriteSettings.
     * With access now granted, a still-pending request continues into prepareSetSound; without it,
     * the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    prepareSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing telephony service counts as a phone, so only a reported phone type of NONE
     * disables ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService("phone");
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs external storage in the mounted state. Live streams are refused with a message naming
     * the sound type, and so is a ringtone on a device without phone service. Otherwise
     * SetRingtoneService gets the item, its folder and the type, and reports back through its own
     * broadcasts. An index outside the playlist gives the could-not-get-item message.
     */
    private void setAsSound(int trackIndex, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.dalvitix.dev3.englishaudiobible.R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, com.dalvitix.dev3.englishaudiobible.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, com.dalvitix.dev3.englishaudiobible.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.dalvitix.dev3.englishaudiobible.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(com.dalvitix.dev3.englishaudiobible.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types used here have names; any other value throws.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(com.dalvitix.dev3.englishaudiobible.R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(com.dalvitix.dev3.englishaudiobible.R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(com.dalvitix.dev3.englishaudiobible.R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Builds the shared sentence for an item. With a title, the non-empty artist, album and year
     * follow in parentheses, comma-separated, and a remote item adds a space and its uri. Example:
     * title "T", artist "A", no album and year "Y" give "T (A, Y)". Without a title the uri alone
     * is used, with no parentheses. The result always goes through listening_to.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text == null || text.length() <= 0) {
                String fileName = item.uri;
                if (fileName == null || fileName.length() <= 0) {
                    text = "";

                } else {
                    text = item.uri;
                }
            } else {
                String track;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    track = text + " (";
                    if (hasArtist) {
                        track = track + artist;
                        if (hasAlbum) {
                            track = track + ", " + album;
                        }
                        if (hasYear) {
                            track = track + ", " + year;
                        }
                    } else if (hasAlbum) {
                        track = track + album;
                        if (hasYear) {
                            track = track + ", " + year;
                        }
                    } else if (hasYear) {
                        track = track + year;
                    }
                    track = track + ")";
                    text = track;
                }
                if (item.isRemote()) {
                    track = text;
                    if (text.length() > 0) {
                        track = text + " ";
                    }
                    track = track + item.uri;
                    text = track;
                }
            }
        }
        return getString(com.dalvitix.dev3.englishaudiobible.R.string.listening_to, text);
    }

    /**
     * Play gives the service this playlist and starts its current track; pause and stop send the
     * matching service action. Prev and next go to the service when it plays this playlist.
     * Otherwise they only move the selection in the activity's list and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == com.dalvitix.dev3.englishaudiobible.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // getCurrentIndex is passed on as is; a null playlist sends 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                    startService(playIntent);
                    getEventName();
                    getString(com.dalvitix.dev3.englishaudiobible.R.string.Audio114198_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio114198");
                }
            } else if (id == com.dalvitix.dev3.englishaudiobible.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.dalvitix.dev3.englishaudiobible.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

            } else if (id == com.dalvitix.dev3.englishaudiobible.R.id.prev) {
                if (isThisPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.dalvitix.dev3.englishaudiobible.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.dalvitix.dev3.englishaudiobible.R.id.next) {
                if (isThisPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.dalvitix.dev3.englishaudiobible.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.dalvitix.dev3.englishaudiobible.R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.dalvitix.dev3.englishaudiobible.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.dalvitix.dev3.englishaudiobible.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.dalvitix.dev3.englishaudiobible.R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.dalvitix.dev3.englishaudiobible.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.dalvitix.dev3.englishaudiobible.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.dalvitix.dev3.englishaudiobible.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is
     * remembered and applied in onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * Collapses the action view if present and drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Two states. When the service is absent or plays another list, the bar is disabled and
     * zeroed, times read 0:00, the title reads no_track, blinking stops and rows redraw. Otherwise
     * the bar is enabled, sized to the duration and set to the position. The title is rewritten
     * when the title view is not cached or the status text is null or no_track. progressUpdater
     * starts only while playing, and the seek listener is attached only in this branch.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isThisPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(com.dalvitix.dev3.englishaudiobible.R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int maxProgress = audioService.getDuration();
                    seekBar.setMax(maxProgress);
                    if (titleTextView == null || statusText == null || statusText.equals(getString(com.dalvitix.dev3.englishaudiobible.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager for the saved playlist file no older than maxAgeMillis; the reply is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114198.PlaylistManager.action.LOAD", null, this, Audio114198_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114198_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The playlist to save is handed to the manager through its static slot before the SAVE intent
     * is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114198.PlaylistManager.action.SAVE", null, this, Audio114198_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114198_playlist.json");
        Audio114198_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Exactly one of play and pause is visible: pause shows only when playing and the service's
     * playlist is this one. Example: with the service playing another list, play is shown here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPlaying;
        if (isPlaying && isThisPlaylistActive()) {
            showPlaying = true;
        } else {
            showPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.play);
        }
        if (playButton != null) {
            if (showPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the icon with the accent; SEQUENTIAL and any other mode set the shuffle icon
     * and the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(com.dalvitix.dev3.englishaudiobible.R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(com.dalvitix.dev3.englishaudiobible.R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the accent. OFF
     * and any other mode show the repeat icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(com.dalvitix.dev3.englishaudiobible.R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(com.dalvitix.dev3.englishaudiobible.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, com.dalvitix.dev3.englishaudiobible.R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(com.dalvitix.dev3.englishaudiobible.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(com.dalvitix.dev3.englishaudiobible.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * One Toast object is created on first use and reused, with its text replaced before each
     * show. Null or empty messages show nothing.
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
     * The view is looked up on first use and cached, and a missing view makes the call a no-op;
     * setCurrentTimeText works the same way.
     */
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * compared.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (titleTextView == null) {
            titleTextView = (TextView) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.track_title);
        }
        if (titleTextView != null) {
            titleTextView.setText(titleText);
        }
    }

    /**
     * Acts only once currentTimeView has been looked up, and leaves the time shown, since the
     * timer may have stopped while it was hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only while the cache service is known and the name is a non-empty path of an existing
     * file.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Fills the info fields from an item and optional stream metadata; the empty instance,
     * compared by reference, counts as no metadata. With metadata, the title gains two line breaks
     * and the song title when one exists. trackInfoShoutcast then lists, one per line, online or
     * offline status (non-zero means online), current and unique listeners, peak, maximum and
     * bitrate. Artist, album and year are always cleared, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastMetadata info) {
        if (info != null && info != ShoutcastMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            StringBuilder hdrText = new StringBuilder();
            hdrText.append(getString(info.status != 0
                    ? com.dalvitix.dev3.englishaudiobible.R.string.metadata_status_online
                    : com.dalvitix.dev3.englishaudiobible.R.string.metadata_status_offline));
            hdrText.append(newline);
            hdrText.append(getString(com.dalvitix.dev3.englishaudiobible.R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)));
            hdrText.append(newline);
            hdrText.append(getString(com.dalvitix.dev3.englishaudiobible.R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)));
            hdrText.append(newline);
            hdrText.append(getString(com.dalvitix.dev3.englishaudiobible.R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)));
            hdrText.append(newline);
            hdrText.append(getString(com.dalvitix.dev3.englishaudiobible.R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));
            trackInfoShoutcast = hdrText.toString();
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Zeroes the bar and the elapsed time, looking the bar up again if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.dalvitix.dev3.englishaudiobible.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A null service playlist makes the new one go over directly. If the service's list
        // matches the playlist field, which at both call sites is already the new list, no index
        // moves. If it neither matches nor is the same playlist, the service keeps its list. If it
        // is the same playlist, the old index stays when it still points at the service's current
        // item; otherwise that item is looked up in the new list, by item and then by uri.
        // Example: old index -1 and the item at position 6 selects 6.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                // The new list takes the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED take the manager's playlist with the
     * stored modes, sync it to the service, and refresh the list and indicators. LOADED also saves
     * the list back and refreshes the controls; EXPANDED ends the refresh progress. NOT_LOADED
     * starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.Audio114198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced. It is true when the service exists and
                // holds either no playlist or the activity's previous one, and the loaded list is
                // then handed to it again. A missing service leaves it false, so the later
                // audioService call does not run.
                boolean needsRetrigger = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    needsRetrigger = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager keeps its result in the static slot that expandPlaylist and
                // savePlaylist also fill.
                Playlist loaded = Audio114198_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    savePlaylist();
                    if (needsRetrigger) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // A paused track of this list blinks, as on connection.
                    if (audioService != null
                            && isThisPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // When the manager could not load the saved file, the list is built by expansion
            // instead, and that result comes back as PLAYLIST_EXPANDED.
            if ("com.dalvitix.dev3.englishaudiobible.Audio114198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.Audio114198.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needsRetrigger = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    needsRetrigger = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio114198_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    if (needsRetrigger) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action. Of the error statuses, only ERROR_EXPANDING changes
            // anything here: it ends the refresh progress.
            if (!"com.dalvitix.dev3.englishaudiobible.Audio114198.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev3.englishaudiobible.Audio114198.PlaylistManager.broadcast.ERROR".equals(action)) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED switches
     * buttons, blinking and progress by state, then redraws rows. POSITION_CHANGED moves the bar,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isThisPlaylistActive()) {
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    // Preparing already shows pause and zeroes the progress before playback
                    // begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // A stop blanks the title unless it already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(com.dalvitix.dev3.englishaudiobible.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlayerUi restarts the once-a-second updater, which ended at the
                    // previous pause or stop.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;

            }
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra moves the bar to 0.
                    int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While stopped, a new text is blanked unless the
                // title reads no_track, in line with the Stopped handling.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(com.dalvitix.dev3.englishaudiobible.R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(com.dalvitix.dev3.englishaudiobible.R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Only user drags act. The service seeks only when it plays this playlist, but the elapsed
     * label follows the thumb either way.
     */
    private final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
                if (isThisPlaylistActive()) {
                    audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
        }
    }

    /**
     * Runs the cache pass on a worker thread, handing back a Boolean that says whether any entry
     * changed. onPostExecute redraws the rows only for a true result from a pass that was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio114198 owner;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsRefresh = (Boolean) result;
            if (!isCancelled() && needsRefresh && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Brings the cache states of the playlist's items in line with the files on disk and the player.
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheNeedsNotify = false;
            // Without a playlist and a bound cache service nothing is done, and the result is
            // false.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean preDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // The service's current item is compared with each row only when the service
                    // plays this playlist; otherwise AudioItem.empty() is compared instead.
                    boolean isPlaylistPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem item = isPlaylistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    // isCancelled is checked before each item, so a cancel ends the pass at the
                    // next item.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = owner.playlist.getItem(index);
                        if (audioItem != null) {
                            String audioPath = audioItem.uri;
                            boolean itemSelected = audioItem.isSameAs(item);
                            if (owner.cacheService.hasEntry(audioPath)) {
                                CacheItem cacheItem = owner.cacheService.getItem(audioPath);
                                // A cached entry whose file is gone, or whose caching is off, is
                                // marked not cached. A DOWNLOADED entry not yet marked cached
                                // becomes cached when its file exists and caching is on; otherwise
                                // its state goes to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && owner.cacheFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setInCache(audioPath, false);
                                        cacheNeedsNotify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setInCache(audioPath, true);
                                    } else {
                                        owner.cacheService.setState(audioPath, CacheItem.CacheState.NONE);
                                    }
                                    cacheNeedsNotify = true;
                                }
                                CacheItem.CacheState currentCacheState = cacheItem.state;
                                // With auto-download on, a QUEUED downloadable entry that is not a
                                // live stream starts downloading. A PLAYING or STREAMING entry
                                // that is no longer the service's current track of this list
                                // becomes STOPPED.
                                if (preDownloadEnabled && currentCacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.cacheService.download(audioItem.uri, false);
                                    }
                                } else if ((currentCacheState == CacheItem.CacheState.PLAYING || currentCacheState == CacheItem.CacheState.STREAMING) && (!isPlaylistPlaying || !itemSelected)) {
                                    owner.cacheService.setState(audioPath, CacheItem.CacheState.STOPPED);
                                    cacheNeedsNotify = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves its state as it
                            // is.
                            if (isPlaylistPlaying && itemSelected) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setState(audioPath, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setState(audioPath, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheNeedsNotify = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setState(audioPath, CacheItem.CacheState.PAUSED);
                                    cacheNeedsNotify = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the cache checks run. continue skips entries that
                    // need no change, so only actual changes set the flag.
                    int size = owner.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = owner.playlist.getItem(index);
                        if (audioItem != null) {
                            String audioPath = audioItem.uri;
                            if (owner.cacheService.hasEntry(audioPath)) {
                                CacheItem cacheItemData = owner.cacheService.getItem(audioPath);
                                if (cacheItemData.cached) {
                                    if (cacheEnabled && owner.cacheFileExists(cacheItemData.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setInCache(audioPath, false);
                                } else {
                                    if (cacheItemData.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && owner.cacheFileExists(cacheItemData.fileName)) {
                                        owner.cacheService.setInCache(audioPath, true);
                                    } else {
                                        owner.cacheService.setState(audioPath, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheNeedsNotify = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(cacheNeedsNotify);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
