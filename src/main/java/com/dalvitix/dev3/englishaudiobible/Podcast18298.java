/*
 * Shows one podcast's track list in a RecyclerView and drives playback, downloads and track-info
 * lookups through two bound services. onCreate either builds the playlist from resource arrays or
 * asks Podcast18298_PlaylistManager to load or expand it. The manager answers by local broadcast,
 * and PlaylistManagerReceiver installs the new playlist and hands it to AudioService. onStart
 * binds AudioService and AudioCacheService and registers four receivers, and onStop undoes each
 * step, so service-backed actions only work between the two. Each row's context menu stores the
 * action in the item's group id and the track index in its item id.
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

/**
 * Acts as its own click, track-click, track-menu and context-menu listener, so the adapter and the
 * menu helper call straight back into this activity; each of those callbacks relies on onCreate
 * having already set recyclerView.
 */
public class Podcast18298 extends AndromoActivity
            implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback
{
    /**
     * Static, so every instance of this activity shares one helper; isHelperEnabled queries it
     * with the key "none".
     */
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

    /**
     * Base-class hooks: each returns a fixed resource array, title, type or layout for this
     * podcast screen.
     */
    @Override protected final boolean        isHelperEnabled()                                         { return sharedHelper.isEnabled(this, "none"); }
    @Override public final String[]          getActivityClasses()                                    { return this.getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected final String         getActivityTitle()                                      { return this.getString(R.string.Podcast18298_activity_title); }
    @Override protected final String         getActivityType()                                     { return "Podcast"; }
    @Override protected final void           setContentLayout()                                         { setContentView(R.layout.audio_main); }
    @Override protected final boolean        isRootActivity()                                  { return false; }
    /**
     * Only the volume is kept; -1 means no volume was supplied and leaves volumeLevel unchanged,
     * and the state argument is not read.
     */
    @Override protected final void           applyColors(int volume, int state)                 { if (volume != -1) volumeLevel = volume; }


    // Dialog ids
    private static final int                 DIALOG_TRACK_INFO           = 2;
    /**
     * Managed dialog ids: the progress dialog shown while metadata is fetched, then the track-info
     * dialog that onPrepareDialog fills from the trackInfo strings.
     */
    private static final int                 DIALOG_GETTING_TRACK_INFO   = 3;

    // Permission request codes (also the context-menu group ids that start them)
    private static final int                 RC_RINGTONE                 = 1;
    /**
     * RC_SAVE and RC_PLAYLIST lead to the notification and alarm sounds in startStorageAction and
     * onRequestPermissionsResult.
     */
    private static final int                 RC_SAVE                     = 2;
    private static final int                 RC_PLAYLIST                 = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult and kept
     * outside the 1 to 3 range used for storage permission requests.
     */
    private static final int                 RC_WRITE_SETTINGS           = 50;


    // Data
    protected RecyclerView                   recyclerView;
    protected LinearLayoutManager            layoutManager;
    /**
     * Index handed to TrackLabels.getLabel when no other share text can be built; starts at -1.
     */
    int                                      lastTrackIndex      = -1;
    /**
     * Set to null when the cache service disconnects.
     */
    private TrackInfoLoader                  cacheSource;
    /**
     * Local playlist shown by the adapter; after the player connects it may be the very instance
     * the audio service holds, so cursor changes made through it are visible to the service too.
     */
    private Playlist                         playlist;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType                     playbackMode        = PlayerType.STREAM;

    /**
     * Local broadcasts stay inside this app's process; the services and the playlist manager
     * report back to this activity through it.
     */
    private LocalBroadcastManager            localBroadcastManager;
    /**
     * Each receiver is created and registered in onStart only while null, and unregistered and
     * nulled in onStop, so a start/stop pair never registers one twice.
     */
    private SetRingtoneReceiver              ringtoneReceiver;
    private AudioServiceReceiver             audioServiceReceiver;
    private AudioCacheServiceReceiver        audioCacheServiceReceiver;
    private PlaylistManagerReceiver          playlistManagerReceiver;

    // Services
    private AudioService                     audioService;
    /**
     * audioBinding is set when bindService is called and audioBound when onServiceConnected runs;
     * onStart checks both so a bind still in flight is not repeated, and onStop unbinds in either
     * state.
     */
    private boolean                          audioBound          = false;
    private boolean                          audioBinding        = false;
    private AudioCacheService                audioCacheService;
    /**
     * Same pair for the cache service; onServiceDisconnected clears only cacheBound.
     */
    private boolean                          cacheBound;
    private boolean                          cacheBinding;


    // Menu
    private MenuItem                         refreshMenuItem;
    /**
     * The ringtone, notification and alarm actions in onContextItemSelected act only when their
     * flag is set; all three start false.
     */
    private boolean                          ringtoneGroupEnabled = false;
    private boolean                          cacheGroupEnabled    = false;
    private boolean                          playlistGroupEnabled = false;
    /**
     * Controls the Share entry in each row's context menu and whether a group 4 selection acts.
     */
    private boolean                          shareItemEnabled     = true;
    /**
     * Chooses in onCreateOptionsMenu whether the Share item is pinned to the action bar or
     * removed.
     */
    private boolean                          shareMenuVisible     = true;


    /**
     * Looked up lazily by setStatusText and nulled in onStop and playTrack, so the next lookup
     * finds the view in the current layout.
     */
    private TextView                         trackTitleView;
    /**
     * Position updates from the player are skipped while this is null.
     */
    private SeekBar                          progressBar;

    private TextView                         currentTimeView;
    /**
     * Flipped by blinkTimer's runnable on each run; the value before the flip chooses visible or
     * invisible.
     */
    private boolean                          showTime             = false;

    private int                              primaryTextColor     = -536870913;
    private int                              secondaryTextColor   = -536870913;


    // Player state
    private int                              volumeLevel;


    // Track information dialog
    boolean                                  showingTrackInfo;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View                             trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, saved across recreation and reapplied after
     * the dialog is laid out.
     */
    int                                      trackInfoScrollY;
    /**
     * The trackInfo strings are what onPrepareDialog shows; loadTrackInfo fills them, and a null
     * or empty one hides its whole section.
     */
    String                                   trackInfoTitle;
    String                                   trackInfoAlbum;
    String                                   trackInfoArtist;
    String                                   trackInfoYear;
    String                                   trackInfoShoutcast;
    String                                   trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is up, which is why
     * onSaveInstanceState stores it.
     */
    AudioItem                                gettingTrackInfo;
    /**
     * Running fetch; cancelled when the progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask                            trackInfoTask;
    /**
     * Last stream url whose metadata fetch failed; set from a runnable the error listener posts,
     * saved across recreation, and read by isNewHtmlSource to skip a repeat fetch.
     */
    volatile String                          lastBadHtml;

    /**
     * Last message given to setStatusText, saved so onCreate can show it again after recreation.
     */
    private String                           statusText;
    /**
     * True when the track arrays describe a feed to expand; onRestart then checks for new episodes
     * and onStop saves the playlist.
     */
    private boolean                          playlistIsExpandable;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists.
     */
    private boolean                          needRefreshAction;
    /**
     * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu can start the
     * progress view later.
     */
    private boolean                          startProgressPending;
    /**
     * When set, the first track is played once both the playlist and the player service are
     * available.
     */
    private boolean                          autoPlayPending;
    /**
     * Action and track waiting on a permission; -1 means none, and every outcome path resets both
     * to -1.
     */
    private int                              pendingPermissionType    = -1;
    private int                              pendingPermissionTrack   = -1;
    /**
     * Track to start, taken from the launching intent's AutoPlayTrack extra; -1 means none and the
     * value is reset to -1 once used.
     */
    private int                              autoPlayTrack            = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean                          configurationChanging;

    /**
     * Created while the activity is constructed, so runnables posted to it run on the main thread;
     * fetch callbacks use it to touch dialogs and views.
     */
    private final Handler                    handler = new Handler();

    //
    // User preferences
    private static boolean                   cacheDownloadEnabled = false;



    /**
     * Restores saved UI state, reads the auto-play request, then picks one of three playlist
     * sources: resource arrays built right here, a load of the saved feed, or an operation the
     * playlist manager already has running. The menu does not exist yet, so showRefreshAction can
     * only set startProgressPending here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast18298_activity_title);

        // Update the track-list UI...
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never change the list's own size, which lets RecyclerView skip a full
        // relayout when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // Set when a track-info fetch was in progress before recreation; together with
        // showingTrackInfo it makes the playlist load below use a max age of 0.
        boolean shownNonSetup = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo  = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys read here must match those written in onSaveInstanceState.
            lastBadHtml       = savedInstanceState.getString ("LastBad7Html");
            gettingTrackInfo  = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) shownNonSetup = true;
            trackInfoTitle    = savedInstanceState.getString ("TrackInfoTitle");
            trackInfoAlbum    = savedInstanceState.getString ("TrackInfoAlbum");
            trackInfoArtist   = savedInstanceState.getString ("TrackInfoArtist");
            trackInfoYear     = savedInstanceState.getString ("TrackInfoYear");
            trackInfoShoutcast   = savedInstanceState.getString ("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");
            trackInfoScrollY  = savedInstanceState.getInt    ("TrackInfoScrollY", 0);

            statusText          = savedInstanceState.getString("StatusText");
            // Puts the restored message back into the title view at once.
            if (statusText != null) setStatusText(statusText);
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction    = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent playIntent = getIntent();
        if (playIntent != null)
        {
            // -1 means no auto-play; otherwise updateTrackList or the player connection, whichever
            // finds both playlist and service, starts this track.
            autoPlayTrack     = playIntent.getIntExtra ("AutoPlayTrack", -1);
            playIntent.getBooleanExtra("fromNotification", false);
        }



        // Cleared on each create; nothing in onCreate asks for the first track to be played.
        autoPlayPending = false;
        // When the manager is already loading or expanding, no new request is made; its later
        // broadcast supplies the playlist.
        if (!Podcast18298_PlaylistManager.isLoadingOrExpanding(this))
        {
            // isExpandable decides from the track types and files whether the list has to come
            // from a feed.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast18298_track_types, R.array.Podcast18298_track_files);
            if (!playlistIsExpandable)
            {
                // Not expandable: build the playlist directly from the resource arrays.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same id, load mode, shuffle, repeat and activity class as expandPlaylist uses,
                // so both paths produce the same playlist description.
                builder.id = "Podcast18298/podcast_playlist_254216_214224_18298";
                Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Podcast18298_track_files, R.array.Podcast18298_track_titles,
                        R.array.Podcast18298_track_descriptions, R.array.Podcast18298_track_types);
                tracks.loadMode = Playlist.LoadMode.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.activityClassName = "com.dalvitix.dev3.englishaudiobible.Podcast18298_Episode";
                playlist = tracks.build();
                // Binds the adapter straight away; this path waits for no broadcast.
                updateTrackList();
            }
            else
            {
                // Feed playlists keep the refresh item in the menu.
                needRefreshAction = true;
                // Attempt to load the previous feed, but if this didn't work, then get the feed from RSS.
                final long PLAYLIST_EXPIRE_INTERVAL = 1000l * 60l * 60l * 24l * 1l; // 1 day
                // The normal max age is 1000 × 60 × 60 × 24 = 86,400,000 ms; when a track-info
                // dialog was showing or loading before recreation, 0 is passed instead.
                loadPlaylist((showingTrackInfo || shownNonSetup) ? 0 : PLAYLIST_EXPIRE_INTERVAL);
            }
        }
        else
        {
            // Show the refresh icon if the playlist is being loaded or expanded.
            if (savedInstanceState == null)
            {
                // Only on a fresh start, since after recreation both flags were restored from the
                // bundle.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast18298_track_types, R.array.Podcast18298_track_files);
            }
            if (Podcast18298_PlaylistManager.isExpanding(this))
            {
                // Starts the refresh progress, or defers it until the menu is built.
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));


        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Rotation is recorded once per create; -1 remains if no display is returned.
            displayRotation =  display.getRotation();
        }

    }

    /**
     * Display rotation at creation, -1 until onCreate reads it.
     */
    private int displayRotation = -1;


    /**
     * Runs when returning from the stopped state, not on first launch. For a feed playlist, an
     * EXPANDED status from the manager starts another expansion and SAVED starts a load with the
     * same one-day max age as onCreate; any other status leaves the playlist alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Check whether there are any new episodes...
        if (playlistIsExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Podcast18298_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                final long PLAYLIST_EXPIRE_INTERVAL = 1000l * 60l * 60l * 24l * 1l; // 1 day
                loadPlaylist(PLAYLIST_EXPIRE_INTERVAL);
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
     * Saves the scroll position and the player cursor on every pause so a later updateTrackList
     * can scroll back, and clears configurationChanging.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();
        configurationChanging = false;
    }


    /**
     * Reloads the content ad after the base class refreshes its own.
     */
    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Binds both services and registers the four receivers; onStop reverses each step. The cache
     * service is also started, while the player is only bound with BIND_AUTO_CREATE.
     */
    @Override
    protected void onStart()
    {
        super.onStart();


        // Load the current preference values.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);


        // Bind to the player service.
        if (!audioBound && !audioBinding)
        {
            // Marked before bindService so a second onStart before the connection arrives does not
            // bind again.
            audioBinding = true;

            Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and then bind to the cache service.
        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;

            // Start the audio cache service
            Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting as well as binding keeps the cache service running after onStop unbinds it.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            // Load the main cache file
            audioCacheService.selectCache("audio_cache.dat");
            // Already bound from an earlier start: the shared cache is reselected and this
            // podcast's cache file merged again, the same two calls cacheConnection makes on first
            // connect.
            audioCacheService.loadForMerge("Podcast18298_cache.dat");
        }

        if (audioCacheServiceReceiver == null)
        {
            // Cache events: a status change repaints the rows, a deletion may toast, a load of
            // either cache file starts a CacheRefreshTask, and errors are toasted.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADED");
                    filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.STATUS_CHANGE");
                    filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE");
                    filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DELETED");
                    filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.LOADED");
                    filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.CANCELLED");
                    filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ERROR");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (audioServiceReceiver == null)
        {
            // Player events; AudioServiceReceiver drops them unless this playlist is the one the
            // service holds.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
                    filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
                    filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
                    filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
                    filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            // Results from SetRingtoneService after setAsRingtone sends it a track.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
                    filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            // Playlist manager results (loaded, not loaded, saved, expanded, error), handled by
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Podcast18298.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    filter.addAction("com.dalvitix.dev3.englishaudiobible.Podcast18298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    filter.addAction("com.dalvitix.dev3.englishaudiobible.Podcast18298.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    filter.addAction("com.dalvitix.dev3.englishaudiobible.Podcast18298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    filter.addAction("com.dalvitix.dev3.englishaudiobible.Podcast18298.PlaylistManager.broadcast.ERROR");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }


    /**
     * Lowercases the activity type and appends a suffix, giving "podcast_event".
     */
    private static String getEventName()
    {
        String name = "Podcast".toLowerCase() + "_event";
        return name;
    }


    /**
     * Tears down what onStart set up, in an order that matters: the playlist is handed to the
     * manager for saving while still current, the cache metadata save is requested while
     * audioCacheService is still set, and only then is the cache unbound and its reference
     * dropped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the current playlist state to the cache
        if (playlistIsExpandable)
        {
            // No save while the manager is saving or expanding; an expansion started by
            // expandPlaylist saves its own result through SAVE_AFTER_EXPANDING.
            if (!Podcast18298_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }


        if (refreshTask != null)
        {
            // Stops the background sweep, which otherwise keeps working on the cache service this
            // method unbinds below.
            refreshTask.cancel(true);
            refreshTask = null;
        }


        if (audioBound || audioBinding)
        {
            // Unbinds whether connected or still pending, since bindService was called in both
            // cases.
            unbindService(playerConnection);
            audioBound = false;
            audioBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // Save metadata before the service is closed.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);    audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);         audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);             ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);      playlistManagerReceiver = null;
        }

        // Clear dynamic member variables
        trackTitleView         = null;
        progressBar            = null;

        // Collapses the refresh progress; while stopped, the PLAYLIST_EXPANDED broadcast that
        // would collapse it is not received because its receiver is unregistered above.
        hideRefreshAction();
    }





    /**
     * Cancels any metadata fetch so its listener does not post dialog work to a destroyed
     * activity, and drops the player reference.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }



    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Remember that the activity is being recreated for a configuration change.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog only
     * while it is showing; otherwise the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a fetch still in progress is saved; onCreate treats its presence as a reason to
        // reload the playlist with max age 0.
        if (gettingTrackInfo != null) outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        outState.putString ("LastBad7Html",        lastBadHtml);
        outState.putBoolean("ShowingTrackInfo",    showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View table = trackInfoView.findViewById(R.id.scrollview);
            if (table != null)
            {
                trackInfoScrollY = table.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString ("TrackInfoTitle",      trackInfoTitle);
        outState.putString ("TrackInfoAlbum",      trackInfoAlbum);
        outState.putString ("TrackInfoArtist",     trackInfoArtist);
        outState.putString ("TrackInfoYear",       trackInfoYear);
        outState.putString ("TrackInfoShoutcast",  trackInfoShoutcast);
        outState.putString ("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction",            needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",         playlistIsExpandable);
        outState.putString ("StatusText",                   statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }






    /**
     * Asks the playlist manager to rebuild the playlist from the feed in a service. A playlist
     * built here with no tracks, carrying the same id and modes as onCreate's, is published first
     * as the manager's current playlist, and the four resource ids and the JSON filename travel in
     * the intent. SAVE_AFTER_EXPANDING has the manager save the result, so the EXPANDED handler
     * does not save again.
     */
    private void expandPlaylist()
    {
        // Launch a separate thread to get the latest episodes from RSS
        Intent expandIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Podcast18298.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast18298_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Podcast18298/podcast_playlist_254216_214224_18298";
        builder.loadMode = Playlist.LoadMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.dalvitix.dev3.englishaudiobible.Podcast18298_Episode";
        Podcast18298_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",        R.array.Podcast18298_track_files);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",       R.array.Podcast18298_track_titles);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast18298_track_descriptions);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Podcast18298_track_types);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",            "Podcast18298_playlist.json");
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses it.
        showRefreshAction();
    }





    // Figure out what the shuffle mode should be by default if no mode has been selected by the user yet.
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Callers, including both playlist builders and the shuffle indicator, receive SEQUENTIAL
        // from this starting value.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }


    /**
     * Binds the playlist to the adapter, restores the scroll position saved by savePlaylistState,
     * and, once both the playlist and audioService are present, serves a pending auto-play
     * request. When the player has not connected yet the auto-play fields stay set and
     * playerConnection serves them instead.
     */
    void updateTrackList()
    {
        // Update the track-list UI...
        if (recyclerView == null) return;

        // Create a playlist adapter, bound to the playlist.
        if (recyclerView.getAdapter() == null)
        {
            // The activity is the click, track-click and track-menu listener of the new adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.podcast_list_row_podcast18298));
        }
        else
        {
            // If the playlist contents have changed, then we need to re-bind the adapter so the
            // content of the list updates.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                // An existing adapter is given the new playlist instead of being replaced.
                adapter.setPlaylist(playlist);
            }
        }


        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is the first fully visible row at the last pause, or 0 when nothing was
            // saved.
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(pos);
        }

        if (playlist != null && audioService != null)
        {
            // The track starts only if the player is stopped, or paused on another playlist, so a
            // launch does not restart this playlist's paused track. The request is used up either
            // way; for example, when the player is paused on this playlist, nothing plays and
            // autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0)
            {
                boolean thisPlaylistSelected = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylistSelected))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                // Same rule as above, but playing track 0 for a pending auto-play request.
                boolean thisPlaylistSelected = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylistSelected))
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }

    }

    /**
     * Opens the episode screen for the tapped row with TRACK_INDEX set, after handing the playlist
     * to the manager as its current one. CLEAR_TOP brings an existing episode screen forward and
     * removes the screens above it, and the start runs through AdManager.showInterstitial.
     */
    @Override
    public final void onTrackClicked(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;
        Intent infoIntent = new Intent(this, Podcast18298_Episode.class);
        infoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        infoIntent.putExtra("TRACK_INDEX", position);
        Podcast18298_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new StartActivityAction(this, infoIntent));
    }



    // Start playing a new track.
    private void playTrack(int position)
    {
        // The cursor moves even when no item or player is available, in which case nothing else
        // happens.
        if (playlist != null) playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        // The item is taken from the adapter, so position is an adapter position.
        if (adapter != null) track = adapter.getItem(position);

        if (track != null && audioService != null)
        {
            // Make sure the audio service knows about the new playlist.
            audioService.setPlaylist(playlist);
            // The service is told which playlist and player type to use before the play intent
            // reaches it.
            audioService.playerType = 2;
            audioService.setAutoResume(true);

            // Start playing the track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);

            if (audioCacheService != null)
            {
                // The track's uri is the key under which the cache service keeps playback
                // progress.
                String streamMetadata = track.uri;
                int lastPlayed = audioCacheService.getProgress(streamMetadata);
                // A saved position of 0 or more resumes there and a negative one starts from the
                // beginning; for example, getProgress returning 125000 puts 125000 in SEEK_TO.
                if (lastPlayed >= 0)
                {
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_TO", lastPlayed);
                }
            }

            // Starting, not only binding, keeps the player running after onStop unbinds it.
            startService(intent);


            // Clear the cached title view reference.
            trackTitleView         = null;

            // Binds with the same intent when not yet bound; the connection then syncs playlists
            // and serves auto-play.
            if (!audioBound)
            {
                audioBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }



    /**
     * Applies a repeat mode in three places: the player, the local playlist, and shared
     * preferences under REPEAT_MODE as the enum name. A toast appears only for a non-empty
     * message, and the single toast instance is reused, so quick repeated taps replace its text
     * instead of queueing several toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // Set the audio service state...
        if (audioService != null) audioService.setRepeatMode(repeatMode);


        // Update our local playlist too
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Persist the setting.
        SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }



    /**
     * Writes to this activity's own preferences the first fully visible row and, with a playlist,
     * its playback state name and current index. Nothing is written while the layout manager is
     * null.
     */
    private void savePlaylistState()
    {
        // Record the state for next time we load the activity
        if (layoutManager != null)
        {
            // Remember the first completely visible row.
            int firstVisibleRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) occurs with an empty list or when no row is fully visible; 0 is
            // stored instead.
            if (firstVisibleRow == RecyclerView.NO_POSITION) firstVisibleRow = 0;

            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleRow);
                    if (playlist != null)
                    {
                        editor.putString("playerState",  playlist.playbackState.name());
                        editor.putInt   ("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }

    }



    /**
     * Inflates podcast_list_options_menu, then removes what this screen does not use.
     * refreshMenuItem is kept only while needRefreshAction is set, and a progress request made
     * before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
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

            // Uses up startProgressPending, which showRefreshAction sets when it ran without a
            // menu item.
            if (startProgressPending) showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);

        }

        return super.createOptionsMenu(inflater, menu);
    }


    /**
     * Runs before each display and after invalidateOptionsMenu; the jump item shows only when the
     * player holds this playlist and it has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem jumpMenuItem = menu.findItem(R.id.goto_current_track);
        if (jumpMenuItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean thisPlaylistSelected = playlist.isSameAs(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();
                jumpMenuItem.setVisible(thisPlaylistSelected && position != -1);
            }
            else
            {
                jumpMenuItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Single reusable toast for repeat-mode messages.
     */
    private Toast toast = null;


    /**
     * Returns true when this class handled the item; anything left unhandled goes to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.refresh:
                // Saves the scroll position before the expansion replaces the list content.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getString(R.string.Podcast18298_activity_title);
                // Two events are logged, one labelled with this podcast and one with no label.
                Analytics.trackEvent("Podcast", "Refresh", "Podcast18298");
                Analytics.trackEvent("Podcast", "Refresh", null);
                handled = true;
                break;

            case R.id.preferences:
                Intent prefIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefIntent);
                handled = true;
                break;

            // Same test as onPrepareOptionsMenu, checked again because state may have changed
            // since the menu was shown.
            case R.id.goto_current_track:

                if (playlist != null && audioService != null)
                {
                    boolean thisPlaylistSelected = playlist.isSameAs(audioService.getPlaylist());
                    int position = playlist.getCurrentIndex();
                    if (thisPlaylistSelected && position != -1)
                    {
                        Intent infoIntent = new Intent(this, Podcast18298_Episode.class);
                        infoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        infoIntent.putExtra("TRACK_INDEX", position);
                        Podcast18298_PlaylistManager.setCurrentPlaylist(playlist);
                        // Started directly, without the interstitial that onTrackClicked goes
                        // through.
                        startActivity(infoIntent);
                        handled = true;
                        break;
                    }

                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            // Share text falls back in three steps: what the player is playing plus its uri, then
            // the local playlist's current track, then the label for lastTrackIndex. For example,
            // player text "Psalm 23" gives listening_to formatted with "Psalm 23", then a space
            // and the item's uri.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // The player's text for having no track is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentSong = audioService.getCurrentItem();
                    if (currentSong != null)
                    {
                        if (shareText.length() > 0) shareText = shareText + " ";
                        shareText = shareText + currentSong.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    shareText = describeTrack(currentTrack);
                }



                if (shareText.length() ==  0)
                {
                    shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));
                }



                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                // List all activities that can handle sharing.
                startActivity(shareIntent);


                handled = true;
                break;

            // Repeat items act only with a playlist; otherwise the base class gets the item.
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
        }




        // Let any super-class handle this if we couldn't.
        if (!handled) handled = super.onOptionsItemSelected(item);

        return handled;

    }



    /**
     * Reacts on the main thread to cache-service broadcasts; it reads recyclerView and playlist
     * from the activity and is registered only between onStart and onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    // Every row is rebound, since the broadcast does not say which row changed.
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String url = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    if (playlist != null)
                    {
                        playlist.indexOfUri(url);
                    }
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DELETED".equals(action))
            {
                String url = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    if (playlist != null)
                    {
                        int position = playlist.indexOfUri(url);
                        if (position != -1)
                        {
                            // The toast appears only when the deleted file belongs to a track of
                            // this playlist; indexOfUri returns -1 otherwise.
                            Toast.makeText(Podcast18298.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FILENAME");
                // Only the shared cache and this podcast's cache file count; loads for other files
                // are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast18298_cache.dat")))
                {
                    // When the cache loads, make sure we check for any discrepancies between it and the
                    // list of items in this playlist.
                    refreshTask = new CacheRefreshTask();
                    // The sweep runs off the main thread and repaints again only if it changed an
                    // entry; the repaint below shows the loaded state at once.
                    if (refreshTask != null) refreshTask.execute();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.CANCELLED".equals(action))
            {

            }
            else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ERROR".equals(action))
            {
                // Toast the error message, if there is one.
                String eventName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (eventName != null && eventName.length() > 0)
                {
                    // The message arrives as text from the service, not as a resource id.
                    Toast.makeText(Podcast18298.this, eventName, Toast.LENGTH_LONG).show();
                }
            }
        }
    }




    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for the ringtone type a device with telephony. Each failure toasts and returns. On success
     * the item, its folder and the RingtoneManager type go to SetRingtoneService, whose result
     * comes back to SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int type)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }



        if (playlist != null)
        {
            // Find the item at the position.
            final AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;


            if (track != null)
            {
                if (track.type.isLiveStream())
                {
                    // Don't save live feeds
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }


                // Warn the user if they're about to save a ringtone on a non-phone device (ie. a WiFi-only device)
                boolean isPhoneDevice = false;
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // PHONE_TYPE_NONE marks a device without a telephony radio; notification and alarm
                // sounds are still allowed there.
                if (telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) isPhoneDevice = true;
                if (!isPhoneDevice && type == RingtoneManager.TYPE_RINGTONE)
                {
                    // Tell the user they can't do this.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }


                final String folder = playlist != null ? playlist.folder : "";

                // The SetRingtoneService sets the sound for the requested type.
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", track);
                ringtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", folder);
                ringtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                startService(ringtoneIntent);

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


    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, including when called while building setAsRingtone's error toasts.
     */
    private String getRingtoneTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:         return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:     return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:            return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
    }


    // Return a display-friendly string describing the current track
    private String describeTrack(AudioItem track)
    {
        // Builds "title (album, artist, date)" followed by a space and the uri, leaving out empty
        // parts, inside the listening_to string. For example, title "Genesis 1" with album "Bible"
        // and no artist or date gives "Genesis 1 (Bible)" then the uri. With no title only the uri
        // is used, and with neither, listening_to is formatted with an empty string.
        String text = "";
        if (track != null)
        {
            String title = track.title;
            if (title != null && title.length() > 0)
            {
                String album = track.album;
                String artist = track.artist;
                String date = track.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasAlbum || hasArtist || hasDate)
                {
                    title = title + " (";
                    if (hasAlbum)
                    {
                        title = title + album;
                        if (hasArtist) title = title + ", " + artist;
                        // Dates are parsed by DateParser and shown with an abbreviated month.
                        if (hasDate) title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    else if (hasArtist)
                    {
                        title = title + artist;
                        if (hasDate) title = title + ", " +  DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    else if (hasDate)
                    {
                        title = title + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    title = title + ")";
                }
                text = title;
                // text is non-empty here because title is, so a space always separates it from the
                // uri.
                if (text.length() > 0) text = text + " ";
                text = text + track.uri;
            }
            else
            {
                String filename = track.uri;
                if (filename != null && filename.length() > 0)
                {
                    text = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }


    /**
     * Each item's group id names the action and its item id is the row position, which
     * onContextItemSelected uses as the track index. Groups: 6 info, 11 download and play, 12
     * download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4
     * share. Without a cache service only info and share are offered.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        final int GROUP_PLAY                   = 15;
        final int GROUP_PAUSE                  = 16;
        final int GROUP_STOP                   = 17;
        final int GROUP_REWIND                 = 18;

        if (playlist == null) return;
        if (playlist.isValidIndex(position) == false) return;

        // Get the currently-selected track in the list.
        AudioItem track = playlist.getItem(position);


        if (track != null)
        {
            menu.setHeaderTitle(track.title);
            // The info entry is added only when the track exists.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }


        if (audioCacheService != null)
        {
            int playButtonResId = R.string.audio_context_menu_play;
            // A remote, non-asset item that is not yet cached gets download and stream entries;
            // any other item gets play and delete entries in the branch below.
            boolean canDownload = track != null &&
                    (track.isDownloadable()) &&
                    (!track.isAsset()) &&
                    (!audioCacheService.getItem(track.uri).cached);

            if (canDownload)
            {
                // Only allow saving remote audio files (including podcasts), not local files.
                if (cacheDownloadEnabled)
                {
                    boolean canCache = false;
                    if (audioCacheService != null)
                    {
                        CacheItem.CacheState state = audioCacheService.getState(track.uri);
                        // Downloading is offered only when the item is not queued, downloading,
                        // downloaded or playing.
                        canCache = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                    }
                    if (canCache)
                    {
                        // Download-and-play is left out while the item is already streaming, but
                        // plain download stays.
                        if (audioCacheService.getState(track.uri) != CacheItem.CacheState.STREAMING)
                                                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                boolean downloading = audioCacheService != null && audioCacheService.getState(track.uri) == CacheItem.CacheState.DOWNLOADING;
                if (downloading) menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);

                boolean canStream = false;
                if (audioCacheService != null)
                {
                    CacheItem.CacheState state = audioCacheService.getState(track.uri);
                    // Streaming is offered in every state except streaming, downloading,
                    // downloaded and playing.
                    canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                }
                if (canStream) menu.add(14, position, 0, R.string.audio_context_menu_stream);

                // True when the player holds this playlist and the row is its current track; pause
                // and stop are offered only then.
                boolean stopLabel = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (stopLabel && audioService.isPlaying())
                    menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                if (stopLabel && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                    // For the current track, rewind appears once playback has moved past 0; for
                    // other rows, when their saved progress is above 0.
                    if (audioService != null && audioService.getCurrentPosition() > 0)
                        menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
                else if (audioCacheService.getProgress(track.uri) > 0)
                {
                    menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
            }
            else
            {
                // This branch reads playlist.playbackState, the local copy, not the service's state.
                boolean stopLabel = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                AudioService.PlaybackState state = playlist.playbackState;


                // Play is hidden only while this row is the current track and the local state is
                // Playing.
                if (!stopLabel || state != AudioService.PlaybackState.Playing) menu.add(GROUP_PLAY, position, 0, playButtonResId);
                if (stopLabel)
                {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                        menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    if (state != AudioService.PlaybackState.Stopped)
                        menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0)
                        menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
                else if (audioCacheService.getProgress(track.uri) > 0)
                {
                    menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }


                // Delete is offered only for items whose cache entry is marked cached.
                if (track != null && audioCacheService.getItem(track.uri).cached)
                {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }


        if (shareItemEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }





    /**
     * Dispatches on the group id set by onCreateTrackContextMenu, treating the item id as a track
     * index. An id of -1 and unknown groups go to the base class; every known group returns true
     * even when it did nothing, for example with no playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int id = item.getItemId();
        if (id == -1) return super.onContextItemSelected(item);

        final int groupId = item.getGroupId();
        // The item is stored and the progress dialog shown; onPrepareDialog then starts the
        // matching fetch.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem playItem = playlist.getItem(id);
                if (playItem != null)
                {
                    playItem.type.isLiveStream();
                    gettingTrackInfo = playItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
        }
        else if (groupId == 1)
        {
            // Groups 1 to 3 first need write-settings access; without it, requestWriteSettings
            // asks for it and onActivityResult resumes the action.
            if (ringtoneGroupEnabled)
            {
                if (canWriteSettings())
                {
                    startStorageAction(RC_RINGTONE, id);
                }
                else
                {
                    requestWriteSettings(RC_RINGTONE, id);
                }
            }
        }
        else if (groupId == 2)
        {
            if (cacheGroupEnabled)
            {
                if (canWriteSettings())
                {
                    startStorageAction(RC_SAVE, id);
                }
                else
                {
                    requestWriteSettings(RC_SAVE, id);
                }
            }
        }
        else if (groupId == 3)
        {
            if (playlistGroupEnabled)
            {
                if (canWriteSettings())
                {
                    startStorageAction(RC_PLAYLIST, id);
                }
                else
                {
                    requestWriteSettings(RC_PLAYLIST, id);
                }
            }
        }
        else if (groupId == 4)
        {
            // Simple "Share URL"
            if (shareItemEnabled)
            {
                Intent shareIntent = null;
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null)
                    {
                        String shareText = describeTrack(audioItem);
                        if (shareText.length() ==  0) shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                if (shareIntent != null) startActivity(shareIntent);
            }
        }
        else if (groupId == 11)
        {
            if (playlist != null)
            {
                AudioItem playItem = playlist.getItem(id);
                if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream())
                {
                    // Download the file, and also start fast-streaming before it's done downloading.
                    int requestCode = RequestCodes.next();
                    // The PendingIntent carries this track's index and title for the player.
                    PendingIntent playIntent = buildPlayIntent(this, playlist, id, playItem.title, requestCode);
                    if (playIntent != null)
                    {
                        if (audioCacheService != null)
                        {
                            // Playback starts through the PendingIntent passed here, not through
                            // playTrack.
                            audioCacheService.startDownload(playItem.uri, false, true, playIntent);
                        }
                        else
                        {
                            // With no bound cache service the same request goes out as a DOWNLOAD
                            // intent with AUTOPLAY true and the play PendingIntent attached.
                            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", playItem.uri);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }

                        getEventName();
                        getString(R.string.Podcast18298_activity_title);
                        Analytics.trackEvent("Podcast", "Play", "Podcast18298");
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        else if (groupId == 12)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(id);

                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) // If downloadable and not a live stream
                {
                    if (audioCacheService != null)
                    {
                        // Plain download with no playback; the unbound path sends AUTOPLAY false.
                        audioCacheService.download(audioItem.uri, false);
                    }
                    else
                    {
                        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
        }
        else if (groupId == 13)
        {
            if (playlist != null && audioCacheService != null)
            {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
            }
        }
        else if (groupId == 14)
        {
            // Stream (14) and play (15) run the same steps.
            playTrack(id);
            getEventName();
            getString(R.string.Podcast18298_activity_title);
            Analytics.trackEvent("Podcast", "Play", "Podcast18298");
        }
        else if (groupId == 15)
        {
            playTrack(id);
            getEventName();
            getString(R.string.Podcast18298_activity_title);
            Analytics.trackEvent("Podcast", "Play", "Podcast18298");
        }
        else if (groupId == 16)
        {
            // Pause and stop act only when the row is the player's current track in this playlist,
            // the same condition under which the menu offered them.
            if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)))
            {
                audioService.playerType = 2;
                audioService.setAutoResume(true);

                // Pause the player
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (groupId == 17)
        {
            if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)))
            {
                audioService.playerType = 2;
                audioService.setAutoResume(true);

                // Stop the player
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (groupId == 18)
        {
            if (audioService != null && playlist != null)
            {
                boolean handled = false;

                // For the playing track the player seeks to 0 and the saved progress is cleared;
                // for any other track only the saved progress is cleared, so its next playTrack
                // sends SEEK_TO 0.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.playerType = 2;
                    audioService.setAutoResume(true);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                    {
                        String uri = playlist.getUri(id);
                        audioCacheService.setProgress(uri, 0);
                    }
                    handled = true;
                }
                else if (audioCacheService != null)
                {
                    String uri = playlist.getUri(id);
                    audioCacheService.setProgress(uri, 0);
                    handled = true;
                }

                if (handled)
                {
                    // Repaint the progress views
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
        else if (groupId == 19)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(id);

                if (audioItem != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                    else
                    {
                        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }
        return true;
    }





    /**
     * Both PendingIntents are immutable, without FLAG_UPDATE_CURRENT, so Android returns an existing
     * PendingIntent, with its old extras, when the request code and the intent's action, data and
     * component match an earlier one. A fresh code from RequestCodes.next() for the load intent,
     * and the caller's requestCode for the play intent, keep each call's TRACK_INDEX, TITLE and
     * load intent from being dropped. Callers should pass a code that no other live play intent
     * uses.
     */
    static PendingIntent buildPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String title, final int requestCode)
    {
        // Returns the immutable service PendingIntent for the PLAY action; the inner load
        // PendingIntent targets the playlist manager with this podcast's JSON filename.
        PendingIntent result = null;

        Intent playIntent   = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);

        // With a null playlist, PLAYLIST_ID is left out but the track index is still sent.
        if (playlist != null) playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlist.id);

        // We need to pass along the name of the PlaylistManager to be used.
        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Podcast18298_PlaylistManager.getActionPrefix());

        // Add the track's title to the play intent
        if (title != null && !title.isEmpty()) playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);

        // Also add a "load-playlist-intent" to the play intent.
        Intent loadIntent = Podcast18298_PlaylistManager.createLoadIntent(context, "Podcast18298_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        result = PendingIntent.getService(context, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
        return result;
    }






    /**
     * Records the action and track, then runs the action at once when WRITE_EXTERNAL_STORAGE is
     * granted, or requests it with the action code as request code, showing a rationale first when
     * the system says one is due. A grant arrives in onRequestPermissionsResult, which uses the
     * same mapping: RC_RINGTONE to ringtone, RC_SAVE to notification, RC_PLAYLIST to alarm.
     */
    private void startStorageAction(int groupId, int itemId)
    {
        pendingPermissionType = groupId;
        pendingPermissionTrack = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show the "why" modal?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String explanation = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener continueClick = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE: // Try again
                            {
                                String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                // Requests again, using the stored action as the request code.
                                ActivityCompat.requestPermissions(Podcast18298.this, permissions, pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Declining clears the pending action so a later result cannot run
                                // it.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                };


                DialogInterface.OnCancelListener cancelClick = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showPermissionRationale(explanation, continueClick, cancelClick);

            }
            else
            {
                // The user hasn't previously denied, so just ask for permission
                String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, groupId);
            }
        }
        else
        {
            // Execute the action (continue the one that initiated it)
            switch (groupId)
            {
                case RC_RINGTONE:
                {
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case RC_SAVE:
                {
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case RC_PLAYLIST:
                {
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                {
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }


    /**
     * Both buttons share actionClick, which tells them apart by its which argument; dismissing
     * with back or an outside touch goes to cancelClick.
     */
    private void showPermissionRationale(final String rationale,
                                         final DialogInterface.OnClickListener actionClick,
                                         final DialogInterface.OnCancelListener cancelClick)
    {
        // Show a message explaining why we want the permission.
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(rationale).setPositiveButton(android.R.string.ok, actionClick).setNegativeButton(android.R.string.cancel, actionClick).setOnCancelListener(cancelClick).create().show();
    }




    /**
     * Only index 0 of the grant results is checked, as one permission is requested. A denial or an
     * empty result, which happens when the request is interrupted, runs nothing, and the pending
     * action is cleared after every request code, including codes passed to the base class.
     */
    @Override  // Callback when the request has been made
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Make sure requestCode is in our list of request codes
        switch (requestCode)
        {
            case RC_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case RC_SAVE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case RC_PLAYLIST:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                // Let super handle this
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }



    /**
     * Always shows the rationale first; OK opens the system screen where the user grants this
     * package write-settings access, with RC_WRITE_SETTINGS as request code, and cancel or dismiss
     * clears the pending action.
     */
    private void requestWriteSettings(int groupId, int itemId)
    {
        pendingPermissionType = groupId;
        pendingPermissionTrack = itemId;

        String explanation = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener continueClick = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                        startActivityForResult(intent, RC_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        };


        DialogInterface.OnCancelListener cancelClick = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        showPermissionRationale(explanation, continueClick, cancelClick);
    }



    private boolean canWriteSettings()
    {
        // Before API 23 this access is granted at install, so the check passes; from API 23 it is
        // a special permission read through Settings.System.canWrite.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }



    /**
     * Takes a fetch result, possibly on a worker thread, and moves all UI work to the main thread
     * through handler. The task and item references are cleared first, so cancelling the progress
     * dialog after this finds no task. The runnable closes the progress dialog, fills the
     * trackInfo strings and shows DIALOG_TRACK_INFO, whose onPrepareDialog reads them.
     */
    private void loadTrackInfo(final AudioItem audioItem, final ShoutcastMetadata result)
    {
        trackInfoTask    = null;
        gettingTrackInfo = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // ShoutcastMetadata.empty() is compared by identity. That sentinel, or null,
                    // means no stream data, and only the item's own title and description are
                    // shown.
                    if (result != null && result != ShoutcastMetadata.empty())
                    {
                        String nl = System.getProperty("line.separator");
                        // For example, item title "Live" and song title "Hymn" give "Live", two
                        // line separators, then "Hymn"; an empty song title leaves just the item
                        // title.
                        if (result.getSongTitle().length() > 0) trackInfoTitle = audioItem.title + nl + nl + result.getSongTitle();
                        else trackInfoTitle = audioItem.title;
                        // Five lines: online or offline by whether status is non-zero, then
                        // current and unique listeners, peak, max, and bitrate.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared on every path here, so only title, stream
                    // info and description can appear.
                    trackInfoArtist    = ""; trackInfoAlbum     = ""; trackInfoYear      = ""; trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0; showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    String url = audioItem.uri;
                    // Logs whether the item's uri differs from the last failed metadata source.
                    if (isNewHtmlSource(url))
                    {
                        Analytics.trackEvent("Podcast", "Show Track Info", "Valid 7.html");
                    }
                    else
                    {
                        Analytics.trackEvent("Podcast", "Show Track Info", "Invalid 7.html");
                    }

                }
            });
        }
    }



    /**
     * A null url also counts as not new.
     */
    private boolean isNewHtmlSource(String url)
    {
        // A stream whose 7.html was recorded as bad is not queried again.
        return url != null && !url.equals(lastBadHtml);
    }



    /**
     * Builds each managed dialog once; showDialog reuses it until removeDialog, which both the
     * fetch's completion and the progress dialog's cancel call. Content is filled in
     * onPrepareDialog, which runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancel does anything only while a task runs; loadTrackInfo clears
                        // trackInfoTask before it posts, so a late cancel does nothing.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            Podcast18298.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Clearing the flag stops onPrepareDialog from refilling the dialog and
                        // onSaveInstanceState from saving a scroll offset.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }



    /**
     * For the info dialog, shows each section only when its string is non-empty. For the progress
     * dialog, starts the fetch that suits the item: a metadata fetch for a live stream not yet
     * known to fail, an asset task for packaged files, and a remote task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null)
                {

                    // Title
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // A missing title shows track_has_no_title instead of hiding the row.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine    = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine    != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText    != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine    != null) artistLine.setVisibility(View.GONE);
                        if (artistText    != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine    = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine    != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText    != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine    != null) albumLine.setVisibility(View.GONE);
                        if (albumText    != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }


                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine    = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine    != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText    != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine    != null) yearLine.setVisibility(View.GONE);
                        if (yearText    != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }


                    // Shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine    = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine    != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText    != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine    != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText    != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine    = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine    != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText    != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView table = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // Posted so the saved offset is applied after the scroll view has been
                            // laid out.
                            if (table != null) table.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    table.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine    != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText    != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem audioItem = gettingTrackInfo;
                if (audioItem != null)
                {
                    // A live stream whose url already failed skips the fetch and shows its basic
                    // info at once.
                    if (audioItem.type.isLiveStream())
                    {
                        // Check whether we've already tried the current stream URL
                        String url = audioItem.uri;

                        if (isNewHtmlSource(url))
                        {
                            gettingTrackInfo = audioItem; // Track this unless the user cancels.

                            final TrackInfoLoader.ResultListener listener = new TrackInfoLoader.ResultListener()
                            {
                                // onResult may arrive off the main thread; loadTrackInfo posts its
                                // UI work.
                                @Override public final void onResult(ShoutcastMetadata result) { loadTrackInfo(audioItem, result); }
                                // Records the failing url so the next info request for that stream
                                // skips the fetch.
                                @Override public final void onError(final String url, int errorMessage)
                                {
                                    gettingTrackInfo = null;
                                    if (handler != null) handler.post(new Runnable() { @Override public final void run() { removeDialog(DIALOG_GETTING_TRACK_INFO); lastBadHtml = url; Analytics.trackEvent("Podcast", "Show Track Info", "Error 7.html"); } });
                                }
                            };

                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { audioItem.uri });
                        }
                        else
                        {
                            // Previously failed source: show the basic item info.
                            loadTrackInfo(audioItem, ShoutcastMetadata.empty());
                        }
                    }
                    else
                    {
                        gettingTrackInfo = audioItem;

                        // For items that are not live streams, results go to a separate callback
                        // class given this activity and the item.
                        final MetadataCallback listener = new Podcast18298TrackInfoCallback(Podcast18298.this, audioItem);

                        if (audioItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try
                            {
                                String filename = audioItem.uri;
                                // Assets sit under the playlist folder when one is set; for
                                // example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                String path = playlist.folder;
                                if (path != null && !"".equals(path))
                                {
                                    filename = path + "/" + filename;
                                }
                                // openFd throws IOException for a missing asset and also for one
                                // stored compressed.
                                final AssetFileDescriptor afd = Podcast18298.this.getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, no task runs. The progress dialog
                                // is removed and the item's title and description are shown.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;

                                if (handler != null) handler.post(new Podcast18298TrackInfoErrorTask(Podcast18298.this, audioItem));
                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else
                {
                    // With no item there is nothing to fetch, so the progress dialog is closed on
                    // the next pass of the main loop and an error toasted.
                    if (handler != null) handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Podcast18298.this, R.string.track_info_error, Toast.LENGTH_LONG).show();
                        }
                    });
                    Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
            }
        }
    }


    @Override
    protected void onUserLeaveHint()
    {
    }


    /**
     * Only the write-settings screen is handled: the grant is read with canWriteSettings rather
     * than from resultCode, and startStorageAction then continues the recorded action, which may
     * in turn ask for storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case RC_WRITE_SETTINGS:
            {
                if (canWriteSettings())
                {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    {
                        startStorageAction(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            }
            default:
                break;
        }
        // The base class sees every result as well.
        super.onActivityResult(requestCode, resultCode, data);

    }



    /**
     * Handles the player controls. Previous and next go through the player when it holds this
     * playlist; otherwise they move only the local cursor and repaint, so a later play starts from
     * there.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the local playlist's current track, or track 0 when there is no playlist.
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getString(R.string.Podcast18298_activity_title);
                Analytics.trackEvent("Podcast", "Play", "Podcast18298");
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
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode; with
            // no playlist the cycle starts from OFF, so the first tap picks ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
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
     * Expanding the refresh item's action view shows the progress. Without a menu item yet, the
     * request is stored and replayed by onCreateOptionsMenu, and the flag also survives recreation
     * through the saved state.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else
        {
            // Menu hasn't been created yet; show the progress icon once the menu has been created.
            startProgressPending = true;
        }
    }



    /**
     * Also clears a deferred request, so a menu built later shows no progress.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressPending = false;
    }




    /**
     * Asks the manager to load the saved JSON playlist, passing expireInterval as the maximum age
     * in milliseconds; the answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
     * receiver expand from the feed.
     */
    private void loadPlaylist(long expireInterval)
    {
        // Launch a separate thread to get the playlist
        Intent playlistIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Podcast18298.PlaylistManager.action.LOAD", null, this, Podcast18298_PlaylistManager.class);
        playlistIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Podcast18298_playlist.json");
        playlistIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", expireInterval);
        startService(playlistIntent);

    }



    /**
     * Publishes the local playlist as the manager's current one before starting the SAVE action on
     * the same JSON filename that loadPlaylist reads.
     */
    private void savePlaylist()
    {
        // Launch a separate thread to persist the playlist to the cache.
        Intent saveIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Podcast18298.PlaylistManager.action.SAVE", null, this, Podcast18298_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Podcast18298_playlist.json");
        Podcast18298_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }


    /**
     * True only when the player is bound and holds a playlist that isSameAs this one; the player
     * receiver and the previous and next buttons depend on it.
     */
    private boolean isPlaylistPlaying()
    {
        boolean inPlaylist = false;
        if (audioService != null && playlist != null)
        {
            inPlaylist = playlist.isSameAs(audioService.getPlaylist());
        }
        return inPlaylist;
    }



    // Keep the new playlist in step with the one the audio service is playing, then hand it to the service.
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // With no player or no new playlist nothing happens and the player keeps its old list.
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.prepare();
                // When the player's list does not match the local one, the new list is handed over
                // only if it is the same playlist, after its cursor is moved to the track the
                // player is actually on; a different playlist returns here and leaves the player
                // untouched.
                if (!current.matches(playlist))
                {
                    if (!current.isSameAs(newPlaylist)) return;

                    // Update the cursor from the current information
                    int index = current.getCurrentIndex();
                    // The player's own index is trusted only if it points at the item the player
                    // reports as current. Otherwise the item is looked up in the new list, first
                    // by indexOf, then by uri; for example, uri u at old index 4 and at index 5 in
                    // the new list sets the cursor to 5.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = currentItem != null ? newPlaylist.indexOf(currentItem) : -1;
                        if (index == -1 && currentItem != null) index = newPlaylist.indexOfUri(currentItem.uri);
                    }
                    // An index of -1 or out of range leaves the new list's cursor as it was.
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // The state is copied even when the lists match, so rows show the player's live
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Set this new playlist as the playlist on the audio service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }



    /**
     * Updates rows, the seek bar and the status text from player broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver() { super(); }
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only update the UI while this playlist is the one being played.
            if (!isPlaylistPlaying()) return;

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action))
            {
                String newState     = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                int    playerType   = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                // Update the playing icon for existing track rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every row is rebound so the playing marker follows the new state.
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar != null)
                {
                    // The bar and the time text show the same position; the text is formatted by
                    // TimeFormatter.
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    if (currentTimeView == null) currentTimeView = (TextView)Podcast18298.this.findViewById(R.id.time_current);
                    if (currentTimeView != null)
                    {
                        String formatted = TimeFormatter.format(seekPosition);
                        currentTimeView.setText(formatted);
                    }
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action))
            {
                // Show the error message, if there is one.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                // Errors replace the title text and are kept in statusText for recreation.
                if (errorMessage != null) setStatusText(errorMessage);
            }
        }
    }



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
     * Installs playlists the manager finishes loading or expanding. Both paths reset repeat to OFF
     * and shuffle to getShuffleMode(), sync with the player, rebind the list and refresh the menu;
     * LOADED also saves again, while EXPANDED relies on the save it already requested and hides
     * the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalvitix.dev3.englishaudiobible.Podcast18298.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old local playlist before it is replaced; also true when
                // the player has no playlist yet.
                final boolean audioServiceHasSamePlaylistLoaded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Apply the repeat and shuffle modes to the new playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use this as our new local playlist
                final Playlist newPlaylist = Podcast18298_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current list untouched.
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync runs before updateTrackList so the adapter and the auto-play checks see
                    // the cursor and state taken from the player.
                    syncPlaylistWithService(playlist);
                    updateTrackList();

                    savePlaylist();


                    // Handing the list over here makes the player use the new instance even when
                    // syncPlaylistWithService returned early.
                    if (audioServiceHasSamePlaylistLoaded)
                    {
                        // The audio service was using this playlist; give it the new one.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilds the menu so the jump item reflects the new list.
                    invalidateOptionsMenu();
                }

            }
            else if ("com.dalvitix.dev3.englishaudiobible.Podcast18298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {

                // Launch a separate thread to get the playlist
                expandPlaylist();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Podcast18298.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                final boolean audioServiceHasSamePlaylistLoaded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));


                // Apply the repeat and shuffle modes to the new playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use this as our new local playlist
                final Playlist newPlaylist = Podcast18298_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    updateTrackList();

                    if (audioServiceHasSamePlaylistLoaded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    invalidateOptionsMenu();
                }
                hideRefreshAction();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Podcast18298.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Podcast18298.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction(); // Fall through intentionally
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }



    /**
     * On connect, adopts the player's playlist when it is the same one, so activity and player
     * share one instance, or gives the player this list when it has none or an empty one; a
     * different non-empty playlist in the player is left as is. A cache sweep then runs and any
     * auto-play request is served.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder player = (ServiceBinder)binder;
            audioService = (AudioService) player.serviceRef.get();
            audioBound   = true;

            if (playlist != null && audioService != null)
            {

                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0)
                {
                    if (playlist.isSameAs(current))
                    {
                        // The local field now points at the player's object, so later cursor
                        // changes show on both sides.
                        playlist = current;

                        audioService.playerType = 2;
                        audioService.setAutoResume(true);

                        // Set the new playlist in the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(current);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoResume(true);
                }

                // Always load the most current card status on connect.
                refreshTask = new CacheRefreshTask();
                if (refreshTask  != null) refreshTask.execute();

                if (autoPlayTrack >= 0)
                {
                    // Unlike the check in updateTrackList, this comparison reads the player's list
                    // after any handover above.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack  = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Unlike updateTrackList, the first track is started whatever the player's
                    // current state.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Runs even without a playlist so the jump item updates.
            invalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only audioBound is cleared; audioService keeps its last value.
            audioBound = false;
        }
    };



    // Toggles the current-time view on and off.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // With showTime false at start, the first run hides the time view; each run flips the
            // flag, so the view alternates.
            if (currentTimeView != null)
            {
                if (showTime)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                showTime = !showTime;
            }
        }
    });



    // Updates the seek bar and time every second while the player is playing.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Reposts itself every 1000 ms only while the player is playing, so the loop ends once
            // playback stops or the bar is gone; a position of -1 shows "0:00".
            if (audioService != null && progressBar != null)
            {
                int position = audioService.getCurrentPosition();
                progressBar.setProgress(position);
                if (position != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    progressBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };



    /**
     * Reconciles this playlist's cache entries with files on disk and with the player's state off
     * the main thread, then repaints the list if anything changed. With the player bound, entries
     * marked playing or streaming that are not the current track become STOPPED, and the current
     * track's entry is set to STREAMING, PLAYING or PAUSED from the player.
     */
    final class CacheRefreshTask extends AsyncTask<Void,Void,Boolean>
    {
        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean changed = false;
            // Captured once so onStop clearing the field mid-run does not change the service the
            // loop uses.
            final AudioCacheService audioCacheService = Podcast18298.this.audioCacheService;
            if (playlist != null && audioCacheService != null)
            {
                // existsLocal below also requires isCacheEnabled(); when that returns false, every
                // cached entry of the list is marked not cached.
                boolean autoDelete = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null)
                {
                    boolean usingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is compared against, so
                    // no row counts as current.
                    AudioItem currentItem = usingSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    // isCancelled is checked per item so onStop's cancel ends the sweep early.
                    for (int ii = 0; ii < size && !isCancelled(); ii++)
                    {
                        AudioItem item = playlist.getItem(ii);
                        if (item == null) continue;
                        String url = item.uri;

                        boolean isCurrent = item.isSameAs(currentItem);

                        // If the item is in the cache list
                        if (audioCacheService.hasEntry(url))
                        {
                            CacheItem cacheItem = audioCacheService.getItem(url);
                            if (cacheItem.cached) // Already downloaded
                            {
                                // A cached entry whose file is gone is marked not cached.
                                boolean existsLocal = autoDelete && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getPath(url)).exists();

                                if (!existsLocal)
                                {
                                    // If the file doesn't exist anymore but the cache item still thinks it has one, make sure to reset the item.
                                    audioCacheService.setInCache(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED entry not yet marked cached is marked cached when
                                // its file exists, otherwise reset to NONE.
                                boolean existsLocal = autoDelete && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getPath(url)).exists();

                                if (existsLocal)
                                {
                                    audioCacheService.setInCache(url, true);
                                }
                                else
                                {
                                    audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }


                            CacheItem.CacheState status = cacheItem.state;

                            // With auto-download on, queued downloadable items that are not live
                            // streams are started here.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream()) // If downloadable and not a live stream
                                {
                                    audioCacheService.download(item.uri, false);
                                }
                            }
                            else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                            {
                                // If our item is not playing
                                if (!usingSamePlaylist || !isCurrent)
                                {
                                    audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }


                        // Sync with the current player state
                        if (usingSamePlaylist && isCurrent)
                        {
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                {
                                    audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (audioService.isPaused())
                            {
                                audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the player only the file checks run; play states are left as they
                    // are.
                    int size = playlist.size();
                    for (int ii = 0; ii < size && !isCancelled(); ii++)
                    {
                        AudioItem item = playlist.getItem(ii);
                        if (item == null) continue;
                        String url = item.uri;

                        // If the item is in the cache list
                        if (audioCacheService.hasEntry(url))
                        {
                            CacheItem cacheItem = audioCacheService.getItem(url);
                            if (cacheItem.cached) // Already downloaded
                            {
                                boolean existsLocal = autoDelete && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getPath(url)).exists();

                                if (existsLocal) continue;

                                // If the file doesn't exist anymore but the cache item still thinks it has one, make sure to reset the item.
                                audioCacheService.setInCache(url, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;

                                boolean existsLocal = autoDelete && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getPath(url)).exists();

                                if (existsLocal) audioCacheService.setInCache(url, true);
                                else audioCacheService.setState(url, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }
                    }
                }

            }
            else if (playlist != null)
            {
                AudioCacheService cacheService = audioCacheService;
            }

            // Unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // onPostExecute runs on the main thread; a cancelled task, or one that changed
            // nothing, leaves the list as it is.
            if (!isCancelled() && result && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override protected final void onCancelled() { }
    }


    // Call refreshTask.execute() to start it from the UI thread
    private Podcast18298.CacheRefreshTask                refreshTask;



    /**
     * On connect, selects the shared cache file, merges this podcast's cache file into it and
     * starts a sweep; onStart makes the same two cache calls when the service is already bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder cache = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)cache.serviceRef.get();
            cacheBound = true;


            // Load any previously-saved cache
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Podcast18298_cache.dat");

            if (audioService != null && playlist != null)
            {
                if (playlist.isSameAs(audioService.getPlaylist()))
                {
                     // Auto-resume is turned on only when the player holds this playlist.
                     audioService.setAutoResume(true);
                }
            }

            // Set the new cache in the list view adapter
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            // Always load the most current card status on connect.
            refreshTask = new CacheRefreshTask();
            if (refreshTask  != null) refreshTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound   = false;
            cacheSource  = null;

            // Clear the cache in the list view adapter
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        }
    };



    /**
     * Stores the message for onSaveInstanceState and shows it in the track title view, looking
     * that view up again if its reference was cleared.
     */
    private void setStatusText(final String errorMessage)
    {
        statusText = errorMessage;

        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(errorMessage);
    }


    /**
     * Looks up the time view on first use; when the layout has no such view the text is dropped.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }


}
