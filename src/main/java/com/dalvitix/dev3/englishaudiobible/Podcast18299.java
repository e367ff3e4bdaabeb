/*
 * Shows a podcast playlist in a RecyclerView and drives playback, downloads, track info and
 * ringtone setting for its tracks through two bound services, AudioService and AudioCacheService.
 * onCreate builds the playlist straight from resource arrays, or, when those arrays are
 * expandable, asks Podcast18299_PlaylistManager to load a saved JSON copy or expand it, and
 * PlaylistManagerReceiver swaps the result in once it arrives. onStart binds both services and
 * registers four local broadcast receivers, and onStop saves, cancels, unbinds and unregisters
 * them again, so each start is paired with one stop. The playlist field is shared with the audio
 * service, the list adapter and the playlist manager, and it is handed over again whenever it is
 * replaced. Track info is fetched by background tasks behind a progress dialog with ID 3, and the
 * result is shown in a dialog with ID 2.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is passed as the click, track-menu and context-menu listener when
 * refreshRecyclerAdapter builds the PlaylistAdapter, so row taps and long-presses come back to
 * onTrackClicked and onCreateTrackContextMenu here.
 */
public class Podcast18299 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {
    /**
     * Static, so one helper is shared by every instance of this activity; isHelperEnabled asks it
     * with the key "none".
     */
    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();
    /**
     * Set by applyColors to the old index it is given, but only when that index is not -1.
     */
    private int lastTrackIndex;
    /**
     * Static flag that gates the download and download-and-play context items; as a static boolean
     * it starts false and is shared by all instances.
     */
    private static boolean cacheActionsEnabled;

    /**
     * Stays -1 unless set elsewhere; it is passed to TrackLabels.getLabel to build the fallback
     * share text when no track text can be built.
     */
    int selectedPosition = -1;

    /**
     * Replaced in every onStart with the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by setRepeatMode and then reused, so a quick run of repeat-mode taps updates
     * one toast's text instead of queueing several toasts.
     */
    private Toast toast = null;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private String statusText;
    /**
     * True only between playerConnection.onServiceConnected and onStop or onServiceDisconnected.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService so that a second onStart or playTrack does not bind again while
     * a connection is still pending; onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceStartRequested = false;
    /**
     * True once cacheConnection has connected; cleared in onStop and onServiceDisconnected.
     */
    private boolean cacheBound;
    /**
     * Set when the cache bind is issued and cleared only in onStop when the cache is bound;
     * together with cacheBound it keeps onStart from binding twice.
     */
    private boolean cacheBinding;
    /**
     * The most recent cache reconciliation task; a new one replaces it on each service connect or
     * LOADED broadcast, and onStop cancels whichever is current.
     */
    private CacheStatusTask cacheStatusTask;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set true when the activity hands over a non-configuration instance and cleared again in
     * every onPause.
     */
    private boolean retainingInstance;
    private boolean groupOneEnabled = false;
    private boolean groupTwoEnabled = false;
    private boolean groupThreeEnabled = false;
    /**
     * Flipped on each blinkTimer tick; it holds the visibility that the next tick will apply.
     */
    private boolean blinkVisible = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Built with the activity, so its Runnables run on the thread that constructed the activity;
     * the track-info callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Requests playback of track 0 once both the playlist and the audio service are available;
     * cleared once that check has run.
     */
    private boolean autoPlayPending;
    /**
     * Track to play automatically, read from the "AutoPlayTrack" intent extra, -1 when none; it is
     * consumed once, either in refreshRecyclerAdapter or in playerConnection.onServiceConnected,
     * whichever first finds both playlist and service present.
     */
    private int autoPlayIndex = -1;
    /**
     * Records a request to show the refresh progress made before the refresh menu item exists;
     * onCreateOptionsMenu honours it and showRefreshAction clears it once the item can be
     * expanded.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True when the track arrays describe a playlist that must be loaded or expanded by
     * Podcast18299_PlaylistManager instead of being built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * The refresh item from the current options menu, or null before the menu exists or after the
     * item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    private TrackInfoLoader cacheSource;
    /**
     * Vertical scroll offset of the track info text, saved and restored so a recreated dialog 2
     * scrolls back to the same place; showTrackInfo resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays; they are saved in onSaveInstanceState and
     * restored in onCreate so the dialog can be filled again after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is meant to be visible; both dialog buttons and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; it survives recreation as the "GettingTrackInfo"
     * parcelable, and onPrepareDialog for dialog 3 reads it to start the fetch.
     */
    AudioItem pendingTrack;
    /**
     * The fetch task in flight; it is cancelled on destroy or when the progress dialog is
     * cancelled, and the stream callback drops results once it is cancelled.
     */
    TrackInfoTask runningTask;
    /**
     * Volatile because it is written in the metadata result callback and read by isNewTrackInfo;
     * it holds the URI of the last stream whose fetch gave the empty result, or null after a
     * non-empty result.
     */
    volatile String lastInvalidHtml;
    /**
     * -1 has all 32 bits set, so XOR with 1 << 29 clears only bit 29, giving 0xDFFFFFFF;
     * dialogFlags below gets the same value.
     */
    private int menuFlags = -1 ^ (1 << 29);
    private int dialogFlags = -1 ^ (1 << 29);
    /**
     * Created in onCreate; savePlaylistPosition reads the first visible row from it and
     * refreshRecyclerAdapter scrolls it back.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) and playlist position kept while a
     * permission request is outstanding; -1 means none, and both are reset after every outcome.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;
    /**
     * Screen rotation read once in onCreate from the default display.
     */
    private int displayRotation = -1;

    // Toggles the visibility of the current time text
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each run shows the view when blinkVisible is true and hides it otherwise, then flips the
        // flag; starting from false, the first tick hides the time and the second shows it.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Each run copies the service position into the seek bar and time label, then reposts
        // itself one second later only while the service reports playing, so the chain ends on its
        // own once playback pauses or stops.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the label then reads 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast18299.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    //==============================================================================================
    // AndromoActivity Overrides
    //==============================================================================================

    //----------------------------------------------------------------------------------------------
    // Get an array of activity classes
    //----------------------------------------------------------------------------------------------
    @Override
    public String[] getActivityClasses() {
        // Returns the activity class names from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //----------------------------------------------------------------------------------------------
    // Get the title for this activity
    //----------------------------------------------------------------------------------------------
    @Override
    protected String getActivityTitle() {
        return getString(R.string.Podcast18299_activity_title);
    }

    //----------------------------------------------------------------------------------------------
    // Get the activity category
    //----------------------------------------------------------------------------------------------
    @Override
    protected String getActivityType() {
        return "Podcast";
    }

    @Override
    protected boolean isHelperEnabled() {
        // Asks the shared static helper whether it is enabled for this activity, using the key
        // "none".
        return Podcast18299.adHelper.isEnabled(this, "none");
    }

    //----------------------------------------------------------------------------------------------
    // Set the layout for the activity
    //----------------------------------------------------------------------------------------------
    @Override
    protected void setContentLayout() {
        // The audio_main layout must contain every view this activity looks up, such as recycler,
        // contentAdLayout, track_title and time_current.
        setContentView(R.layout.audio_main);
    }

    /**
     * Overridden with an empty body, so AndromoActivity's version of this hook is never called for
     * this activity.
     */
    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    //----------------------------------------------------------------------------------------------
    // onCreate()
    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The findViewById calls below rely on the content layout being set by the time
        // super.onCreate returns.
        super.onCreate(savedInstanceState);

        // Must be set here because onStart registers all receivers through it and onStop
        // unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast18299_activity_title);

        // Create the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so the RecyclerView can skip relayout
        // of itself when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore saved state
        boolean gettingTrackInfo = false;
        // Restores the state written in onSaveInstanceState; the keys here must match the ones
        // used there exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null pending track means a track info fetch was in flight at save time; this
            // later widens the playlist age limit to 0.
            gettingTrackInfo = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the saved status text to the track_title view straight away.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read once per creation; -1 when the launching intent carries no auto-play track.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, an earlier instance started that work
        // and its broadcast will deliver the playlist, so nothing new is requested here.
        if (!Podcast18299_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast18299_track_types,
                    R.array.Podcast18299_track_files);
            if (playlistExpandable) {
                // An expandable playlist always gets the refresh action in the options menu.
                needRefresh = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, passed as MAX_AGE_MILLISECS to
                // the playlist manager's load.
                long maxPlaylistAge = 24*60*60*1000; // one day
                if (showingTrackInfo || gettingTrackInfo) {
                    // Track info is being shown or fetched, so accept any saved playlist
                    maxPlaylistAge = 0;
                }
                // Asynchronous: playlist stays null until PLAYLIST_LOADED arrives, or until
                // PLAYLIST_NOT_LOADED makes the receiver expand the playlist instead.
                loadPlaylist(maxPlaylistAge);
            }
            else {
                // A non-expandable playlist is built synchronously from the files, titles,
                // descriptions and types arrays, so it is ready before onCreate returns.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same id string as expandPlaylist, so both ways of building the playlist
                // give it the same id.
                expander.id = "Podcast18299/podcast_playlist_254216_214224_18299";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Podcast18299_track_files,
                        R.array.Podcast18299_track_titles,
                        R.array.Podcast18299_track_descriptions,
                        R.array.Podcast18299_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.activityClassName = "com.dalvitix.dev3.englishaudiobible.Podcast18299_Episode";
                playlist = resourceExpander.build();

                // Attaches the adapter right away because the playlist already exists; an
                // expandable playlist reaches the adapter only through the manager receiver.
                refreshRecyclerAdapter();
            }
        }
        else {
            // Only a fresh start derives expandability here; after recreation the values restored
            // from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast18299_track_types,
                        R.array.Podcast18299_track_files);
                needRefresh = playlistExpandable;
            }

            if (Podcast18299_PlaylistManager.isExpanding(this)) {
                // If the menu is not built yet, showRefreshAction only sets startProgressWhenReady
                // and the menu applies it later.
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ad
        LinearLayout wrapper = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is loaded into the contentAdLayout container; refreshAds repeats the same call
        // later.
        AdManager.loadAd(this, wrapper);

        // getDefaultDisplay may return null, so the rotation is only read when a display exists.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    //----------------------------------------------------------------------------------------------
    // Get the prefix for analytics events
    //----------------------------------------------------------------------------------------------
    private static String getEventPrefix() {
        // Lowercases "Podcast" and appends "_event", giving "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    //==============================================================================================
    // Activity Overrides
    //==============================================================================================

    //----------------------------------------------------------------------------------------------
    // onStart()
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onStart() {
        super.onStart();

        // The play mode preference is read again on every start, so changes made in the
        // preferences screen take effect on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Start and bind to the audio service, if not already bound.
        if (!serviceBound && !serviceStartRequested) {
            // The flag is set before binding; the connection completes later in
            // playerConnection.onServiceConnected, and onStop unbinds whenever it is set, even if
            // the connection never completed.
            serviceStartRequested = true;
            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the audio service if it is not running; here it is only
            // bound, not started.
            bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }

        // Start and bind to the audio cache service, if not already bound.
        if (!this.cacheBound && !this.cacheBinding) {
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while it is bound.
            this.cacheBinding = true;
            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null) {
                // With the binding already live, the same two cache files that cacheConnection
                // loads are requested again; the cache receiver reacts to LOADED for exactly these
                // two names.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadForMerge("Podcast18299_cache.dat");
        }

        // Create a new broadcast receiver for messages from the audio cache service
        if (cacheReceiver == null) {
            // Each receiver is created and registered only when its field is null; onStop
            // unregisters and nulls them, so every start registers a fresh set.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DELETED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent inside this app's process
                // through the same manager.
                broadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }

        // Create broadcast receiver for the audio service
        if (audioServiceReceiver == null) {
            // Playback broadcasts from the audio service; AudioServiceReceiver ignores all of them
            // unless the service holds this playlist.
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

        // Create a SetRingtone receiver if necessary
        if (ringtoneReceiver == null) {
            // Result and error broadcasts from SetRingtoneService after setAsRingtone starts it.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create a Playlist manager receiver if necessary
        if (playlistReceiver == null) {
            // These actions carry the Podcast18299 prefix, so this activity only hears its own
            // playlist manager's results.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Podcast18299.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Podcast18299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Podcast18299.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Podcast18299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Podcast18299.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // onRestart()
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart; a resource-built playlist is left as
        // it is.
        if (playlistExpandable) {
            AdManager.refresh();

            // EXPANDED status triggers a fresh expansion, SAVED reloads the saved copy if it is
            // under a day old, and any other status does nothing.
            PlaylistStatus status = Podcast18299_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000L); // one day
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // onResume()
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
    }

    //----------------------------------------------------------------------------------------------
    // onBackPressed()
    //----------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //----------------------------------------------------------------------------------------------
    // onPause()
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();

        // Save the recycler view position
        savePlaylistPosition();

        // Cleared on every pause, so it is only true between a retain request and the next pause.
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        // Reloads the ad into the same container that onCreate used.
        super.refreshAds();
        // Show the ad in the ad layout
        LinearLayout wrapper = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, wrapper);
    }

    //----------------------------------------------------------------------------------------------
    // onStop()
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onStop() {
        // Releases everything in roughly the reverse order of onStart: save the playlist, stop
        // background work, unbind the services, then unregister the receivers.
        super.onStop();

        // Skips the save while the manager is already saving or expanding; expandPlaylist asks the
        // manager to save after expanding anyway.
        if (playlistExpandable && !Podcast18299_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            // Cancelling with interruption makes the task's loop stop at its next isCancelled
            // check, and onPostExecute will not redraw.
            cacheStatusTask.cancel(true /*mayInterruptIfRunning*/);
            cacheStatusTask = null;
        }
        // Unbinds even when only a bind request was made, so a pending connection is released too;
        // both flags are cleared so the next onStart binds again.
        if (serviceBound || serviceStartRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
        }

        // Passes the current reference, which is null if the cache binding never completed.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound) {
            // The cache service reference is dropped so that no code runs against an unbound
            // service; onStart binds again.
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            // Unregistering and nulling each receiver lets the null checks in onStart register it
            // again on the next start.
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so that setStatusText looks the view up again after restart.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh progress and clears startProgressWhenReady, so a stopped activity
        // does not come back with a stale spinner.
        hideRefreshAction();
    }

    //----------------------------------------------------------------------------------------------
    // onDestroy()
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        // Cancelling before super runs makes the stream callback see isCancelled and drop its
        // result, so no dialog is shown for a destroyed activity.
        if (runningTask != null) {
            runningTask.cancel(true);
            runningTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    //----------------------------------------------------------------------------------------------
    // onRetainCustomNonConfigurationInstance()
    //----------------------------------------------------------------------------------------------
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining an instance; the value returned is the
        // superclass's.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //----------------------------------------------------------------------------------------------
    // onSaveInstanceState()
    //----------------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only written when a fetch is pending, so onCreate reads null and gettingTrackInfo stays
        // false otherwise.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        // Saved even when null so that a recreated activity still skips a stream that is known to
        // have no info.
        outState.putString("LastBad7Html", lastInvalidHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the track info scroll position, if it's showing
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the track info metadata
        outState.putString("TrackInfoTitle", trackInfoTitle);
        // Each track info field is saved unconditionally, so a recreated dialog 2 can be filled
        // without fetching again.
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    //----------------------------------------------------------------------------------------------
    // onRestoreInstanceState()
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only defers to the superclass; this activity restores its own fields in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    //----------------------------------------------------------------------------------------------
    // expandPlaylist()
    //----------------------------------------------------------------------------------------------
    private void expandPlaylist() {
        // The EXPAND intent names the resource arrays and a JSON file; the result comes back as
        // PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver.
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Podcast18299.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast18299_PlaylistManager.class);

        // A template playlist with the shared id and modes is built here and handed to the manager
        // before the service is started, so it is in place when the EXPAND intent is handled.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast18299/podcast_playlist_254216_214224_18299";
        expander.loadMode = Playlist.LoadMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "com.dalvitix.dev3.englishaudiobible.Podcast18299_Episode";
        Podcast18299_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast18299_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast18299_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast18299_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast18299_track_types);
        // The same file name is used by loadPlaylist, savePlaylist and createTrackIntent, so they
        // all read and write one saved playlist.
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Podcast18299_playlist.json");
        // Asks the manager to write the expanded playlist to the JSON file; PLAYLIST_EXPANDED
        // therefore does not call savePlaylist.
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    //----------------------------------------------------------------------------------------------
    // refreshRecyclerAdapter()
    //----------------------------------------------------------------------------------------------
    private void refreshRecyclerAdapter() {
        // Called before the layout is ready this does nothing; otherwise it attaches or updates
        // the adapter, restores the scroll position and runs any pending auto-play.
        if (recyclerView == null) {
            return;
        }

        // Get the adapter for the recycler view
        if (recyclerView.getAdapter() == null) {
            // If there is no adapter yet, create it
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.podcast_list_row_podcast18299);
            // The first call creates the adapter with this activity as all three listeners; later
            // calls only swap the playlist in the existing adapter.
            recyclerView.setAdapter(adapter);
        }
        else {
            // Update the old adapter manually
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                }
            }
        }

        // Restore the recycler view position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // getPreferences is private to this activity; "listIndex" defaults to 0, the top of the
        // list, when savePlaylistPosition has never run.
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // If the audio service is available, start any requested auto play track.
        if (playlist != null && audioService != null) {
            // Auto-play needs both the playlist and the service; if the service is not bound yet,
            // the request is left for playerConnection.onServiceConnected.
            boolean isPlaylistPlaying = false;
            if (autoPlayIndex >= 0) {
                isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so the track plays when the service is stopped, or
                // paused on a different playlist; paused on this playlist it is left alone but the
                // index is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else if (autoPlayPending) {
                // Same rule as above, but starts from track 0 because no index was given.
                isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying) {
                    playTrack(0);
                }
            }
            else {
                // Nothing was requested, so there is nothing to clear.
                return;
            }

            autoPlayPending = false;
        }
    }

    //----------------------------------------------------------------------------------------------
    // Called when a track in the list is clicked
    //----------------------------------------------------------------------------------------------
    @Override
    public final void onTrackClicked(int trackIndex) {
        // Negative indices are ignored; otherwise the episode screen opens for the tapped track.
        if (trackIndex >= 0) {
            Intent intent = new Intent(this, Podcast18299_Episode.class);
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing episode activity to the top by clearing
            // the activities above it instead of stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);
            // The episode activity reads the playlist from the manager's static slot, so it must
            // be set before the interstitial launches it.
            Podcast18299_PlaylistManager.setPlaylist(playlist);
            // The interstitial is shown first; StartActivityAction then starts the episode intent.
            AdManager.showInterstitial(this, new StartActivityAction(this, intent));
        }
    }

    //==============================================================================================
    // Player functions
    //==============================================================================================

    //----------------------------------------------------------------------------------------------
    // Play the specified track using the audio service.
    //----------------------------------------------------------------------------------------------
    private void playTrack(int trackNum) {
        // Sets the current index before anything else, so the list reflects the chosen track even
        // if playback cannot start.
        if (playlist != null) {
            playlist.setCurrentIndex(trackNum);
        }

        // The track comes from the adapter, so without an adapter nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(trackNum);
        }

        if (track != null && audioService != null) {
            // The playlist is handed to the service before the play intent is started, so the
            // TRACK_INDEX extra refers to this playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoResume(true);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackNum);

            // If the audio at the requested url has been cached, start from the resume position.
            if (audioCacheService != null) {
                // getProgress gives a stored resume position for the URI, negative when none; 0 or
                // more is sent as SEEK_TO, so a stored 0 explicitly starts from the beginning.
                int seekTo = audioCacheService.getProgress(track.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);

            // Cleared so that setStatusText looks the title view up again.
            trackTitleView = null;
            // Binds if playback was started while unbound, so the activity can follow the service
            // state.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    //==============================================================================================
    // Menu Functions
    //==============================================================================================

    //----------------------------------------------------------------------------------------------
    // Set repeat mode
    //----------------------------------------------------------------------------------------------
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Applies the mode to the service and the current playlist, then stores its enum name
        // under REPEAT_MODE; commit writes synchronously.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        // A null or empty message changes the mode silently, as the options-menu items do; the
        // repeat indicator passes a message so its toast shows.
        if (message != null && message.length() > 0) {
            // Show message to user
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
    }

    //----------------------------------------------------------------------------------------------
    // Get the shuffle mode; defaults to sequential
    //----------------------------------------------------------------------------------------------
    private Playlist.ShuffleMode getShuffleMode() {
        // The mode starts as SEQUENTIAL, so the method returns SEQUENTIAL; expanders, reloaded
        // playlists and the shuffle indicator all take their mode from here.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            // Get shuffle mode from playlist if there is one, otherwise from audio service
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    //----------------------------------------------------------------------------------------------
    // savePlaylistPosition()
    //----------------------------------------------------------------------------------------------
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1) comes back when no row is completely visible, for example with an
            // empty list, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playback state name and current index are stored next to the scroll
                        // index in the same commit.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Called when the Options button is hit
    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Set up the menu using resources this time.
        MenuInflater inflater = getMenuInflater();
        // The share item is shown as an always-visible action, or removed entirely when
        // shareVisible is false.
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            // The refresh item is kept for expandable playlists; if showRefreshAction ran before
            // the menu existed, its deferred request is applied now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            // Remove refresh action
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The final result comes from AndromoActivity.createOptionsMenu with the same inflater and
        // menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is visible only when the service holds this playlist and the
        // playlist has a current index, the same test onOptionsItemSelected applies.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                visible = isCurrent && currentIndex != -1;
            }

            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //----------------------------------------------------------------------------------------------
    // Called when an option is selected
    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case listed below that runs its body marks the event handled; anything left
        // unhandled is passed to the superclass.
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                // A toast explains the missing current track, and the item counts as handled in
                // both failure cases.
                if (playlist != null && audioService != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();

                    if (isCurrent && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast18299_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast18299_PlaylistManager.setPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        handled = true;
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.preferences:
                {
                    // Show preferences activity
                    Intent intent = new Intent(this, PodcastPreferences.class);
                    startActivity(intent);
                    handled = true;
                }
                break;
            case R.id.refresh:
                {
                    // Saves the scroll position first so that refreshRecyclerAdapter can scroll
                    // back after PLAYLIST_EXPANDED delivers the new list.
                    savePlaylistPosition();
                    expandPlaylist();
                    getEventPrefix();
                    getString(R.string.Podcast18299_activity_title);
                    // Two events are logged, one labelled with the activity name and one without a
                    // label.
                    Analytics.trackEvent("Podcast", "Refresh", "Podcast18299");
                    Analytics.trackEvent("Podcast", "Refresh", null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                {
                    // Maps repeat_mode_all to ALL_TRACKS, repeat_mode_single to ONE_TRACK and
                    // anything else to OFF; the mode is applied only when a playlist exists.
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    if (id == R.id.repeat_mode_all || id == R.id.repeat_mode_single) {
                        if (id == R.id.repeat_mode_all) {
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                        }
                        else {
                            mode = Playlist.RepeatMode.ONE_TRACK;
                        }
                    }

                    if (playlist != null) {
                        setRepeatMode(mode, null);
                        handled = true;
                    }
                }
                break;
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    if (id == R.id.shuffle_mode_on) {
                        mode = Playlist.ShuffleMode.SHUFFLE;
                    }
                }
                break;
            case R.id.share:
                {
                    // Get information about what is currently playing
                    String text = "";
                    // With a current track, the text is the listening_to string for its
                    // now-playing title (skipped when that equals no_track), then a space and the
                    // track URI.
                    if (audioService != null && audioService.hasTrack()) {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, trackTitle);
                        }

                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += audioItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                           // Without a service track, the playlist's current item supplies the
                           // subtitle built by getTrackSubtitle.
                           text = getTrackSubtitle(playlist.getCurrentItem());
                    }

                    // Falls back to the label for selectedPosition when nothing else produced
                    // text.
                    if (text.length() == 0) {
                        text = getString(R.string.listening_to,
                                TrackLabels.getLabel(this, selectedPosition));
                    }

                    // Create the text message for whatever app the user wants to use for sharing
                    Intent sendIntent = new Intent();
                    // An ACTION_SEND text/plain intent lets the user pick which app shares the
                    // text.
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Sends the stop action to whichever service class is bound.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                // Fall through
                break;
        }

        // Did we handle the event?
        if (!handled) {
            // Let the superclass handle it
            if (super.onOptionsItemSelected(item)) {
                // Event handled
                handled = true;
            }
        }

        // Return result
        return handled ? true : false;
    }

    //----------------------------------------------------------------------------------------------
    // Whether the current playlist is currently playing
    //----------------------------------------------------------------------------------------------
    private boolean isPlaylistPlaying() {
        // True when the service's playlist isSameAs this one, whether or not audio is actually
        // playing; false when either side is null.
        boolean playing = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            playing = playlist.isSameAs(servicePlaylist);
        }
        return playing;
    }

    //----------------------------------------------------------------------------------------------
    // Called when the user long-presses a track in the list to create a context menu for it.
    //----------------------------------------------------------------------------------------------
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // An invalid position adds nothing at all, not even the share item.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // Set the context menu title to match the track title
        AudioItem item = playlist.getItem(position);
        // Group IDs pick the action in onContextItemSelected and the item ID is the playlist
        // position: 4 share, 6 info, 11 download and play, 12 download, 13 cancel, 14 stream, 15
        // play, 16 pause, 17 stop, 18 rewind, 19 delete.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Every action except share needs the cache service, since the menu depends on each
        // track's cache state.
        if (audioCacheService != null) {
            // Remote, non-asset, not-yet-cached tracks get the streaming and download branch;
            // everything else gets the local play branch below.
            boolean enabled = (item != null && item.isRemote() && !item.isAsset() && !audioCacheService.getItem(item.uri).cached);
            if (enabled) {
                if (cacheActionsEnabled) {
                    CacheItem.CacheState downloadState = null;
                    // Download is offered only when the state is none of QUEUED, DOWNLOADING,
                    // DOWNLOADED or PLAYING; the assignment inside the expression stores the state
                    // once for the later comparisons.
                    boolean canDownload = audioCacheService != null &&
                        (downloadState = audioCacheService.getState(item.uri)) != CacheItem.CacheState.QUEUED &&
                        downloadState != CacheItem.CacheState.DOWNLOADING &&
                        downloadState != CacheItem.CacheState.DOWNLOADED &&
                        downloadState != CacheItem.CacheState.PLAYING;
                    if (canDownload) {
                        // Download-and-play is hidden while the track streams, but a plain
                        // download is still offered.
                        if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                // Only a track that is downloading right now gets the cancel item.
                boolean isDownloading = audioCacheService != null && audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
                if (isDownloading) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheState streamState = null;
                // Streaming is offered unless the track is already streaming, downloading,
                // downloaded or playing.
                boolean canStream = audioCacheService != null &&
                    (streamState = audioCacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING &&
                    streamState != CacheItem.CacheState.DOWNLOADING &&
                    streamState != CacheItem.CacheState.DOWNLOADED &&
                    streamState != CacheItem.CacheState.PLAYING;
                if (canStream) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                // A track is active when the service holds this playlist and this position is its
                // current index.
                boolean trackActive = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (trackActive && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }

                // Stop goes with playing or paused; rewind also needs a position greater than 0,
                // since there is nothing to go back to at 0.
                if (trackActive && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);

                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // Show the rewind action if there is any stored resume position to go back to
                    if (audioCacheService.getProgress(item.uri) > 0) {
                        // An inactive track can still be rewound when the cache holds a resume
                        // position greater than 0.
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
            }
            else {
                // The local branch reads the playlist's own stored playbackState, not live service
                // queries, to decide between play, pause and stop.
                boolean trackActive = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                AudioService.PlaybackState playerState = playlist.playbackState;
                // Play is offered unless this track is active and Playing; pause also covers
                // Preparing, and stop appears for any state except Stopped.
                if (!trackActive || playerState != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }

                // Additional commands if the user clicks on the active track
                if (trackActive) {
                    if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    if (playerState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // Show the rewind action if there is any stored resume position to go back to
                    if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }

                // Delete is offered only for tracks whose file is marked cached.
                if (item != null && audioCacheService.getItem(item.uri).cached) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled) {
            // Share is added last and is independent of the cache service.
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Called when a context menu option is selected
    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the playlist position set in onCreateTrackContextMenu; -1 marks an item
        // that is not this activity's.
        int position = item.getItemId();
        if (position == -1) {
            // Not one of ours so pass it along to the superclass for handling
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
            case 2:
            case 3:
                // Set as ringtone if possible
                if ((item.getGroupId() == 1 && groupOneEnabled) ||
                        (item.getGroupId() == 2 && groupTwoEnabled) ||
                        (item.getGroupId() == 3 && groupThreeEnabled)) {
                    // Before Android M, or once settings may be written, storage permission is
                    // requested next; otherwise the write-settings screen comes first and
                    // onActivityResult continues the chain.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings()) {
                        requestWriteStorage(item.getGroupId(), position);
                    }
                    else {
                        requestWriteSettings(item.getGroupId(), position);
                    }
                }
                break;
            case 4:
                // Share
                if (shareEnabled) {
                    // The share text is built by getTrackSubtitle; errors toast and start nothing.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String subtitle = getTrackSubtitle(audioItem);
                            if (subtitle.length() == 0) {
                                subtitle = getString(R.string.listening_to,
                                        TrackLabels.getLabel(this, selectedPosition));
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, subtitle);
                            sendIntent.setType("text/plain");
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 6:
                // View the track information for the selected item from the playlist
                if (playlist != null) {
                    // Setting pendingTrack before showDialog(3) matters because onPrepareDialog
                    // for dialog 3 reads it to start the fetch.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download the web-based file and play it when the download is done
                if (playlist != null) {
                    // Only remote tracks that are not live streams can be downloaded.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent needs its own request code. Without FLAG_UPDATE_CURRENT, a
                            // second getService call with an equal intent and the same code
                            // returns the existing PendingIntent with its old extras, so the wrong
                            // track index could be played.
                            int requestCode = RequestCodes.next();
                            PendingIntent autoplayIntent = createTrackIntent(this,
                                    playlist, position, audioItem.title, requestCode);

                            if (autoplayIntent != null) {
                                // With the cache service bound the download starts directly;
                                // otherwise a DOWNLOAD intent carries the same URI, autoplay flag
                                // and PendingIntent to the service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri,
                                            false, true /*autoPlay*/, autoplayIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }

                                getEventPrefix();
                                getString(R.string.Podcast18299_activity_title);
                                Analytics.trackEvent("Podcast", "Play", "Podcast18299");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12:
                // Download the audio file for later playback from the local device
                if (playlist != null) {
                    // The plain download uses the same bound-or-intent fallback as group 11,
                    // without an autoplay intent.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false /*autoPlay*/);
                            }
                            else {
                                Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                // Stream the item
                playTrack(position);
                getEventPrefix();
                getString(R.string.Podcast18299_activity_title);
                Analytics.trackEvent("Podcast", "Play", "Podcast18299");
                break;
            case 15:
                // Play the track whether or not it's local
                playTrack(position);
                getEventPrefix();
                getString(R.string.Podcast18299_activity_title);
                Analytics.trackEvent("Podcast", "Play", "Podcast18299");
                break;
            case 16:
                // Pause the audio service if the service is playing this playlist and the user clicked a track
                // that is currently active in the playlist for the audio service.
                if (audioService != null && playlist != null) {
                    // Pausing only acts when this track is the service's current one; the click is
                    // ignored otherwise.
                    boolean isTrackActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isTrackActive) {
                        audioService.playerType = 2;
                        audioService.setAutoResume(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                // Stop the audio service if the service is playing this playlist and the user clicked a track
                // that is currently active in the playlist for the audio service.
                if (audioService != null && playlist != null) {
                    // Stop follows the same active-track rule as pause.
                    boolean isTrackActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isTrackActive) {
                        audioService.playerType = 2;
                        audioService.setAutoResume(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 18:
                // Rewind: Is the track active in the playlist or does it have a stored resume position?
                if (audioService != null && playlist != null) {
                    // Rewind requires the audio service even for an inactive track; an active
                    // track seeks to 0 and also clears its stored resume position.
                    boolean isTrackActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean notify = false;
                    if (isTrackActive) {
                        audioService.playerType = 2;
                        audioService.setAutoResume(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        notify = true;
                    }
                    else if (audioCacheService != null) {
                        // An inactive track only has its stored resume position reset to 0, so its
                        // next playTrack starts from the beginning.
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        notify = true;
                    }

                    if (notify) {
                        // All rows are redrawn because the rewound row's progress display changes.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Call the service to delete the item
                if (playlist != null) {
                    // Deletion uses the bound service when there is one, otherwise a DELETE intent
                    // with the track URI.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when a guard stopped the action.
        return true;
    }

    //----------------------------------------------------------------------------------------------
    // Create an intent to initiate playback
    //----------------------------------------------------------------------------------------------
    static PendingIntent createTrackIntent(Context context, Playlist playlist,
            int position, String title, int requestCode) {
        // Builds a PLAY intent for the given position with the playlist id, the manager's action
        // prefix and an optional title, wrapped for the cache service to fire when an autoplay
        // download finishes.
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY",
                null, context, AudioService.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Podcast18299_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
        }
        Intent loadIntent = Podcast18299_PlaylistManager.createLoadIntent(context, "Podcast18299_playlist.json");
        // The nested load PendingIntent lets whoever holds this intent ask the playlist manager to
        // reload Podcast18299_playlist.json; it gets its own fresh request code.
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
        // Without FLAG_UPDATE_CURRENT, the PendingIntent of an equal intent with the same code is reused,
        // keeping its old extras, which is why callers pass a fresh code from RequestCodes.next().
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    //----------------------------------------------------------------------------------------------
    // Request permission to write to external storage and call onRequestPermissionsResult when
    // the user responds.
    //----------------------------------------------------------------------------------------------
    private void requestWriteStorage(int requestCode, int position) {
        // Save the item index and request code for when the user responds
        pendingPermissionGroup = requestCode;
        // The group doubles as the permission request code, so onRequestPermissionsResult can tell
        // ringtone, notification and alarm apart.
        pendingPermissionItem = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the system says an explanation is due; its
            // OK button then makes the same request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation before asking again.
                String rationale = getString(R.string.file_save_permission_request);
                showPermissionDialog(rationale,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Continue
                                    ActivityCompat.requestPermissions(Podcast18299.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingPermissionGroup /* request code */);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancelled - Reset the pending requests
                                    pendingPermissionGroup = -1;
                                    pendingPermissionItem = -1;
                                    break;
                                default:
                                    // Reset the pending requests
                                    pendingPermissionGroup = -1;
                                    pendingPermissionItem = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Reset the pending requests
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                // Request permission without an explanation
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission has been granted already
            switch (requestCode) {
                // Already granted: group 1 sets a ringtone, 2 a notification sound, 3 an alarm
                // sound, then the pending fields are reset.
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset the pending requests
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    //----------------------------------------------------------------------------------------------
    // Show a dialog with an explanation why we need permission, and an option to continue or cancel
    //----------------------------------------------------------------------------------------------
    private void showPermissionDialog(String explanation,
            final DialogInterface.OnClickListener buttonListener,
            final DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; it switches on which button was pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setMessage(explanation)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    //----------------------------------------------------------------------------------------------
    // Set the ringtone after we have been granted permission to do so.
    //----------------------------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // The request code is the menu group from requestWriteStorage, and the position comes from
        // pendingPermissionItem.
        switch (requestCode) {
            case 1:
                // Set the file as an Android ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // An empty grantResults array, as on a cancelled request, sets nothing.
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // Set the file as an Android notification sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // Set the file as an Android alarm sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Pass along to superclass
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the pending requests
        pendingPermissionGroup = -1;
        // The pending fields are reset after every result, including codes passed to the
        // superclass.
        pendingPermissionItem = -1;
    }

    //----------------------------------------------------------------------------------------------
    // Request permission to write settings on the user's device in order to set ringtones, alarm
    // sounds, and notification sounds.
    //----------------------------------------------------------------------------------------------
    private void requestWriteSettings(int requestCode, int position) {

        // Save the item index and request code for when the user returns
        pendingPermissionGroup = requestCode;
        // Saved because the user leaves for the system settings screen; onActivityResult uses them
        // to retry.
        pendingPermissionItem = position;

        // Show an explanation, then open the system settings screen.
        String rationale = getString(R.string.write_settings_permission_request);
        showPermissionDialog(rationale,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Continue
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                            // Request code 50 ties this launch to the check in onActivityResult.
                            startActivityForResult(intent, 50 /*requestCode*/);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Cancelled - Reset the pending requests
                            pendingPermissionGroup = -1;
                            pendingPermissionItem = -1;
                            break;
                        default:
                            // Reset the pending requests
                            pendingPermissionGroup = -1;
                            pendingPermissionItem = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reset the pending requests
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    //----------------------------------------------------------------------------------------------
    // Return true if the app has permission to write settings, necessary to set the ringtone.
    //----------------------------------------------------------------------------------------------
    private boolean canWriteSettings() {
        // Before Android M no special permission is needed, so the method returns true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true);
    }

    //----------------------------------------------------------------------------------------------
    // Fill in the track info from the item and stream metadata, then show the track info dialog.
    //----------------------------------------------------------------------------------------------
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata result) {
        // Clears the task and pending track at once, then posts the UI work through handler, so it
        // is safe to call from a task callback.
        runningTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 also discards its saved state, so the next info request
                    // builds a fresh progress dialog.
                    removeDialog(3);

                    // ShoutcastMetadata.empty() is compared by identity. It marks a known absence of
                    // metadata, so only the plain item title is shown and the statistics block is
                    // left empty.
                    if (result != null && result != ShoutcastMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A song title is appended after a blank line; for item title T and song S
                        // the title becomes T, two line separators, then S.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Status 0 reads as offline and any other value as online; the listener,
                        // peak, maximum and bitrate lines follow, one per line.
                        trackInfoShoutcast = getString(result.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners,
                                    result.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners,
                                    result.maxListeners) + newline +
                            getString(R.string.metadata_bitrate,
                                    result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those three
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // On the stream path the callback updates lastInvalidHtml before this runs, so
                    // an empty stream result is logged under the invalid label.
                    if (isNewTrackInfo(item.uri)) {
                        Analytics.trackEvent("Podcast",
                                "Show Track Info", "Valid 7.html");
                    }
                    else {
                        Analytics.trackEvent("Podcast",
                                "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    //----------------------------------------------------------------------------------------------
    // Whether the specified URI differs from the last one that had no valid track info.
    //----------------------------------------------------------------------------------------------
    private boolean isNewTrackInfo(String uri) {
        // A null URI counts as not new; with lastInvalidHtml null, any non-null URI counts as new.
        return (uri != null && !uri.equals(lastInvalidHtml));
    }

    //----------------------------------------------------------------------------------------------
    // Create various dialogs for showing messages or info to the user.
    //----------------------------------------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int dlgID) {
        // Dialog 2 shows track info and dialog 3 shows progress while it is fetched; other IDs go
        // to the superclass.
        Dialog dialog = null;
        switch (dlgID) {
            case 2:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    // A new view is inflated each time the dialog is created, replacing the
                    // previous trackInfoView.
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag on OK or cancel keeps onSaveInstanceState from
                            // restoring a dialog the user closed.
                            showingTrackInfo = false;
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                    dialog = builder.create();
                }
                break;
            case 3:
                // An indeterminate progress dialog; cancelling it stops the running task and
                // removes the dialog, but only when a task is running.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (runningTask != null) {
                            runningTask.cancel(true);
                            runningTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                // Return null if this is not a dialog recognized by this activity.
                dialog = super.onCreateDialog(dlgID);
                break;
        }
        return dialog;
    }

    //----------------------------------------------------------------------------------------------
    // Prepare dialogs before they are shown.
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPrepareDialog(int dlgID, Dialog dialog) {
        // Dialog 2 fills each section from the trackInfo fields and sets its heading, divider and
        // text to GONE when the value is null or empty; dialog 3 starts the fetch.
        super.onPrepareDialog(dlgID, dialog);
        if (dlgID == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty title falls back to the track_has_no_title string rather than
                    // hiding the row.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    }
                    else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View layout = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                layout = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                layout = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                layout = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                layout = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the view has been laid out with
                        // the new description text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scroll back to the saved scroll position of the track info, if any
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dlgID == 3) {
            // The fetch is started each time dialog 3 is prepared, using the item saved in
            // pendingTrack.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URI was the last one to return invalid metadata is not
                    // fetched again. The empty ShoutcastMetadata.empty() result is shown straight away
                    // instead.
                    if (isNewTrackInfo(item.uri)) {
                        // Get metadata on the stream
                        pendingTrack = item;
                        // The stream callback records whether the URI gave metadata before showing
                        // it, so a later request for the same URI skips the network.
                        TrackInfoLoader.ResultListener callback = new TrackInfoLoader.ResultListener() {
                            @Override
                            public void onResult(ShoutcastMetadata result) {
                                // This callback drops the results of cancelled tasks. Without
                                // this, a result from a task cancelled in onDestroy or on
                                // progress-dialog cancel would still show dialogs.
                                if (runningTask != null && runningTask.isCancelled()) {
                                    // A result from a cancelled task is dropped, as the existing
                                    // comment explains.
                                    return;
                                }

                                // A null result means the fetch failed: the state is cleared, the
                                // progress dialog removed and a not-available toast posted.
                                if (result != null) {
                                    if (result != ShoutcastMetadata.empty()) {
                                        lastInvalidHtml = null;
                                    }
                                    else {
                                        lastInvalidHtml = item.uri;
                                    }

                                    showTrackInfo(item, result);
                                }
                                else {
                                    runningTask = null;
                                    pendingTrack = null;
                                    removeDialog(3);
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(Podcast18299.this, getString(R.string.track_info_not_available), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }

                            // The empty result that onResult gets next marks the URI as invalid.
                            @Override
                            public void onError(String url, int code) {
                            }
                        };

                        // runningTask is assigned before execute, so cancelling the progress
                        // dialog can always reach the task.
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        runningTask = task;

                        // Start the task
                        task.execute(item.uri);
                    }
                    else {
                        // We already know this one does not have any info available
                        ShoutcastMetadata metadata = ShoutcastMetadata.empty();
                        // A stream known to have no info goes straight to showTrackInfo with the
                        // empty result.
                        showTrackInfo(item, metadata);
                    }
                }
                else {
                    // Get info about the file
                    pendingTrack = item;
                    // Non-stream items share one callback class, for assets and remote files
                    // alike.
                    MetadataCallback callback = new Podcast18299TrackInfoCallback(Podcast18299.this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        runningTask = task;
                        try {
                            AssetFileDescriptor afd;
                            // Assets live under the playlist folder when one is set; with folder
                            // "audio" and URI "a.mp3" the asset opened is "audio/a.mp3".
                            String assetName = item.uri;
                            String assetFolder = playlist.folder;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetName = assetFolder + "/" + assetName;
                            }
                            afd = getAssets().openFd(assetName);
                            task.execute(afd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            // Unable to get the asset info so show the item's own title and description
                            runningTask = null;
                            // An asset that cannot be opened clears the pending state and posts
                            // the error task, which shows what the item itself holds.
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Podcast18299TrackInfoErrorTask(Podcast18299.this, item));
                            }
                        }
                    }
                    else {
                        // A remote file is inspected from its URI.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        runningTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // There is no item to show info for
                if (handler != null) {
                    // With no pending item a failure task is posted and an error event logged.
                    handler.post(new Podcast18299TrackInfoFailedTask(this));
                }
                Analytics.trackEvent("Podcast",
                        "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // onActivityResult()
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if the user now allows it, the saved ringtone
        // request continues through requestWriteStorage, which still checks storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Retry the pending request now that settings may be written
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                    int mode = pendingPermissionGroup;
                    requestWriteStorage(mode, pendingPermissionItem);
                }
            }
            else {
                // Abandon the pending permission since the user did not grant permission
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }

        // Passed to the superclass for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //----------------------------------------------------------------------------------------------
    // Set this sound as the system ringtone, notification sound, or alarm sound.
    //----------------------------------------------------------------------------------------------
    private void setAsRingtone(final int position, int type) {
        // Is external storage available?
        boolean externalWrite = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and a phone for the ringtone type; each failure toasts and stops.
        if (!externalWrite) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item != null) {
                // A live stream can't be set as a ringtone
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                boolean hasPhone = (telephony != null && telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

                // A device without a phone can't use a ringtone
                if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
                    // Only TYPE_RINGTONE needs a phone; notification and alarm sounds are allowed
                    // on devices without one.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Call service to set the item as a ringtone.
                Intent intent = new Intent(this, SetRingtoneService.class);
                // The service gets the item, the playlist folder to locate the file, and the
                // ringtone type; its result comes back as a local broadcast.
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    //----------------------------------------------------------------------------------------------
    // Get the descriptive name for the ringtone type.
    //----------------------------------------------------------------------------------------------
    private String getTypeName(int type) {
        // Maps the three RingtoneManager types to display names; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Get subtitle for the specified audio item
    //----------------------------------------------------------------------------------------------
    private String getTrackSubtitle(AudioItem item) {
        // Builds title, then a parenthesised list of album, artist and formatted date, then a
        // space and the URI, all inside listening_to; for title T with only artist A and date D it
        // gives "T (A, D) uri".
        String subtitle = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.date;

            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasAlbum || hasArtist || hasYear) {
                title += " (";
                if (hasAlbum) {
                    title += album;
                    if (hasArtist) {
                        title += (", "+ artist);
                    }
                    if (hasYear) {
                        title += (", "+ DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    }
                }
                else if (hasArtist) {
                    title += artist;
                    if (hasYear) {
                        title += (", "+ DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    }
                }
                else if (hasYear) {
                    title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                title += ")";
            }
            if (title.length() > 0) {
                subtitle = title;
                if (subtitle.length() > 0) {
                    subtitle += " ";
                }
            }
            subtitle += item.uri;
        }
        else if (item != null && item.uri != null && item.uri.length() > 0) {
            subtitle += item.uri;
        }
        return getString(R.string.listening_to, subtitle);
    }

    //==============================================================================================
    // OnClickListener Implementation
    //==============================================================================================
    //
    // onClick()
    //
    @Override
    public void onClick(View view) {
        // Handles the transport and mode buttons wired to this listener; each branch needs only
        // the services and playlist already held.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int defaultPosition = 0;
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : defaultPosition);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getEventPrefix();
                    getString(R.string.Podcast18299_activity_title);
                    Analytics.trackEvent("Podcast", "Play", "Podcast18299");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // With the service on this playlist, previous and next go to the service;
                // otherwise the local playlist moves and the rows redraw.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();

                    // Refresh the recycler view
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // Refresh the recycler view
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode preset = getShuffleMode();
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                if (preset == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                }

                String message = "";
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    message = getString(R.string.audio_shuffle_is_off);
                }
                else {
                    message = getString(R.string.audio_shuffle_is_on);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, showing a
                // toast for each step; without a playlist it starts from OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.RepeatMode nextMode = Playlist.RepeatMode.OFF;
                switch (mode) {
                case OFF:
                    nextMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(nextMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    nextMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(nextMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    nextMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(nextMode, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * so onCreateOptionsMenu applies it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request even when there is no item, so a later menu build does not show
     * progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asynchronous: the manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads
     * to expandPlaylist; no copy newer than the given age counts as not loaded.
     */
    private void loadPlaylist(long maxPlaylistAge) {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Podcast18299.PlaylistManager.action.LOAD",
                null, this, Podcast18299_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Podcast18299_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Podcast18299.PlaylistManager.action.SAVE",
                null, this, Podcast18299_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Podcast18299_playlist.json");

        // Hand the current playlist to the playlist manager before requesting the save
        Podcast18299_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * The text is kept in statusText so onSaveInstanceState can restore it; the view is looked up
     * lazily because onStop and playTrack clear the reference.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Show the given text in the current time view
    //----------------------------------------------------------------------------------------------
    private void setCurrentTimeText(String text) {
        // Looks the view up once and then reuses it.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Hand a newly loaded playlist to the audio service, keeping the service's current track
    //----------------------------------------------------------------------------------------------
    private void updateServicePlaylist(Playlist newPlaylist) {
        // When the service already holds a playlist under a different id, the new one is only
        // handed over if it isSameAs the service's; its current index is carried over so playback
        // stays on the same track.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                if (!activePlaylist.matches(playlist)) {
                    // The service is playing a different playlist ID than this one
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted unless it is -1 or its item differs from what
                    // the service plays; then the playing item is looked up in the new list, first
                    // as an item, then by URI.
                    int trackIndex = activePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            trackIndex = newPlaylist.indexOf(current);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // Preserve the current track index of the service
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        // For example, service index 3 whose item now sits at 5 in the new list
                        // makes 5 the current index.
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Save the current state from the service
                newPlaylist.playbackState = audioService.getState();
            }

            // The playback state was copied above, so the new playlist starts with the state the
            // service reports.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    protected final void applyColors(int oldIndex, int newIndex) {
        // An oldIndex of -1 is not recorded.
        if (oldIndex != -1) {
            lastTrackIndex = oldIndex;
        }
    }

    @Override
    protected final boolean isRootActivity() {
        // Always false for this activity.
        return false;
    }

    //==============================================================================================
    // Inner Classes
    //==============================================================================================

    //----------------------------------------------------------------------------------------------
    // CacheStatusTask
    //----------------------------------------------------------------------------------------------
    final class CacheStatusTask extends AsyncTask {
        /**
         * Reconciles each playlist entry's cache record with the files on disk and with playback,
         * off the UI thread, and returns whether any record changed so onPostExecute can redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refresh = false;
            final AudioCacheService audioCacheService = Podcast18299.this.audioCacheService;

            if (playlist != null && audioCacheService != null) {
                // File existence is checked only when caching is enabled; with it off, fileExists
                // stays false, so cached entries are unmarked and DOWNLOADED ones reset to NONE.
                boolean localOnly = CacheSettings.isCacheEnabled();

                // Get queued items preference
                boolean queueItems = CacheSettings.isAutoDownloadEnabled();

                // With the audio service bound, playback states are reconciled too; without it,
                // the else branch below only checks downloaded files.
                if (audioService != null) {
                    // Find the currently active playlist
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());

                    // The item the service is currently playing
                    AudioItem playlistItem = (isCurrent ? audioService.getCurrentItem() : AudioItem.empty());

                    // isCancelled is tested before each item, so cancelling in onStop ends the
                    // loop at the next item.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String from = item.uri;

                            boolean isPlaylistTrack = item.isSameAs(playlistItem);
                            if (audioCacheService.hasEntry(from)) {
                                CacheItem cacheItem = audioCacheService.getItem(from);
                                if (cacheItem.cached) {
                                    // If the downloaded file is missing then the item is no
                                    // longer downloaded.
                                    boolean fileExists = false;
                                    // A cached entry whose file is missing is unmarked as cached,
                                    // which forces a redraw.
                                    if (localOnly) {
                                        if (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String cacheFileName = audioCacheService.getPath(from);
                                            fileExists = new File(cacheFileName).exists();
                                        }
                                    }

                                    if (!fileExists) {
                                        audioCacheService.setInCache(from, false);

                                        // Do a refresh now since the value has changed for this item
                                        refresh = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Check that the downloaded file still exists
                                        boolean fileExists = false;
                                        // A DOWNLOADED entry not yet marked cached becomes cached
                                        // if its file exists and is reset to NONE otherwise;
                                        // either way the rows redraw.
                                        if (localOnly) {
                                            if (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String cacheFileName = audioCacheService.getPath(from);
                                                fileExists = new File(cacheFileName).exists();
                                            }
                                        }

                                        if (fileExists) {
                                            audioCacheService.setInCache(from, true);
                                        }
                                        else {
                                            audioCacheService.setState(from, CacheItem.CacheState.NONE);
                                        }

                                        // Do a refresh now since the value has changed for this item
                                        refresh = true;
                                    }
                                }

                                // Was this item queued and needs to be downloaded?
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote tracks, not live streams, start downloading when
                                // auto-download is on.
                                if (queueItems && state == CacheItem.CacheState.QUEUED) {
                                    // Cache only web-based files
                                    boolean cache = (item != null && item.isRemote() && !item.type.isLiveStream());
                                    if (cache) {
                                        audioCacheService.download(item.uri, false /*autoPlay*/);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // If the item is not currently playing then mark it stopped.
                                    if (!isCurrent || !isPlaylistTrack)  {
                                        // A PLAYING or STREAMING record for a track the service is
                                        // not playing is downgraded to STOPPED.
                                        audioCacheService.setState(from, CacheItem.CacheState.STOPPED);

                                        // Do a refresh now since the value has changed for this item
                                        refresh = true;
                                    }
                                }
                            }

                            // If the player is actually playing this item, update the state
                            if (isCurrent && isPlaylistTrack) {
                                // The track the service is on gets STREAMING or PLAYING while
                                // playing and PAUSED while paused; each update forces a redraw.
                                if (audioService.isPlaying()) {
                                    boolean streaming = audioService.isStreaming();
                                    if (streaming) {
                                        audioCacheService.setState(from, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        audioCacheService.setState(from, CacheItem.CacheState.PLAYING);
                                    }

                                    // Do a refresh now since the value has changed for this item
                                    refresh = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setState(from, CacheItem.CacheState.PAUSED);

                                    // Do a refresh now since the value has changed for this item
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Nothing is being played so only check the downloaded files
                    int count = playlist.size();
                    // Same file checks as the first loop, without the playback-state updates.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String from = item.uri;
                            if (audioCacheService.hasEntry(from)) {
                                CacheItem cacheItem = audioCacheService.getItem(from);
                                if (cacheItem.cached) {
                                    // If the downloaded file is missing then the item is no
                                    // longer downloaded.
                                    boolean fileExists = false;
                                    if (localOnly) {
                                        if (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String cacheFileName = audioCacheService.getPath(from);
                                            fileExists = new File(cacheFileName).exists();
                                        }
                                    }

                                    if (!fileExists) {
                                        audioCacheService.setInCache(from, false);
                                        refresh = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Check that the downloaded file still exists
                                        boolean fileExists = false;
                                        if (localOnly) {
                                            if (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String cacheFileName = audioCacheService.getPath(from);
                                                fileExists = new File(cacheFileName).exists();
                                            }
                                        }

                                        if (fileExists) {
                                            audioCacheService.setInCache(from, true);
                                        }
                                        else {
                                            audioCacheService.setState(from, CacheItem.CacheState.NONE);
                                        }

                                        refresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            // Boxed so it can travel through the raw AsyncTask result to onPostExecute.
            return new Boolean(refresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object data) {
            Boolean refresh = (Boolean) data;
            // A cancelled task does not redraw; otherwise rows redraw only when something changed.
            if (!isCancelled() && refresh && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    //----------------------------------------------------------------------------------------------
    // AudioServiceReceiver inner class
    //----------------------------------------------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service holds this playlist, so another playlist's
         * playback does not update this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Is the current playlist playing?
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                // Get the player playback state
                String state = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                int playerType = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                // Redraw the recycler view list items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // A state change may affect any row's indicator, so all rows are redrawn.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the position indicator
                if (seekBar != null) {
                    // Moves the seek bar and time label to the broadcast position; defaults to 0
                    // when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Do nothing - refresh is not needed for Podcast18299.
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                // Show the error that occurred
                String status = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                // Playback errors replace the status text, which is saved across recreation.
                if (status != null) {
                    setStatusText(status);
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // AudioCacheServiceReceiver inner class
    //----------------------------------------------------------------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to cache service broadcasts by redrawing rows, toasting, or rerunning the cache
         * reconciliation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // We don't know which item has changed status so we do a generic refresh that
                // redraws all the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The broadcast does not name the item, so all rows redraw.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                        "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileURI = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                if (fileURI != null && fileURI.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fileURI);
                    }
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DELETED".equals(action)) {
                String fileURI = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                if (fileURI != null && fileURI.length() > 0) {
                    // Tell the user if the deleted file belongs to this playlist
                    if (playlist != null && playlist.indexOfUri(fileURI) != -1) {
                        // The toast appears only when the deleted URI belongs to this playlist.
                        Toast.makeText(Podcast18299.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast18299_cache.dat"))) {
                    // Update the cache status of the playlist items
                    cacheStatusTask = new CacheStatusTask();
                    // Only the two cache files this activity loads trigger a reconciliation; the
                    // rows are also redrawn at once with the loaded data.
                    if (cacheStatusTask != null) {
                        cacheStatusTask.execute(new Void[0]);
                    }

                    // Refresh the recycler view
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ERROR".equals(action)) {
                // Display a toast that details the error
                String status = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                // Cache errors show their message as a toast when it is not empty.
                if (status != null && status.length() > 0) {
                    Toast.makeText(Podcast18299.this, status, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Connects the activity to the bound AudioService and shares the playlist with it, then
     * reconciles cache state and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the bound audio service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // serviceBound becomes true here, which stops onStart and playTrack from binding
            // again.
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    if (playlist.isSameAs(activePlaylist)) {
                        // Use the service's copy of the playlist
                        playlist = activePlaylist;

                        // When the service holds a non-empty playlist that isSameAs ours, the
                        // activity and adapter switch to the service's instance so both see one
                        // playlist; a different non-empty playlist is left in the service.
                        audioService.playerType = 2;
                        audioService.setAutoResume(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }

                }
                else {
                    // Store our playlist in the service
                    audioService.setPlaylist(playlist);
                    // A service with no playlist, or an empty one, takes this activity's playlist.
                    audioService.playerType = 2;
                    audioService.setAutoResume(true);
                }

                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute(new Void[0]);
                }

                // Start playing the requested audio item
                if (autoPlayIndex >= 0) {
                    // Same auto-play rule as refreshRecyclerAdapter; if the playlist was still
                    // loading at connect time, refreshRecyclerAdapter handles the request once it
                    // arrives.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // Unlike refreshRecyclerAdapter, the auto-play request for track 0 here plays
                    // without checking the service state.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the menu so the go-to-current-track item reflects the new binding.
            invalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(android.content.ComponentName name) {
            // Only the flag is cleared; the audioService reference stays set.
            serviceBound = false;
        }
    };

    /**
     * Connects the activity to AudioCacheService, selects the cache files and starts a
     * reconciliation of the playlist's cache records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Get the bound audio cache service
            ServiceBinder binderService = (ServiceBinder) binder;
            // cacheBound becomes true here, and onStop will unbind from now on.
            audioCacheService = (AudioCacheService) binderService.serviceRef.get();
            cacheBound = true;

            // Tell the cache service which cache files to load
            audioCacheService.selectCache("audio_cache.dat");
            // The shared cache file is selected, then this activity's own file is loaded for
            // merging; the LOADED broadcasts for either name rerun the reconciliation.
            audioCacheService.loadForMerge("Podcast18299_cache.dat");

            // Re-enable auto refresh
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                // Auto resume is turned on again only when the service is playing this playlist.
                audioService.setAutoResume(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
            }

            // Update cache status
            cacheStatusTask = new CacheStatusTask();
            // A reconciliation also runs right away, without waiting for a LOADED broadcast.
            if (cacheStatusTask != null) {
                cacheStatusTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(android.content.ComponentName name) {
            // The audioCacheService reference is left set; only the bound flag and cacheSource are
            // cleared.
            cacheBound = false;
            cacheSource = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results: loaded or expanded playlists replace the current
     * one, a failed load leads to expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.Podcast18299.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the one being replaced.
                boolean isPlaylistPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isPlaylistPlaying = (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
                }

                // A reloaded playlist always starts with repeat OFF and the getShuffleMode value.
                Playlist.RepeatMode reloadRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode reloadShuffle = getShuffleMode();

                // Get the loaded playlist from the playlist manager
                Playlist newPlaylist = Podcast18299_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = reloadRepeat;
                    playlist.shuffleMode = reloadShuffle;

                    // The service is updated before the adapter, so refreshRecyclerAdapter's
                    // auto-play sees the new playlist in the service.
                    updateServicePlaylist(playlist);

                    refreshRecyclerAdapter();

                    // The loaded playlist is written back to the JSON file through the manager.
                    savePlaylist();

                    if (isPlaylistPlaying) {
                        // The playlist is handed to the service again when it held the old one or
                        // none, covering the case where updateServicePlaylist returned early.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Refresh the options menu
                    invalidateOptionsMenu();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Podcast18299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy was found, so the playlist is built again by expansion.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Podcast18299.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Is the audio service playing the current playlist?
                boolean isPlaylistPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isPlaylistPlaying = (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
                }

                Playlist.RepeatMode reloadRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode reloadShuffle = getShuffleMode();

                // Get the expanded playlist from the playlist manager
                Playlist newPlaylist = Podcast18299_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = reloadRepeat;
                    playlist.shuffleMode = reloadShuffle;

                    updateServicePlaylist(playlist);

                    // Same steps as a load, without savePlaylist, because expandPlaylist asked the
                    // manager to save after expanding.
                    refreshRecyclerAdapter();

                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Refresh the options menu
                    invalidateOptionsMenu();
                }

                // Progress is hidden even when no expanded playlist came back.
                hideRefreshAction();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Podcast18299.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Podcast18299.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // The STATUS extra is parsed as a PlaylistStatus name; valueOf throws
                    // IllegalArgumentException for any other name. Only ERROR_EXPANDING hides the
                    // refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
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
}
