/*
 * Runs a playlist screen for audio tracks. It builds the playlist from resource arrays, or has
 * Audio26582_PlaylistManager load, expand and save it in the background and hand the result back
 * through a static current playlist and a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. The list
 * is shown through PlaylistAdapter, and play, pause, skip, seek, shuffle and repeat actions go to
 * a bound AudioService as start intents or direct calls. onStart binds the playback and cache
 * services and registers three local broadcast receivers, and onStop unbinds and unregisters them.
 * A PlaylistCacheSyncTask matches each track's cache entry against the files on disk and the
 * service's playback state, and context menu items set ringtones after permission prompts, start
 * downloads or show a track info dialog filled by background metadata tasks.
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
 * The activity itself implements the click, track-menu and context-menu callback interfaces, which
 * is why updateAdapter can pass this three times to the PlaylistAdapter constructor.
 */
public class Audio26582 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback
{
    /**
     * Static, so every instance of this screen shares one helper; isHelperEnabled asks it with the
     * key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Ids for the managed dialogs used with showDialog and removeDialog: preparing the progress
     * dialog starts a metadata fetch, and the info dialog shows what that fetch produced.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Primary color given to applyColors; it is stored only when that color is not -1, and it
     * paints the background of the control bar below the list.
     */
    private int controlsColor;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" so the title survives
     * recreation, and updatePlaybackUi compares it with the no_track string to decide whether the
     * title needs refreshing.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from cacheConnection's onServiceConnected until disconnect or onStop.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected LocalBroadcastManager broadcastManager;
    /**
     * The scan started by startPlaylistCacheTask; it is cancelled when a newer scan replaces it
     * and again in onStop.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO, filled in onPrepareDialog, and read in
     * onSaveInstanceState for the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's description; saved and restored through the bundle and
     * set back to 0 whenever showTrackInfo loads new content.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are kept in fields and saved in the bundle, so onPrepareDialog can
     * rebuild the dialog text after recreation without fetching again.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose metadata is being fetched. If it is still set when the state is saved, onCreate
     * sees a fetch in progress and loads the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task; cancelled by the progress dialog's cancel listener and in onDestroy,
     * and cleared by showTrackInfo and the asset error path.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URI that isNewHtmlUrl treats as already failed. It is declared volatile, so a write
     * made on another thread is seen by the UI thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable accepts the track type and file arrays; such a playlist is
     * loaded, expanded and saved through Audio26582_PlaylistManager in onCreate, onRestart and
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the service are ready; onServiceConnected
     * and updateAdapter clear it after their first attempt.
     */
    private boolean startPlaybackPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item. It is null before the menu is built or when the refresh item has
     * been removed, and show/hideRefreshIndicator leave it alone then.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner made before the menu existed;
     * onCreateOptionsMenu acts on it, and it is saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; the OK button and cancel clear it, and onCreate
     * uses it to load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It can be swapped for the service's instance in
     * onServiceConnected or for the manager's instance when a PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * broadcast arrives.
     */
    private Playlist playlist;
    private TrackInfoLoader cacheServiceHelper;
    /**
     * Views are looked up lazily and cached. onStop clears titleView and seekBar so they are found
     * again, and a null titleView also makes updatePlaybackUi refresh the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /** The 0-based index of the last track whose metadata has shown up in the UI. */
    int lastTrackIndex = -1;
    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) and track index kept while a
     * permission prompt is open; -1 means nothing is pending. The group also serves as the
     * permission request code.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;
    /**
     * Set from PodcastPreferences in every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the previous one.
     */
    private Toast statusToast = null;

    // Default colors until applyColorTheme runs.
    private int accentColor = 0xDFFFFFFF;
    /**
     * Shuffle and repeat icons use the inactive color when their mode is off and the accent color
     * when it is on.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Together these two flags guard bindService in onStart and unbindService in onStop.
     * bindingInProgress is set before each bind and cleared only in onStop.
     */
    public boolean serviceBound = false;
    public boolean bindingInProgress = false;
    /**
     * Feature switches for the context menu; the ringtone, notification and alarm items are added
     * only when their flag is true, and sharing is on by default.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Controls the share item in the track context menu; shareMenuEnabled below controls the one
     * in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blink runnable gives the current-time label on its next call; it flips after
     * every call.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as those from
     * showTrackInfo, run on that thread.
     */
    private final Handler handler = new Handler();

    /** The last rotation indexed from Surface.ROTATION_0. */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, -1 when absent. It is consumed once by
     * onServiceConnected or updateAdapter, whichever finds both the playlist and the service
     * first.
     */
    private int autoPlayTrack = -1;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs on the main thread once bindService succeeds, either in onStart or in playTrack
        // when the service was not yet bound.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // We've bound to a service running in the same process, so cast the returned IBinder
            // object to a ServiceBinder type.
            ServiceBinder b = (ServiceBinder) binder;
            // The reference obtained from the binder may still be null, so every use below checks
            // audioService first.
            audioService = (AudioService) b.serviceRef.get();

            // The service is now bound.
            serviceBound = true;

            // Refreshes the controls from the service's state before the playlists are aligned, so
            // the seek bar and title reflect whatever is already playing.
            updatePlaybackUi();

            // A service that is paused on this playlist starts the blinking of the current-time
            // label, as the Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkHelper != null)
                {
                    blinkHelper.start();
                }
            }

            // Makes the service and the activity share one playlist. When the service's non-empty
            // playlist describes this one, its instance is adopted so both sides see the same
            // current index and state; a different non-empty playlist is left in the service
            // untouched.
            if (playlist != null && audioService != null)
            {
                // Make sure the service and this activity are working with the same playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null &&
                    servicePlaylist.size() != 0)
                {
                    // In the isSameAs case the activity drops its own instance, so changes such as
                    // shuffling made later through setPlaylistMode apply to the service's copy.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Keep the service's playlist instance.
                        playlist = servicePlaylist;
                        // Every hand-off in this class resets startPosition to 0 and turns off
                        // auto resume together.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Make sure the adapter shows the same playlist as the service.
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service has no playlist yet, so hand it ours.
                    audioService.setPlaylist(playlist);
                    // An empty or missing service playlist is replaced by this activity's
                    // playlist.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // autoPlayTrack wins over startPlaybackPending. As in updateAdapter, this plays
                // only when the service is stopped or paused on another playlist. Both are
                // cleared so that a later reconnect does not play again.
                if (autoPlayTrack >= 0)
                {
                    // If we've asked to play track, then start it playing.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        // Plays only if the service is stopped, or paused on another playlist, so
                        // a reconnect never interrupts a track that is already playing.
                        playTrack(autoPlayTrack);
                    }
                    // Cleared even when nothing played, so returning to this screen later does not
                    // start the requested track again.
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending)
                {
                    // startPlaybackPending always starts at track 0.
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // Initialize the shuffle indicator icons.
            updateShuffleIndicator(getPlaylistMode());

            // Initialize the repeat indicator icons.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service, bound on every onStart and unbound on every onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // We've bound to a service running in the same process, so cast the returned IBinder
            // object to a ServiceBinder type.
            ServiceBinder b = (ServiceBinder) binder;
            // The cache service is used directly through this reference for downloads, progress
            // resets and the cache scan.
            audioCacheService = (AudioCacheService) b.serviceRef.get();

            // We are now connected to the service.
            cacheBound = true;

            // The shared cache file is selected first, then this screen's own cache file is passed
            // to loadForMerge, and only then is a scan started, so the scan sees both.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio26582_cache.dat");
            // This is where the first cache scan usually runs: updateAdapter may call
            // startPlaylistCacheTask before binding completes, and then it does nothing because
            // audioCacheService is still null.
            startPlaylistCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Cleared here; no other code in this class reads cacheServiceHelper.
            cacheServiceHelper = null;
        }
    };

    /**
     * The runnable hides and shows the current-time label on alternate calls. It is started when
     * playback pauses on this playlist and stopped by resetProgressBlink and onDestroy.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(
        new Runnable()
        {
            @Override
            public void run()
            {
                if (currentTimeView != null)
                {
                    // blinkVisible holds the state to apply now, and it flips after each call, so
                    // two calls make the label invisible and then visible again.
                    if (blinkVisible)
                    {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Updates the seek bar and time label, then reposts itself on the seek bar every 1000 ms while
     * the service reports playing. It stops after playback stops, or when onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position, so the label shows 0:00
                    // instead of a formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // The repost is tied to the seek bar, so the chain ends once isPlaying
                        // turns false.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected final boolean isHelperEnabled()
    {
        // The base activity asks this to decide whether the shared helper is active for this
        // screen.
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        // Class names for the base activity come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final boolean isRootActivity()
    {
        // This screen is not the root of the app's navigation.
        return false;
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio26582_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        // setContentLayout is called by the base class; audio_main holds the music_controls stub,
        // the recycler and the ad layout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final void applyColors(int primary, int accent)
    {
        // -1 means no primary color was supplied, and then the control bar keeps its current
        // background.
        if (primary != -1)
        {
            // Apply the background color to the controls below the playlist.
            controlsColor = primary;
            // Looked up by id each time, so this works only once onCreate has inflated the
            // controls.
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(controlsColor);
            }
        }

        // Apply the accent color to the controls and text labels below the playlist.
        applyColorTheme(accent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the toolbar with the activity title.
        setActivityTitle(R.string.Audio26582_activity_title);

        // Inflate the playback controls; hide the stub if nothing was inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub takes the music_controls layout, so the same screen can be given other
            // controls by changing only this call.
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id defined in its own layout instead of being
            // given a new one.
            stub.setInflatedId(View.NO_ID);
            // If inflation produces no view, the stub is hidden so it takes no room.
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Hook up the button listeners.
        if (playButton == null)
        {
            // The play and pause buttons are cached in fields because updatePlayPauseButtons
            // toggles their visibility often.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button;
        // Prev and next use a local variable since they need no later access; each button is
        // optional and skipped when missing.
        button = findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // onCreate always sets playlistView, and playTrack, updatePlaybackUi and the broadcast
        // receivers call getAdapter on it without a null check.
        playlistView = findViewById(R.id.recycler);
        // Provide a hint to the system that this RecyclerView will not change in size.
        playlistView.setHasFixedSize(true);
        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Set when a metadata fetch was in progress at save time; it forces a fresh playlist load
        // below.
        boolean needTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Keys here must match those written in onSaveInstanceState; missing booleans read
            // back as false.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle key is spelled "LastBad7Html" on both sides.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                needTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because onSaveInstanceState writes the scroll position only while the
            // info dialog is showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Shows the saved title at once, before the service reconnects and
                // updatePlaybackUi decides whether to replace it.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent; a valid index asks for that track to play once the
            // playlist and the service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Always false at creation, so only autoPlayTrack can trigger automatic playback from this
        // point.
        startPlaybackPending = false;

        // When the manager is idle, this call decides how to get the playlist; when it is busy,
        // the playlist arrives later through a PlaylistManagerReceiver broadcast.
        if (!Audio26582_PlaylistManager.isBusyLoadingOrExpanding(this))
        {
            // Check if we can expand this playlist dynamically.
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio26582_track_types,
                                                       R.array.Audio26582_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long oneDay = 24*60*60*1000;
                // With the info dialog open or a fetch pending, the age passed is 0 instead of one
                // day; the value goes to the manager as MAX_AGE_MILLISECS.
                long maxAge = (showingTrackInfo || needTrackInfo) ? 0 : oneDay;
                // No adapter is set here; it is created when the PLAYLIST_LOADED or
                // PLAYLIST_EXPANDED broadcast calls updateAdapter.
                loadPlaylist(maxAge);
            }
            else
            {
                // This playlist does not need to be expanded.
                Playlist.PlaylistExpander expanderBuilder =
                    new Playlist.PlaylistExpander(this);
                expanderBuilder.path = "Audio26582/playlist_254216_214224_26582";
                Playlist.PlaylistExpander arraysBuilder = expanderBuilder.addTracks(this,
                    R.array.Audio26582_track_files,
                    R.array.Audio26582_track_titles,
                    R.array.Audio26582_track_descriptions,
                    R.array.Audio26582_track_types);
                arraysBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences, so the list opens in the
                // mode the user last chose.
                arraysBuilder.shuffleMode = getPlaylistMode();
                arraysBuilder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id here, in expandPlaylist and in the play
                // intent built for downloads.
                arraysBuilder.id = getClass().getName();
                playlist = arraysBuilder.build();

                // Creates the adapter at once, since no broadcast will arrive for a playlist that
                // was not sent to the manager.
                updateAdapter();
            }
        }
        else
        {
            // With saved state, playlistExpandable and needRefreshAction were already restored
            // above; otherwise they are worked out again here.
            if (savedInstanceState == null)
            {
                // Without saved state, check again whether we can expand this playlist dynamically.
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio26582_track_types,
                                                           R.array.Audio26582_track_files);
                needRefreshAction = playlistExpandable;
            }

            // While the manager is expanding, the spinner is shown; the PLAYLIST_EXPANDED or
            // ERROR_EXPANDING broadcast hides it again.
            if (Audio26582_PlaylistManager.isExpanding(this))
            {
                showRefreshIndicator();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad into the content layout.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            // Stored in lastRotation; it is not read again anywhere in this class.
            lastRotation = display.getRotation();
        }

        // Apply the color theme taken from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Colors the control bar. Play, pause, prev, next and the three labels get the accent color,
     * while shuffle and repeat get the inactive color until updateShuffleIndicator and
     * updateRepeatIndicator tint whichever is on.
     */
    private void applyColorTheme(int accent)
    {
        // With -1 and no toolbar theme, accentColor keeps its previous value, which is 0xDFFFFFFF
        // on first use.
        if (accent == -1)
        {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        }
        else
        {
            accentColor = accent;
        }

        // Without a toolbar theme the inactive color equals the accent, so shuffle and repeat look
        // the same whether on or off.
        inactiveColor = accentColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            // Derived from the accent within the themed context, so it follows the same theme the
            // accent came from.
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId),
                                                        accentColor);
        }

        // Apply the accent color to the controls.
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            // SRC_IN replaces the icon's own color with the tint while keeping its shape.
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply the accent color to the labels below the player.
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(accentColor);
        }

        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null)
        {
            current.setTextColor(accentColor);
        }

        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Default the shuffle and repeat buttons to the inactive color.
        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null)
        {
            total.setTextColor(accentColor);
        }
    }

    private static String getEventName()
    {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Read on every start, so a change made in the preferences takes effect the next time the
        // screen comes to the front.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        Intent intent;
        // Prevents a second bind while a bind from playTrack or an earlier onStart has not been
        // undone by onStop.
        if (!serviceBound && !bindingInProgress)
        {
            bindingInProgress = true;
            intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this,
                                AudioService.class);
            // Player type 0 here matches the type put in the play intents built later in this
            // class.
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; playerConnection.onServiceConnected
            // then finishes the setup.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        // This bind is not guarded by a flag, because onStop always unbinds the cache connection,
        // keeping binds and unbinds in pairs.
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

        // Receivers are created only when null; onStop unregisters them and sets them to null, so
        // each start registers one fresh instance.
        if (audioReceiver == null)
        {
            // Each action listed here is handled in AudioServiceReceiver, which ignores everything
            // unless the service is playing this playlist.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // The two ringtone results are received but need no handling on this screen.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            // Every action sent by the manager is listed; PLAYLIST_SAVED is received but needs no
            // handling.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio26582.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26582.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26582.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls with whatever service reference the activity still holds;
        // onServiceConnected refreshes them again once the bind completes.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists depend on the manager's state when the screen comes back.
        if (playlistExpandable)
        {
            AdManager.refresh();
            // EXPANDED starts a new expansion and returns; SAVED reloads with a maximum age of one
            // day; any other status changes nothing here.
            PlaylistStatus status = Audio26582_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                // 86,400,000 ms, the same one-day age used in onCreate.
                long oneDay = 24*60*60*1000;
                loadPlaylist(oneDay);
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

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position and playback info whenever the screen leaves the front, so
        // updateAdapter can restore the scroll later.
        saveListState();
        // Resets the flag set by onRetainCustomNonConfigurationInstance.
        configRetained = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved before the services are unbound, unless the manager is already
        // saving or expanding, since that work produces its own saved copy.
        if (playlistExpandable)
        {
            if (!Audio26582_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // The scan reads this activity's playlist and services from a background thread, so it is
        // cancelled before they are unbound.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The player is unbound only if a bind was made or is still pending.
        if (serviceBound || bindingInProgress)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        // The cache connection is unbound unconditionally, pairing with the bind made in every
        // onStart.
        unbindService(cacheConnection);
        cacheBound = false;

        // Each receiver is unregistered and set to null so the next onStart registers a new one.
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these forces fresh lookups: progressUpdater stops reposting when seekBar is
        // null, and a null titleView makes updatePlaybackUi set the title again.
        titleView = null;
        seekBar = null;

        // Collapses the spinner so it is not left running after the screen is gone.
        hideRefreshIndicator();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any metadata fetch still running so it cannot post results to a destroyed
        // screen.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        // The service reference is dropped only here; onStop leaves it set after unbinding.
        audioService = null;
        if (blinkHelper != null)
        {
            // Stops the blink runnable so it no longer touches the current-time label.
            blinkHelper.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the activity is being recreated for a configuration change; the base class
        // result is returned unchanged.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The track whose info is being fetched is saved only while a fetch is pending, which is
        // what makes onCreate load with a maximum age of 0.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the info dialog is showing;
        // otherwise the key is absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // All six track info strings are saved so onPrepareDialog can refill the dialog after
        // recreation.
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        // Saved so a spinner requested before the menu existed still appears after recreation.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Expands the playlist dynamically.
     */
    private void expandPlaylist()
    {
        // Create an intent to start the PlaylistManager service which will do the work in background.
        Intent loadIntent =
            new Intent("com.dalvitix.dev3.englishaudiobible.Audio26582.PlaylistManager.action.EXPAND",
                         null, getApplicationContext(),
                         Audio26582_PlaylistManager.class);
        // Builds an empty playlist with the same path, modes and id as the non-expandable branch
        // of onCreate, publishes it to the manager, then starts the EXPAND action with the
        // resource array ids and the JSON file name. The result comes back as a PLAYLIST_EXPANDED
        // broadcast.
        Playlist.PlaylistExpander expanderBuilder =
            new Playlist.PlaylistExpander(this);
        expanderBuilder.path = "Audio26582/playlist_254216_214224_26582";
        expanderBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        expanderBuilder.shuffleMode = getPlaylistMode();
        expanderBuilder.repeatMode = getRepeatMode();
        expanderBuilder.id = getClass().getName();
        // The manager works on the playlist published through this static setter, which is the one
        // PlaylistManagerReceiver later reads back.
        Audio26582_PlaylistManager.setCurrentPlaylist(expanderBuilder.build());
        loadIntent.putExtra(
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio26582_track_files);
        loadIntent.putExtra(
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio26582_track_titles);
        loadIntent.putExtra(
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio26582_track_descriptions);
        loadIntent.putExtra(
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio26582_track_types);
        // The same file name is used by loadPlaylist, savePlaylist and the load intent built for
        // downloads, so all of them refer to one file.
        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                            "Audio26582_playlist.json");

        // Ask the manager to save the playlist once it has been expanded.
        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Started as a service, so the expansion goes on even if the screen stops meanwhile.
        startService(loadIntent);

        // Show the spinning refresh progress indicator in the action bar.
        showRefreshIndicator();
    }

    /**
     * Initializes the list adapter with the current playlist.
     */
    private void updateAdapter()
    {
        // Nothing to show before onCreate has found the recycler.
        if (playlistView == null)
        {
            return;
        }

        // Set the list adapter for the RecyclerView.
        if (playlistView.getAdapter() == null)
        {
            // The first call creates the adapter and later calls only swap its playlist, so the
            // RecyclerView keeps a single adapter.
            playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                                                        playlist, R.layout.audio_list_row_audio26582));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Starts a cache scan for the new playlist; it does nothing until the cache service is
        // bound.
        startPlaylistCacheTask();

        // Scroll to the tracks displayed before we were put in the background.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        // getPreferences uses a file private to this activity, separate from the getPrefs file
        // that holds the shuffle and repeat modes.
        if (settings != null)
        {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                // The saved listIndex from saveListState is scrolled to; 0 when nothing was saved.
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Needs both the playlist and the service; if the service is not yet connected,
        // onServiceConnected takes over the pending request.
        if (this.playlist != null && this.audioService != null)
        {
            // If a track was requested to play automatically...
            if (autoPlayTrack >= 0)
            {
                // Only play if the service is stopped, or paused on a different playlist.
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another playlist, so a
                // track already playing is never restarted.
                if (this.audioService.isStopped() ||
                    (this.audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                // Consumed even when the condition above fails, so the request never fires twice.
                autoPlayTrack = -1;
            }
            else if (startPlaybackPending)
            {
                // Only play if the service is stopped, or paused on a different playlist.
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                    (this.audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }

            // Cleared once both objects exist, whether or not anything played.
            startPlaybackPending = false;
        }
    }

    @Override
    public final void onTrackClicked(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getEventName();
        getString(R.string.Audio26582_activity_title);
        // Each play started from the UI is logged with the same three values.
        Analytics.trackEvent("Audio", "Play", "Audio26582");
    }

    /**
     * Marks the track as current in the activity's playlist, then, if the adapter has that item
     * and a service reference exists, hands the playlist to the service and starts it with the
     * play action and the track index. Without a service only the current index changes.
     */
    private void playTrack(int numItemPos)
    {
        // Mark the selected track as the current one.
        if (playlist != null)
        {
            // Set before anything else, so the list shows the selection even if playback cannot
            // start.
            playlist.setCurrentIndex(numItemPos);
        }

        AudioItem item = null;
        // The item comes from the adapter, which shows the same playlist, so an index the adapter
        // does not have skips playback.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(numItemPos);
        }
        if (item != null && audioService != null)
        {
            // Set the playlist the service will use.
            audioService.setPlaylist(playlist);
            // Each hand-off in this class resets startPosition and turns off auto resume, so the
            // track starts from the beginning.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Initiate the intent to start the playback service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", numItemPos);
            // startService is used as well as the bind, so the service is started and not just
            // bound.
            startService(intent);

            // Force the title to reload.
            titleView = null;

            // If not bound, the same play intent is used for binding and onServiceConnected
            // refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound)
            {
                bindingInProgress = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Named preferences file holding "REPEAT_MODE" and "PLAYLIST_MODE", shared by every activity
     * that uses this file name.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the playlist and the icon, stores its name in
     * preferences, and shows the message if it is non-empty. Callers pass null from the options
     * menu and a message from the repeat button.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Set the correct icon for the bottom control bar.
        updateRepeatIndicator(repeatMode);

        // Store the new preference.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so getRepeatMode right after this call reads the
                // new value.
                editor.commit();
            }
        }

        // Display a short message letting the user know what the new setting is.
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's, reshuffling when the
     * mode is SHUFFLE, then updates the icon, stores the mode and shows the message if any.
     * Switching to SEQUENTIAL only changes the mode field.
     */
    private void setPlaylistMode(Playlist.ShuffleMode orderMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = orderMode;

            if (orderMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Also set the order on the playlist the service is managing.
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = orderMode;
            if (orderMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service shares this playlist instance, it was just shuffled above and
                // hasSameOrder holds, so it is not shuffled twice. A separate copy in another
                // order, or a null activity playlist, gets its own shuffle.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Set the correct icon for the bottom control bar.
        updateShuffleIndicator(orderMode);

        // Store the new preference.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name; getPlaylistMode parses it back with valueOf.
                editor.putString("PLAYLIST_MODE", orderMode.name());
                editor.commit();
            }
        }

        // Display a short message letting the user know what the new setting is.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Returns the stored repeat mode, defaulting to OFF. As getString falls back to "OFF", repeat
     * is null only when getPrefs returns null; a stored name that is not a RepeatMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // The saved preference comes first; the playlist and service are fallbacks.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeat = null;
        if (prefs != null)
        {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeat == null)
        {
            if (playlist != null)
            {
                repeat = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeat = audioService.getRepeatMode();
            }
            else
            {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Returns the stored shuffle mode, defaulting to SEQUENTIAL. The fallbacks to the playlist and
     * the service run only when getPrefs returns null, and an unknown stored name makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        // The saved preference comes first; the playlist and service are fallbacks.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode order = null;
        if (prefs != null)
        {
            order = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (order == null)
        {
            if (playlist != null)
            {
                order = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                order = audioService.getShuffleMode();
            }
            else
            {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Writes the first fully visible row plus the playlist's playback state and current index into
     * this activity's private preferences; it does nothing without a layout manager.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, such as for an empty list, and
            // is stored as 0.
            if (itemIndex == RecyclerView.NO_POSITION)
            {
                itemIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", itemIndex);
                    if (playlist != null)
                    {
                        // Stored as the enum name and the current index, -1 when no track is
                        // selected.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so a following updateAdapter reads the new
                    // listIndex.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item always shows as an action with an icon; otherwise it is
        // removed from the menu.
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists. Its reference is stored so the
        // spinner can be shown later, and a request made before the menu existed is honored now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshIndicator();
            }
        }
        else
        {
            // Cleared together with the removal, so show/hideRefreshIndicator cannot touch a menu
            // item that is gone.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The result comes from the base class's own menu helper, which is given the same inflater
        // and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entry matching the current preferences each time the menu opens, so the
     * check marks follow changes made with the control bar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean enabled;
        MenuItem item;
        SubMenu subMenu;
        // Check the shuffle mode submenu.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // SEQUENTIAL checks "off", and any other shuffle mode checks "on".
                enabled = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? true : false;
                MenuItem subItem = subMenu.findItem(
                    enabled ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        // Check the repeat submenu.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeat = getRepeatMode();
                int id;
                // Every RepeatMode maps to one submenu id, and unknown values fall back to "off".
                switch (repeat)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // An unhandled item is passed to the base class at the end.
        boolean handled = false;

        switch (item.getItemId())
        {
            // Always answers with the no_current_track message, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;// Don't mark as handled so submenu closes.
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;// Don't mark as handled so submenu closes.
                break;

            // The three repeat items act only when a playlist exists; otherwise they fall through
            // to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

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

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first so updateAdapter can restore it after the
                // expanded playlist arrives.
                saveListState();

                expandPlaylist();

                getEventName();
                getString(R.string.Audio26582_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio26582");
                Analytics.trackEvent("Audio", "Refresh", null);

                handled = true;
                break;

            // The stop action goes to the service by start intent, and the item counts as handled
            // even without a service.
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Share text priority: the service's now-playing text, with the URI appended for a
            // remote item; otherwise the selected playlist item through buildShareText; otherwise
            // the label of lastTrackIndex.
            case R.id.share:
            {
                String postText = "";
                // Example: now-playing text "Psalm 23" and a remote current item give
                // listening_to("Psalm 23"), a space and the item's uri; a local item gives
                // listening_to("Psalm 23") alone.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        postText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // With no usable now-playing text the URI alone is shared, without the space
                    // in front.
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (postText.length() > 0)
                        {
                            postText += " ";
                        }
                        postText += currentItem.uri;
                    }
                }
                // If nothing is currently playing, share the currently selected playlist item.
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Used only when the service has no track; getCurrentIndex returns -1 when
                    // nothing is selected.
                    postText = buildShareText(playlist.getCurrentItem());
                }

                // If we've still come up empty-handed, then share the label of the last track.
                if (postText.length() == 0)
                {
                    // Reached when the earlier branches produced nothing, for example a service
                    // track with empty or no_track text that is not remote.
                    postText = getString(R.string.listening_to,
                                         TrackLabels.getLabel(this, lastTrackIndex));
                }

                // Start share intent.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // Sent as plain text, so the system chooser offers any app that accepts
                // ACTION_SEND.
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, postText);
                startActivity(shareIntent);

                handled = true;
                break;
            }
        }

        // true is returned only for items handled here.
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Null-safe check used throughout to decide whether service state and broadcasts belong to the
     * list on this screen.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The track index serves as the item id of every menu entry, and the group id selects the
     * action in onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * Invalid indexes produce an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemId)
    {
        if (playlist != null && playlist.isValidIndex(itemId))
        {
            AudioItem item = playlist.getItem(itemId);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the item exists; a null item gets the generic
                // header instead.
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Setting a ringtone needs telephony hardware as well as the feature flag.
            if (ringtoneEnabled && hasPhoneHardware())
            {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }

            // Notification and alarm sounds depend only on their flags.
            if (notificationEnabled)
            {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            // The last argument tells whether this row is the track the service is playing from
            // this playlist, so the cache items can fit that state.
            PlaylistAdapter.addCacheMenuItems(menu, itemId, item, audioCacheService, audioService, isPlayingThisPlaylist() && playlist.isCurrentIndex(itemId));

            // Share is added last, after the cache items, so it sits at the end of the menu.
            if (shareEnabled)
            {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index set when the menu was built; -1 marks an item that does not
     * belong to a track and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            // Not a track list item, so pass the context item through as usual and return.
            return super.onContextItemSelected(item);
        }

        // Every recognized group returns true, even when its action did nothing; unknown groups go
        // to the base class.
        switch (item.getGroupId())
        {
            // Sound settings: without write-settings permission the settings screen is offered
            // first, and onActivityResult then moves on to the storage check. With it, the storage
            // check runs now and ends in setAsSound.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureWriteStoragePermission(1, trackIndex);
                    }
                    else
                    {
                        ensureWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureWriteStoragePermission(2, trackIndex);
                    }
                    else
                    {
                        ensureWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureWriteStoragePermission(3, trackIndex);
                    }
                    else
                    {
                        ensureWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // Shares one track's text; the label fallback applies when buildShareText returns an
            // empty string.
            case 4:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String text = buildShareText(audioItem);
                            // An empty text is replaced with the listening_to text for the last
                            // shown track's label.
                            String postText = text.length() == 0
                                ? getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex))
                                : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, postText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Stores the track and opens the progress dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            // Download and play: builds a play intent for AudioService that carries the track
            // index, playlist id, manager prefix, title and a pending load intent, then asks the
            // cache to download the file and run that intent afterwards. Live streams and tracks
            // that cannot be downloaded are skipped.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Live streams can't be downloaded.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // The play intent gets its own request code, taken before the one used for
                        // the load intent.
                        final int REQUEST_CODE = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String fileTitle = audioItem.title;

                        // Create an intent to start the audio player with this playlist.
                        Intent playTrackIntent = new Intent(
                            "com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this,
                            AudioService.class);
                        playTrackIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
                        playTrackIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playTrackIntent.putExtra(
                                "com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        // The manager prefix and the load intent let the service reload this
                        // playlist from its JSON file if it no longer holds it.
                        playTrackIntent.putExtra(
                            "com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio26582_PlaylistManager.getActionPrefix());

                        // Include the file title if we have one.
                        if (fileTitle != null && !fileTitle.isEmpty())
                        {
                            playTrackIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE",
                                                     fileTitle);
                        }

                        // Include an intent that lets the player reload the playlist if needed.
                        Intent loadIntent =
                            Audio26582_PlaylistManager
                                .createLoadIntent(this, "Audio26582_playlist.json");
                        playTrackIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                                 PendingIntent.getService(this, RequestCodes.next(),
                                                                          loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        // Every PendingIntent here gets its own request code from
                        // RequestCodes.next(). Without FLAG_UPDATE_CURRENT, getService returns any
                        // existing PendingIntent whose Intent compares equal, and extras are not
                        // part of that comparison. The old extras are kept, so a reused code would
                        // play an earlier request's TRACK_INDEX and TITLE.
                        PendingIntent pendingPlayTrackIntent =
                            PendingIntent.getService(this, REQUEST_CODE,
                                                     playTrackIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingPlayTrackIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent carrying the autoplay flag and the
                            // pending intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri,
                                                                  false, true,
                                                                  pendingPlayTrackIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent(
                                    "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra(
                                    "com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                    "com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT",
                                    pendingPlayTrackIntent);
                                startService(downloadIntent);
                            }
                            // Logged as a play, just as a tap on the track would be.
                            getEventName();
                            getString(R.string.Audio26582_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio26582");
                        }
                        else
                        {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same checks as the group above, with autoplay off and no pending
            // intent.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Live streams can't be downloaded.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent(
                                "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; otherwise nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups start the track the same way a tap on the row does.
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getString(R.string.Audio26582_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio26582");
                break;
            // Pause and stop act only on the service's current track from this playlist, so an
            // item on another row or playlist cannot interrupt playback.
            case 16:
                if (audioService != null && playlist != null &&
                    (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                    (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Reset to the start: the current track seeks to 0 and its cached progress is cleared;
            // any other track only has its cached progress cleared, which needs the cache service.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Rewind playback to the start.
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }

                    // The list is redrawn only after an actual change, so progress shown in the
                    // rows updates.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or by a DELETE intent to the
            // cache service when unbound.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent(
                                "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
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
     * Remembers the request, then either runs it at once when storage permission is granted or
     * asks for permission with the group id as request code. onRequestPermissionsResult maps
     * request codes 1 to 3 back to the ringtone, notification and alarm types.
     */
    private void ensureWriteStoragePermission(int groupId, int itemId)
    {
        // Keep track of the parameters so we can retry after the user acts on a permission request.
        pendingGroupId = groupId;
        // Both values stay set while a prompt is open and are cleared after it closes or after the
        // action runs.
        pendingItemId = itemId;

        // Check for permissions allowing us to write the file.
        int permissionCheck = ContextCompat.checkSelfPermission(
            this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // Android reports whether to explain first, normally after the user has already
            // refused once.
            boolean showRationale =
                ActivityCompat
                    .shouldShowRequestPermissionRationale(
                        this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale)
            {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case Dialog.BUTTON_POSITIVE:
                                    // The request code is pendingGroupId, which still equals
                                    // groupId unless another request replaced it while the dialog
                                    // was open.
                                    ActivityCompat
                                        .requestPermissions(
                                            Audio26582.this,
                                            new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingGroupId);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    // Cancel and any other button drop the pending request.
                                    pendingGroupId = -1;
                                    pendingItemId = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingGroupId = -1;
                            pendingItemId = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat
                    .requestPermissions(
                        this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        groupId
                    );
            }
        }
        else
        {
            // We do have permission to write the file.
            switch (groupId)
            {
                // Set the selected track as the default ringtone for the phone.
                case 1:
                    // Example: group 1 sets a ringtone, 2 a notification sound and 3 an alarm
                    // sound.
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                // Set the selected track as the default notification sound
                // for the phone.
                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                // Set the selected track as the default alarm sound
                // for the phone.
                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after the immediate action, as onRequestPermissionsResult does after a
            // prompt.
            pendingGroupId = -1;
            pendingItemId = -1;
        }
    }

    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(prompt)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // Uses the stored pendingItemId as the track, since permission results carry no track
        // index. A plain field, it is not saved in the bundle, and setAsSound checks it with
        // isValidIndex.
        switch (requestCode)
        {
            // Set the selected track as the default ringtone for the phone.
            case 1:
                // An empty result array, which Android sends when the request is interrupted,
                // counts as refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            // Set the selected track as the default notification sound
            // for the phone.
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            // Set the selected track as the default alarm sound
            // for the phone.
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other request codes belong to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including codes this class did not issue.
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    /**
     * Shows an explanation dialog; OK opens the system write-settings screen for this package with
     * request code 50, and onActivityResult retries once the user returns.
     */
    private void ensureWriteSettingsPermission(final int groupId, final int itemId)
    {
        // Keep track of the parameters so we can retry after the user acts on a permission request.
        pendingGroupId = groupId;
        pendingItemId = itemId;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case Dialog.BUTTON_POSITIVE:
                            Intent permissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The data URI names this app's package, so the settings screen opens
                            // on its own entry.
                            permissionsIntent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                            startActivityForResult(permissionsIntent, 50);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingGroupId = -1;
                            pendingItemId = -1;
                            break;
                    }
                }
            },
                             new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingGroupId = -1;
                    pendingItemId = -1;
                }
            }
        );
    }

    /**
     * Before API 23 write-settings access is granted at install time, so older devices always
     * pass.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Posts the result to the main-thread handler, so it can be called from a background task's
     * thread. It fills the dialog fields from the item and optional stream metadata, then replaces
     * the progress dialog with the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata info)
    {
        // Cleared first so the progress dialog's cancel listener no longer finds a task to cancel.
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // removeDialog discards the progress dialog, so the next request builds a
                        // new one.
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        // Compared by reference: only the exact instance returned by
                        // ShoutcastMetadata.empty() counts as having no metadata.
                        if (info != null && info != ShoutcastMetadata.empty())
                        {
                            String lineSeparator = System.getProperty("line.separator");
                            // Example: item title "Station" and song "Hymn" give "Station", two
                            // line separators, then "Hymn"; an empty song title leaves just
                            // "Station".
                            if (info.getSongTitle().length() > 0)
                            {
                                trackTitle = item.title + lineSeparator + lineSeparator +
                                             info.getSongTitle();
                            }
                            else
                            {
                                trackTitle = item.title;
                            }
                            // Status reads online for any non-zero status, then current, unique,
                            // peak and maximum listeners and the bitrate, each on its own line.
                            trackShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                          info.currentListeners, info.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                          info.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                          info.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate,
                                          info.bitrate);
                        }
                        else
                        {
                            trackTitle = item.title;
                            trackShoutcast = "";
                        }
                        // Artist, album and year are always blank here, so onPrepareDialog hides
                        // those sections.
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                        trackDescription = item.description;
                        // New content always opens at the top.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);

                        // Logs whether the URI differs from the one recorded as failed.
                        if (isNewHtmlUrl(item.uri))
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
     * Returns true only for a non-null URI that differs from lastBadHtml. Example: with
     * lastBadHtml null every non-null URI counts as new, and a null URI is never new.
     */
    private boolean isNewHtmlUrl(String htmlUrl)
    {
        boolean isNew = (htmlUrl != null && !htmlUrl.equals(lastBadHtml));
        return isNew;
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog runs before every show
     * to refresh them.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling stops the fetch only if it is still running; by then showTrackInfo
                // has already cleared infoTask.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = dlg;
                break;

            case DIALOG_TRACK_INFO:
                // Inflated without a parent and kept in a field so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both closing paths clear the flag, so saved state and onCreate
                                // no longer treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The info dialog is refilled from the fields on every show, and preparing the progress dialog
     * is what starts a metadata fetch.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Fills the dialog only while the flag says it is showing and the view exists.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty or null title shows the track_has_no_title text instead.
                        if (trackTitle != null && trackTitle.length() > 0)
                        {
                            titleText.setText(trackTitle);
                        }
                        else
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each of these fields may or may not be populated, so show only those that are.
                    View header;
                    View line;
                    TextView label;

                    // Each section has a heading, a divider line and a text view; all three are
                    // shown when the field is non-empty and removed from the layout otherwise.
                    header = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    label = trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (label != null)
                        {
                            label.setText(trackArtist);
                            label.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }
                    }

                    // Album uses the same show-or-hide rule.
                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    label = trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (label != null)
                        {
                            label.setText(trackAlbum);
                            label.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }
                    }

                    // Year uses the same show-or-hide rule.
                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    label = trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (label != null)
                        {
                            label.setText(trackYear);
                            label.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }
                    }

                    // The stream details built in showTrackInfo use the same rule; the field is
                    // empty for files and for streams without metadata.
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    label = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (label != null)
                        {
                            label.setText(trackShoutcast);
                            label.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }
                    }

                    // The description section is the only one that also restores the scroll
                    // position.
                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    label = trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (label != null)
                        {
                            label.setText(trackDescription);
                            label.setVisibility(View.VISIBLE);
                            // Posted so the scroll happens after layout, when the description's
                            // height is known and the saved offset can be reached.
                            final ScrollView scrollview = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null)
                            {
                                // Restore the previous scroll position.
                                scrollview.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                // pendingItem was set by the context menu, or restored from the bundle, before
                // showDialog ran.
                AudioItem item = pendingItem;
                if (item != null)
                {
                    // Live streams get stream metadata; files get track metadata from an asset
                    // descriptor or from the remote URI.
                    if (item.type.isLiveStream())
                    {
                        // Fetch the stream metadata unless this URL already failed before.
                        if (isNewHtmlUrl(item.uri))
                        {
                            // Kept in pendingItem so onSaveInstanceState can save the request
                            // while it runs.
                            pendingItem = item;
                            TrackInfoLoader.ResultListener listener = new Audio26582TrackDownloadListener(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            infoTask = fetchTask;
                            // Runs in the background and reports through the listener, which leads
                            // to showTrackInfo.
                            fetchTask.execute(item.uri);
                        }
                        else
                        {
                            // A URI recorded as failed skips the fetch and shows the dialog
                            // without stream details.
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        // The same callback serves both the asset task and the remote task.
                        MetadataCallback cb = new Audio26582TrackInfoCallback(this, item);
                        if (item.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(cb);
                            infoTask = assetInfoTask;
                            try
                            {
                                String file = item.uri;
                                // A non-empty folder prefixes the
                                // asset path: folder "audio" with url "a.mp3" opens "audio/a.mp3".
                                String path = playlist != null ? playlist.folder : null;
                                if (path != null && !"".equals(path))
                                {
                                    file = path + "/" + file;
                                }
                                // openFd throws IOException for an absent asset, and also for an
                                // asset stored compressed. The catch clears the request and posts
                                // Audio26582TrackInfoErrorTask.
                                AssetFileDescriptor assetFd = getAssets().openFd(file);
                                // The task reads the asset through the opened descriptor.
                                assetInfoTask.execute(assetFd);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                // Clears the request so the saved state does not start another
                                // fetch after recreation.
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio26582TrackInfoErrorTask(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Non-asset tracks are read from their URI in the background.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(cb);
                            infoTask = remoteInfoTask;
                            remoteInfoTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // A null pendingItem posts Audio26582TrackInfoFailedTask and logs the event, and no fetch
                    // starts.
                    if (handler != null)
                    {
                        handler.post(new Audio26582TrackInfoFailedTask(this));
                    }
                    // Logged so failures with a missing item can be counted.
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used when the write-settings screen was opened in
        // ensureWriteSettingsPermission.
        if (requestCode == 50)
        {
            boolean hasPermission = canWriteSettings();
            if (hasPermission)
            {
                // Retries the saved request at the storage-permission step, which then calls
                // setAsSound or asks for storage access.
                if (pendingGroupId != -1 && pendingItemId != -1)
                {
                    // Retry the given request since the user just granted permission.
                    ensureWriteStoragePermission(pendingGroupId, pendingItemId);
                }
            }
            else
            {
                // Refusal drops the pending request.
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        }
        // The base class still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneHardware()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A null TelephonyManager counts as phone hardware; only PHONE_TYPE_NONE returns false.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones only, that the device has phone hardware. Each
     * failure shows its own toast, and success hands the work to SetRingtoneService.
     */
    private void setAsSound(int itemId, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                // isValidIndex guards against the -1 left in pendingItemId after a reset.
                item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // work on any device.
                        if (hasPhoneHardware() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM",
                                                    item);
                            // The folder goes with the item because asset paths are relative to
                            // it, as in onPrepareDialog.
                            ringtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER",
                                                    playlist.folder);
                            ringtoneIntent.putExtra(
                                "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                            // The service's result comes back as a RINGTONE_SET or ERROR broadcast
                            // to SetRingtoneReceiver.
                            startService(ringtoneIntent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // getTypeName puts the sound kind into the message, such as "ringtone".
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            // Only the three RingtoneManager types come from this class; any other value throws.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Builds the share line for one track and always wraps it in the listening_to string, even
     * when empty. Example: title "Psalm 1", album "A", artist "B" and no year give "Psalm 1 (A,
     * B)"; a remote track then gets a space and its uri appended.
     */
    private String buildShareText(AudioItem item)
    {
        String shareText = "";
        if (item != null)
        {
            String itemTitle = item.title;
            // A title is required for the detailed form; without one only a non-empty uri is used.
            if (itemTitle != null && itemTitle.length() > 0)
            {
                // Compile a string containing the album, artist, and year for the track if any
                // are available.
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                // The bracket lists album, artist and year in that order, leaving out empty ones;
                // artist "B" with year "Y" and no album gives "T (B, Y)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    shareText = itemTitle + " (";
                    if (hasAlbum)
                    {
                        shareText += trackAlbum;
                        if (hasArtist)
                        {
                            shareText += ", " + trackArtist;
                        }
                        if (hasYear)
                        {
                            shareText += ", " + trackYear;
                        }
                    }
                    else if (hasArtist)
                    {
                        shareText += trackArtist;
                        if (hasYear)
                        {
                            shareText += ", " + trackYear;
                        }
                    }
                    else if (hasYear)
                    {
                        shareText += trackYear;
                    }
                    shareText += ")";
                }
                else
                {
                    // A title with no details is shared as it is.
                    shareText = itemTitle;
                }

                // Append the URL if the selected track has one.
                if (item.isRemote())
                {
                    if (shareText.length() > 0)
                    {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            }
            else
            {
                // Untitled items share just their uri, without checking whether it is remote.
                String itemUrl = item.uri;
                if (itemUrl != null && itemUrl.length() > 0)
                {
                    // We don't have a title for this content, so just share the URL to it.
                    shareText = item.uri;
                }
            }
        }
        // A null item, or one with neither title nor uri, still returns listening_to applied to an
        // empty string.
        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches by view id; each branch is a no-op without the service or playlist it needs.
        if (v != null)
        {
            int viewId = v.getId();
            Intent intent;

            // If the play button was pressed, start playback of the current track.
            if (viewId == R.id.play)
            {
                // Plays the playlist's current track, or 0 when there is no playlist. This path
                // neither binds nor changes auto resume, unlike playTrack.
                if (audioService != null)
                {
                    // Set the playlist the service will now use.
                    audioService.setPlaylist(playlist);
                    // Restarts from the beginning of the track rather than from a stored position.
                    audioService.startPosition = 0;

                    // Initiate the intent to start the playback service.
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
                                    (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio26582_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio26582");
                }
            }
            // If the pause button was pressed, ask the service to pause.
            else if (viewId == R.id.pause)
            {
                // Pause goes to the service, which answers with a Paused broadcast that starts the
                // blink.
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            // If the stop button was pressed, stop the player.
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            // If the previous button was pressed, skip to the previous track in the playlist.
            else if (viewId == R.id.prev)
            {
                // While the service plays this playlist, skipping is done by the service;
                // otherwise only the selection moves, locally, and the list is redrawn.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(),
                                            null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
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
            // If the next button was pressed, skip to the next track.
            else if (viewId == R.id.next)
            {
                // Same routing as prev; MANUAL tells the playlist the move came from the user.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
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
            // If the shuffle mode button was pressed then toggle the shuffle mode.
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between sequential and shuffle and shows the new state in a toast.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                    getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                    getString(R.string.audio_shuffle_is_off));
                }
            }
            // If the repeat mode button was pressed then cycle through each of the three modes:
            // repeat this track, repeat all tracks, and then don't repeat anything.
            else if (viewId == R.id.indicator_repeat)
            {
                // ALL_TRACKS falls into the empty default case after switching to OFF, so no other
                // mode is set.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                              getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                              getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                              getString(R.string.repeat_is_off));
                    default:
                    break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * so onCreateOptionsMenu shows it once the item is there.
     */
    private void showRefreshIndicator()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // Cleared once shown, so a later menu rebuild does not show it again.
            startProgressWhenReady = false;
            return;
        }
        // The menu isn't ready yet, so start the indicator once it is.
        startProgressWhenReady = true;
    }

    /**
     * Collapses the action view if present and always clears a deferred request, so a spinner
     * asked for before the menu existed never appears.
     */
    private void hideRefreshIndicator()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the controls. When the service plays this playlist, it enables seeking and fills
     * duration, position and title; otherwise it resets them to 0:00 and the no_track text and
     * redraws the list.
     */
    private void updatePlaybackUi()
    {
        // Looked up on every call, because onStop sets seekBar to null.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                // Without a track, only the progress is reset, while seeking stays enabled.
                if (audioService.hasTrack())
                {
                    // The bar's maximum is the service's duration, and positions are given in the
                    // same units, so setProgress covers the whole track.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it is missing or shows no_track, so an error
                    // message or newer text already set is kept.
                    if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 means unknown and shows 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second updater only while playing; paused playback
                        // keeps a still bar.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // Each call replaces the previous listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // fromUser is false for setProgress calls from the updater and the
                        // broadcasts, so only drags seek. Seeking also requires the service to
                        // still be on this playlist, while the label follows the drag either way.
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
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                // Returns here so the reset branch below runs only when this playlist is not
                // playing.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Nothing from this playlist is playing, so reset the controls.
            seekBar.setEnabled(false);
            // The bar is disabled, so it cannot seek a track that belongs to another playlist.
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            // Stops any pause blink and leaves the time label visible.
            resetProgressBlink();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file, passing the maximum age. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAgeMs)
    {
        Intent listIntent =
            new Intent("com.dalvitix.dev3.englishaudiobible.Audio26582.PlaylistManager.action.LOAD",
                         null, this, Audio26582_PlaylistManager.class);
        listIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                            "Audio26582_playlist.json");
        // Passed as a long in milliseconds, for example 86,400,000 for one day or 0 from onCreate.
        listIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(listIntent);
    }

    /**
     * Publishes the current playlist to the manager and starts the SAVE action with the same file
     * name used by loading and expanding.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26582.PlaylistManager.action.SAVE",
                                         null, this, Audio26582_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                            "Audio26582_playlist.json");

        // Hand the playlist to the manager, which saves it in the background.
        Audio26582_PlaylistManager.setCurrentPlaylist(playlist);
        // Completion is reported as PLAYLIST_SAVED, and failure as an ERROR broadcast with status
        // ERROR_SAVING.
        startService(saveIntent);
    }

    /**
     * Hands the given playlist to the service, carrying over the current track and state from the
     * service's own copy when both describe the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new playlist there is nothing to hand over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            // When the service has no playlist, the new one is handed over directly, without
            // copying the state.
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // Callers assign the new playlist to the playlist field first, so this compares
                // the service's copy with the new playlist. A match skips copying the index.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        // A different playlist in the service is left in place: the method returns
                        // before setPlaylist.
                        return;
                    }

                    // Use the service's current track, or failing that, look up the playing item.
                    int position = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points to the item actually
                    // playing; otherwise the playing item is searched in the new playlist, first
                    // as an item and then by uri. Example: service index 5 but the playing item
                    // sits at 7 in the new list, so 7 is used.
                    if (position == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem()))
                    {
                        AudioItem currItem = audioService.getCurrentItem();
                        if (currItem != null)
                        {
                            position = newPlaylist.indexOf(currItem);
                            if (position == -1)
                            {
                                position = newPlaylist.indexOfUri(currItem.uri);
                            }
                        }
                        else
                        {
                            // No playing item means no index to copy.
                            position = -1;
                        }
                    }
                    // An index of -1, or one beyond the new list, leaves the new playlist's
                    // current index as it is.
                    if (newPlaylist.isValidIndex(position))
                    {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Copies the service's playback state whenever the service had a playlist,
                // including the matching case.
                newPlaylist.playbackState = audioService.getState();
            }

            // Set the new playlist as the playlist the service will use.
            audioService.setPlaylist(newPlaylist);
            // The track starts from the beginning whenever it is played from this hand-over.
            audioService.startPosition = 0;
        }
    }

    /**
     * Resolves the key to a file path through the cache service and checks that the file exists on
     * disk.
     */
    private boolean cachedFileExists(String key)
    {
        // This returns false when the cache service is unbound or the key is null or empty.
        return audioCacheService != null && key != null && key.length() > 0 &&
               new File(audioCacheService.getPath(key)).exists();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Shows pause only when playback is both running and on this playlist; in all other cases
        // play is shown, and exactly one of the two is visible.
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playingThisPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playingThisPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode order)
    {
        // Set the correct icon for the bottom control bar.
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            // SHUFFLE only changes the tint and keeps whichever drawable is set; the other modes
            // reset the drawable and use the inactive color.
            switch (order)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeat)
    {
        // Set the correct icon for the bottom control bar.
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (repeat)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // ONE_TRACK uses its own icon; ALL_TRACKS uses the normal icon in the accent
                // color, and OFF uses it in the inactive color.
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // The toast is created once with empty text and given new text on each call.
            if (statusToast == null)
            {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null)
            {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * Looks the label up once and then reuses it.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * The cached label is also the view the blink runnable toggles.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when the view cannot be found, so the text is still saved in
        // the bundle.
        statusText = text;
        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private void resetProgressBlink()
    {
        // Needs the label to have been found already; otherwise a running blink is not stopped.
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Registered in onStart for the ringtone service's two results.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Determine type of intent; neither result needs handling here.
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
     * Receives the manager's results. Loaded and expanded playlists replace the current one and
     * are synced with the service, a failed load starts an expansion, and an expansion error hides
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Determine type of intent...
            String action = intent.getAction();

            // playingThisPlaylist is worked out before the playlist field is replaced, using the
            // old instance, and it is also true when the service has no playlist.
            if ("com.dalvitix.dev3.englishaudiobible.Audio26582.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Check whether the service is using this playlist (or none at all).
                boolean playingThisPlaylist = (audioService != null &&
                                               (audioService.getPlaylist() == null ||
                                                audioService.getPlaylist().isSameAs(playlist)));

                // Pick up the current repeat and shuffle modes from the preferences.
                Playlist.RepeatMode repeat = getRepeatMode();
                // Modes come from preferences, so a choice made while loading is not overwritten
                // by the stored file.
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                // The manager shares the result through its static current playlist; null leaves
                // everything unchanged.
                Playlist currPlaylist = Audio26582_PlaylistManager.getCurrentPlaylist();
                if (currPlaylist != null)
                {
                    playlist = currPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Syncing with the service comes before updateAdapter, so the list shows the
                    // index copied from the service.
                    syncServicePlaylist(playlist);

                    // Initialize the list adapter with the current playlist.
                    updateAdapter();

                    // Set the correct icons for the bottom control bar.
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, now with the current modes and index, is written back
                    // through the manager.
                    savePlaylist();

                    // If the service was using this playlist, give it the updated instance.
                    if (playingThisPlaylist)
                    {
                        // Hands over the new instance even after the sync above, so the service
                        // uses it when it was playing this playlist or none.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // As in onServiceConnected, a service paused on this playlist restarts the
                    // blink.
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio26582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so expand it.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio26582.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Check whether the service is using this playlist (or none at all).
                boolean playingThisPlaylist = (audioService != null &&
                                               (audioService.getPlaylist() == null ||
                                                audioService.getPlaylist().isSameAs(playlist)));

                // Pick up the current repeat and shuffle modes from the preferences.
                Playlist.RepeatMode repeat = getRepeatMode();
                // Same steps as the loaded case, without saving or the blink; the manager saves on
                // its own because SAVE_AFTER_EXPANDING was set.
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist currPlaylist = Audio26582_PlaylistManager.getCurrentPlaylist();
                if (currPlaylist != null)
                {
                    playlist = currPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    // Initialize the list adapter with the current playlist.
                    updateAdapter();

                    // Set the correct icons for the bottom control bar.
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If the service was using this playlist, give it the updated instance.
                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Hides the spinner even when the manager had no playlist to give.
                hideRefreshIndicator();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio26582.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio26582.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra holds a PlaylistStatus name; a name that is not a constant
                // makes valueOf throw.
                String error = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (error != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status)
                    {
                        // Failed to save...
                        case ERROR_SAVING:
                            break;

                        // Failed to load saved playlist file...
                        case ERROR_LOADING:
                            break;

                        // Failed to expand...
                        case ERROR_EXPANDING:
                            // Only an expansion failure needs the spinner hidden; save and load
                            // failures change nothing here.
                            hideRefreshIndicator();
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

    /**
     * Mirrors the service's broadcasts in the controls; every broadcast is ignored unless the
     * service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Determine type of intent...
            String action = intent.getAction();

            // Ignore broadcasts unless the service is playing this playlist.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action))
            {
                // The state is sent as a PlaybackState name; a missing or unknown name makes
                // valueOf throw.
                String state = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // While preparing, the title is updated, pause is shown and the position is
                    // reset to 0.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Show the pause button.
                        updatePlayPauseButtons(true);

                        // Ends any blink left from an earlier pause.
                        resetProgressBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // seekBar may have been cleared by onStop, so it is looked up again here.
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        // Show play button again.
                        updatePlayPauseButtons(false);

                        resetProgressBlink();

                        // A stopped track blanks the title unless it already shows no_track.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes the whole UI, which also restarts the once-a-second
                    // updater.
                    case Playing:
                        updatePlaybackUi();

                        // Show the pause button.
                        updatePlayPauseButtons(true);

                        resetProgressBlink();
                        break;

                    // Paused shows play and blinks the time label until playback resumes or stops.
                    case Paused:
                        // Show the play button and start blinking the current time.
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row's playing or paused state
                // stays current.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            // Broadcast when the play position changes.
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Defaults to 0 when the extra is missing, which moves the bar to the start.
                    int seek = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek);
                    setCurrentTime(TimeFormatter.format(seek));
                }
            }
            // Changes every time the now-playing text changes.
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Fresh text that arrives while the service is stopped
                // and a real title is showing blanks the title instead, as the Stopped case does.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null &&
                         audioService.getState() == AudioService.PlaybackState.Stopped &&
                         (statusText != null &&
                          !statusText.equals(getString(R.string.no_track))))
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
                // A service error message replaces the title; a broadcast without a message
                // changes nothing.
                String errorMsg = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask()
    {
        // Does nothing until the cache service is bound; cacheConnection calls this again once it
        // connects.
        if (audioCacheService != null)
        {
            // The old scan is cancelled so only the newest one can redraw the list.
            if (cacheSyncTask != null)
            {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new PlaylistCacheSyncTask();
            // owner must be set before execute, since doInBackground reads every field through it.
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Runs on a background thread and reads the owner's playlist, services and settings directly.
     * It returns true when any cache entry was changed, so onPostExecute can redraw the list.
     */
    final class PlaylistCacheSyncTask extends AsyncTask
    {
        Audio26582 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean hasChanges = false;
            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if (owner.playlist != null && owner.audioCacheService != null)
            {
                // Read once per scan, so all items are checked under the same settings.
                boolean enableCache = CacheSettings.isCacheEnabled();
                boolean cacheQueued = CacheSettings.isAutoDownloadEnabled();

                // With a service, cache states are also matched to what is playing; without one,
                // only the files on disk are checked.
                if (owner.audioService != null)
                {
                    boolean playingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // AudioItem.empty() stands for the current item when the service plays another
                    // playlist, so no track in this list counts as current.
                    AudioItem currItem = playingThisPlaylist ?
                        owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    // Checks isCancelled on every step, so a cancelled scan stops early.
                    for (int index = 0; index < size && !isCancelled(); index++)
                    {
                        AudioItem audioItem = owner.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String audioUrl = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currItem);

                            // Synchronize cached files with playlist data.
                            if (owner.audioCacheService.hasEntry(audioUrl))
                            {
                                // getItem is called only after hasEntry, so every item reached
                                // here has an entry.
                                CacheItem cacheItem =
                                    owner.audioCacheService.getItem(audioUrl);

                                // An item flagged as cached loses the flag when caching is off or
                                // its file is gone.
                                if (cacheItem.cached)
                                {
                                    // Drop the offline flag if the cached file is gone.
                                    if (!(enableCache && owner.cachedFileExists(audioUrl)))
                                    {
                                        owner.audioCacheService.setInCache(audioUrl, false);
                                        hasChanges = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED item without the flag regains it if the file
                                    // exists; otherwise it is set back to NONE. Both count as a
                                    // change.
                                    if (enableCache && owner.cachedFileExists(audioUrl))
                                    {
                                        // Re-mark it as available offline.
                                        owner.audioCacheService.setInCache(audioUrl, true);
                                    }
                                    else
                                    {
                                        // The downloaded file no longer exists.
                                        owner.audioCacheService.setState(audioUrl, CacheItem.CacheState.NONE);
                                    }

                                    hasChanges = true;
                                }

                                // Read from the CacheItem fetched above, so this is the state
                                // before any setInCache or setState call in this step.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items are handed to the downloader
                                // again, except live streams and items that cannot be downloaded.
                                if (cacheQueued && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Re-queue downloadable items that aren't live streams.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        owner.audioCacheService.download(audioItem.uri, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                          state == CacheItem.CacheState.STREAMING) &&
                                         (!playingThisPlaylist || !isCurrent))
                                {
                                    // The item isn't actually playing, so mark it as stopped.
                                    owner.audioCacheService.setState(audioUrl, CacheItem.CacheState.STOPPED);
                                    hasChanges = true;
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, and PAUSED while paused.
                            if (playingThisPlaylist && isCurrent)
                            {
                                // Reflect the service's playback state for the current track.
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setState(audioUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setState(audioUrl, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!owner.audioService.isPaused())
                                    {
                                        // A current track that is neither playing nor paused is
                                        // left as it is and not counted as a change.
                                        continue;
                                    }
                                    owner.audioCacheService.setState(audioUrl, CacheItem.CacheState.PAUSED);
                                }
                                hasChanges = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the cached flags and DOWNLOADED states are matched
                    // to the files on disk.
                    int size = owner.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++)
                    {
                        AudioItem audioItem = owner.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String audioUrl = audioItem.uri;

                            // Synchronize cached files with playlist data.
                            if (owner.audioCacheService.hasEntry(audioUrl))
                            {
                                CacheItem cacheItem =
                                    owner.audioCacheService.getItem(audioUrl);

                                if (cacheItem.cached)
                                {
                                    // Flagged and present with caching on means nothing to fix.
                                    if (enableCache && owner.cachedFileExists(audioUrl))
                                    {
                                        continue;
                                    }
                                    // Drop the offline flag since the cached file is gone.
                                    owner.audioCacheService.setInCache(audioUrl, false);
                                }
                                else
                                {
                                    // Only DOWNLOADED entries without the flag need checking here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (enableCache && owner.cachedFileExists(audioUrl))
                                    {
                                        // Re-mark it as available offline.
                                        owner.audioCacheService.setInCache(audioUrl, true);
                                    }
                                    else
                                    {
                                        // The downloaded file no longer exists.
                                        owner.audioCacheService.setState(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the updates above, so every entry that
                                // got here counts as a change.
                                hasChanges = true;
                            }
                        }
                    }
                }
            }
            // Boxed because this raw AsyncTask passes its result around as an Object.
            return new Boolean(hasChanges);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean hasChanges = (Boolean) result;
            // The list is redrawn only by a scan that was not cancelled, changed something and
            // still has a view to update.
            if (!isCancelled() && hasChanges && owner.playlistView != null)
            {
                final RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
