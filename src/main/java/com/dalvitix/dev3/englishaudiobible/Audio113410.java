/*
 * Shows one playlist of audio tracks in a RecyclerView with a bar of player controls, and drives
 * playback through a bound AudioService and track downloads through a bound AudioCacheService. The
 * playlist is either built straight from resource arrays or asked for from the
 * Audio113410_PlaylistManager service, whose loaded, expanded and error results come back as local
 * broadcasts. The playlist field, audioService and audioCacheService are the shared state that
 * nearly every method reads. onCreate builds views and starts the playlist. onStart binds both
 * services and registers the receivers, and onStop undoes all of it. Row context menus set tracks
 * as system sounds after a permission flow, show a track info dialog, and queue, cancel or delete
 * cached downloads.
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
 * The activity is its own click listener for the control buttons and its own callback target for
 * row clicks and row context menus from PlaylistAdapter. Menu item ids carry the playlist position
 * and group ids carry the action, and onContextItemSelected depends on that encoding.
 */
public class Audio113410 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {

    private static boolean autoPlayEnabled = true;

    /**
     * Static, so every instance of this activity shares one helper. isHelperEnabled reads it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Last text given to setTrackTitle, kept even when no title view is found. It is saved across
     * recreation and compared with the no_track string to decide whether the title may be
     * replaced.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * Set when the refresh spinner is asked for before the options menu exists.
     * onCreateOptionsMenu starts the spinner once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is true whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resource arrays describe a playlist that the manager service must
     * expand, rather than a fixed list built in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * The list shown in the RecyclerView. It can be replaced by the service's own instance in
     * onServiceConnected, or by the manager's playlist when a load or expand broadcast arrives.
     */
    private Playlist playlist;
    private TrackInfoLoader metadataFetcher;
    /**
     * Used as the index for the TrackLabels fallback when share text comes out empty.
     */
    int currentTrackIndex = -1;
    /**
     * Pending sound request: 1 ringtone, 2 notification sound, 3 alarm, or -1 for none. The same
     * value is used as the permission request code, so onRequestPermissionsResult can map the
     * result back to a sound type.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position of the track waiting on a permission grant, or -1 when nothing is pending.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for enabled controls. applyThemeColors replaces it from the toolbar theme or from the
     * colour passed in.
     */
    private int activeColor = -536870913;
    /**
     * Tint for shuffle and repeat indicators in their off state. It is derived from activeColor in
     * applyThemeColors.
     */
    private int inactiveColor = -536870913;
    private int controlsBackgroundColor;

    /**
     * Set by the audio connection callbacks and cleared in onStop. playTrack reads it to decide
     * whether it must bind again.
     */
    private boolean serviceBound = false;

    /**
     * These flags gate whether each context menu entry is added in onCreateTrackContextMenu and
     * whether it is acted on in onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean shareEnabled = true;

    private AudioService audioService;
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Phase of the paused-time blink. The blinker shows the time view when this is true and hides
     * it when false, then flips it.
     */
    private boolean titleBlinkVisible = false;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created with the activity, so its posts run on the main thread. showTrackInfo and the error
     * tasks post through it so that dialog calls happen on the UI thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Track to start, taken from the launching intent's AutoPlayTrack extra, or -1. It is consumed
     * once, in onServiceConnected or refreshListAdapter, whichever first sees both a playlist and
     * a service, and is then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * When true and no autoplay index is set, the first track is started once both the playlist
     * and the service exist.
     */
    private boolean autoPlayPending;

    /**
     * The running cache scan, if any. A new scan cancels the old one, and onStop cancels it.
     */
    private PlaylistCacheTask playlistCacheTask;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog(2). onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * The trackInfo fields hold the contents of the track info dialog so it can be rebuilt after
     * recreation. They are written by showTrackInfo and restored in onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for the progress dialog. A non-null value in saved state
     * tells onCreate that a fetch was running, and onPrepareDialog(3) reads it to start the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * URI compared by isNewTrackInfo: a live stream whose URI matches skips the metadata fetch. It
     * is volatile, so a write made on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Current track info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;

    /**
     * Set as soon as bindService is called, before the connection callback arrives. It stops
     * onStart from binding twice and lets onStop unbind a bind that has not connected yet.
     */
    private boolean bindRequested = false;

    private LocalBroadcastManager broadcastManager;

    /**
     * Connection to the playback service. On connect it reconciles the activity's playlist with
     * the one the service already holds, then runs any pending autoplay.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef. The checks below still allow for
            // audioService being null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();
            // When the service is paused on this same playlist, the elapsed time starts blinking
            // straight away, just as a Paused broadcast would make it.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service already holds a non-empty playlist. If it is the same list, the
                // activity and adapter switch to the service's instance, so both sides share one
                // current index and state.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each handover resets the start position to 0 and turns off auto-resume.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Autoplay starts only when the service is stopped, or is paused on a different
                // playlist. Example: with AutoPlayTrack 3 and the service paused on this same
                // list, nothing is played, and the index is still reset to -1 so it never fires
                // later.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow the stored shuffle and repeat preferences, not the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Connection to the cache service. A cache scan can run only once this connection has
     * delivered the service.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Selects the shared cache file, then merges entries from this activity's own cache
            // file, before the scan reads any entries.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio113410_cache.dat");
            // refreshListAdapter may have run before the cache service existed, when the scan was
            // skipped, so it is started here as well.
            startPlaylistCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Drops the metadata fetcher along with the cache service.
            metadataFetcher = null;
        }
    };

    // Toggles the current time view to make it blink while playback is paused
    private final BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // titleBlinkVisible starts false, so the first tick hides the time view and the
                // second shows it again.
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
     * Polls the service once a second while it plays. It stops re-posting itself when playback
     * stops or when the service or seek bar goes away.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && progressSeekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                // A position of -1 is shown as "0:00". ProgressBar keeps progress within its
                // range, so the seek bar sits at the start.
                if (seekPosition != -1) {
                    progressSeekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    progressSeekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Posted on the seek bar, so the next tick runs on the UI thread.
                    progressSeekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected final boolean isHelperEnabled() {
        // Asks the shared helper with the key "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio113410_activity_title);
    }

    @Override
    protected final boolean isRootActivity() {
        // Not the root activity, so the base activity treats it as a child screen.
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order is: controls inflated, listeners set, list prepared, state restored, then the
        // playlist started. The playlist must come last because refreshListAdapter needs
        // recyclerView and layoutManager.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio113410_activity_title);

        // With the inflated id set to NO_ID, the inflated controls keep the id from their own
        // layout. applyColors later looks that id up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayButtons toggles their visibility
        // often.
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
        // Prev, next, shuffle and repeat share this activity as listener, and onClick tells them
        // apart by view id.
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

        // No null check here: the layout must contain the recycler, or later calls fail.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean savedShowingTrackInfo = false;

        // savedShowingTrackInfo is true when the info dialog was open or a fetch was still
        // running. Either case changes how the playlist is loaded below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            savedShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                savedShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved status text is shown at once, so the title does not flash back to the
            // default.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay index from the launching intent, or -1 when the extra is absent.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // The manager is already loading or expanding, so no second request is sent. Expandability
        // is worked out only on a fresh start, because after recreation it comes from the bundle.
        if (Audio113410_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio113410_track_types, R.array.Audio113410_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the refresh spinner. If the menu is not built yet,
            // the spinner is deferred through startProgressWhenReady.
            if (Audio113410_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio113410_track_types, R.array.Audio113410_track_files);
            // Asks the manager for the saved playlist with a maximum age of 86400000 ms, which is
            // 24 hours, or 0 when a track info dialog was open or being fetched.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || savedShowingTrackInfo ? 0L : 86400000L);
            } else {
                // A fixed playlist is built synchronously from the resource arrays, with the
                // stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio113410/playlist_254216_214224_113410";
                expander = expander.addTracks(this,
                        R.array.Audio113410_track_files, R.array.Audio113410_track_titles,
                        R.array.Audio113410_track_descriptions, R.array.Audio113410_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The class name is the playlist id, which isSameAs comparisons with the service's
                // playlist rely on.
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshListAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means "take the colours from the toolbar theme".
        applyThemeColors(-1);
    }

    /**
     * Works out activeColor, either the text colour of the toolbar theme when given -1 or the
     * given colour, derives inactiveColor from it, and tints every control. Shuffle and repeat get
     * the inactive tint here; updateShuffleIcon and updateRepeatIcon retint them for the actual
     * mode.
     */
    private void applyThemeColors(int optionsMenuIconColor) {
        if (optionsMenuIconColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // With no toolbar theme attribute, activeColor keeps its current value.
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = optionsMenuIconColor;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    @Override
    protected final void applyColors(int controlsBgColor, int optionsMenuIconColor) {
        if (controlsBgColor != -1) {
            controlsBackgroundColor = controlsBgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(optionsMenuIconColor);
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        // The cache service is started with an explicit START action before binding, the same
        // intent serving both calls.
        super.onStart();
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds to the playback service at most once per start. bindRequested covers the gap until
        // onServiceConnected runs, and onStop clears both flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so every onStart registers exactly once. LocalBroadcastManager delivers only
        // broadcasts sent within this process.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter(
                    "com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter(
                    "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter(
                    "com.dalvitix.dev3.englishaudiobible.Audio113410.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113410.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113410.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        // Refreshes the controls now. Until a service is connected that shows the empty "no track"
        // state; onServiceConnected refreshes them again.
        updatePlayerControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning from the stopped state re-reads an expandable playlist: an expanded one is
        // expanded again, and a saved one is reloaded with the 24-hour maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio113410_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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

        // Saves the list scroll position and playback state on every pause, so refreshListAdapter
        // can restore the scroll position later.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The cache service was started as well as bound, so unbinding does not stop downloads.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

        // Saves the playlist unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio113410_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Unbinds even when the bind is still pending, since bindService has already registered
        // the connection.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Receivers are removed while stopped, so broadcasts from the services no longer touch the
        // UI.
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

        // Cleared so these views are looked up again. A null trackTitleView also makes
        // updatePlayerControls take the service's now-playing text.
        trackTitleView = null;
        progressSeekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled before super.onDestroy so no result is shown on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        // Stops the blink timer so it no longer runs against a destroyed activity.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything needed to rebuild the track info dialog and the refresh state. The scroll
     * offset is read from the live view only while the dialog is showing; otherwise it is left
     * out, and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager service to build the full playlist from the resource arrays. It seeds the
     * manager with an empty expander carrying the current modes and id, then sends the array ids,
     * file name and a save-after-expanding flag. The result arrives as PLAYLIST_EXPANDED or ERROR,
     * both handled by PlaylistManagerReceiver, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent(
                "com.dalvitix.dev3.englishaudiobible.Audio113410.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio113410_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio113410/playlist_254216_214224_113410";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The seed playlist must be set on the manager before the EXPAND intent is sent, since the
        // manager reads it as its current playlist.
        Audio113410_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylistIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio113410_track_files);
        expandPlaylistIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio113410_track_titles);
        expandPlaylistIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio113410_track_descriptions);
        expandPlaylistIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio113410_track_types);
        expandPlaylistIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio113410_playlist.json");
        expandPlaylistIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use and swapping the
     * playlist afterwards. It then restarts the cache scan, restores the saved scroll position,
     * and runs any pending autoplay under the same rule as onServiceConnected.
     */
    private void refreshListAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio113410));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startPlaylistCacheTask();

        SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
        if (activityPrefs != null) {
            // listIndex comes from savePlaybackState; with nothing saved the list scrolls to the
            // top.
            int listIndex = activityPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so autoPlayPending is left untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onTrackClicked(int trackIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getString(R.string.Audio113410_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio113410");
        }
    }

    /**
     * Starts playback of one track. It sets the playlist's current index first so the list and the
     * service agree, hands the playlist to the service, and sends the play action by startService
     * so playback survives unbinding. It does nothing when the adapter yields no item or no
     * service is known.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = adapter.getItem(trackIndex);
        }

        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes the next updatePlayerControls take the
            // service's now-playing text.
            trackTitleView = null;
            // Not bound, for example after a disconnect: bind again, and onServiceConnected will
            // refresh the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes. It is separate from
     * getPreferences, which holds list position and playback state.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the icon and the preferences, in
     * that order, and shows message as a toast when it is not empty. commit writes synchronously,
     * so the next getRepeatMode already sees the new value.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences activityPreferences = getActivityPreferences();
        if (activityPreferences != null) {
            SharedPreferences.Editor editor = activityPreferences.edit();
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
     * Applies a shuffle mode to both the local and the service playlist and stores it. Turning
     * shuffle on reshuffles the local list. The service's list is reshuffled only when
     * hasSameOrder says it differs from the local one, so a shared or identical list is not
     * shuffled a second time.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences activityPreferences = getActivityPreferences();
        if (activityPreferences != null) {
            SharedPreferences.Editor editor = activityPreferences.edit();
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
     * Reads the stored repeat mode, defaulting to OFF when none is stored. The playlist, service
     * and OFF fallbacks are reached only when the preference object is null. valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences activityPreferences = getActivityPreferences();
        if (activityPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(activityPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences activityPreferences = getActivityPreferences();
        if (activityPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(activityPreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Records the first fully visible row, or 0 when no row is fully visible
            // (NO_POSITION), so restoring never scrolls to -1.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
            if (activityPrefs != null) {
                SharedPreferences.Editor editor = activityPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Playback state and current track are saved only when a playlist exists;
                        // the list position is saved in either case.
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is pinned as an action with its icon; otherwise it is
        // removed from the menu.
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle radio item from stored preferences: SEQUENTIAL checks "off" and
        // anything else checks "on".
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                }
                MenuItem menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                // Starts from "off". ALL_TRACKS selects "all" and ONE_TRACK selects "single".
                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }

                    case ONE_TRACK: {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }

                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items this method does not mark handled fall through to the base activity.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so the rebuilt list can scroll back
                // to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio113410_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio113410");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat choices are applied only when a playlist exists. Otherwise they fall
                // through to the base activity.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                // Share text is chosen in order: the service's now-playing text plus the URI of a
                // remote item; else the local current item through buildShareText; else a label
                // for currentTrackIndex. Example: now-playing "Track A" on a remote item gives the
                // listening_to text for "Track A", a space, then the item's URI.
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            boolean addSeparator = shareText.length() > 0;
                            if (addSeparator) {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            TrackLabels.getLabel(this, currentTrackIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                // Stop is sent to the service by intent and counts as handled even when no service
                // is known.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * True when the service's playlist is the same as the one shown, whether it is playing, paused
     * or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isSameList = false;
        if (audioService != null && playlist != null) {
            isSameList = playlist.isSameAs(audioService.getPlaylist());
        }
        return isSameList;
    }

    /**
     * Builds a row's context menu. The item id is the playlist position and the group id is the
     * action, which onContextItemSelected decodes. Invalid positions get no menu entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 opens track info. It is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, as hasTelephony reports.
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            // The adapter adds the cache entries and is told whether this row is the track the
            // service holds now.
            PlaylistAdapter.addCacheMenuItems(menu, position, audioItem, audioCacheService, audioService, isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position));
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Positions are item ids, so -1 marks an item this activity did not add.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 set a system sound. When system settings can be written, storage
            // permission is checked next; otherwise the settings screen is requested first, and
            // onActivityResult resumes the flow.
            case 1: {
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            // Share for one row. Errors are toasted and no chooser is started.
            case 4: {
                if (canShare) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        TrackLabels.getLabel(this, currentTrackIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Stores the item and shows progress dialog 3. onPrepareDialog(3) then starts the
            // matching fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Download then play. It builds a play intent carrying the track index, playlist id,
            // manager prefix and title, plus a PendingIntent for the manager's load of the saved
            // playlist file, and hands it to the cache service to fire when the download
            // completes.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code. Intents that differ only
                        // in extras count as equal, so sharing a code would return an earlier
                        // PendingIntent with stale extras.
                        int reqCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio113410_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio113410_PlaylistManager.createLoadIntent(this,
                                "Audio113410_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingIntent != null) {
                            // Uses the bound cache service directly when available; otherwise
                            // starts it with a DOWNLOAD intent carrying the same URI and autoplay
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getString(R.string.Audio113410_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio113410");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only, with no autoplay. Live streams and items that cannot be downloaded
            // are skipped.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service. Without it nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both groups play the row's track.
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getString(R.string.Audio113410_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113410");
                break;
            }
            // Pause and stop apply only when the row is the current track of the playlist the
            // service holds, so a menu on another row does nothing.
            case 16: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;
            }
            // Resets saved progress. For the track the service is on, it also seeks to 0. For
            // other tracks, it only clears the cache service's stored progress. Rows are redrawn
            // only when something was cleared.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean clearedStatus = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        clearedStatus = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        clearedStatus = true;
                    }
                    if (clearedStatus) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service or, failing that, a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above returns true, even when its preconditions failed and nothing
        // was done.
        return true;
    }

    /**
     * Sets a track as a system sound once storage permission is granted. Type 1, 2 or 3 doubles as
     * the permission request code. With permission already granted it acts at once and clears the
     * pending request. Otherwise it asks directly, or first shows a rationale dialog, and the
     * result arrives in onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio113410.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionType);
                                break;

                            // Declining or dismissing the rationale drops the pending request, so
                            // a later result cannot act on it.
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
                };

                DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        dialogClickListener, dialogCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button id. Dismissing
     * by back or outside tap reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener dialogClickListener,
                                   DialogInterface.OnCancelListener dialogCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogClickListener)
                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .setOnCancelListener(dialogCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Request codes 1 to 3 map to ringtone, notification and alarm. An empty grantResults
        // array, as when the request is interrupted, counts as a denial.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after any result, granted or not.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Explains, then opens the system screen for changing settings for this package. Request code
     * 50 ties the return to onActivityResult, which continues with the storage permission check.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                        startActivityForResult(intent, 50);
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
        };

        DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                dialogClickListener, dialogCancelListener);
    }

    /**
     * Before API 23 there is no runtime check for system settings, so writing is assumed to be
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Fills the track info fields and swaps the progress dialog for the info dialog. It may be
     * called off the UI thread, so the work is posted to the handler. The task and pending item
     * are cleared first, so a later save no longer records a fetch in progress.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata trackMetadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                @SuppressWarnings("deprecation")
                public final void run() {
                    removeDialog(3);

                    if (trackMetadata != null && trackMetadata != ShoutcastMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        // With a song title, the item title is followed by a blank line and the
                        // song. Example: "Live" and "Song" give "Live", two separators, then
                        // "Song".
                        if (trackMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + separator + separator + trackMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Stream status, then listener counts, peak, maximum and bitrate, one per
                        // line.
                        trackInfoShoutcast = getString(trackMetadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator +
                                getString(R.string.metadata_current_listeners,
                                        trackMetadata.currentListeners, trackMetadata.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    String tracker = "Valid 7.html";
                    // The analytics label records whether this URI matched the last bad one.
                    if (!isNewTrackInfo(audioItem.uri)) {
                        tracker = "Invalid 7.html";
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", tracker);
                }
            });
        }
    }

    /**
     * False for a null URL, and for the URL recorded in lastBadHtml.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog either way clears showingTrackInfo, so
                                // it is not restored on recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next showDialog(3) creates a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

        return dialog;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog(2) and fills the info view from the trackInfo fields. Each
        // section's heading, divider and text are hidden together when its value is null or empty.
        // Example: an empty artist leaves all three artist views GONE.
        if (id == 2) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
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
            } else {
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
            } else {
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
            } else {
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
            } else {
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
                        // The scroll is posted so it runs after layout. Scrolling before the text
                        // is measured would have no content to scroll over.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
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
        } else if (id == 3) {
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String url = audioItem.uri;
                    if (isNewTrackInfo(url)) {
                        pendingTrackItem = audioItem;
                        TrackInfoLoader.ResultListener completionListener = new Audio113410TrackDownloadListener(this, audioItem);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(completionListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(url);
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    return;
                }

                pendingTrackItem = audioItem;
                MetadataCallback completionListener = new Audio113410TrackInfoCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(completionListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder is prefixed to the asset name. Example:
                        // folder "audio" and URI "a.mp3" open "audio/a.mp3".
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            fileName = assetFolder + "/" + fileName;
                        }

                        AssetFileDescriptor assetFd = getAssets().openFd(fileName);
                        assetTask.execute(assetFd);
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Audio113410TrackInfoErrorTask(this, audioItem));
                        }
                    }
                    return;
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(completionListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(audioItem.uri);
            } else {
                // No item to describe: a failure task is posted and analytics records the error.
                if (handler != null) {
                    handler.post(new Audio113410TrackInfoFailedTask(this));
                }

                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen: continue with the storage permission if settings are now
        // writable and a request is pending; otherwise drop it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing telephony service counts as having a phone radio. Only a PHONE_TYPE_NONE report
     * counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks every precondition, toasting a specific message when one fails: mounted external
     * storage, a playlist, a valid item, not a live stream, and a phone radio for ringtones. Then
     * it hands the item, folder and sound type to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value. Every
     * caller in this class passes one of the three.
     */
    private String getSoundTypeName(int soundType) {
        String name = "";

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return name;
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, then appends the URI for
     * remote items, and wraps the result in the listening_to string. Example: album "A", artist
     * "B", no year, local item gives title plus " (A, B)". With no title, the URI alone is used.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;

                if (showAlbum || showArtist || showYear) {
                    String metadata = "";
                    if (showAlbum) {
                        metadata = album;
                        if (showArtist) {
                            metadata += ", " + artist;
                        }
                        if (showYear) {
                            metadata += ", " + year;
                        }
                    } else if (showArtist) {
                        metadata = artist;
                        if (showYear) {
                            metadata += ", " + year;
                        }
                    } else if (showYear) {
                        metadata = year;
                    }
                    title += " (" + metadata + ")";
                }

                if (audioItem.isRemote()) {
                    boolean addSeparator = title.length() > 0;
                    if (addSeparator) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                shareText = title;
            } else {
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }

        shareText = getString(R.string.listening_to, shareText);

        return shareText;
    }

    /**
     * Routes control bar clicks by view id. Prev and next go to the service only while it holds
     * this playlist; otherwise they just move the local selection and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int controlId = v.getId();

            if (controlId == R.id.play) {
                if (audioService != null) {
                    // Play hands over the playlist and starts at its current index, or 0 when
                    // there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getString(R.string.Audio113410_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio113410");
                }
            } else if (controlId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (controlId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (controlId == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (controlId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (controlId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (controlId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        applyRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    // Keeps the file of a cached item only when it is still on storage
    private boolean isCachedFilePresent(String fileName) {
        // A null or empty name is false without touching storage; otherwise the file at the cache
        // service's path must exist.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getPath(fileName)).exists();
    }

    // Hands the new playlist to the service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist. A service holding no playlist
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match the shown one and is not the same as
                // the new one either, the method returns and the service keeps its own playlist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the item the
                    // service is playing. Otherwise that item is looked up in the new list, first
                    // as an item and then by URI. Example: playing item X, which sits at 6 in the
                    // new list, makes 6 the new current index.
                    int currentServiceTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentServiceTrackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentServiceTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentServiceTrackItem = audioService.getCurrentItem();
                        if (currentServiceTrackItem != null) {
                            currentServiceTrackIndex = newPlaylist.indexOf(currentServiceTrackItem);
                            if (currentServiceTrackIndex == -1) {
                                currentServiceTrackIndex = newPlaylist.indexOfUri(currentServiceTrackItem.uri);
                            }
                        } else {
                            currentServiceTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentServiceTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentServiceTrackIndex);
                    }
                }
                // The new playlist takes over the service's playback state before it is handed
                // over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Mirrors playback broadcasts into the controls. All actions are ignored while the service
     * holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // Preparing shows the pause button and resets the time, with the title taken
                    // from the service.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (progressSeekBar != null) {
                            progressSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        if (progressSeekBar == null) {
                            progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressSeekBar != null) {
                            progressSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopTitleBlink();
                        // Stopping blanks the title unless it already shows the no_track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        updatePlayerControls();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                    }

                    // Paused shows play and starts the time blinking; stopTitleBlink ends it on
                    // the next state change.
                    case Paused: {
                        updatePlayButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Rows are redrawn after any state change, so each row's playing marker follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressSeekBar != null) {
                    int newPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A text arriving while the service is
                // stopped and the title is not no_track is blanked instead.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles results from the playlist manager. Load and expand install the manager's playlist,
     * keep the stored modes, sync it with the service and redraw. A playlist that is not loaded
     * triggers an expansion. Expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev3.englishaudiobible.Audio113410.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so the comparison uses the old
                // list. If the service held no playlist or that one, it is given the new one
                // below.
                boolean useServicePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio113410_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshListAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The freshly loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    if (useServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerControls();
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist available, it is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113410.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean useServicePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio113410_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshListAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (useServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113410.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113410.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name. A missing
                    // extra is skipped.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_SAVING: {
                            break;
                        }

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
     * With the menu not built yet, the request is remembered and onCreateOptionsMenu starts the
     * spinner.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * looked up every time because onStop clears it. With no service, or a service on another
     * playlist, everything shows the empty "no track" state.
     */
    private void updatePlayerControls() {
        progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressSeekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                progressSeekBar.setEnabled(false);
                progressSeekBar.setProgress(0);

                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                progressSeekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    progressSeekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached, nothing has been
                    // shown, or the no_track text is shown, so a message such as an error is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        progressSeekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        progressSeekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows "0:00".
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progress updater while playing; it stops itself
                    // when playback stops.
                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    progressSeekBar.setProgress(0);
                }

                progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service holds this playlist. The
                        // time text follows the drag in either case.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });

                boolean playing = audioService.isPlaying();
                updatePlayButtons(playing);
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file no older than the given age. The answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxPlaylistAgeMilliseconds) {
        Intent loadPlaylistIntent = new Intent(
                "com.dalvitix.dev3.englishaudiobible.Audio113410.PlaylistManager.action.LOAD",
                null, this, Audio113410_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio113410_playlist.json");
        loadPlaylistIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAgeMilliseconds);
        startService(loadPlaylistIntent);
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent,
     * which carries only the file name.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent(
                "com.dalvitix.dev3.englishaudiobible.Audio113410.PlaylistManager.action.SAVE",
                null, this, Audio113410_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio113410_playlist.json");
        Audio113410_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Pause is shown only while playing and while the service holds this playlist; otherwise play
     * is shown. Exactly one of the two is visible whenever both are found.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPauseButton = playing;
        if (showPauseButton) {
            showPauseButton = isCurrentPlaylistPlaying();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only takes the active tint. Every other mode resets
     * the drawable and uses the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS both end with the active tint and differ only in the drawable. OFF
     * and unknown modes use the plain drawable with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * One Toast is reused, so rapid toggles replace its text instead of queuing several toasts.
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
     * The time and title setters find their view lazily and cache it. A missing view leaves the
     * text unset without failing.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the saved state still holds the
        // latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopTitleBlink() {
        // The time view is made visible again, because the blink may have stopped in its hidden
        // phase. Nothing happens if the view was never looked up.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // Without the cache service nothing starts here; cacheServiceConnection starts the scan
        // once the service is bound.
        if (audioCacheService != null) {
            if (playlistCacheTask != null) {
                playlistCacheTask.cancel(true);
            }
            playlistCacheTask = new PlaylistCacheTask();
            playlistCacheTask.activity = this;
            playlistCacheTask.execute();
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with what the service
     * is playing, then redraws rows if anything changed. It reads the activity's fields from the
     * background thread.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio113410 activity;

        @Override
        protected final Object doInBackground(Object[] ignored) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Without a matching service playlist, the current item is AudioItem.empty(),
                    // which no track matches, so no row counts as current.
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrackItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }
                        String fileName = trackItem.uri;
                        boolean isCurrent = trackItem.isSameAs(currentTrackItem);

                        if (activity.audioCacheService.hasEntry(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                            // An entry marked cached whose file is gone, or whose caching is
                            // turned off, is unmarked.
                            if (cacheItem.cached) {
                                boolean downloadable = cacheEnabled &&
                                        activity.isCachedFilePresent(fileName);
                                if (!downloadable) {
                                    activity.audioCacheService.setInCache(fileName, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean downloadable = cacheEnabled &&
                                        activity.isCachedFilePresent(fileName);
                                if (downloadable) {
                                    activity.audioCacheService.setInCache(fileName, true);
                                } else {
                                    activity.audioCacheService.setState(fileName,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads are resumed when auto-download is on. Live streams
                            // and items that cannot be downloaded stay queued.
                            if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(trackItem.uri, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
                                activity.audioCacheService.setState(fileName,
                                        CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other state it is skipped
                        // without counting as a change.
                        if (sameList && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(fileName,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(fileName,
                                            CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setState(fileName, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a service, only the file checks run, and no playback state is
                    // touched.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }
                        String fileName = trackItem.uri;

                        if (activity.audioCacheService.hasEntry(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                            if (cacheItem.cached) {
                                if (cacheEnabled && activity.isCachedFilePresent(fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setInCache(fileName, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCachedFilePresent(fileName)) {
                                    activity.audioCacheService.setInCache(fileName, true);
                                } else {
                                    activity.audioCacheService.setState(fileName,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The result tells onPostExecute whether any entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only for a scan that finished uncancelled and changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
