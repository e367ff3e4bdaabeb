/*
 * Shows a podcast track list in a RecyclerView and drives three services: a playback service, a
 * cache service that downloads tracks and keeps listening progress, and a playlist manager service
 * that loads, expands and saves the playlist as JSON. onStart binds the playback and cache
 * services and registers four local broadcast receivers; onStop saves, unbinds and unregisters
 * them again, so the receivers only react while the activity is started. Playlists move between
 * the manager and this activity through its static setPlaylist/getPlaylist slot plus broadcasts.
 * Context-menu group ids act as action codes and item ids carry the track position.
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

public class Podcast35118 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {

    /**
     * Static helper shared by every instance of this activity; isHelperEnabled asks it whether it
     * is enabled for this activity under the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Static switch that onCreateTrackContextMenu checks before it offers the download and
     * download-and-play items; being static, it is shared by every instance.
     */
    private static boolean downloadsEnabled;
    /**
     * Last status text shown in the title view; it is saved in the instance state bundle and
     * re-applied in onCreate, so an error message survives recreation.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected; it is null before the first
     * connection and after onDestroy, so each use checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache connection arrives and cleared in onStop; together with cacheStarting it
     * keeps onStart from binding twice.
     */
    private boolean cacheBound;
    /**
     * Set as soon as the cache bind is requested, before the connection arrives, so a second
     * onStart in between does not bind again.
     */
    private boolean cacheStarting;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Most recent cache reconciliation task; a new one replaces it on each service connection and
     * on a LOADED cache broadcast, and onStop cancels it.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Index passed to TrackLabels.getLabel to build the fallback share text when no track title is
     * available.
     */
    int sourceIndex = -1;
    /**
     * Inflated content of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved with the instance state and restored by a
     * posted scrollTo once the dialog has laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by loadTrackInfo, shown by onPrepareDialog and saved in the
     * bundle, so a recreated activity shows the same dialog content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; it is set before the progress dialog opens and cleared
     * when the fetch finishes, fails or is cancelled. A saved non-null value makes onCreate treat
     * the info dialog as showing.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URI compared in hasNewHtml; a live stream whose URI equals it skips the network
     * fetch. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded by the playlist manager; it decides whether
     * onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts once both the service and the playlist are ready; onCreate
     * sets it false.
     */
    private boolean playFirstPending;
    /**
     * Set when a configuration change retains an instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only when needRefreshAction is true; the refresh animation expands
     * and collapses its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation request made before the options menu existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK button and cancel
     * both clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader trackInfoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Last status passed to applyColors; a value of -1 leaves the previous one in place.
     */
    private int lastCode;
    /**
     * Ringtone request waiting for a permission, as 1 ringtone, 2 notification or 3 alarm; -1
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Track position for the pending ringtone request; -1 means none, and it is always cleared
     * together with pendingRequestCode.
     */
    private int pendingTrackIndex = -1;
    /**
     * Play mode read from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single toast reused for repeat-mode messages, so quick taps replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int flagMaskA = 0xDFFFFFFF;
    private int flagMaskB = 0xDFFFFFFF;
    /**
     * serviceBound is set when the playback connection arrives; serviceStarting is set when the
     * bind is requested. onStop unbinds if either is true and resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These three flags gate context groups 1 to 3; at false, the ringtone, notification and alarm
     * actions do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the share context item and its handler; shareVisible decides whether the
     * share action stays in the options menu.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Visibility phase of the current-time text that the blink timer flips on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Handler built on the thread that constructs the activity (the main thread), so runnables
     * posted from fetch callbacks touch views on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Ids for the legacy managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_METADATA_PROGRESS = 3;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; sent as MAX_AGE_MILLISECS when the playlist is
     * loaded on start-up or after a save.
     */
    private static final long CACHE_RENEWAL_TIME_PLAYLIST_EXPANSION = 24L * 60 * 60 * 1000;
    /**
     * Zero max age, used when the track info dialog was showing at recreation.
     */
    private static final long CACHE_RENEWAL_TIME_USER_INITIATED = 0L; // always
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track to play on arrival, read from the "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, by the service connection or by refreshAdapter, whichever has both the service and the
     * playlist first.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the playback service; on connect it shares the playlist with the service and starts
     * any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; get() may yield null, which the
            // checks below handle.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // A service with no or an empty playlist takes this one, so list controls act on it
            // right away.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoResume(true);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setAutoResume(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Reconciles cache state now that the playback state is known.
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute();
                }

                // Auto-play only starts when the service is stopped, or paused on a different
                // playlist; a track already playing is not interrupted. Example: AutoPlayTrack 3
                // with the service stopped plays index 3, then the request is cleared either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }

            // Re-evaluates onPrepareOptionsMenu, since the go-to-current-track item depends on
            // audioService being set.
            invalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service; on connect it selects the shared cache file and merges this
     * podcast's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache is selected first, then "Podcast35118_cache.dat" is merged into it;
            // onStart repeats the same pair when already bound.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadForMerge("Podcast35118_cache.dat");
            // When the service is playing this same playlist, auto-resume is switched on for it.
            if (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setAutoResume(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
            }
            // Refreshes cache state for the list now that the cache service is available.
            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The loader reference is dropped along with the connection.
            cacheBound = false;
            trackInfoLoader = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
            }
        }
    };

    /**
     * Runs on each tick of the blink timer and flips the current-time text between visible and
     * invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service, then re-posts itself every 1000 ms only
     * while the service is playing, so the loop ends on its own at pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position; then the time reads "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast35118.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The base activity asks this to decide whether its helper runs for this screen.
     */
    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Activity class names from the resource array, for the base activity's use.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast35118_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // Layout holding the recycler, the ad container and the player controls.
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: the layout must exist before the recycler lookup, saved state is restored
     * before the playlist request so its max age can depend on the track info state, and the
     * playlist is then built directly or requested from the manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(Podcast35118.this);

        setActivityTitle(R.string.Podcast35118_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);  // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoredShowingTrackInfo = false;

        if (savedInstanceState != null) {
            // A fetch still in progress at save time also counts as showing info, so the reload
            // below uses the zero max age.
            restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status, for example an earlier error message, back into the title
            // view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Track to play automatically, for example when launched from a notification.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;

        // The playlist is only requested or built here when the manager service is not already
        // loading or expanding it; otherwise its broadcast will deliver the result.
        if (!Podcast35118_PlaylistManager.isLoadingOrExpanding(this)) {
            // A playlist counts as expandable according to its track types and files; expandable
            // ones go through the manager and get the refresh action.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast35118_track_types, R.array.Podcast35118_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                requestPlaylistLoad(showingTrackInfo || restoredShowingTrackInfo ? CACHE_RENEWAL_TIME_USER_INITIATED : CACHE_RENEWAL_TIME_PLAYLIST_EXPANSION);
            }
            else {
                // Non-expandable playlists are built in place from the resource arrays, with
                // manual load mode, repeat off and the episode activity as the target for tracks.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast35118/podcast_playlist_254216_214224_35118";
                Playlist.PlaylistExpander configured = expander.addTracks(this, R.array.Podcast35118_track_files,
                        R.array.Podcast35118_track_titles, R.array.Podcast35118_track_descriptions,
                        R.array.Podcast35118_track_types);
                configured.loadMode = Playlist.LoadMode.MANUAL;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = Playlist.RepeatMode.OFF;
                configured.activityClassName = "com.dalvitix.dev3.englishaudiobible.Podcast35118_Episode";
                // The built playlist reaches the adapter at once; the service gets it later when
                // it connects.
                playlist = configured.build();
                refreshAdapter();
            }
        }
        else {
            // On a fresh start while the manager is busy, the expandable flag is computed here
            // because no saved state supplies it.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast35118_track_types, R.array.Podcast35118_track_files);
            }
            if (Podcast35118_PlaylistManager.isExpanding(this)) {
                // The animation request is remembered if the menu does not exist yet.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        // A null display leaves rotation at -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Builds the lowercase event name "podcast_event".
     */
    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Binds the services and registers the receivers; each step is guarded so a repeated onStart
     * without onStop does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Refreshes the play mode in case preferences changed while the activity was stopped.
        Podcast35118.this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The playback service is only bound here, with player type 2; playTrackAt starts it as
        // well so it keeps playing after onStop unbinds.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, Podcast35118.this, AudioService.class);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarting) {
            cacheStarting = true;

            // The cache service is started as well as bound, so it outlives the unbind in onStop
            // and can finish downloads.
            Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, Podcast35118.this.getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null) {
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadForMerge("Podcast35118_cache.dat");
        }

        // Each receiver is created and registered only once per start; onStop unregisters it and
        // nulls the field so the next start registers a fresh one.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DELETED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcast.registerReceiver(cacheReceiver, filter);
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
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Podcast35118.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Podcast35118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Podcast35118.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Podcast35118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Podcast35118.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
}

    /**
     * Only expandable playlists reload on return; an EXPANDED manager status triggers another
     * expansion, a SAVED status a load with the one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus expanderStatus = Podcast35118_PlaylistManager.getStatus(this);
            if (expanderStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (expanderStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(CACHE_RENEWAL_TIME_PLAYLIST_EXPANSION);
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
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the list position and playback state so refreshAdapter can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Reloads the in-content ad after the base activity refreshes its own ads.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Tears down what onStart set up, in reverse order, and saves state on the way out.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is not saved while the manager is itself saving or expanding, so two writes
        // to the same file do not overlap.
        if (playlistExpandable && !Podcast35118_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A cancelled task skips onPostExecute, so it does not touch the adapter after the
        // activity stops.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
        }
        // The cache save is requested while cacheService is still set; it is cleared just below.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarting = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcast.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so later lookups find the current views; the refresh animation
        // also stops.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Stops any metadata fetch so its callback does not post dialog work for a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field onCreate reads back; the scroll offset is taken from the live dialog view
     * only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected final void applyColors(int status, int manualStatus) {
        if (status != -1) {
            lastCode = status;
        }
    }

    /**
     * Asks the manager service to expand the track resources into a full playlist; it publishes a
     * configured empty playlist through the static slot first, then sends the resource ids. The
     * result arrives as a PLAYLIST_EXPANDED broadcast and is saved to "Podcast35118_playlist.json"
     * by the manager.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Podcast35118.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast35118_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Podcast35118.this);
        expander.id = "Podcast35118/podcast_playlist_254216_214224_35118";
        expander.loadMode = Playlist.LoadMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "com.dalvitix.dev3.englishaudiobible.Podcast35118_Episode";
        Podcast35118_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast35118_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast35118_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast35118_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast35118_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Podcast35118_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, restores the saved
     * list position, then plays any pending auto-play track once the service is bound.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.podcast_list_row_podcast35118));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                }
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Position saved by savePosition; 0 when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                // Same rule as on service connect: play only if the service is stopped, or paused
                // on another playlist.
                if (autoPlayTrack >= 0) {
                    boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (playFirstPending) {
                    boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
                        playTrackAt(0);
                    }
                }
                else {
                    // Nothing pending, so playFirstPending is left as is.
                    return;
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * Opens the episode screen for the tapped track after an interstitial ad; the playlist is
     * published through the manager's static slot so that screen can read it.
     */
    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as an adapter's no-position value, are ignored.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast35118_Episode.class);
        // CLEAR_TOP reuses an episode screen already in the task instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast35118_PlaylistManager.setPlaylist(playlist);
        AdManager.showInterstitial(this, new StartActivityAction(this, intent));
    }

    /**
     * Moves the playlist cursor, then asks the service to play that index, resuming at the cached
     * progress when there is any.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // The cursor moves even when nothing can be played, so the list highlights the chosen
            // row.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;

        // Playback needs both an adapter item at that position and a bound service; otherwise only
        // the cursor has moved.
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoResume(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
            if (cacheService != null) {
                // Saved progress for this URI; values below 0 mean none, so SEEK_TO is left out
                // and playback starts from the beginning.
                int pos = cacheService.getProgress(audioItem.uri);
                if (pos >= 0) {
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_TO", pos);
                }
            }
            // Starting the service, not only binding it, keeps playback going after onStop
            // unbinds.
            startService(intent);
            // Cleared so the next status text looks up the title view again.
            titleView = null;

            // Rebinds when the binding was lost, so audioService becomes available again.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, stores its enum name under
     * "REPEAT_MODE" in shared preferences, and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before this returns.
                edit.commit();
            }
        }

        // A null or empty message means no toast, as with the options-menu repeat items.
        if ((toastText != null) && (toastText.length() > 0)) {
            if ((toastText != null) && (toastText.length() > 0)) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shuffle mode stamped onto every playlist this activity builds or receives; the result is
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;

        mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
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

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current track, in
     * this activity's private preferences.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row, for example with an empty list, is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Inflates the list menu; share is forced into the action bar, and refresh is kept only for
     * expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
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

        if (needRefreshAction) {
            // The item is captured so a refresh animation requested earlier can start now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base activity adds its own items and returns the result.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is visible only when the service holds this playlist and the
        // playlist has a current index other than -1.
        MenuItem current = menu.findItem(R.id.goto_current_track);
        if (current != null) {
            boolean visible = false;
            if ((playlist != null) && (audioService != null)) {
                boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentList = playlist.getCurrentIndex();
                visible = isPlaylist && (currentList != -1);
            }
            current.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each handled item sets the flag; anything else goes to the base activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // Opens the episode screen at the current track, or explains with a toast that there
            // is none.
            if ((playlist != null) && (audioService != null)) {
                boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentList = playlist.getCurrentIndex();
                if (isPlaylist && (currentList != -1)) {
                    Intent intent = new Intent(this, Podcast35118_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentList);
                    Podcast35118_PlaylistManager.setPlaylist(playlist);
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

        case R.id.repeat_mode_off:
            // The repeat items apply only once a playlist exists; without one they fall through to
            // the base activity.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            break;
        }

        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            break;
        }

        // Builds share text from the service's now-playing title and URI, then from the playlist's
        // current item, and last from the track label.
        case R.id.share: {
            String text = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // A title equal to the no-track placeholder is not shared.
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                text = buildListeningText(playlist.getCurrentItem());
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to, TrackLabels.getLabel(this, sourceIndex));
            }

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sharingIntent);
            handled = true;
            break;
        }

        case R.id.stop:
            // Sends the stop action to the running service; handled even when unbound.
            if (audioService != null) {
                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stop);
            }
            handled = true;
            break;

        case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            handled = true;
            break;

        case R.id.refresh:
            // The position is saved first so refreshAdapter scrolls back after the expanded
            // playlist arrives.
            savePosition();
            expandPlaylist();

            eventName();
            getString(R.string.Podcast35118_activity_title);
            // Logged twice, once labelled with the activity and once with no label.
            Analytics.trackEvent("Podcast", "Refresh", "Podcast35118");
            Analytics.trackEvent("Podcast", "Refresh", null);
            handled = true;
            break;
        }

        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    /**
     * True only when both the service and the playlist exist and the service holds an equal
     * playlist.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaylist = false;
        if (audioService != null) {
            if (playlist != null) {
                isPlaylist = playlist.isSameAs(audioService.getPlaylist());
            }
        }
        return isPlaylist;
    }

    /**
     * Builds a track's context menu; each group id is an action code that onContextItemSelected
     * handles (4 share, 6 info, 11 download and play, 12 download, 13 cancel, 14 stream, 15 play,
     * 16 pause, 17 stop, 18 rewind, 19 delete), and the item id is the position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without the cache service only the info and share items can appear.
            if (cacheService != null) {
                // Cacheable means remote, not a bundled asset and not yet cached; it picks between
                // playback items and download items.
                boolean itemIsCacheable = (track != null) && track.isRemote() && !track.isAsset() && !cacheService.getItem(track.uri).cached;

                // Local, asset or already cached tracks get direct playback controls driven by the
                // playlist's playback state.
                if (!itemIsCacheable) {
                    boolean currentTrack = isPlayingPlaylist() && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this is the current track and it is already playing.
                    if (!currentTrack || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(15, position, Menu.NONE,
                                R.string.audio_context_menu_play);
                    }
                    if (currentTrack) {
                        // Pause shows while playing or preparing, stop whenever the state is not
                        // stopped.
                        if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, position, Menu.NONE,
                                    R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, Menu.NONE,
                                    R.string.audio_context_menu_stop);
                        }
                        // Rewind shows for the current track once its position is past 0, and for
                        // other tracks when saved progress is above 0.
                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            menu.add(18, position, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(track.uri) > 0) {
                        menu.add(18, position, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for tracks whose file is in the cache.
                    if ((track != null) && cacheService.getItem(track.uri).cached) {
                        menu.add(19, position, Menu.NONE,
                                R.string.audio_context_menu_delete);
                    }
                }
                else {
                    // Remote uncached tracks get download and streaming items based on the cache
                    // state.
                    if (downloadsEnabled) {
                        String downloadUri = track.uri;
                        CacheItem.CacheState downloadState;
                        // Download is offered unless the track is queued, downloading, downloaded
                        // or playing.
                        boolean canDownload = (cacheService != null) &&
                                ((downloadState = cacheService.getState(downloadUri)) != CacheItem.CacheState.QUEUED) &&
                                (downloadState != CacheItem.CacheState.DOWNLOADING) &&
                                (downloadState != CacheItem.CacheState.DOWNLOADED) &&
                                (downloadState != CacheItem.CacheState.PLAYING);
                        if (canDownload) {
                            // Download-and-play is dropped while the track is streaming; plain
                            // download stays.
                            if (cacheService.getState(track.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, Menu.NONE,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    String uri = track.uri;
                    // Cancel is offered only during an active download.
                    boolean beingDownloaded =
                            (cacheService != null) && (cacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING);
                    if (beingDownloaded) {
                        menu.add(13, position, Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }
                    String trackUri = track.uri;
                    CacheItem.CacheState streamState;
                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = (cacheService != null) &&
                            ((streamState = cacheService.getState(trackUri)) != CacheItem.CacheState.STREAMING) &&
                            (streamState != CacheItem.CacheState.DOWNLOADING) &&
                            (streamState != CacheItem.CacheState.DOWNLOADED) &&
                            (streamState != CacheItem.CacheState.PLAYING);
                    if (canStream) {
                        menu.add(14, position, Menu.NONE,
                                R.string.audio_context_menu_stream);
                    }
                    // For remote tracks, pause and stop follow the service's own playing and
                    // paused flags rather than the playlist state.
                    boolean currentTrack = isPlayingPlaylist() && playlist.isCurrentIndex(position);
                    if (currentTrack && audioService.isPlaying()) {
                        menu.add(16, position, Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }
                    if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, Menu.NONE,
                                R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            menu.add(18, position, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(track.uri) > 0) {
                        menu.add(18, position, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                }
            }

            // Share is added for any valid position, after the other items.
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs the action chosen from a track's context menu; the group id picks the action, the item
     * id gives the position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // Item id -1 does not come from the track menu, so the base class handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: {
                // Ringtone, notification and alarm requests first need permission to write system
                // settings, then storage; each step records the pending type and position.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, position);
                    }
                    else {
                        ensureWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, position);
                    } else {
                        ensureWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, position);
                    }
                    else {
                        ensureWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            // Shares a line built from the track's title, album, artist, date and URI, falling
            // back to the track label when that is empty.
            case 4: {
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String text = buildListeningText(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        TrackLabels.getLabel(this, sourceIndex));
                            }

                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(sharingIntent);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.type.isLiveStream();
                        // The fetch starts in onPrepareDialog, which reads this field, so it must
                        // be set before showDialog.
                        pendingItem = track;
                        showDialog(DIALOG_METADATA_PROGRESS);
                    }
                }
                break;
            }
            // Downloads a remote, non-live track and plays it when done, through a PendingIntent
            // the cache service fires after the download.
            case 11: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        boolean canPlayWhenDownloaded = track.isRemote() && !track.type.isLiveStream();
                        if (canPlayWhenDownloaded) {
                            // A fresh request code keeps this PendingIntent from matching an
                            // earlier one, whose extras would otherwise be reused.
                            int requestKey = RequestCodes.next();
                            PendingIntent pendingIntent = buildPlayIntent(this,
                                    playlist, position, track.title, requestKey);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(track.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                                            Podcast35118.this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                eventName();
                                getString(R.string.Podcast35118_activity_title);
                                Analytics.trackEvent("Podcast", "Play", "Podcast35118");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Plain download, with no autoplay; live streams and local tracks are
                        // skipped.
                        boolean canCache = track.isRemote() && !track.type.isLiveStream();
                        if (canCache) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false);
                            }
                            else {
                                Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                                        Podcast35118.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", track.uri);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case 13: {
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // Needs a bound cache service; without one the cancel does nothing.
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                }
                break;
            }
            case 14: {
                // Stream and play both go through playTrackAt, which resumes from saved progress.
                playTrackAt(position);

                eventName();
                getString(R.string.Podcast35118_activity_title);
                Analytics.trackEvent("Podcast", "Play", "Podcast35118");

                break;
            }
            case 15: {
                playTrackAt(position);

                eventName();
                getString(R.string.Podcast35118_activity_title);
                Analytics.trackEvent("Podcast", "Play", "Podcast35118");

                break;
            }
            case 16: {
                // Pause and stop act only when the service holds this playlist and the position is
                // its current track.
                boolean isPlaylist = audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);
                if (isPlaylist) {
                    audioService.playerType = 2;
                    audioService.setAutoResume(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                boolean isPlaylist = audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);
                if (isPlaylist) {
                    audioService.playerType = 2;
                    audioService.setAutoResume(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 18: {
                // For the current track the service seeks to 0; in both cases saved progress is
                // reset to 0 and the list redraws so progress indicators update.
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist()) &&
                                         playlist.isCurrentIndex(position);
                    boolean rewound = false;
                    if (isPlaylist) {
                        audioService.playerType = 2;
                        audioService.setAutoResume(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        rewound = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            rewound = true;
                        }
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (cacheService != null) {
                            // Deletes through the bound service, or by a DELETE start command when
                            // unbound; a DELETED broadcast then toasts if the track is in this
                            // playlist.
                            cacheService.deleteCachedFile(track.uri);
                        }
                        else {
                            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null,
                                    Podcast35118.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every listed group counts as handled, even when its guard did nothing.
        return true;
    }

    /**
     * Builds the PendingIntent that plays a track once its download completes: a PLAY command with
     * index, player type 2, playlist id, manager prefix and optional title, plus a nested
     * PendingIntent that loads "Podcast35118_playlist.json", which the service can use to load the
     * playlist.
     */
    static PendingIntent buildPlayIntent(Context context, Playlist playlist, int position,
                                                String title, int requestKey) {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null,
                context, AudioService.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast35118_PlaylistManager.getActionPrefix());
        if ((title != null) && !title.isEmpty()) {
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
        }

        Intent loadPlaylistIntent = Podcast35118_PlaylistManager.createLoadIntent(
                context, "Podcast35118_playlist.json");
        // The nested load intent takes its own fresh request code so it never matches the outer
        // one.
        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context,
                RequestCodes.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

        // Without FLAG_UPDATE_CURRENT, an existing PendingIntent with the same code and an equal
        // intent is reused, with its old extras.
        return PendingIntent.getService(context, requestKey, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Asks for storage permission when needed, otherwise sets the sound at once; the request code
     * equals the type (1, 2 or 3), so onRequestPermissionsResult can map the answer back.
     */
    private void ensureStoragePermission(int requestType, int trackIndex) {
        // Recorded before any dialog, because the permission answer arrives later with only the
        // request code.
        pendingRequestCode = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Reads pendingRequestCode when the button is pressed,
                                        // which still holds the type stored above.
                                        ActivityCompat.requestPermissions(Podcast35118.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode
                                        );
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }
            // Pending values stay set here, as the permission result still needs them.
            return;
        }
        else {
            // Permission granted
            switch (requestType) {
                case 1: {
                    // Type 1 maps to ringtone, 2 to notification and 3 to alarm, matching the
                    // context menu groups.
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
        }
        // Reached only on the granted path; the request is complete.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows the rationale with OK and Cancel both wired to one listener, which tells them apart by
     * button; back or outside-tap goes to the cancel listener.
     */
    private void showPermissionRationale(String rationale,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener onCancelListener) {
            new android.support.v7.app.AlertDialog.Builder(this).
                    setMessage(rationale).
                    setPositiveButton(android.R.string.ok, listener).
                    setNegativeButton(android.R.string.cancel, listener).
                    setOnCancelListener(onCancelListener).
                    create().
                    show();
    }

    /**
     * Completes a storage request with the position recorded in pendingTrackIndex; pending values
     * are cleared afterwards, even for denied or unknown requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains, then opens the system write-settings screen for this package with request code 50;
     * onActivityResult continues to the storage check if the user grants it.
     */
    private void ensureWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestCode = requestType;
        pendingTrackIndex = trackIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Turns fetched metadata into the info fields and shows the dialog; it may be called from a
     * fetch callback, so the UI work is posted to the main-thread handler.
     */
    private void loadTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // Both are cleared before posting, so a cancel arriving meanwhile finds no task to cancel.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 // The progress dialog is removed, not only dismissed, so the next
                                 // request recreates it.
                                 removeDialog(DIALOG_METADATA_PROGRESS);

                                 // The no-metadata path passes ShoutcastMetadata.empty(), and this
                                 // identity check treats it like null: only the title and
                                 // description are shown.
                                 if ((metadata != null) && (metadata != ShoutcastMetadata.empty())) {
                                     String newline = System.getProperty("line.separator");
                                     if (metadata.getSongTitle().length() > 0) {
                                         // Stream metadata adds the song title below the track
                                         // title, separated by a blank line.
                                         trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                                     }
                                     else {
                                         trackInfoTitle = item.title;
                                     }

                                     // Status, listeners, peak, maximum and bitrate lines are
                                     // joined with the platform line separator; a non-zero status
                                     // reads as online.
                                     trackInfoShoutcast = getString((metadata.status != 0) ?
                                                     R.string.metadata_status_online :
                                                     R.string.metadata_status_offline) + newline +
                                             getString(R.string.metadata_current_listeners,
                                                     metadata.currentListeners, metadata.uniqueListeners) + newline +
                                             getString(R.string.metadata_peak_listeners,
                                                     metadata.peakListeners) + newline +
                                             getString(R.string.metadata_max_listeners,
                                                     metadata.maxListeners) + newline +
                                             getString(R.string.metadata_bitrate,
                                                     metadata.bitrate);
                                 }
                                 else {
                                     trackInfoTitle = item.title;
                                     trackInfoShoutcast = "";
                                 }

                                 // Blank artist, album and year hide their sections in
                                 // onPrepareDialog.
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = item.description;

                                 // A new dialog always opens scrolled to the top.
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(DIALOG_TRACK_INFO);

                                 // Logs whether the track's URI differs from the last stored bad
                                 // URI.
                                 boolean goodMetadata = hasNewHtml(item.uri);
                                 if (goodMetadata) {
                                     Analytics.trackEvent("Podcast", "Show Track Info", "Valid 7.html");
                                 }
                                 else {
                                     Analytics.trackEvent("Podcast", "Show Track Info", "Invalid 7.html");
                                 }
                             }
                         }
            );
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; a null URI gives false.
     */
    private boolean hasNewHtml(String uri) {
        boolean newTag = (uri != null) && !uri.equals(lastBadHtml);
        return newTag;
    }

    /**
     * Creates the legacy managed dialogs; the info dialog keeps its view in trackInfoView so
     * onPrepareDialog can refill it each time it shows.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialogObj = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(Podcast35118.this).
                        inflate(R.layout.audio_track_info, null);
                dialogObj = new android.support.v7.app.AlertDialog.Builder(Podcast35118.this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      // OK and cancel both clear the flag, so a recreated activity
                                      // does not reopen the dialog.
                                      showingTrackInfo = false;
                                  }
                              }
                        ).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                                  @Override
                                  public void onCancel(DialogInterface dialogInterface) {
                                      showingTrackInfo = false;
                                  }
                              }
                        ).
                        create();
                break;
            }

            case DIALOG_METADATA_PROGRESS: {
                // Indeterminate progress while info loads; cancelling it stops the task and
                // forgets the pending track.
                ProgressDialog progDlog = new ProgressDialog(this);
                dialogObj = progDlog;
                progDlog.setMessage(getString(R.string.getting_track_info));
                progDlog.setIndeterminate(true);
                progDlog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_METADATA_PROGRESS);
                                }
                            }
                        }
                );
                break;
            }

            default: {
                dialogObj = super.onCreateDialog(id);
                break;
            }
        }

        return dialogObj;
    }

    /**
     * Runs before every showing; for the info dialog it fills each section, for the progress
     * dialog it starts the matching fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Skipped once the dialog has been closed, or before its view exists.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // A missing or empty title shows the no-title string instead.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            title.setText(trackInfoTitle);
                        }
                        else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section has a heading, a divider line and a text view; all three show
                    // when the value is non-empty and are gone otherwise.
                    View artistHdr = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHdr != null) {
                            artistHdr.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHdr != null) {
                            artistHdr.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHdr = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHdr != null) {
                            albumHdr.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHdr != null) {
                            albumHdr.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHdr = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHdr != null) {
                            yearHdr.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHdr != null) {
                            yearHdr.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHdr = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHdr != null) {
                            shoutcastHdr.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHdr != null) {
                            shoutcastHdr.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View relatedHdr = trackInfoView.findViewById(R.id.description_heading);
                    View relatedLine = trackInfoView.findViewById(R.id.description_line);
                    TextView relatedLink = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (relatedHdr != null) {
                            relatedHdr.setVisibility(View.VISIBLE);
                        }
                        if (relatedLine != null) {
                            relatedLine.setVisibility(View.VISIBLE);
                        }
                        if (relatedLink != null) {
                            relatedLink.setText(trackInfoDescription);
                            relatedLink.setVisibility(View.VISIBLE);
							// Scroll is restored in a posted runnable so it runs after the new
							// text has been laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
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
                        if (relatedHdr != null) {
                            relatedHdr.setVisibility(View.GONE);
                        }
                        if (relatedLine != null) {
                            relatedLine.setVisibility(View.GONE);
                        }
                        if (relatedLink != null) {
                            relatedLink.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_METADATA_PROGRESS: {
                // The track set by the info menu item; null means nothing to fetch, reported with
                // a posted error task.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch stream metadata over the network when their URI passes
                    // hasNewHtml; otherwise the dialog opens with empty metadata.
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoLoader.ResultListener listener = new TrackInfoLoader.ResultListener() {
                                @Override
                                public void onResult(ShoutcastMetadata metadata) {
                                    loadTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // On error the task is dropped at once; the pending item,
                                    // dialog removal and toast run on the main thread.
                                    infoTask = null;
                                    handler.post(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         pendingItem = null;
                                                         removeDialog(DIALOG_METADATA_PROGRESS);
                                                         Toast.makeText(Podcast35118.this,
                                                                 R.string.failed_to_get_track_info, Toast.LENGTH_SHORT).show();
                                                         Analytics.trackEvent("Podcast", "Get Track Info", "Error (Cancelled)");
                                                     }
                                                 }
                                    );
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            infoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                        else {
                            loadTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    }
                    else {
                        // On-demand tracks read tag info either from a bundled asset or from the
                        // remote file.
                        pendingItem = item;
                        final Context context = this;
                        MetadataCallback listener = new Podcast35118TrackInfoCallback(Podcast35118.this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String subfolder = playlist.folder;
                                // The asset path is prefixed with the playlist's folder when it
                                // has one: folder "audio" and URI "a.mp3" give "audio/a.mp3".
                                String filename = ((subfolder != null) && !"".equals(subfolder)) ? subfolder + "/" + item.uri : item.uri;
                                // openFd throws IOException when the asset is missing or
                                // compressed, which the catch below handles.
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                                return;
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast35118TrackInfoErrorTask(Podcast35118.this, item));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Podcast35118TrackInfoFailedTask(this));
                    }
                    Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * Request 50 returns from the system write-settings screen; the permission is checked again,
     * since the result code does not report it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50: {
                // Check if the user granted WRITE_SETTINGS on Marshmallow and up
                if (canWriteSettings()) {
                    // Continues to the storage check only when a request is still pending;
                    // otherwise the pending values are cleared.
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands a track to SetRingtoneService as a ringtone, notification or alarm sound, once
     * external storage is mounted, the track is not a live stream and, for ringtones, the device
     * has a phone radio.
     */
    private void setAsRingtone(int position, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // Invalid positions become null and report that the item could not be read.
                AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Devices without telephony cannot use a ringtone
                        boolean okToRing = true;
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        if (tm != null) {
                            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                                okToRing = false;
                            }
                        }
                        // Only the ringtone type needs a phone; notification and alarm sounds are
                        // still set on devices without one.
                        if (!okToRing && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display label; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneLabel(int type) {
        String ringtoneLabel;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                ringtoneLabel = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                ringtoneLabel = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                ringtoneLabel = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return ringtoneLabel;
    }

    /**
     * Builds the share text "title (album, artist, date) uri", leaving out empty parts; for
     * example title "Psalm 23", album "Psalms" and no artist or date give "Psalm 23 (Psalms) "
     * followed by the URI. A track without a title uses just its URI.
     */
    private String buildListeningText(AudioItem track) {
        String text = "";
        if (track != null) {
            String title = track.title;
            if ((title != null) && (title.length() > 0)) {
                String album = track.album;
                String artist = track.artist;
                String year = track.date;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // The date string is parsed and shown abbreviated in the device's date
                            // format.
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear) {
                        title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }

                // The title is non-empty here, so a space always separates it from the URI.
                if (title.length() > 0) {
                    title += " ";
                }
                text = title + track.uri;
            } else {
                String path = track.uri;
                if ((path != null) && (path.length() > 0)) {
                    text = track.uri;
                }
            }
        }

        // Every result is wrapped in the listening-to string, even an empty one when the track is
        // null or has no title or URI.
        return getString(R.string.listening_to, text);
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise records the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and drops any deferred request, so a later menu
     * creation does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager service to load the saved playlist file with a maximum age; the outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Podcast35118.PlaylistManager.action.LOAD", null, Podcast35118.this, Podcast35118_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Podcast35118_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Publishes the playlist through the manager's static slot, which the SAVE command then writes
     * to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Podcast35118.PlaylistManager.action.SAVE", null,
                Podcast35118.this, Podcast35118_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Podcast35118_playlist.json");
        Podcast35118_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the text for state saving and shows it in the title view, looked up once and cached
     * until cleared.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the current-time view, which the blinker and progress updater also use.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Carries the track position and playback state of the service's playlist over to a freshly loaded one
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing until the service is bound and a new playlist exists.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's playlist no longer matches the activity's old one, it must at
                // least equal the new one, or the new playlist is not handed over.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = serviceList.getCurrentIndex();
                    // A service index of -1, or one that no longer points at the playing item, is
                    // recomputed by searching the new list for the playing item, then for its URI;
                    // without a playing item it becomes -1.
                    if ((trackIndex == -1) || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            trackIndex = newPlaylist.indexOf(nowPlaying);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's cursor unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied over in every case where the service has a
                // playlist, so the adapter shows the right play or pause state.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service then plays from the new instance, so both sides share one cursor.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    protected final boolean isRootActivity() {
        // Tells the base activity this screen is not the app's root.
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    /**
     * Handles the player buttons; the service is read once into a local so each branch sees the
     * same instance.
     */
    @Override
    public void onClick(View source) {
        final AudioService service = audioService;

        if (source != null) {
            switch (source.getId()) {
                case R.id.play: {
                    if (service != null) {
                        service.setPlaylist(playlist);
                        service.playerType = 2;

                        Intent intent = new Intent(service.getPlayAction(), null, Podcast35118.this, service.getClass());
                        // Plays the playlist's current index, or 0 when there is no playlist.
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
                        startService(intent);

                        eventName();
                        getString(R.string.Podcast35118_activity_title);
                        Analytics.trackEvent("Podcast", "Play", "Podcast35118");
                    }
                    break;
                }

                case R.id.pause: {
                    if (service != null) {
                        startService(new Intent(service.getPauseAction(), null, Podcast35118.this, service.getClass()));
                    }
                    break;
                }

                case R.id.stop: {
                    if (service != null) {
                        startService(new Intent(service.getStopAction(), null, Podcast35118.this, service.getClass()));
                    }
                    break;
                }

                case R.id.prev: {
                    // When the service holds this playlist, prev and next go to the service;
                    // otherwise only the local cursor moves and the list redraws.
                    if (isPlayingPlaylist()) {
                        startService(new Intent(service.getPreviousAction(), null, Podcast35118.this, service.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Podcast35118.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.next: {
                    if (isPlayingPlaylist()) {
                        startService(new Intent(service.getNextAction(), null, Podcast35118.this, service.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Podcast35118.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.indicator_shuffle: {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                        getString(R.string.audio_shuffle_is_on);
                    }
                    else {
                        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                        getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    // Cycles OFF, then one track, then all tracks, then back to OFF; with no
                    // playlist the mode counts as OFF, so the next tap selects one track.
                    Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Reconciles cache entries with files on disk and with the service's playback state on a
     * background thread, and reports whether anything changed so the list redraws once.
     */
    final class CacheStatusTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reads the field once so the whole pass uses the same service reference even if
            // onStop clears the field meanwhile.
            final AudioCacheService cacheService = Podcast35118.this.cacheService;
            boolean playlistChanged = false;
            if ((playlist != null) && (cacheService != null)) {
                boolean downloadPrefCache = CacheSettings.isCacheEnabled();
                boolean downloadPrefResume = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in for the
                    // current track, so no row counts as current.
                    AudioItem playlistCurrentTrack = isPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // The loop checks for cancellation on every track, so onStop ends a long pass
                    // early.
                    for (int position = 0; (position < size) && !isCancelled(); ++position) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(playlistCurrentTrack);
                            if (cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A track marked cached whose file is missing, or whose cache
                                // setting is off, is marked not cached.
                                if (cacheItem.cached) {
                                    boolean fileExists = downloadPrefCache &&
                                            (cacheService != null) && (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) && (new File(
                                            cacheService.getPath(uri))).exists();
                                    if (!fileExists) {
                                        cacheService.setInCache(uri, false);
                                        playlistChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = downloadPrefCache && (cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(cacheService.getPath(uri))).exists();
                                    if (!fileExists) {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        cacheService.setInCache(uri, true);
                                    }
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download enabled, queued remote non-live tracks are
                                // resumed.
                                if (downloadPrefResume && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        cacheService.download(track.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isPlaylist || !isCurrentTrack) {
                                        cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }
                            // The current track's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isPlaylist && isCurrentTrack) {
                                boolean playing = audioService.isPlaying();
                                if (playing) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistChanged = true;
                                } else {
                                    if (audioService.isPaused()) {
                                        cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                        playlistChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run; tracks whose state is
                    // unchanged skip the changed flag through continue.
                    int size = playlist.size();
                    for (int position = 0; (position < size) && !isCancelled(); ++position) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String uri = track.uri;
                            if (cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = downloadPrefCache &&
                                            (cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(cacheService.getPath(uri))).exists();
                                    if (!fileExists) {
                                        cacheService.setInCache(uri, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = downloadPrefCache &&
                                            (cacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(cacheService.getPath(uri))).exists();
                                    if (!fileExists) {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        cacheService.setInCache(uri, true);
                                    }
                                }
                                else {
                                    continue;
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cache = cacheService;
            }

            return Boolean.valueOf(playlistChanged);
        }
        @Override
        protected final void onPostExecute(Object playlistChanged) {
            if (!isCancelled()) {
                if (((Boolean) playlistChanged).booleanValue() && (recyclerView != null)) {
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
     * Reacts to playback broadcasts only while the service holds this playlist; broadcasts about
     * any other playlist are dropped at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = Podcast35118.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and the time text together, and only while
                // the seek bar is set.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                // Error messages from the service replace the status text, which is then kept
                // across recreation.
                String error = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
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
     * Keeps the list in step with the cache service's broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(uri);
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                // The deletion toast appears only when the deleted URI belongs to this playlist.
                if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
                    if (playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast35118.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FILENAME");
                if (file != null) {
                    // A reload of either cache file reruns the reconciliation task and redraws the
                    // list.
                    if (file.equals("audio_cache.dat") || file.equals("Podcast35118_cache.dat")) {
                        cacheStatusTask = new CacheStatusTask();
                        if (cacheStatusTask != null) {
                            cacheStatusTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ERROR".equals(action)) {
                // Non-empty cache errors are shown as a long toast.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast35118.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Takes playlists delivered by the manager service: a loaded or expanded playlist replaces the
     * current one, a failed load triggers expansion, and errors stop the animation where needed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev3.englishaudiobible.Podcast35118.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when the service has no playlist or holds one
                // equal to the old one, so it should follow the new one.
                boolean isPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast35118_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    // The new playlist gets repeat off and the stamped shuffle mode, is synced
                    // with the service, shown, and saved back to the file.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshAdapter();
                    savePlaylist();
                    if (isPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    invalidateOptionsMenu();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Podcast35118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the resources are expanded instead.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Podcast35118.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load, but with no save here, since the expand request already
                // asked the manager to save.
                boolean isPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast35118_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshAdapter();
                    if (isPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    invalidateOptionsMenu();
                }

                // The refresh animation stops once expansion finishes, even when no playlist came
                // back.
                stopRefreshAnimation();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Podcast35118.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                    switch (statusCode) {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        // Only an expansion error stops the animation; saving and loading errors
                        // change nothing here.
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
}
