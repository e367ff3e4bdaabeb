/*
 * Shows one playlist of audio tracks with play, pause, previous, next, shuffle and repeat controls
 * and a seek bar, and drives playback by sending intents to a bound AudioService. The playlist is
 * built at once from string-array resources or, when expandable, loaded, expanded and saved by
 * Audio113412_PlaylistManager, whose broadcasts PlaylistManagerReceiver handles. onStart binds the
 * audio and cache services and registers receivers, onStop undoes both, and all paths meet in the
 * shared playlist and audioService fields. A per-track context menu adds track info, system sounds
 * behind permission steps, sharing and cache actions, while CacheSyncTask reconciles cache records
 * with disk and playback.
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
 * Serves as the click listener for every control button, as the PlaylistAdapter's track click and
 * track menu listener, and as the context menu callbacks, so all user input from the list and the
 * control bar arrives in methods of this one class.
 */
public class Audio113412 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback
{
    private static boolean defaultEnabled = true;

    /**
     * Static, so one helper is shared by every instance of this activity; isHelperEnabled asks it
     * with the fixed argument "none".
     */
    private static AndromoActivity.ActivityHelper startupHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected final String getActivityType() { return "Audio"; }

    @Override
    protected final boolean isHelperEnabled()
    {
        return startupHelper.isEnabled(this, "none");
    }

    @Override
    protected final boolean isRootActivity() { return false; }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio113412_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * A backgroundColor of -1 leaves the controls' background alone; any other value is kept in
     * controlsBackgroundColor and painted onto the music_controls layout when that view exists.
     * The text color is handed on to applyThemeColors, where -1 again means read the color from
     * the toolbar theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            controlsBackgroundColor = backgroundColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Lower-cases the type string and appends a suffix, so the result is "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Index passed to TrackLabels.getLabel to build the fallback share text when neither the
     * service nor the playlist supplies any.
     */
    int selectedTrack = -1;
    /**
     * When true, the next service connection or adapter refresh plays track 0 and clears the flag;
     * an AutoPlayTrack index from the intent takes priority over it and clears it as well.
     */
    private boolean playFirstTrackPending;
    /**
     * True while the track info dialog (id 2) should be shown; set by showTrackInfo, cleared by
     * the dialog's OK button or by cancelling, and kept across recreation so onPrepareDialog knows
     * to fill the fields.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Remember which system sound was asked for (1 ringtone, 2 notification, 3 alarm) and for
     * which track while permission dialogs or the settings screen are open; -1 in either means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's scroll view, read in onSaveInstanceState
     * and reapplied after layout in onPrepareDialog; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    private TrackInfoLoader metadataTask;
    /**
     * Texts shown by the track info dialog; showTrackInfo fills them, onPrepareDialog hides any
     * section whose text is null or empty, and all six are saved and restored with the instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is saved as a Parcelable, and a non-null value in
     * restored state makes onCreate treat track info as in progress, which lowers the playlist
     * load age limit to 0.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Last text passed to setTrackTitle, whether or not the title view was found; saved with the
     * instance state and compared against the no_track placeholder to decide when to refresh or
     * blank the title.
     */
    private String statusText;
    /**
     * Refresh action found in onCreateOptionsMenu; null before the menu exists and when the
     * refresh action was removed, in which case startRefreshAnimation defers through
     * startProgressWhenActionReady.
     */
    private MenuItem refreshMenuItem;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Keeps the refresh action in the options menu; set whenever the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh animation was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu consumes it, and it is saved so the spinner comes back after recreation.
     */
    private boolean startProgressWhenActionReady;
    private Toast toast = null;
    private int controlsBackgroundColor;
    /**
     * Both start at the same fixed value; applyThemeColors replaces primaryColor when a color is
     * passed in or a toolbar theme is found, and always resets inactiveColor from primaryColor or
     * from the theme.
     */
    private int primaryColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set only by the connection callback, while bindRequested marks a bindService
     * call still waiting for it; onStart binds only when neither is set, so a second onStart
     * during a pending bind does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Set when the platform asks for a non-configuration instance, which it does just before
     * recreating the activity for a configuration change, and reset in each onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * True when the track resources describe a playlist that the playlist manager service must
     * load or expand rather than one built in onCreate; it also decides whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistIsExpandable;

    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected,
     * so a disabled flag removes the entry and also ignores a stale selection of it.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareInMenu = true;            // Shows share as an action if true, else removes it from the menu

    // Broadcast receivers
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Phase of the time-label blink: the next tick shows the label when true and hides it when
     * false, then flips the value.
     */
    private boolean blinkOn = false;

    /**
     * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
     * the track info error paths use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * URL of the stream whose metadata fetch last failed; volatile so a write from another thread
     * is visible on the main thread. hasNewMetadata compares against it to avoid fetching that URL
     * again.
     */
    volatile String lastBadHtml;

    /**
     * Display rotation recorded when the activity is created.
     */
    private int lastRotation = -1;

    /**
     * Track index from the AutoPlayTrack intent extra, -1 when none. It is consumed once, by
     * whichever of the service connection or refreshPlaylistAdapter first sees both a playlist and
     * a service, and reset to -1 whether or not it played.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * At most one cache scan runs: startPlaylistCacheTask cancels the previous task before
     * starting another, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Receives the AudioService after bindService. On connect it reconciles the two playlists: a
     * service with no tracks takes ours, and a service already holding the same playlist gives us
     * its populated copy, so both sides then share one object. Any pending auto-play runs
     * afterwards.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service is taken from the binder's serviceRef, and audioService is null-checked
            // before each later use.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Refreshes the seek bar, times, title and play/pause buttons from the newly bound
            // service before the playlists are reconciled.
            updateControls();

            // If the service is already paused on our playlist when we bind, the time label
            // resumes blinking, matching what the Paused state broadcast does.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist temp = audioService.getPlaylist();

                // The service has nothing loaded, so it takes our playlist from the start, with no
                // resume position.
                if (temp == null || temp.size() == 0)
                {
                    // No playlist yet - replace with the one we have
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    // When the playlists differ, the service keeps its own and ours is left
                    // untouched.
                    if (playlist.isSameAs(temp))
                    {
                        // Loaded playlist matches our playlist - use the populated one from here on
                        playlist = temp;

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // The adapter is pointed at the service's copy so rows show its current
                        // index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(temp);
                        }
                    }
                }

                // Auto-play interrupts only a stopped service or one paused on a different
                // playlist; a playing service, or one paused on our playlist, is left alone. For
                // example AutoPlayTrack=3 with the service stopped plays track 3. The index is
                // cleared either way, so it fires once.
                if (autoPlayTrackIndex >= 0)
                {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    playFirstTrackPending = false;
                }
                else if (playFirstTrackPending)
                {
                    playTrack(0);
                    playFirstTrackPending = false;
                }
            }

            // Indicators come from the saved preferences first, so they match what the menu and
            // toggle buttons use.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService. The shared cache file is selected before this activity's own
     * cache file is loaded for merging, and only then is the first scan started, because
     * startPlaylistCacheTask does nothing until audioCacheService is set.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio113412_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Clears the bound flag and metadataTask; audioCacheService itself keeps its
            // reference.
            cacheServiceBound = false;
            metadataTask = null;
        }
    };

    // Toggles the current time view to make it blink
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // currentTimeView is found lazily by setCurrentTime, so blinking has no effect until
            // the time label has been set once.
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time once a second. It reposts itself on the seek bar
     * only while the service reports playing, so the chain ends on its own after pause or stop;
     * updateControls starts a new chain.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int time = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0:00.
                    if (time != -1)
                    {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    }
                    else
                    {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Inflates the controls, wires the buttons, restores saved state, then chooses the
        // playlist source: built at once from resources, requested from the playlist manager, or,
        // if the manager is already busy, left for its broadcast to deliver.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio113412_activity_title);

        // Watch for button clicks and other actions
        ImageButton btn;

        // The controls start as a ViewStub; inflating music_controls replaces the stub. Setting
        // the inflated id to NO_ID lets the inflated root keep the id from its own layout instead
        // of taking the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields here and reused by
        // updatePlayPauseButtons, which also finds them lazily if they are still null.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) pauseButton.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) btn.setOnClickListener(this);

        // The layout must contain the recycler view: many later calls use
        // recyclerView.getAdapter() without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when restored state holds a track whose info was still being fetched.
        boolean showTrackInfo = false;

        if (savedInstanceState != null)
        {
            // These keys mirror the ones written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null)
            {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Defaults to the top when no offset was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status goes straight to the title view, so the last title reappears
            // before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Track to play automatically, if the intent asks for one
        Intent startIntent = getIntent();
        if (startIntent != null)
        {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // Every creation starts without a pending first-track play.
        playFirstTrackPending = false;

        // If the playlist manager is already loading or expanding for this activity, no new
        // request is made; its broadcast will deliver the playlist.
        if (!Audio113412_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio113412_track_types, R.array.Audio113412_track_files);

            if (playlistIsExpandable)
            {
                needRefreshAction = true;

                long loadMaxAge;

                // With track info showing or pending, the load limit is 0 instead of one day;
                // 86400000 ms is 24 × 60 × 60 × 1000.
                if (showingTrackInfo || showTrackInfo)
                {
                    loadMaxAge = 0;
                }
                else
                {
                    loadMaxAge = 86400000L;
                }

                loadPlaylist(loadMaxAge);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four track arrays,
                // with shuffle and repeat taken from preferences and the class name as its id;
                // that id is what later goes out as PLAYLIST_ID when a download should play
                // afterwards.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio113412/playlist_254216_214224_113412";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Audio113412_track_files, R.array.Audio113412_track_titles, R.array.Audio113412_track_descriptions, R.array.Audio113412_track_types);
                withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.id = getClass().getName();
                playlist = withTracks.build();

                // Binding the adapter here also starts the cache scan and any pending auto-play.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // Only a fresh start recomputes the flags; after recreation the restored values stand.
            if (savedInstanceState == null)
            {
                playlistIsExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio113412_track_types, R.array.Audio113412_track_files);
            }

            // While the manager is expanding, the refresh spinner is shown, or deferred until the
            // menu exists.
            if (Audio113412_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ads
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors read the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The argument is used as a color, not as a resource id: -1 means take the text color of the
     * toolbar theme, and any other value becomes primaryColor directly. inactiveColor is then
     * derived from primaryColor through the theme, or equals it when there is no theme.
     */
    private void applyThemeColors(int themeResourceId)
    {
        if (themeResourceId == -1)
        {
            int skinId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            // Without a toolbar theme, primaryColor keeps its previous value.
            if (skinId != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, skinId));
            }
        }
        else
        {
            primaryColor = themeResourceId;
        }

        inactiveColor = primaryColor;

        int skinId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (skinId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, skinId), primaryColor);
        }

        ImageView img;

        // Playback buttons, title and times take primaryColor; each view is null-checked because
        // the controls layout may lack it.
        img = (ImageView) findViewById(R.id.play);
        if (img != null)
        {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null)
        {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null)
        {
            txt.setTextColor(primaryColor);
        }

        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null)
        {
            txt.setTextColor(primaryColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null)
        {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);
        if (img != null)
        {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start in inactiveColor; updateShuffleIndicator and
        // updateRepeatIndicator switch them to primaryColor for active modes.
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null)
        {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null)
        {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null)
        {
            txt.setTextColor(primaryColor);
        }
    }

    /**
     * Starts and binds the cache service, binds the audio service if needed, and registers the
     * three local receivers, each only when its field is null, since onStop nulls them after
     * unregistering. Each of these steps has a matching release in onStop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
        // The default play mode is read again on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound but not started here; the play actions start it.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            final Intent startAudio = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            // Player type 0 is sent here, as with the play intents built in onClick and for
            // download-then-play.
            startAudio.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

            bindService(startAudio, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter lists the five AudioService broadcasts; LocalBroadcastManager delivers only
        // broadcasts sent inside this process.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Results of SetRingtoneService after setAsSound starts it.
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Replies from Audio113412_PlaylistManager to the load, save and expand requests this
        // activity sends.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio113412.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113412.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113412.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls in line with the service if it is already bound; otherwise the
        // connection callback does so.
        updateControls();
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed from what the manager
     * last did: after an expansion it expands again, after a save it reloads with a one-day age
     * limit, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistIsExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio113412_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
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

    /**
     * Stores the list position and the playlist's playback state on every pause, and clears the
     * configuration-change flag set by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();

        retainedForConfigChange = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Releases what onStart took: the cache binding, the audio binding and the three receivers. An
     * expandable playlist is saved here unless the manager is already saving or expanding, since
     * expandPlaylist asks the manager to save after expanding.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        if (playlistIsExpandable)
        {
            if (!Audio113412_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // A running cache scan is cancelled because the cache service has just been unbound.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens after a connection or a pending bind, and bindRequested is reset so
        // the next onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped; setTrackTitle and updateControls find them again, and a null
        // trackTitleView makes the next updateControls reload the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears any deferred start.
        stopRefreshAnimation();
    }

    /**
     * Cancels an unfinished track info fetch and stops the blink timer before the activity goes
     * away; audioService is cleared so nothing later in teardown reaches the service.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Marks that the activity is being kept for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is read from the live
     * view only while the dialog is showing; otherwise no offset is written and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a pending item is stored, because onCreate treats its presence as track info in
        // progress.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to load the saved playlist file, accepting a save no older than
     * the given age. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxSaveAgeMillisecs)
    {
        Intent loadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113412.PlaylistManager.action.LOAD", null, this, Audio113412_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113412_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxSaveAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through
     * setCurrentPlaylist, which is set before the service is started.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113412.PlaylistManager.action.SAVE", null, this, Audio113412_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113412_playlist.json");
        Audio113412_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Publishes an expander with no tracks, then sends the resource ids of the track arrays so the
     * manager fills the playlist itself, and asks it to save afterwards. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113412.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio113412_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio113412/playlist_254216_214224_113412";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Audio113412_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113412_track_files);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113412_track_titles);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113412_track_descriptions);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113412_track_types);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113412_playlist.json");
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter once with this activity as all three listeners, or points the existing
     * one at the current playlist, then restarts the cache scan, scrolls to the saved row and runs
     * any pending auto-play.
     */
    private void refreshPlaylistAdapter()
    {
        // Bail out if we don't have a recyclerView
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio113412));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        startPlaylistCacheTask();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // The row saved by savePlaylistState, or 0 when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start any pending auto-play
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                Playlist temp = audioService.getPlaylist();
                boolean matches = playlist.isSameAs(temp);

                // Same rule as in the service connection: play only when the service is stopped or
                // paused on another playlist. For example a service paused on a playlist that
                // isSameAs ours is left paused and the pending index is dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !matches))
                {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                playFirstTrackPending = false;
            }
            else if (playFirstTrackPending)
            {
                Playlist temp = audioService.getPlaylist();
                boolean matches = playlist.isSameAs(temp);

                if (audioService.isStopped() || (audioService.isPaused() && !matches))
                {
                    playTrack(0);
                }

                playFirstTrackPending = false;
            }
        }
    }

    /**
     * Saves to this activity's own preferences, unlike the shuffle and repeat modes, which go to a
     * named file through getPrefs.
     */
    private void savePlaylistState()
    {
        if (layoutManager == null)
        {
            return;
        }

        // The first fully visible row is stored; NO_POSITION (-1), when no row is fully visible,
        // becomes 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

        // Remember the list position and the playback state
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);

                if (playlist != null)
                {
                    // Playback state is stored by enum name, together with the current index.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are on disk before onPause returns.
                editor.commit();
            }
        }
    }

    /**
     * Plays the tapped track and logs a Play event; negative positions are ignored.
     */
    @Override
    public final void onTrackClicked(int itemId)
    {
        if (itemId < 0)
        {
            return;
        }

        playTrack(itemId);

        // Analytics
        getEventName();
        getString(R.string.Audio113412_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio113412");
    }

    /**
     * Moves our playlist's cursor first, then hands the same playlist object to the service and
     * starts its play action with the track index. Nothing is sent if the adapter has no item at
     * that position or the service is not connected, though the cursor has already moved.
     */
    private void playTrack(int itemId)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(itemId);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(itemId) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", itemId);
            startService(intent);

            // Clearing the cached title view makes the next updateControls reload the now-playing
            // text.
            trackTitleView = null;

            // If the connection is not up, the same play intent is used to bind again; otherwise
            // the controls refresh at once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    /**
     * Opened by name, so every context using this name reads the same shuffle and repeat values;
     * getPreferences, used for the list position, gives a file private to this activity class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF. Enum.valueOf throws for a name that is not a
     * constant instead of returning null, so the fallbacks to the playlist, then the service, then
     * OFF run only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode with SEQUENTIAL as the default: valueOf never returns null, so
     * the playlist, service and SEQUENTIAL fallbacks apply only when prefs is null.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode playlistMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getShuffleMode();
            }
            else
            {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Applies the mode to the service and our playlist, updates the icon, stores it by name and
     * shows the message when one is given; menu callers pass null, so no toast appears there.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the repeat mode so it's remembered between activities
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on our playlist, shuffling it for SHUFFLE, and on the service's playlist. The
     * service's copy is shuffled only when we have no playlist or hasSameOrder reports that its
     * order differs from ours.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist selecting = null;

        if (audioService != null)
        {
            selecting = audioService.getPlaylist();
        }

        if (selecting != null)
        {
            selecting.shuffleMode = shuffleMode;

            if (selecting.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !selecting.hasSameOrder(playlist))
                {
                    selecting.shuffle();
                }
            }
        }

        // The icon and the stored value follow the requested mode even when neither playlist
        // exists.
        updateShuffleIndicator(shuffleMode);

        // Save the playlist mode so it's remembered between activities
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * With shareInMenu the share item is forced into the action bar with its icon; otherwise it is
     * removed. The refresh item is kept only when needRefreshAction is set, and a spinner deferred
     * earlier starts as soon as that item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenActionReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always reflect the
     * stored preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu subMenu;
        MenuItem chkItem;

        item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                // SEQUENTIAL checks shuffle_mode_off; any other mode checks shuffle_mode_on.
                chkItem = subMenu.findItem((getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (chkItem != null)
                {
                    chkItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int idToCheck = R.id.repeat_mode_off;

                // ONE_TRACK maps to repeat_mode_single and ALL_TRACKS to repeat_mode_all; OFF and
                // any other value keep repeat_mode_off.
                switch (mode)
                {
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                chkItem = subMenu.findItem(idToCheck);
                if (chkItem != null)
                {
                    chkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the menu actions here, then offers the item to the base class whenever this method
     * did not handle it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Shuffle choices leave handled false, so the base class also receives them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Repeat choices apply only when a playlist exists; without one they go on to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // This entry only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(Audio113412.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the list position before asking the manager to rebuild the playlist, so
            // refreshPlaylistAdapter can scroll back to it when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
            {
                savePlaylistState();
                expandPlaylist();
                handled = true;

                // Analytics
                getEventName();
                getString(R.string.Audio113412_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio113412");
                Analytics.trackEvent("Audio", "Refresh", null);
            }
            break;

            // Builds the share text in order of preference: the service's now-playing text plus
            // the URI of a remote track, then the current item of our playlist, then a label for
            // selectedTrack.
            case R.id.share:
            {
                handled = true;

                String msg = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as if it were a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, nowPlaying);
                    }

                    // A remote track's URI follows the text after a space, or stands alone when
                    // there is no text.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (msg.length() > 0)
                        {
                            msg += " ";
                        }

                        msg += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Used only when the service has no track and our playlist has a current
                    // index.
                    AudioItem currentItem = playlist.getCurrentItem();
                    msg = buildShareText(currentItem);
                }

                if (msg.length() == 0)
                {
                    msg = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedTrack));
                }

                // ACTION_SEND with plain text lets the user pick any app that accepts shared text.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
            }
            break;
        }

        // The base class sees the item only when this method did not handle it.
        if (handled || super.onOptionsItemSelected(item))
        {
            handled = true;
        }

        return handled;
    }

    /**
     * True only when a service is bound, we have a playlist, and the service's playlist isSameAs
     * ours; most UI updates and service broadcasts are ignored otherwise.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Each entry's group id selects the action and its item id carries the track position, which
     * onContextItemSelected reads back. An invalid position gives an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the item exists; a missing item gets the generic
            // menu title instead.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires a device that reports a phone type.
        if (ringtoneMenuEnabled && isPhoneCapable())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        // The cache entries depend on the item, both services, and whether this row is the
        // service's current track on our playlist.
        PlaylistAdapter.addCacheMenuItems(menu, position, item, audioCacheService, audioService, isPlayingPlaylist() && playlist.isCurrentIndex(position));

        if (shareMenuEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Item id -1 is not one of ours and goes to the base class. Every group handled here returns
     * true, even when a guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();

        if (itemId == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        // The group id chooses the action and the item id is the track's position in the playlist.
        // onCreateTrackContextMenu adds groups 1 to 4 and 6, and PlaylistAdapter.addCacheMenuItems
        // adds groups 11 to 19.
        int groupId = menuItem.getGroupId();

        switch (groupId)
        {
            // Stores the item and shows the progress dialog; onPrepareDialog for id 3 starts the
            // fetch, and showTrackInfo later replaces it with the info dialog.
            case 6:
            {
                // Track info
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        item.type.isLiveStream();
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
            }
            break;

            // The settings-write check comes first; once it passes, the storage permission step
            // follows, and each step remembers the sound type and track through the pending
            // fields.
            case 1:
            {
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionThenSet(1, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
            }
            break;

            case 2:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionThenSet(2, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
            }
            break;

            case 3:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionThenSet(3, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
            }
            break;

            // Shares one track's details through buildShareText; without a playlist or an item, a
            // toast explains why nothing is shared.
            case 4:
            {
                if (shareMenuEnabled)
                {
                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            String msg = buildShareText(item);

                            if (msg.length() == 0)
                            {
                                msg = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedTrack));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
            }
            break;

            // Download then play: a PendingIntent for AudioService's play action, carrying the
            // track index, playlist id and a way to load the saved playlist, is handed to the
            // cache service with the download request.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Play the item once it has been cached - set up a PendingIntent, queue the download, and play after cached.
                        int requestCode = RequestCodes.next();
                        Playlist playlistToPlay = playlist;
                        String title = item.title;
                        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                        if (playlistToPlay != null)
                        {
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlistToPlay.id);
                        }

                        // The manager's action prefix and a PendingIntent that loads the saved
                        // playlist file travel with the play intent.
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio113412_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio113412_PlaylistManager.createLoadIntent(this, "Audio113412_playlist.json");
                        // Each PendingIntent gets its own code from RequestCodes.next(), because
                        // Android treats PendingIntents whose intents are equal, ignoring extras,
                        // and whose request codes match as one. FLAG_IMMUTABLE stops the receiver
                        // from changing the wrapped intent.
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);

                        if (playIntent != null)
                        {
                            // With the cache service bound, the download is queued directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY and the play intent starts
                            // the service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(item.uri, false, true, playIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }

                            // Analytics
                            getEventName();
                            getString(R.string.Audio113412_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio113412");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Download only: the same fallback as above, but with AUTOPLAY false and no play
            // intent.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(item.uri, false);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
            {
                if (playlist != null)
                {
                    if (audioCacheService != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                }
            }
            break;

            // Deletes the cached copy, through the bound service or a DELETE intent.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            // Both groups play the track at once, as a tap on the row would.
            case 14:
            case 15:
            {
                playTrack(itemId);

                // Analytics
                getEventName();
                getString(R.string.Audio113412_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113412");
            }
            break;

            // Pause and stop act only when this row is the service's current track on our
            // playlist, and clear the resume position first.
            case 16:
            {
                if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;

            case 17:
            {
                if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;

            // Restart from zero. For the current track the service seeks to 0 and the cache's
            // stored progress is reset; for any other track only the stored progress is reset,
            // which needs the bound cache service. The list redraws only if something changed.
            case 18:
            {
                boolean doNotify = false;

                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        doNotify = true;

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            doNotify = true;
                        }
                    }

                    if (doNotify)
                    {
                        // Update playlist view
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Groups this activity did not add go to the base class.
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * The request code doubles as the sound type: 1 ringtone, 2 notification, 3 alarm. Without
     * WRITE_EXTERNAL_STORAGE it shows a rationale dialog when the platform suggests one, or
     * requests at once, and the answer comes back in onRequestPermissionsResult. With the
     * permission, the sound is set now and the pending fields are cleared.
     */
    private void requestStoragePermissionThenSet(int requestCode, int itemId)
    {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending code rather than the argument, so the result
                                // maps back through the same switch in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio113412.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            default:
                                // Any button other than OK drops the pending request, as
                                // cancelling the dialog does.
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };

                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Both buttons share one listener that tells them apart by which; dismissing with back goes to
     * the separate cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Called with the outcome of a permission request, whether the permission was granted or denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The result carries only the request code, so the track comes from pendingItemId. An
        // empty grantResults counts as a denial. The pending fields are cleared for every code,
        // including ones passed to the base class.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Stores the pending request and explains why system settings access is needed; OK opens the
     * platform screen for this package with request code 50, and onActivityResult resumes from
     * there.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId)
    {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen expects a package: URI naming the app.
                        intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };

        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        // Code 50 returns from the write-settings screen: if access is now granted and a request
        // is pending, it continues into the storage permission step, otherwise the request is
        // dropped. Every result also reaches the base class.
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingItemId != -1)
                    {
                        requestStoragePermissionThenSet(pendingRequestCode, pendingItemId);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runtime write-settings access exists from API 23 (M); before that there is no check and the
     * answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean allowed = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE, as on a tablet
     * without telephony; a missing manager counts as capable.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return !(manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Refuses with a toast when external storage is not mounted, the playlist or item is missing,
     * the track is a live stream, or a ringtone is asked for on a device without a phone;
     * otherwise SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setAsSound(int itemId, int soundType)
    {
        String state = Environment.getExternalStorageState();
        boolean externalStorageWritable = Environment.MEDIA_MOUNTED.equals(state);

        if (externalStorageWritable)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type)
    {
        switch (type)
        {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
        }
    }

    /**
     * Builds the title plus a parenthesised list of the non-empty artist, album and year joined by
     * comma and space, then appends the URI for a remote item. For example title T, artist A, no
     * album and year Y give "T (A, Y)". Without a title the URI alone is used. The result is
     * formatted through listening_to.
     */
    private String buildShareText(AudioItem item)
    {
        String msg = "";
        String artist;

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                msg = item.title;
                artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear)
                {
                    msg += " (";
                    if (haveArtist)
                    {
                        msg += artist;

                        if (haveAlbum)
                        {
                            msg += ", " + album;
                        }

                        if (haveYear)
                        {
                            msg += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        msg += album;

                        if (haveYear)
                        {
                            msg += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        msg += year;
                    }

                    msg += ")";
                }

                if (item.isRemote())
                {
                    if (msg.length() > 0)
                    {
                        msg += " ";
                    }

                    msg += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                msg = item.uri;
            }
        }

        artist = getString(R.string.listening_to, msg);

        return artist;
    }

    /**
     * Routes control bar taps. Play hands our playlist to the service and starts it at the current
     * index; pause and stop send their actions; previous and next either go to the service or,
     * when it is not on our playlist, only move our cursor.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                final Intent startAudio = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // Index 0 is used when there is no playlist.
                startAudio.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                startAudio.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                startService(startAudio);

                // Analytics
                getEventName();
                getString(R.string.Audio113412_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113412");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // While the service plays our playlist it moves to the other track itself; otherwise
            // only the highlighted row changes, without starting playback.
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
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
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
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
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
            // mode.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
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
     * Expands the refresh item's action view, or, when the menu does not exist yet, leaves a flag
     * that onCreateOptionsMenu acts on.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        }
        else
        {
            // We're not ready yet.
            // onCreateOptionsMenu() will see that we failed
            // and will start the animation when we're ready.
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Clears the deferred flag even when there is no item to collapse, so a later menu build does
     * not start the spinner again.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenActionReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. Nothing
     * is updated when the layout has no seek bar. A missing service, or one on another playlist,
     * resets everything to the idle state.
     */
    private void updateControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService == null || !isPlayingPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is reloaded from the service when the view has not been found
                    // since it was cleared, when no status is set, or when the placeholder is
                    // showing; otherwise a title set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }

                    int time = audioService.getCurrentPosition();
                    if (time != -1)
                    {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    time = audioService.getDuration();
                    if (time != -1)
                    {
                        setTotalTime(TimeFormatter.format(time));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second updater only while playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call; a user drag seeks only while the service
                // plays our playlist, but the time label follows the drag whenever a service
                // exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows pause only when asked to and the service plays our playlist; otherwise play. Exactly
     * one of the two is visible when both exist. For example showPause true with the service on
     * another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean showPause)
    {
        final boolean safeToPlayPauseOrStop = showPause && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (safeToPlayPauseOrStop)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (safeToPlayPauseOrStop)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Clears the task and item at once, then on the main thread removes the progress dialog, fills
     * the dialog texts from the item and any stream metadata, opens the info dialog and logs
     * whether the URL differs from the last one that failed.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is discarded, not just dismissed, so its next showDialog
                    // builds and prepares it anew.
                    removeDialog(3);

                    // The comparison is by reference, so an empty result is treated as "no
                    // metadata" only if it is the same instance ShoutcastMetadata.empty() returns.
                    if (metadata != null && metadata != ShoutcastMetadata.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        // The song title from the metadata follows the track title after a blank
                        // line: "T" and "S" give T, an empty line, then S.
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline by whether status is non-zero, then
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        StringBuilder builder = new StringBuilder();
                        builder.append(getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)));
                        trackInfoShoutcast = builder.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied so their sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog runs onPrepareDialog for id 2, which copies these fields into the
                    // view.
                    showDialog(2);

                    // The URL that last failed, lastBadHtml, separates the two analytics
                    // outcomes.
                    if (hasNewMetadata(item.uri))
                    {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else
                    {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True for any non-null URL other than the last failed one; a null URL gives false.
     */
    private boolean hasNewMetadata(String url)
    {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Builds the info dialog (2) and the progress dialog (3) once each; removeDialog discards them
     * so the next showDialog builds them again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                int layoutRes = R.layout.audio_track_info;
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                this.trackInfoView = factory.inflate(layoutRes, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int id)
                        {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });

                dialog = builder.create();
            }
            break;

            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so a later request creates and prepares a fresh one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * For id 2, copies the track info fields into the dialog, hiding each section's heading, line
     * and text when its value is empty. For id 3, starts the fetch that suits the track kind; each
     * path ends in showTrackInfo or in a posted error task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView field;
                    View divider;
                    View scrollview;

                    field = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (field != null)
                    {
                        // An empty title is replaced by the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            field.setText(trackInfoTitle);
                        }
                        else
                        {
                            field.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.artist_heading);
                    View divider2 = trackInfoView.findViewById(R.id.artist_line);
                    field = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (divider2 != null)
                        {
                            divider2.setVisibility(View.VISIBLE);
                        }

                        if (field != null)
                        {
                            field.setText(trackInfoArtist);
                            field.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }

                        if (divider2 != null)
                        {
                            divider2.setVisibility(View.GONE);
                        }

                        if (field != null)
                        {
                            field.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.album_heading);
                    divider2 = trackInfoView.findViewById(R.id.album_line);
                    field = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (divider2 != null)
                        {
                            divider2.setVisibility(View.VISIBLE);
                        }

                        if (field != null)
                        {
                            field.setText(trackInfoAlbum);
                            field.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }

                        if (divider2 != null)
                        {
                            divider2.setVisibility(View.GONE);
                        }

                        if (field != null)
                        {
                            field.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.year_heading);
                    divider2 = trackInfoView.findViewById(R.id.year_line);
                    field = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (divider2 != null)
                        {
                            divider2.setVisibility(View.VISIBLE);
                        }

                        if (field != null)
                        {
                            field.setText(trackInfoYear);
                            field.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }

                        if (divider2 != null)
                        {
                            divider2.setVisibility(View.GONE);
                        }

                        if (field != null)
                        {
                            field.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    field = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (divider2 != null)
                        {
                            divider2.setVisibility(View.VISIBLE);
                        }

                        if (field != null)
                        {
                            field.setText(trackInfoShoutcast);
                            field.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }

                        if (divider2 != null)
                        {
                            divider2.setVisibility(View.GONE);
                        }

                        if (field != null)
                        {
                            field.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.description_heading);
                    divider2 = trackInfoView.findViewById(R.id.description_line);
                    field = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (divider2 != null)
                        {
                            divider2.setVisibility(View.VISIBLE);
                        }

                        if (field != null)
                        {
                            field.setText(trackInfoDescription);
                            field.setVisibility(View.VISIBLE);

                            scrollview = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null)
                            {
                                final ScrollView scrollView = (ScrollView) scrollview;

                                // Posted so the saved offset is applied after the description text
                                // has been laid out.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }

                        if (divider2 != null)
                        {
                            divider2.setVisibility(View.GONE);
                        }

                        if (field != null)
                        {
                            field.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3)
        {
            AudioItem item = trackInfoItem;

            if (item != null)
            {
                // Live streams get stream metadata over the network, unless the URL is the one
                // that last failed, in which case the dialog opens at once with empty metadata.
                if (item.type.isLiveStream())
                {
                    if (hasNewMetadata(item.uri))
                    {
                        // Only fetch when the URL is not the one that last failed
                        trackInfoItem = item;

                        TrackInfoLoader.ResultListener callback = new Audio113412TrackDownloadListener(this, item);

                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                }
                else
                {
                    trackInfoItem = item;

                    MetadataCallback callback = new Audio113412TrackInfoCallback(this, item);
                    // Other tracks are read from an asset file or from their remote URI.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try
                        {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A playlist folder prefixes the asset path: folder audio and uri
                            // a.mp3 give audio/a.mp3; a null or empty folder leaves the uri as it
                            // is.
                            if (folder != null && !"".equals(folder))
                            {
                                assetPath = folder + "/" + assetPath;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{ afd });
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the pending state is cleared and an
                            // error task is posted to the main thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio113412TrackInfoErrorTask(this, item));
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                }
            }
            else
            {
                // Without an item there is nothing to fetch, so a failure task is posted instead.
                if (handler != null)
                {
                    handler.post(new Audio113412TrackInfoFailedTask(this));
                }

                // Analytics
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Finds the total-time view on first use and keeps it; a layout without it makes this a no-op.
     */
    private void setTotalTime(String strTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(strTime);
    }

    private void setCurrentTime(String strTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(strTime);
    }

    /**
     * Always records statusText, even when the title view is missing, so the text is still saved
     * and compared; the view is found on first use and kept until onStop clears it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * SHUFFLE only retints with primaryColor and keeps the current drawable; every other mode
     * resets the shuffle drawable in inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        final int iconId = R.id.indicator_shuffle;
        ImageButton indicatorShuffle = (ImageButton) findViewById(iconId);

        if (indicatorShuffle != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the repeat icon in inactiveColor; ONE_TRACK shows the repeat-one
     * icon and ALL_TRACKS the repeat icon, both ending in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        final int iconId = R.id.indicator_repeat;
        ImageView indicatorRepeat = (ImageView) findViewById(iconId);

        if (indicatorRepeat != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of queueing a toast each; null
     * or empty messages are ignored.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Does nothing before the time label has been found. Otherwise the timer stops and the label
     * is forced visible, whichever blink phase it was in.
     */
    private void stopTimeBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            // With no service playlist, the new one is handed over without touching its index or
            // state.
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // Index work is needed only when the service is on a playlist other than the one
                // we had. If that playlist also differs from the new one, the service is left
                // alone entirely.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service's own index is trusted when its item is the one the service
                    // reports as current. Otherwise the current item is searched in the new
                    // playlist by item, then by URI, giving -1 if absent. For example a current
                    // item at position 7 of the new playlist gives 7.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index that is -1 or out of range leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied so the new list shows the service's state.
                newPlaylist.playbackState = audioService.getState();
            }

            // The service now holds the new playlist, with no resume offset.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // The cache connection calls this again after binding, and refreshPlaylistAdapter after
        // each playlist change.
        if (audioCacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The activity is set before execute so the background thread can reach its fields.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Scans the playlist on a background thread against the cache service's records and returns
     * whether any record changed; onPostExecute then redraws the list. It reads the activity's
     * fields directly, so it sees whatever playlist and services they hold at that moment.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio113412 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist pl = activity.playlist;
            boolean updated = false;

            if (pl != null && activity.audioCacheService != null)
            {
                // With cache checks off, no file counts as found, so every cached record is marked
                // not cached and every downloaded one is reset to NONE.
                boolean checkForMissingFiles = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When the service is on another playlist, an empty item stands in as now
                    // playing; isCurrentTrack is in any case acted on only together with
                    // activePlaylist.
                    boolean activePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String url = trackItem.uri;

                            boolean isCurrentTrack = trackItem.isSameAs(nowPlayingItem);

                            // Only tracks the cache service has a record for are reconciled.
                            if (activity.audioCacheService.hasEntry(url))
                            {
                                CacheItem ci = activity.audioCacheService.getItem(url);
                                boolean foundFileOnDisk = false;

                                // A record marked cached whose file is gone is marked not cached.
                                if (ci.cached)
                                {
                                    foundFileOnDisk = (checkForMissingFiles &&
                                            activity.audioCacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getPath(url)).exists());

                                    if (!foundFileOnDisk)
                                    {
                                        activity.audioCacheService.setInCache(url, false);
                                        updated = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded record not yet marked cached becomes cached if
                                    // its file exists, or returns to NONE if not.
                                    foundFileOnDisk = (checkForMissingFiles &&
                                            activity.audioCacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getPath(url)).exists());

                                    if (foundFileOnDisk)
                                    {
                                        // Downloaded and still on disk
                                        activity.audioCacheService.setInCache(url, true);
                                    }
                                    else
                                    {
                                        // Downloaded but now missing - clear its status
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState state = ci.state;

                                // With auto-download on, queued downloads of downloadable,
                                // non-live tracks are restarted.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Restart queued downloads of cacheable tracks that are not live streams
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(trackItem.uri, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A record left as PLAYING or STREAMING for a track that is
                                    // not the service's current one is set to STOPPED.
                                    if (!activePlaylist || !isCurrentTrack)
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state skips the track
                            // without marking a change.
                            if (activePlaylist && isCurrentTrack)
                            {
                                // Update the current track's state i.e. playing, streaming, paused
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                }

                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // No audio service yet - just look for missing files
                    int count = activity.playlist.size();
                    // Without a service only the files are checked: a cached record with its file
                    // is skipped, one without is marked not cached, records neither cached nor
                    // DOWNLOADED are skipped, and DOWNLOADED ones are settled as in the branch
                    // above.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if (trackItem != null)
                        {
                            String url = trackItem.uri;
                            if (activity.audioCacheService.hasEntry(url))
                            {
                                CacheItem ci = activity.audioCacheService.getItem(url);

                                boolean foundFileOnDisk = false;

                                if (ci.cached)
                                {
                                    foundFileOnDisk = (checkForMissingFiles &&
                                            activity.audioCacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getPath(url)).exists());

                                    if (foundFileOnDisk)
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setInCache(url, false);
                                }
                                else
                                {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    foundFileOnDisk = (checkForMissingFiles &&
                                            activity.audioCacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getPath(url)).exists());

                                    if (foundFileOnDisk)
                                    {
                                        // Downloaded and still on disk
                                        activity.audioCacheService.setInCache(url, true);
                                    }
                                    else
                                    {
                                        // Downloaded but now missing - clear its state
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean) result;

            // Cancelled scans, and ones that changed nothing, leave the list as it is.
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while the service plays our
     * playlist; broadcasts about any other playlist are dropped at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If we are not playing from Audio113412 playlist, return
            if (!isPlayingPlaylist()) return;

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of a PlaybackState constant, since valueOf
                // throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    // Preparing: new title, pause button, blink off and position reset before any
                    // position arrives.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Playing: full refresh from the service, which also starts the once-a-second
                    // updater.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused: play button and a blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;

                    // Stopped: seek bar and time reset, the bar found again if onStop cleared it;
                    // a real title is blanked while the placeholder is left in place.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // After any state change the list redraws so row states follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action))
            {
                // Seek positions move the bar and time label; a missing extra gives 0.
                if (seekBar != null)
                {
                    int seekPos = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");

                // An empty text shows the placeholder; a real text is blanked when the service is
                // stopped and a real title is already showing.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action))
            {
                // Errors replace the title with the message.
                String errorText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Receives the two SetRingtoneService results registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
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
     * Applies replies from the playlist manager. Loaded and expanded playlists replace ours, keep
     * the modes from preferences, are synced with the service and bound to the adapter; a failed
     * load triggers an expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalvitix.dev3.englishaudiobible.Audio113412.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before ours is replaced: true when the service has no playlist or holds
                // one that isSameAs ours.
                boolean isPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loaded = Audio113412_PlaylistManager.getCurrentPlaylist();

                if (loaded != null)
                {
                    // Replace ours with the loaded playlist, keeping the current shuffle and repeat modes
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, now with the current modes, is written back through the
                    // manager.
                    savePlaylist();

                    // When the service was on our playlist or had none, it now takes the
                    // replacement.
                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // A service paused on our playlist restarts the blink, as on connect.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio113412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so it is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio113412.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expanded = Audio113412_PlaylistManager.getCurrentPlaylist();

                if (expanded != null)
                {
                    // Replace ours with the expanded playlist, keeping the current shuffle and repeat modes
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Shuffle & repeat mode icons
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not an expanded playlist was available.
                stopRefreshAnimation();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio113412.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio113412.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect, stopping the spinner.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
}
