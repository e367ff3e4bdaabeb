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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The activity is its own click listener, track click listener, row menu listener and context item
 * callback, so the playlist adapter and the menu helper call straight back into the methods below.
 */
public class Podcast18302 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {
    /**
     * Static, so one helper serves every instance of this activity; isHelperEnabled asks it with
     * the key none.
     */
    private static AndromoActivity.ActivityHelper activityHelper;

    static {
        activityHelper = new AndromoActivity.ActivityHelper();
    }

    /**
     * Passed to TrackLabels.getLabel to build the fallback share text when no track can be
     * described; this class assigns it only in this initializer.
     */
    int selectedIndex = -1;

    /**
     * Static, so its value is shared by every instance; it gates the download and
     * download-and-play items offered in a row's context menu.
     */
    private static boolean downloadMenuEnabled;

    /**
     * Last text shown in the track title view; it is saved under StatusText and shown again in
     * onCreate after the activity is recreated.
     */
    private String statusText;

    /**
     * Taken from the binder's weak service reference when the bind completes; it is null before
     * then and is set to null again in onDestroy.
     */
    private AudioService audioService;
    /**
     * Set when the cache bind completes and reset to null in onStop after unbinding, so every use
     * below checks it for null first.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is filled and registered in onStart only when it is null, then
     * unregistered and nulled in onStop, so a non-null field means the receiver is registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBinding is set when bindService is called and cacheBound when the connection arrives;
     * onStart binds again only when both are false.
     */
    private boolean cacheBinding;
    private boolean cacheBound;

    /**
     * Obtained in onCreate before onStart runs, since onStart registers every receiver through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The latest RefreshCacheTask; startRefreshTask overwrites it with each new task, and onStop
     * cancels the one held here.
     */
    private RefreshCacheTask refreshTask;

    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * URI of the last stream whose status page gave no metadata; isHtmlChanged compares against it
     * so that stream is not fetched again. Volatile, so a write made on another thread is seen by
     * the main thread.
     */
    volatile String lastInvalidHtml;
    /**
     * Track whose info is being fetched for dialog 3; it is saved under GettingTrackInfo so the
     * fetch can start again after recreation.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info task; both listeners treat a null value here as a cancelled fetch and drop
     * their result.
     */
    TrackInfoTask pendingTask;

    // track info dialog contents
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view; onPrepareDialog restores it with a posted
     * scrollTo once the description text is set, and a null or empty text field hides its whole
     * section.
     */
    int trackInfoScrollY;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item of the options menu; null before the menu is built or when refresh isn't
     * needed, in which case showRefreshAction only records the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress was asked for before the menu existed; onCreateOptionsMenu checks it and
     * shows the refresh action at that point.
     */
    private boolean startProgressWhenReady;
    /**
     * True for expandable playlists; onCreateOptionsMenu keeps the refresh item only while this is
     * set, and the value survives recreation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * The pending sound request type (1 ringtone, 2 notification, 3 alarm) and its track index,
     * kept across the permission dialogs and the settings screen; -1 means no request.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;

    private boolean playlistExpandable;
    /**
     * When true, the first track is played once the service and the playlist are both known,
     * unless an autoPlayTrack request is handled first and clears it.
     */
    private boolean playFirstTrack;
    private boolean configChanging;

    /**
     * True while dialog 2 is shown; cleared by its OK and cancel listeners, and saved so onCreate
     * knows the dialog was open.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list; it is replaced by the service's copy when both describe the
     * same playlist, and by the manager's copy after a load or an expansion.
     */
    private Playlist playlist;
    private TrackInfoLoader cacheSource;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by setRepeatMode, so quick mode changes replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    private int cachedFlags = -536870913;
    private int cachedFlagsAlt = -536870913;
    /**
     * serviceBinding is set before bindService and serviceBound on connect; onStop unbinds when
     * either is set, so a bind still in progress is undone as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gate the three set-as-sound context groups (ringtone, notification and alarm) and the share
     * group; only share and the share menu start enabled.
     */
    private boolean groupOneEnabled = false;
    private boolean groupTwoEnabled = false;
    private boolean groupThreeEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;

    /**
     * These views are looked up lazily on first use; onStop clears trackTitleView and seekBar so
     * they are looked up again after the next start.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private int lastValue;

    /**
     * Flipped on every BlinkTimer tick to alternate the current time view between visible and
     * invisible.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; the task listeners send their UI work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read at the end of onCreate; it stays -1 when no default display is
     * returned.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1; it is used once, by whichever of
     * onServiceConnected or refreshPlaylistView first sees both the service and the playlist, and
     * then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, decides whether the activity's playlist becomes the service's or the service's
     * copy becomes the activity's, then refreshes the cache state and runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries only a weak reference, so audioService can be null if the service
            // has gone; the block below checks for that before using it.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            if ((playlist != null) && (audioService != null)) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                // Example: if the service holds no playlist or an empty one, this activity's
                // playlist is handed to it; if it holds the same playlist, the activity adopts the
                // service's copy so the current index and state match; any other playlist is left
                // playing untouched.
                if ((loadedPlaylist == null) || (loadedPlaylist.size() == 0)) {
                    // no current playlist; set this one as the service playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoResume(true);
                }
                else if (playlist.isSameAs(loadedPlaylist)) {
                    // use the service current playlist
                    playlist = loadedPlaylist;
                    audioService.playerType = 2;
                    audioService.setAutoResume(true);
                    // The adapter still holds the old copy, so it is pointed at the service's
                    // playlist to redraw rows with the current track.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(loadedPlaylist);
                }

                // Cache states depend on which item the service is playing, so they are checked
                // again now that the service is known.
                startRefreshTask();

                if (autoPlayTrack >= 0) {
                    // The requested track starts only when the service is stopped, or paused on a
                    // different playlist; a track of this playlist that is already playing or
                    // paused is left as it is.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared whether or not a track was started, so the request from the intent
                    // runs at most once.
                    autoPlayTrack = -1;

                    // don't auto play the first track, because we've already started this one
                    playFirstTrack = false;
                }
                else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }

            // Rebuilds the menu so the go-to-current-track item follows the service's new playlist
            // and index.
            invalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, selects and merges the cache files, updates auto-resume when the service holds
     * this playlist, and reconciles cache state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The shared index file is loaded first and then this activity's own file is merged in.
            // The cache receiver treats a LOADED broadcast for either name as a reason to refresh.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Podcast18302_cache.dat");

            // update the playlist state so that it is current and the views show the correct icons
            if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()))
                audioService.setAutoResume(true);

            // Reconciles the cache entries of this playlist now that a cache service is available
            // to query.
            startRefreshTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSource = null;
        }
    };

    /**
     * Each tick toggles the current time view; titleBlinkOn holds the phase, so the first tick
     * with it false hides the view and the next one shows it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second and posts itself again only while the service is
     * playing, so the loop ends by itself on pause or stop.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar is still given -1, which it
                    // clamps to its minimum, and the time reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Podcast18302.this.seekBarUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected final boolean isHelperEnabled() {
        // The helper decides by this activity and the key none whether the shared helper behaviour
        // is on.
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isRootActivity() {
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast18302_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The body is empty and the superclass is not called, so leaving the activity by the home key
     * runs no superclass hint handling.
     */
    @Override
    protected void onUserLeaveHint() {
        // do nothing
    }

    /**
     * Restores the saved UI state, then either asks the manager for the expandable playlist or
     * builds the simple playlist at once, shows the ad and records the rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // True when a track info dialog or a pending info fetch was saved; either one makes the
        // playlist load below pass a max age of 0 instead of one day.
        boolean showingTrackUnused = false;

        // register to get local broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast18302_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackUnused = showingTrackInfo;
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means dialog 3 was fetching; the restored dialog's prepare step reads
            // pendingAudioItem and starts the fetch again.
            pendingAudioItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null)
                showingTrackUnused = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // showStatusText both stores the text and shows it, looking up the title view on
                // first use.
                showStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, so no track is auto-played unless the intent asks for
            // one.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstTrack = false;

        // While the manager is already loading or expanding, no new request is made here;
        // playlistManagerReceiver handles the reply to the request already under way.
        if (!Podcast18302_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast18302_track_types,
                    R.array.Podcast18302_track_files);

            // Expandable or not is decided from the two resource arrays of track types and files.
            if (playlistExpandable) {
                // for an expandable playlist, load or expand the playlist using the expansion service
                needRefreshAction = true;
                // Example: a fresh start passes 86400000 ms, one day, as MAX_AGE_MILLISECS; a
                // restore with dialog 2 open or a fetch pending passes 0.
                loadPlaylist((!showingTrackInfo && !showingTrackUnused) ? 86400000L : 0L);
            }
            else {
                // otherwise, create a simple playlist from the currently defined tracks
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Keep these settings in step with expandPlaylist. Both paths must describe the
                // same playlist, with the same name.
                expander.id = "Podcast18302/podcast_playlist_254216_214224_18302";
                // addTracks returns the expander to use from here on, so its result replaces the
                // local before the remaining settings are applied.
                expander = expander.addTracks(this, R.array.Podcast18302_track_files,
                        R.array.Podcast18302_track_titles,
                        R.array.Podcast18302_track_descriptions,
                        R.array.Podcast18302_track_types);
                expander.loadMode = Playlist.LoadMode.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.activityClassName = "com.dalvitix.dev3.englishaudiobible.Podcast18302_Episode";
                playlist = expander.build();
                // The simple playlist is ready at once, so the list is filled here and no refresh
                // action is needed.
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the expandable flag is computed here; after recreation the flag
            // restored from the bundle is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast18302_track_types,
                        R.array.Podcast18302_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the progress action now, or records the request until the menu is built.
            if (Podcast18302_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // set the volume control to stream music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show the ads
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Looked up through the window service; a null display leaves rotation at -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
    }

    /**
     * Builds the lowercased name podcast_event from the activity type.
     */
    private static String eventName() {
        return "Podcast".toLowerCase()+"_event";
    }

    /**
     * Binds the playback and cache services unless a bind is done or pending, and registers the
     * four local receivers that are missing.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Both flags are checked so repeated onStart calls do not stack binds while one is still
        // pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
            // Player type 2 is the same value this activity sets on the service wherever it hands
            // the service a playlist.
            startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;

            // start the cache service (which will do nothing if it is already started)
            Intent startIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            // The service was started first, so it outlives this binding; BIND_IMPORTANT raises
            // its priority to match this activity while bound.
            bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && (audioCacheService != null)) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Podcast18302_cache.dat");
        }

        // Local broadcasts are delivered only within this process, through the manager obtained in
        // onCreate.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DELETED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Manager replies carry this activity's own action prefix, so replies for other
            // playlists do not reach this receiver.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Podcast18302.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Podcast18302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Podcast18302.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Podcast18302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Podcast18302.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Acts on the manager's last status when returning from stopped: EXPANDED starts a new
     * expansion, SAVED reloads the saved file with a one-day age limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Podcast18302_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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
     * Scroll position and playback state are saved each time the activity leaves the foreground,
     * so refreshPlaylistView can restore the scroll later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        configChanging = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the playlist, cancels the refresh task, unbinds both services and unregisters every
     * receiver, in that order.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saves only when the manager is not already saving or expanding, since an expansion
        // started here saves its own result.
        if (playlistExpandable && !Podcast18302_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // Either flag triggers the unbind, so a bind still pending when the activity stops is
        // released too.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Called before the unbind below, while audioCacheService still holds the bound service.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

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

        // Cleared so the views are looked up again on the next use after a restart.
        trackTitleView = null;
        seekBar = null;

        // A stopped activity shows no progress, and startProgressWhenReady is cleared with it.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // cancel outstanding tasks
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch, the track info dialog contents and flags, the refresh state and the
     * status text under the keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        if (pendingAudioItem != null)
            saveInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
        saveInstanceState.putString("LastBad7Html", lastInvalidHtml);
        saveInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while dialog 2 shows; otherwise no
        // TrackInfoScrollY key is written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                saveInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        saveInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        saveInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        saveInstanceState.putString("TrackInfoYear", trackInfoYear);
        saveInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        saveInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        saveInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Handles the manager's replies for loading, expanding, saving and errors, replacing the shown
     * playlist when a loaded copy is available.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String extraValue;
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.Podcast18302.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the
                // playlist shown until now; it is also true when the service holds no playlist.
                boolean isCurrent = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Podcast18302_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The manager's copy replaces the shown playlist, and the repeat and shuffle
                    // modes set here override whatever the saved file held.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // restore any changes in state the service saved outside of the manager
                    restoreLoadedPlaylist(playlist);

                    refreshPlaylistView();

                    // Saved right after loading; savePlaylist also places this playlist in the
                    // manager's static slot.
                    savePlaylist();

                    // Only a service that held this playlist, or none, is switched to the new
                    // copy; a service playing another playlist is left alone.
                    if (isCurrent) {
                        // set the loaded playlist as the active playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    invalidateOptionsMenu();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Podcast18302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand the playlist
                expandPlaylist();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Podcast18302.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same order as the load branch: the service is compared with the old playlist
                // before the expanded copy replaces it.
                boolean isCurrent = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Podcast18302_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // restore any changes in state the service saved outside of the manager
                    restoreLoadedPlaylist(playlist);

                    refreshPlaylistView();

                    if (isCurrent) {
                        // set the loaded playlist as the active playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    invalidateOptionsMenu();
                }

                // The progress action is hidden even when no expanded playlist was available.
                hideRefreshAction();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Podcast18302.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.dalvitix.dev3.englishaudiobible.Podcast18302.PlaylistManager.broadcast.ERROR".equals(action)) {
                extraValue = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (extraValue != null) {
                    // The extra holds an enum name; a name that PlaylistStatus does not define
                    // makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(extraValue);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        // Only an expansion error stops the progress action; save and load errors
                        // leave the screen as it is.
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
     * Seeds the manager's static slot, sends the resource ids and file name to the manager's
     * EXPAND action, and shows progress until the reply arrives.
     */
    private void expandPlaylist() {
        // The static slot is seeded with an empty playlist (no tracks set) before the service
        // starts. The tracks come from the resource ids in the extras. Name and load mode
        // must stay identical to the simple playlist built in onCreate.
        Intent expandIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Podcast18302.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast18302_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast18302/podcast_playlist_254216_214224_18302";
        expander.loadMode = Playlist.LoadMode.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "com.dalvitix.dev3.englishaudiobible.Podcast18302_Episode";
        Podcast18302_PlaylistManager.setLoadedPlaylist(expander.build());

        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast18302_track_files);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast18302_track_titles);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast18302_track_descriptions);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast18302_track_types);
        // The same file name that loadPlaylist, savePlaylist and buildPlayIntent use, so a saved
        // expansion is the file those later calls read.
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Podcast18302_playlist.json");

        // save the expanded playlist immediately
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Progress stays visible until playlistManagerReceiver gets PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        showRefreshAction();
    }

    /**
     * Installs or updates the list adapter, scrolls to the saved position, and runs any pending
     * auto-play once the service is bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // This activity is passed as the context, the track click listener and the row menu
            // listener of the new adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.podcast_list_row_podcast18302));
        }
        else {
            // update the adapter
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The index written by savePreferences; 0 when nothing was saved yet, which keeps the
            // list at its top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if ((playlist != null) && (audioService != null)) {
            // A track is started only when the service is stopped, or is paused on another
            // playlist. Playback already under way is not interrupted. The request is cleared
            // either way.
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                playFirstTrack = false;
            }
            else if (playFirstTrack) {
                // Same rule as the auto-play case: a stopped service, or one paused on another
                // playlist, starts at track 0.
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }

                playFirstTrack = false;
            }
        }
    }

    /**
     * Marks the index current, hands the whole playlist to the service and starts it at that
     * index, resuming from the position the cache stored for the track.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // The item comes from the adapter; without an adapter nothing is started, although the
        // playlist's current index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null)
            audioItem = adapter.getItem(trackIndex);
        else
            audioItem = null;

        if ((audioItem != null) && (audioService != null)) {
            // The service gets this playlist each time, so playing a row while another playlist is
            // loaded switches the service over.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoResume(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // resume from the saved position, if any
                int resumePosition = audioCacheService.getProgress(audioItem.uri);
                if (resumePosition >= 0)
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_TO", resumePosition);
            }
            startService(intent);
            // Cleared so the next status text looks the title view up again.
            trackTitleView = null;

            // When the bind was lost, the play intent is reused to bind again, and the connection
            // then runs its playlist logic.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in the
     * shared AudioActivity preferences, and shows info in the reused toast when it is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String info) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously on the calling thread before the toast is shown.
                editor.commit();
            }
        }

        if ((info != null) && (info.length() > 0) && (info != null) && info.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(info);
                toast.show();
            }
        }
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row and, with a playlist, its playback state and current track
     * to this activity's preferences.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            // grab the scroll position to restore it later
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Example: with rows 0 to 2 partly scrolled away and row 3 the first fully visible,
            // listIndex is 3; when no row is fully visible, NO_POSITION becomes 0.
            if (topPosition == RecyclerView.NO_POSITION)
                topPosition = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);

                    // save some service state so that the UI comes back current
                    if (playlist != null) {
                        // playerState holds the enum name, and currentTrack can be -1 when the
                        // playlist has no current track.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the list menu, puts share in the action bar or removes it, and keeps refresh only
     * for playlists that need it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuShown) {
            // make the share item in the action bar
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // remove the share item
            menu.removeItem(R.id.share);
        }

        // For expandable playlists the item is kept so showRefreshAction can expand it; a progress
        // request made before the menu existed is carried out now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            // Without a refresh action the field is cleared too, so showRefreshAction and
            // hideRefreshAction only record or clear the flag.
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item shows only when the service holds this same playlist and
        // that playlist has a current index.
        MenuItem goto_current_track_menu_item = menu.findItem(R.id.goto_current_track);
        if (goto_current_track_menu_item != null) {
            boolean isVisible = false;

            if ((playlist != null) && (audioService != null)) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackId = playlist.getCurrentIndex();

                if (isCurrent && (currentTrackId != -1))
                    isVisible = true;
            }

            goto_current_track_menu_item.setVisible(isVisible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here set result to true; anything left false goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Each repeat item acts only when a playlist exists; without one result stays false
            // and the superclass receives the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            break;

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            }
            break;

            // Prefers the service's now-playing text and URI, then a description of the playlist's
            // current track, then a label for selectedIndex.
            case R.id.share:
            {
                String output = "";
                String trackTitle;

                // if the audio service has a track, describe it
                if ((audioService != null) && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder text is not treated as a title, so it never appears
                    // in the shared text.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        output = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (output.length() > 0)
                            output += " ";
                        // Example: now-playing text X and URI u give listening_to of X, a space,
                        // then u; with no usable text the output is just u.
                        output += audioItem.uri;
                    }
                }
                // else if the playlist has a track, describe it
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    // describeTrack already wraps its text in the listening_to string, so nothing
                    // more is added here.
                    output = describeTrack(audioItem);
                }

                // if no text has been found, use the default text
                if (output.length() == 0)
                    output = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, output);
                startActivity(sendIntent);
                result = true;
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                // Set even without a service, so the stop item is always consumed here.
                result = true;
                break;

            case R.id.goto_current_track:
                if ((playlist != null) && (audioService != null)) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    int currentTrackId = playlist.getCurrentIndex();

                    if (isCurrent && (currentTrackId != -1)) {
                        Intent intent = new Intent(this, Podcast18302_Episode.class);
                        // CLEAR_TOP reuses an episode activity already in the task and removes
                        // activities above it instead of stacking another.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackId);

                        // save the playlist before starting the episode activity, or the loaded playlist will be null in the new activity
                        Podcast18302_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                        result = true;
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        result = true;
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    result = true;
                }
                break;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                result = true;
                break;

            // Saves the scroll position first, then expands the playlist from resources again; the
            // PLAYLIST_EXPANDED reply replaces the shown list.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();

                eventName();
                getString(R.string.Podcast18302_activity_title);
                Analytics.trackEvent("Podcast", "Refresh", "Podcast18302");
                Analytics.trackEvent("Podcast", "Refresh", null);
                result = true;
                break;

            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True whenever the service holds this same playlist, whatever its play state; a paused or
     * stopped service still counts.
     */
    private boolean isPlaylistPlaying() {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Opens the episode screen for the row after the interstitial; negative indices from the
     * adapter are ignored.
     */
    @Override
    public final void onTrackClicked(int index) {
        if (index < 0)
            return;

        Intent intent = new Intent(this, Podcast18302_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);

        // save the playlist before starting the episode activity, or the loaded playlist will be null in the new activity
        Podcast18302_PlaylistManager.setLoadedPlaylist(playlist);
        AdManager.showInterstitial(this, new StartActivityAction(this, intent));
    }

    // true if the item is not already queued, downloading, downloaded or playing
    private boolean canDownload(String url) {
        CacheItem.CacheState state;
        // The state is looked up once inside the first test and reused by the later tests; with no
        // cache service the result is false.
        return (audioCacheService != null) && ((state = audioCacheService.getState(url)) != CacheItem.CacheState.QUEUED)
                && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED)
                && (state != CacheItem.CacheState.PLAYING);
    }

    // true if the item is not already streaming, downloading, downloaded or playing
    private boolean canStream(String url) {
        // Unlike canDownload, a QUEUED item may still be streamed, while one that is already
        // STREAMING may not.
        CacheItem.CacheState state;
        return (audioCacheService != null) && ((state = audioCacheService.getState(url)) != CacheItem.CacheState.STREAMING)
                && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED)
                && (state != CacheItem.CacheState.PLAYING);
    }

    /**
     * Builds the row menu from the item's kind and its cache and playback state; each entry uses
     * the row position as its id and a group number that onContextItemSelected maps back to an
     * action.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int listPosition) {
        AudioItem audioItem = null;

        if ((playlist != null) && playlist.isValidIndex(listPosition)) {
            audioItem = playlist.getItem(listPosition);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 opens the track info flow; it is offered only when the playlist has an
                // item at this position.
                menu.add(6, listPosition, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null) {
                // Remote, non-asset and not cached: offer downloading, cancelling, streaming and
                // playback controls based on the cache state.
                if ((audioItem != null) && audioItem.isRemote() && !audioItem.isAsset() && !audioCacheService.getItem(audioItem.uri).cached) {
                    if (downloadMenuEnabled) {
                        if (canDownload(audioItem.uri)) {
                            // Download-and-play is hidden while the track is streaming, but a
                            // plain download is still offered.
                            if (audioCacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, listPosition, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, listPosition, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService != null && audioCacheService.getState(audioItem.uri) == CacheItem.CacheState.DOWNLOADING)
                        menu.add(13, listPosition, 0, R.string.audio_context_menu_cancel_download);

                    if (canStream(audioItem.uri))
                        menu.add(14, listPosition, 0, R.string.audio_context_menu_stream);

                    // Current means the service holds this playlist and this row is its current
                    // index.
                    boolean isCurrent = ((audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition));
                    if (isCurrent && audioService.isPlaying())
                        menu.add(16, listPosition, 0, R.string.audio_context_menu_pause);
                    // Stop and rewind need the service to be on this track, and rewind also needs
                    // a position past 0; for any other track, rewind appears when the cache stored
                    // progress for it.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, listPosition, 0, R.string.audio_context_menu_stop);

                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            menu.add(18, listPosition, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, listPosition, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // Local, asset or already cached tracks: play unless this track is already
                    // playing, offer pause, stop and rewind by the playlist's recorded playback
                    // state, and delete when the cache marks the file as cached.
                    boolean isCurrent = ((audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition));
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!isCurrent ||
                            (state != AudioService.PlaybackState.Playing)) {
                        menu.add(15, listPosition, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrent) {
                        // Preparing counts as playing here, so a track still starting up can be
                        // paused.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                            menu.add(16, listPosition, 0, R.string.audio_context_menu_pause);
                        if (state != AudioService.PlaybackState.Stopped)
                            menu.add(17, listPosition, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            menu.add(18, listPosition, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, listPosition, 0, R.string.audio_context_menu_rewind);
                    }
                    if ((audioItem != null) && audioCacheService.getItem(audioItem.uri).cached)
                        menu.add(19, listPosition, 0, R.string.audio_context_menu_delete);
                }
            }

            // Share is offered for every valid row while shareEnabled is set.
            if (shareEnabled) {
                // menu item: Share
                menu.add(4, listPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        // The item id is the list position set in onCreateTrackContextMenu. -1 goes straight to the
        // superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            // Groups 1 to 3 set a sound, 4 shares, 6 shows track info and 11 to 19 are download
            // and playback actions; every other group, including items the superclass added, goes
            // to the superclass.
            switch (item.getGroupId()) {
                case 1:
                    // Example: group 1 with write-settings already allowed goes straight to the
                    // storage permission check; without it the settings screen opens first and
                    // onActivityResult resumes the request.
                    if (groupOneEnabled) {
                        if (canWriteSettings())
                            requestDownloadPermission(1, trackIndex);
                        else
                            requestWriteSettingsPermission(1, trackIndex);
                    }
                    result = true;
                    break;

                case 2:
                    if (groupTwoEnabled) {
                        if (canWriteSettings())
                            requestDownloadPermission(2, trackIndex);
                        else
                            requestWriteSettingsPermission(2, trackIndex);
                    }
                    result = true;
                    break;

                case 3:
                    if (groupThreeEnabled) {
                        if (canWriteSettings())
                            requestDownloadPermission(3, trackIndex);
                        else
                            requestWriteSettingsPermission(3, trackIndex);
                    }
                    result = true;
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // describeTrack gives listening_to text; an empty result falls
                                // back to the label for selectedIndex.
                                String output = describeTrack(audioItem);
                                if (output.length() == 0)
                                    output = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, output);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    result = true;
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingAudioItem = audioItem;
                            // Dialog 3 is the progress dialog; its prepare step starts the fetch
                            // for pendingAudioItem.
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Live streams and local items are skipped, since only a remote file can
                        // be downloaded.
                        if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent apart from earlier
                            // ones, as buildPlayIntent requires.
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent = buildPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                            if (pendingIntent != null) {
                                // With the cache service bound the call is direct; otherwise the
                                // same request goes as a DOWNLOAD intent, which also starts the
                                // cache service.
                                if (audioCacheService != null)
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                else {
                                    Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                eventName();
                                getString(R.string.Podcast18302_activity_title);
                                Analytics.trackEvent("Podcast", "Play", "Podcast18302");
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    result = true;
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Same direct-or-intent choice as group 11, but with autoplay off and
                            // no play intent.
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false);
                            else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    result = true;
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it the item does nothing
                    // and is still consumed.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    result = true;
                    break;

                case 14:
                    // Streaming and playing both run the same playTrack call; they differ only in
                    // which menu offers them.
                    playTrack(trackIndex);

                    eventName();
                    getString(R.string.Podcast18302_activity_title);
                    Analytics.trackEvent("Podcast", "Play", "Podcast18302");
                    result = true;
                    break;

                case 15:
                    playTrack(trackIndex);

                    eventName();
                    getString(R.string.Podcast18302_activity_title);
                    Analytics.trackEvent("Podcast", "Play", "Podcast18302");
                    result = true;
                    break;

                case 16:
                    // Acts only when the row is the service's current track of this playlist; a
                    // stale menu for another row does nothing.
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setAutoResume(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    result = true;
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setAutoResume(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    result = true;
                    break;

                // The current track is sought to 0 in the service; any other track only has its
                // stored progress reset, so playTrack later sends SEEK_TO 0 for it.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                        boolean needsUpdate = false;
                        if (isCurrent) {
                            audioService.playerType = 2;
                            audioService.setAutoResume(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            needsUpdate = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            needsUpdate = true;
                        }

                        if (needsUpdate) {
                            // Every row is redrawn, since the reset can change the row's progress
                            // display.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    result = true;
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Direct call when bound, otherwise a DELETE intent that also starts
                            // the cache service.
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            else {
                                Intent deleteIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    result = true;
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else
            result = super.onContextItemSelected(item);

        return result;
    }

    /**
     * Builds the pending intent that starts this playlist at trackIndex once a queued download
     * finishes. FLAG_UPDATE_CURRENT is not set, so an existing PendingIntent with the same request code and an equal
     * intent is returned with its old extras. Callers pass a fresh code.
     */
    static PendingIntent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        // The intent targets the service's PLAY action with the track index, player type 2,
        // playlist id and the manager's action prefix.
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Podcast18302_PlaylistManager.getActionPrefix());
        if ((trackTitle != null) && !trackTitle.isEmpty())
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", trackTitle);

        // A separate PendingIntent for the manager's load request of the same JSON file travels as
        // an extra, under its own fresh request code.
        Intent loadIntent = Podcast18302_PlaylistManager.createLoadIntent(context, "Podcast18302_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        // FLAG_IMMUTABLE means the holder that sends this PendingIntent cannot fill in or change
        // its extras.
        PendingIntent pendingResult = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
        return pendingResult;
    }

    /**
     * Carries the service's current track and playback state into a newly loaded copy, then makes
     * that copy the service's playlist; a service playing a different playlist is left unchanged.
     */
    private void restoreLoadedPlaylist(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist loadedPlaylist = audioService.getPlaylist();
            if (loadedPlaylist != null) {
                Playlist.prepare();
                // matches is given the field this.playlist, not the parameter; both callers pass
                // the field itself, so the two are the same object.
                if (!loadedPlaylist.matches(this.playlist)) {
                    // A different playlist in the service is left alone, and the new copy is not
                    // handed to it.
                    if (!loadedPlaylist.isSameAs(playlist))
                        return;

                    // set the current track to the current track from the service's playlist
                    int trackIndex = loadedPlaylist.getCurrentIndex();
                    // Example: a service index of 4 still pointing at the playing item keeps 4; if
                    // it is -1 or points elsewhere, the playing item is looked up by identity,
                    // then by URI, and -1 results when neither finds it.
                    if ((trackIndex == -1) || !AudioItem.areSame(loadedPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // otherwise use the track the service is playing, if any
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = playlist.indexOf(audioItem);
                            if (trackIndex == -1)
                                trackIndex = playlist.indexOfUri(audioItem.uri);
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // An invalid index, -1 included, leaves the new copy's current index as it was
                    // loaded.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied whenever the service has a playlist, including when
                // the two already match.
                playlist.playbackState = audioService.getState();
            }

            // set the new playlist as the service playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
        // returns true there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Clears the pending fetch at once, then on the main thread closes the progress dialog, fills
     * the dialog fields from the item and any stream metadata, and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata) {
        pendingTask = null;
        pendingAudioItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Comparing with the object from ShoutcastMetadata.empty() by identity marks a
                    // fetch that produced nothing.
                    if ((metadata == null) || (metadata == ShoutcastMetadata.empty())) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String endl = System.getProperty("line.separator");
                        // Example: item title A and song title S give A, two line separators, then
                        // S; an empty song title leaves just A.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + endl + endl + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }

                        // build the stream status text
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + endl;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + endl;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + endl;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // False only for the URI recorded as failing; MetadataLoaderListener records a
                    // failure before calling showTrackInfo, so a failed fetch logs the Invalid
                    // event.
                    if (isHtmlChanged(audioItem.uri))
                        Analytics.trackEvent("Podcast", "Show Track Info", "Valid 7.html");
                    else
                        Analytics.trackEvent("Podcast", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Example: with lastInvalidHtml set to u, u gives false and any other non-null URL gives true;
     * a null URL gives false.
     */
    private boolean isHtmlChanged(String url) {
        boolean changed = false;
        if ((url != null) && !url.equals(lastInvalidHtml))
            changed = true;

        return changed;
    }

    /**
     * Dialog 2 shows the track info and dialog 3 is an indeterminate progress dialog that cancels
     * the fetch; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // Inflated without a parent; the field lets onPrepareDialog and
                // onSaveInstanceState reach its child views.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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

            case 3:
                ProgressDialog taskDialog = new ProgressDialog(this);
                dialog = taskDialog;

                taskDialog.setMessage(getString(R.string.getting_track_info));
                taskDialog.setIndeterminate(true);
                taskDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled; removeDialog drops the dialog so the
                        // next showDialog(3) creates and prepares a new one.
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
     * Fills dialog 2 from the stored fields, or starts the fetch that dialog 3 waits on.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Runs on every showing, including the restore after rotation, so the fields saved in
            // the bundle fill the view again.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                // artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // A section's heading, rule and text are hidden together when its value is null or
                // empty; album, year, stream status and description follow the same pattern below.
                if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out,
                            // since scrollTo clamps to the content height measured at that moment.
                            scrollView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            });
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem != null) {
                // Live streams get their data from the stream's status page; any other track is
                // read for tags in the audio file.
                boolean isShoutcast = audioItem.type.isLiveStream();
                if (isShoutcast) {
                    // parse the stream's 7.html page for metadata, unless it failed before
                    if (isHtmlChanged(audioItem.uri)) {
                        pendingAudioItem = audioItem;
                        final MetadataLoaderListener listener = new MetadataLoaderListener(this, audioItem);
                        final MetadataFetchTask task = new MetadataFetchTask(listener);
                        pendingTask = task;
                        task.execute(audioItem.uri);
                    }
                    else {
                        // A stream already recorded as failing skips the fetch and shows its info
                        // without stream metadata.
                        showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    }
                }
                else {
                    // otherwise, look for metadata encoded in the audio file
                    pendingAudioItem = audioItem;
                    final TrackInfoLoaderListener listener = new TrackInfoLoaderListener(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String url = audioItem.uri;
                            // Example: folder audio and uri a.mp3 open audio/a.mp3 from the
                            // assets; a null or empty folder leaves the uri as it is.
                            String folder = playlist.folder;
                            if ((folder != null) && !"".equals(folder))
                                url = folder + "/" + url;

                            // openFd works only for assets stored uncompressed; any failure to
                            // open lands in the catch below.
                            AssetFileDescriptor descriptor = getAssets().openFd(url);

                            task.execute(descriptor);
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            // The pending fields are cleared before the error task is posted, so
                            // listeners and the cancel handler find no running task.
                            pendingTask = null;
                            pendingAudioItem = null;

                            if (handler != null) {
                                handler.post(new Podcast18302TrackInfoErrorTask(this, audioItem));
                            }
                        }
                    }
                    else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        // Remote files are read from their URI by a background task that reports
                        // through the same listener.
                        task.execute(audioItem.uri);
                    }
                }
            }
            else {
                // Without a pending item, such as a dialog restored with no saved item, a failure
                // task is posted and the case is logged.
                if (handler != null) {
                    handler.post(new Podcast18302TrackInfoFailedTask(this));
                }

                Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Stores the request, then checks the storage permission: if missing, it explains or asks,
     * with the reply arriving in onRequestPermissionsResult; if granted, it sets the sound at once
     * and clears the request.
     */
    private void requestDownloadPermission(int permissionRequestType, int trackIndex) {
        this.permissionRequestType = permissionRequestType;
        this.permissionTrackIndex = trackIndex;

        // do we have permission to write to external storage?
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // no - has the user already said "No"?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // yes - show why we need the permission
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request type is read from the field, since
                                        // the dialog answer can come after later changes to the
                                        // locals.
                                        ActivityCompat.requestPermissions(Podcast18302.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Podcast18302.this.permissionRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Podcast18302.this.permissionRequestType = -1;
                                        Podcast18302.this.permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Podcast18302.this.permissionRequestType = -1;
                                Podcast18302.this.permissionTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                // The request type doubles as the permission request code, so
                // onRequestPermissionsResult can tell ringtone, notification and alarm apart.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
            }
        }
        else {
            // Types 1, 2 and 3 map to the ringtone, notification and alarm types of
            // RingtoneManager; other values set nothing.
            switch (permissionRequestType) {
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

            this.permissionRequestType = -1;
            this.permissionTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons; callers switch on which, and treat cancel the same as the
     * negative button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Codes 1 to 3 come from requestDownloadPermission; a grant sets the stored track as that
     * sound, and a denial or empty result does nothing. The request is cleared in every case,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Stores the request, then explains and, on OK, opens the system page where the user grants
     * write-settings to this app.
     */
    private void requestWriteSettingsPermission(int permissionRequestType, int trackIndex) {
        this.permissionRequestType = permissionRequestType;
        this.permissionTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app only.
                                intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                                // Request code 50 is the one onActivityResult checks for when the
                                // user returns.
                                Podcast18302.this.startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Podcast18302.this.permissionRequestType = -1;
                                Podcast18302.this.permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Podcast18302.this.permissionRequestType = -1;
                        Podcast18302.this.permissionTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * The result code is not used; the grant is read again with canWriteSettings after returning
     * from the settings page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both stored values must still be set, since a cancel resets them to -1.
                if ((permissionRequestType != -1) && (permissionTrackIndex != -1)) {
                    // permission was granted to write settings; ask for permission to save to external storage
                    requestDownloadPermission(permissionRequestType, permissionTrackIndex);
                }
            }
            else {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Needs mounted external storage, a playlist and a valid row; a live stream is refused, and
     * the sound is then set by SetRingtoneService in the background.
     */
    private void setAsSound(int trackIndex, int type) {
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // a live stream can't be used as a sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean gsmEnabled = true;
                        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null) {
                            // PHONE_TYPE_NONE means the device has no telephony radio; only the
                            // ringtone type is refused on such a device.
                            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                                gsmEnabled = false;
                        }

                        // Example: a device without telephony asking for a notification sound goes
                        // ahead, while asking for a ringtone shows the toast.
                        if (gsmEnabled || (type != RingtoneManager.TYPE_RINGTONE)) {
                            // start an intent service to set the ringtone on a background thread
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);

                            this.startService(setRingtoneIntent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Any type other than the three RingtoneManager types throws; every caller here passes one of
     * those three.
     */
    private String getSoundTypeName(int type) {
        String soundTypeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundTypeName;
    }

    /**
     * Builds listening_to text from the title, optional artist, album and date, and the URI; with
     * no title the text is the URI alone.
     */
    private String describeTrack(AudioItem audioItem) {
        String output = "";
        if (audioItem != null) {
            String audioTitle = audioItem.title;
            if ((audioTitle != null) && (audioTitle.length() > 0)) {
                String audioArtist = audioItem.artist;
                String audioAlbum = audioItem.album;
                String audioDate = audioItem.date;

                boolean hasArtist = ((audioArtist != null) && (audioArtist.length() > 0));
                boolean hasAlbum = ((audioAlbum != null) && (audioAlbum.length() > 0));
                boolean hasDate = ((audioDate != null) && (audioDate.length() > 0));

                // Example: title T, artist A, no album, date d give T (A, formatted d) then a
                // space and the URI.
                if (hasArtist || hasAlbum || hasDate) {
                    audioTitle += " (";

                    if (hasArtist) {
                        audioTitle += audioArtist;
                        if (hasAlbum) {
                            audioTitle += ", ";
                            audioTitle += audioAlbum;
                        }
                        if (hasDate) {
                            audioTitle += ", ";
                            // The parsed date is formatted as a date with an abbreviated month and
                            // no time of day.
                            audioTitle += DateUtils.formatDateTime(this, DateParser.parse(audioDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    }
                    else if (hasAlbum) {
                        audioTitle += audioAlbum;
                        if (hasDate) {
                            audioTitle += ", ";
                            audioTitle += DateUtils.formatDateTime(this, DateParser.parse(audioDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    }
                    else if (hasDate)
                        audioTitle += DateUtils.formatDateTime(this, DateParser.parse(audioDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);

                    audioTitle += ")";
                }

                // audioTitle is non-empty here, so a space always separates it from the URI.
                output = ((audioTitle.length() > 0) ? audioTitle + " " : audioTitle) + audioItem.uri;
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0)
                output = audioItem.uri;
        }

        return getString(R.string.listening_to, output);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    // start the audio service with the current playlist
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts from the playlist's current index, or from 0 when there is no
                    // playlist.
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);

                    startService(intent);

                    eventName();
                    getString(R.string.Podcast18302_activity_title);
                    Analytics.trackEvent("Podcast", "Play", "Podcast18302");
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // With the service on this playlist the service changes track; otherwise only the
                // playlist's current index moves and the list redraws.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode; no playlist counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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

    /**
     * Expands the refresh item's action view if the menu exists; otherwise records the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        // the menu isn't ready yet; show the progress once it is
        startProgressWhenReady = true;
    }

    /**
     * The flag is cleared even when no menu item exists, so a recorded request is dropped too.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Sends the file name and the max age to the manager's LOAD action; playlistManagerReceiver
     * handles the LOADED and NOT_LOADED replies.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Podcast18302.PlaylistManager.action.LOAD", null, this, Podcast18302_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Podcast18302_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Podcast18302.PlaylistManager.action.SAVE", null, this, Podcast18302_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Podcast18302_playlist.json");
        // The playlist goes through the manager's static slot, not the intent, so it must be set
        // before startService.
        Podcast18302_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stores the text so it survives recreation, then shows it in the track title view, looking
     * the view up on first use.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    @Override
    protected final void applyColors(int value, int extra) {
        // -1 leaves lastValue as it was.
        if (value != -1)
            this.lastValue = value;
    }

    private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
        // Example: no service, or a null or empty name, gives false without touching the disk;
        // otherwise the file at the cache's path for the name is checked.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Each call starts a new task and overwrites the field, so onStop cancels only the most recent
     * one.
     */
    private void startRefreshTask() {
        refreshTask = new RefreshCacheTask();
        if (refreshTask != null)
            refreshTask.execute(new Void[0]);
    }

// Service receivers:

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // STATUS_CHANGE and LOADED redraw the whole list; DELETED toasts only for URIs in this
            // playlist; ERROR shows its message.
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String dataString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                if ((dataString != null) && (dataString.length() > 0)) {
                    if (playlist != null)
                        playlist.indexOfUri(dataString);
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DELETED".equals(action)) {
                String dataString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                if ((dataString != null) && (dataString.length() > 0)) {
                    if ((playlist != null) && (playlist.indexOfUri(dataString) != -1)) {
                        Toast.makeText(Podcast18302.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FILENAME");
                // Only the shared cache file and this activity's file count; a LOADED broadcast
                // for any other file is ignored.
                if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast18302_cache.dat"))) {
                    startRefreshTask();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ERROR".equals(action)) {
                String dataString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if ((dataString != null) && (dataString.length() > 0))
                    Toast.makeText(Podcast18302.this, dataString, Toast.LENGTH_LONG).show();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The state check below drops every broadcast while the service holds another playlist
            // or none.
            String action = intent.getAction();

            // ignore any broadcasts not from the current playlist
            if (!isPlaylistPlaying())
                return;

            // State changes redraw every row so their state follows the service.
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // The bar and the time follow the position broadcast; nothing happens while the
                // bar is not bound.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                // Error text from the service replaces the status line and is kept for recreation
                // by showStatusText.
                if (errorText != null) {
                    showStatusText(errorText);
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
     * Walks the playlist on a background thread and corrects each cache entry: a cached flag
     * without a file is dropped, a finished download is marked cached when its file exists, queued
     * items restart when auto-download is on, and stale PLAYING or STREAMING marks become STOPPED.
     * It returns whether anything changed, so onPostExecute redraws once.
     */
    final class RefreshCacheTask extends AsyncTask<Void, Void, Boolean> {
        public RefreshCacheTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Read once into a local, so the field being set to null by onStop during a pass does
            // not affect this pass.
            final AudioCacheService audioCacheService = Podcast18302.this.audioCacheService;

            if ((playlist != null) && (audioCacheService != null)) {
                boolean allowCache = CacheSettings.isCacheEnabled();
                boolean allowQueue = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean testCurrentItem = playlist.isSameAs(audioService.getPlaylist());
                    // With another playlist in the service, AudioItem.empty() is compared instead,
                    // so no row of this playlist counts as current.
                    AudioItem currentItem = testCurrentItem ? audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = playlist.size();
                    // isCancelled is checked on every step, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; (i < playlistSize) && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);

                                if (cacheItem.cached) {
                                    // Example: an entry marked cached whose file is missing, or
                                    // with caching turned off, loses its cached flag.
                                    boolean isAllowed = allowCache && cachedFileExists(audioCacheService, url);
                                    if (!isAllowed) {
                                        audioCacheService.setInCache(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes cached when its file exists and
                                    // caching is allowed; otherwise its state returns to NONE.
                                    boolean isAllowed = allowCache && cachedFileExists(audioCacheService, url);
                                    if (isAllowed) {
                                        audioCacheService.setInCache(url, true);
                                    }
                                    else {
                                        audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (allowQueue && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                        audioCacheService.download(audioItem.uri, false);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // Example: row 3 marked PLAYING while the service plays row 5
                                    // of this playlist, or plays another playlist, is reset to
                                    // STOPPED.
                                    if (!testCurrentItem || !isCurrentItem) {
                                        audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // synchronize audio cache state with audio playback
                            if (testCurrentItem && isCurrentItem) {
                                // The current row then gets STREAMING or PLAYING while the service
                                // plays, and PAUSED while paused; a stopped service leaves the row
                                // as set above.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                        audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cached-file checks run; play states are left as
                    // they are.
                    int playlistSize = playlist.size();
                    for (int i = 0; (i < playlistSize) && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);

                                if (cacheItem.cached) {
                                    boolean isAllowed = allowCache && cachedFileExists(audioCacheService, url);
                                    if (!isAllowed) {
                                        audioCacheService.setInCache(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isAllowed = allowCache && cachedFileExists(audioCacheService, url);
                                    if (isAllowed) {
                                        audioCacheService.setInCache(url, true);
                                    }
                                    else {
                                        audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Skipped after a cancel; doInBackground returns a non-null Boolean on every path, so
            // the unboxing here always has a value.
            if (!isCancelled() && result) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Receives tag metadata for non-stream tracks. The weak reference lets a finished activity be
     * collected while the task runs; a null activity or a cleared pendingTask means the fetch was
     * cancelled and the result is dropped.
     */
    private static final class TrackInfoLoaderListener implements MetadataCallback {
        private final WeakReference<Podcast18302> reference;
        private final AudioItem audioItem;

        TrackInfoLoaderListener(Podcast18302 activity, AudioItem audioItem) {
            reference = new WeakReference<Podcast18302>(activity);
            this.audioItem = audioItem;
        }

        public void onProgressUpdate(int progress) {
        }

        @Override
        public void onMetadata(final TrackMetadata metadata) {
            final Podcast18302 activity = reference.get();
            if ((activity == null) || (activity.pendingTask == null))
                return;

            // Cleared before posting, so a second callback or a late cancel finds no running task.
            activity.pendingTask = null;
            activity.pendingAudioItem = null;

            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed on the main thread before dialog 2 opens.
                    activity.removeDialog(3);

                    // if ID3 metadata is available, add its title to the playlist title
                    if ((metadata != null) && (metadata.title != null) && !metadata.title.isEmpty())
                        activity.trackInfoTitle = audioItem.title + "\n\n" + metadata.title;
                    else
                        activity.trackInfoTitle = audioItem.title;

                    activity.trackInfoShoutcast = "";
                    activity.trackInfoArtist = "";
                    activity.trackInfoAlbum = "";
                    activity.trackInfoYear = "";
                    activity.trackInfoDescription = audioItem.description;
                    activity.trackInfoScrollY = 0;

                    activity.showingTrackInfo = true;
                    activity.showDialog(2);
                }
            });
        }
    }

    /**
     * Receives stream status metadata; it records the URI as failing when the result is missing or
     * empty, then shows the info through showTrackInfo.
     */
    private static final class MetadataLoaderListener implements TrackInfoLoader.ResultListener {
        private final WeakReference<Podcast18302> reference;
        private final AudioItem audioItem;

        MetadataLoaderListener(Podcast18302 activity, AudioItem audioItem) {
            reference = new WeakReference<Podcast18302>(activity);
            this.audioItem = audioItem;
        }

        // The empty result that onResult gets next marks the stream.
        @Override
        public void onError(String url, int code) {
        }

        @Override
        public void onResult(ShoutcastMetadata metadata) {
            Podcast18302 activity = reference.get();
            // A null activity or a cleared pendingTask means the fetch was cancelled, so nothing
            // is recorded or shown.
            if ((activity == null) || (activity.pendingTask == null))
                return;

            // remember the stream whose status page could not be read
            if ((metadata == null) || (metadata == ShoutcastMetadata.empty()))
                activity.lastInvalidHtml = audioItem.uri;

            // showTrackInfo clears the pending fields and posts the dialog work to the main
            // thread.
            activity.showTrackInfo(audioItem, metadata);
        }
    }
}
