/*
 * Runs one playlist screen: it builds or loads the playlist, shows it in a RecyclerView, and
 * mirrors the bound AudioService in the control bar. Playback commands go to AudioService as
 * intents, caching goes through the bound AudioCacheService, and loading, expanding and saving go
 * through Audio34201_PlaylistManager. The manager's answers come back as local broadcasts to the
 * inner receivers. When activity and service hold the same list they share one Playlist instance,
 * and isCurrentPlaylistPlaying gates most control updates on that. Track info is looked up behind
 * progress dialog 3 and shown in dialog 2, and ringtone requests pass through the write-settings
 * and storage permission steps before SetRingtoneService runs.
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
import android.text.format.DateUtils;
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
 * Screen for one audio playlist with player controls. Playback runs in AudioService through a
 * binding, and playlist loading and expanding run in Audio34201_PlaylistManager. Both report back
 * through local broadcasts, which are only received between onStart and onStop.
 */
public class Audio34201 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener,
        ContextMenuHelper.ContextItemCallback
{
    /**
     * These are static, so every instance of this activity shares one helper and one default flag.
     */
    private static boolean sDefaultEnabled = true;
    /**
     * isHelperEnabled asks this shared helper with the key "none" on behalf of whichever instance
     * is current.
     */
    private static AndromoActivity.ActivityHelper sActivityHelper =
            new AndromoActivity.ActivityHelper();
    /**
     * Set only by applyColors when it receives a background other than -1, and applied to the
     * R.id.music_controls bar at the same time.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText", shown again by onCreate, and compared with the no_track placeholder to
     * decide whether updateControls and the state broadcasts may overwrite the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected. It is not cleared in onServiceDisconnected,
     * only in onDestroy, so callers test it for null, not for a live binding.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and dropped in onStop, so service broadcasts reach the activity only
     * while it is started.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service's connect until its disconnect or onStop.
     */
    private boolean cacheBound;
    /**
     * Assigned on connect and not cleared on disconnect or in onStop. startPlaylistCacheTask, the
     * context menu actions and CacheSyncTask all test it for null before use.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Fetched in onCreate, before onStart registers the three receivers with it. Local broadcasts
     * stay inside this process and are delivered on the main thread.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task is held. A new scan cancels the previous one, and onStop cancels it as
     * well.
     */
    private CacheSyncTask cacheTask;

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // Without the cache service there is nothing to reconcile, so no task starts. The cache
        // connection callback calls this again once the service is bound.
        if (audioCacheService != null) {
            if (cacheTask != null) {
                // cancel(true) may interrupt the worker thread, and the scan loop also checks
                // isCancelled on every pass, so the old task stops early.
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference, not through
            // arguments.
            cacheTask.activity = this;
            // execute runs doInBackground on a background thread and onPostExecute back on the UI
            // thread.
            cacheTask.execute();
        }
    }
    /**
     * Content view of dialog 2, inflated again whenever onCreateDialog builds that dialog.
     * onPrepareDialog fills it, and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info text. It is restored from the bundle, reset to 0 for
     * every new result, and applied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 shows. onPrepareDialog hides each section whose
     * string is null or empty. fillTrackInfo or the callback classes write them, and all are saved
     * in the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. It must be set before showDialog(3), and it is cleared
     * when a result is shown or the lookup is cancelled. While it is set it goes into the bundle,
     * so a recreated activity reopens the progress dialog.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Background lookup running for gettingTrackInfoItem, or null. onPrepareDialog(3) assigns it,
     * and cancelling dialog 3 or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the URL of the last stream whose info lookup returned null or empty metadata. It is
     * volatile, so a write made from a task callback on another thread is visible to the UI thread
     * reading it in isInfoPageValid.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a list the manager must expand. It selects the load,
     * save and refresh paths in onCreate, onRestart and onStop, and is kept in the bundle.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to play track 0 once both list and service are available. It is cleared after being
     * acted on in onServiceConnected or refreshPlaylistView.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in every onPause.
     */
    private boolean retainingInstance;
    /**
     * Looked up once in onCreate. Its adapter is created on the first refreshPlaylistView call and
     * reused after that.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, captured in onCreateOptionsMenu only while needRefreshAction is true.
     * When it is null, a requested spinner is only remembered in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner start requested before the menu existed. It is kept in the bundle, so
     * the spinner also starts on a recreated activity once its menu is built.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It follows playlistIsExpandable on a fresh
     * start and comes from the bundle on a restore.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. The result paths set it, both ways of closing
     * the dialog clear it, and it is saved so a rotation brings the dialog back.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. After onServiceConnected finds the same list in the service,
     * this field points at the service's instance, so index changes made on either side are seen
     * by both.
     */
    private Playlist playlist;
    private TrackInfoTask metadataTask;
    /**
     * Looked up again by updateControls and resetSeekBar and cleared in onStop. A null value ends
     * the progressUpdater chain and makes the POSITION_CHANGED handler skip the bar.
     */
    private SeekBar seekBar;
    /**
     * The two time labels are found lazily by setCurrentTime and setTotalTime and then cached. The
     * blink Runnable uses currentTimeView only after the first setCurrentTime has found it.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cleared in onStop and after every play command. updateControls treats a missing view as a
     * reason to rewrite the title from the service.
     */
    private TextView trackTitleView;
    /**
     * Play and pause occupy one slot. playPauseVisibility keeps exactly one of them visible, and
     * both are looked up lazily by onCreate or by that method.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no row has been selected. The share fallbacks pass this value to
     * TrackLabels.getLabel.
     */
    int selectedIndex = -1;
    /**
     * -1 means no pending request. Codes 1, 2 and 3 stand for ringtone, notification sound and
     * alarm sound, and both values are kept across the asynchronous permission steps.
     */
    private int pendingRequestCode = -1;
    /**
     * Row index that goes with pendingRequestCode. setRingtone receives it once the permission
     * answer arrives.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single toast reused by showToast, created on its first use.
     */
    private Toast statusToast = null;
    /**
     * The main and secondary control colors. applyThemeColors sets both, and the indicator updates
     * pick between them to mark active and inactive modes.
     */
    private int primaryThemeColor = -536870913;
    private int secondaryThemeColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected. bindingInProgress is true from a bindService
     * call until onStop. Together they keep onStart and playTrack from binding a second time.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Each of these flags gates one context menu entry and its handler. The ringtone entry also
     * requires isPhone.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * shareEnabled gates the Share context entry. shareOptionEnabled keeps the share item in the
     * options menu and pins it to the action bar.
     */
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Visibility that the next blink tick applies. It flips on every tick that finds the view.
     */
    private boolean blinkVisible = false;
    /**
     * The Handler is created while the activity is constructed, so posted work runs on that
     * thread's looper. The dialog code relies on this to run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    /**
     * Track to play that was requested by the "AutoPlayTrack" intent extra; -1 means none. It is
     * reset to -1 once it has been acted on, either in onServiceConnected or in
     * refreshPlaylistView, so it applies at most once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * On connect, the activity and the service settle on one playlist. If the service holds the
     * same list, the activity adopts the service's instance. If the service has no list or an
     * empty one, it receives the activity's list. A service holding a different non-empty list
     * keeps it, and then isCurrentPlaylistPlaying stays false.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service. If serviceRef yields null,
            // audioService stays null and every step below that needs it is skipped.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Only serviceBound changes here. bindingInProgress also stays true until onStop,
            // which unbinds when either flag is set.
            serviceBound = true;
            // Runs before the playlist sync below, so the controls first reflect whatever list the
            // service already had.
            updateControls();
            // A paused service holding this list makes the current time blink, the same cue a
            // Paused state broadcast gives.
            if (audioService != null &&
                    isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                // A service list is adopted only when it is the same list. An empty service list
                // is treated like no list and receives the activity's list.
                if (svcList != null && svcList.size() != 0) {
                    if (playlist.isSameAs(svcList)) {
                        // The service already has this playlist; use its copy.
                        playlist = svcList;
                        // startPosition is set to 0 and auto-resume is turned off every time the
                        // service gets or shares this list. playTrack, syncServicePlaylist and the
                        // playlist receiver follow the same pattern.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // The adapter moves to the service's instance too, so its rows reflect the
                        // service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcList);
                        }
                    }
                } else {
                    // Give the player service our playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit index from the intent takes priority over pendingAutoPlay. Both are
                // cleared here so refreshPlaylistView will not start playback a second time.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        // playTrack hands the list to the service and starts the chosen row. A
                        // track that is already playing is left untouched.
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators follow the stored modes whether or not the playlist sync above ran.
            updateModeButtons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. onStart binds it on every call and onStop always unbinds
     * it, so connect and disconnect happen once per visible period.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Both persisted caches are reloaded on every connect: the shared file, then this
            // activity's own file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Restore persisted cache state.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio34201_cache.dat");
            // Now that the cache is bound and its saved state loaded, the playlist's entries can
            // be reconciled. Earlier calls did nothing while audioCacheService was null.
            startPlaylistCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // metadataTask is dropped together with the cache service connection.
            metadataTask = null;
        }
    };

    // Toggles the current time view on and off while paused.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Until setCurrentTime has found the label, a tick does nothing and blinkVisible does
            // not flip.
            if (currentTimeView != null) {
                // blinkVisible holds the state to apply on this tick and is then flipped, so
                // successive ticks alternate between VISIBLE and INVISIBLE. stopTimeBlink forces
                // the view back to VISIBLE.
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
     * Self-rescheduling progress tick. It posts itself again after 1000 ms only while the service
     * reports playing. A pause or stop ends the chain, and updateControls starts a new one. onStop
     * sets seekBar to null, which also ends the chain at the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // The seek bar's maximum comes from getDuration, so this position is on the
                    // same scale as the bar and as seekTo.
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means there is no position, and the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // The raw value is passed on here too. A ProgressBar clamps a negative
                        // progress to its lower bound, and the label is set to 0:00 explicitly.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar runs the next tick on the UI thread, one
                        // second later.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected final boolean isHelperEnabled() {
        // Delegates to the static helper shared by every instance, with the key "none".
        return sActivityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Class list taken from the R.array.activity_000_classes resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        // The same string is also set as the title explicitly in onCreate.
        return getString(R.string.Audio34201_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // onCreate expects this layout to provide R.id.recycler, which it uses without a null
        // check. The other views it looks up are optional.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before anything else, because onStart registers all receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio34201_activity_title);

        // The controls layout is inflated into the stub. With NO_ID, the inflated root keeps the
        // id from its own layout instead of taking the stub's id.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // A layout without the stub still works. The control lookups that follow simply find no
        // views and skip their listeners.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Hook up controls.
        if (playButton == null) {
            // The buttons are cached in fields and looked up lazily here and in
            // playPauseVisibility, so whichever runs first finds them.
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
        // Prev, next, shuffle and repeat are not cached. onClick tells every control apart by its
        // view id.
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

        // The list view must exist: the next line calls it without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its items, so item changes do not trigger
        // a re-layout of the list view itself.
        recyclerView.setHasFixedSize(true);
        // Vertical linear list. savePlaybackState reads the first fully visible row through this
        // manager, and refreshPlaylistView scrolls it back there.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore track info dialog state.
        boolean dialogShowing;
        // These keys must match the ones written in onSaveInstanceState. A saved
        // "GettingTrackInfo" item means a lookup was running, so the dialog counts as open even
        // when "ShowingTrackInfo" was false.
        if (savedInstanceState != null) {
            dialogShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = dialogShowing;
            // The last bad info URL survives recreation, so isInfoPageValid keeps skipping it
            // after a rotation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                dialogShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0, the top of the info text, when no scroll position was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is shown right away, before the service connects and
            // updateControls can replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These flags restore the refresh item and a deferred spinner start.
            // playlistIsExpandable from the bundle is also reused when the manager is found busy
            // below.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            dialogShowing = false;
        }

        // Was a track explicitly requested?
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no explicit track. Any other value is acted on in
            // onServiceConnected or refreshPlaylistView, whichever first has both list and
            // service.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create, so only a value set later in this instance can start track 0.
        pendingAutoPlay = false;

        // When the manager service is not running, this is a fresh start. An expandable playlist
        // is requested from the manager, and the answer arrives as a broadcast. Otherwise the list
        // is built synchronously from the resource arrays.
        if (!Audio34201_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable inspects the track type and file arrays. The same arrays, with titles
            // and descriptions, are later sent to the manager by expandPlaylist.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio34201_track_types, R.array.Audio34201_track_files);
            if (playlistIsExpandable) {
                // Only an expandable playlist needs the refresh button.
                needRefreshAction = true;
                // maxAge is 0 while a track info dialog is being restored, and
                // DateUtils.DAY_IN_MILLIS (86 400 000 ms) otherwise. It is passed to the manager
                // as MAX_AGE_MILLISECS.
                boolean dialogIsOpen = showingTrackInfo || dialogShowing;
                long maxAge = 0;
                if (!dialogIsOpen) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                // PlaylistManagerReceiver handles both once onStart has registered it.
                loadPlaylistIfFresh(maxAge);
            } else {
                // Build the playlist directly, since it's not expandable.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This path must match the one used in expandPlaylist, so both ways of building
                // the list refer to the same playlist.
                expander.path = "Audio34201/playlist_254216_214224_34201";
                // addTracks returns the expander to continue with, so its result is assigned back
                // rather than dropped.
                expander = expander.addTracks(this, R.array.Audio34201_track_files, R.array.Audio34201_track_titles, R.array.Audio34201_track_descriptions, R.array.Audio34201_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // With preferences available, getShuffleMode and getRepeatMode take the stored
                // values, so the list starts with the user's last modes.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The class name serves as the list id. The download-then-play path also sends it
                // as PLAYLIST_ID.
                expander.id = getClass().getName();
                // audioService is still null here, because binding only starts in onStart.
                // refreshPlaylistView therefore stops before its auto-play part, and
                // onServiceConnected handles any requested track.
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already running. A restored instance has these flags from the bundle,
            // so they are derived again only on a fresh start.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio34201_track_types, R.array.Audio34201_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // A running expand is shown with the spinner. Its PLAYLIST_EXPANDED broadcast, or an
            // ERROR_EXPANDING status, stops it.
            if (Audio34201_PlaylistManager.isExpanding(this)) {
                // Expand in progress.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into contentAdLayout. refreshAds reloads into the same container.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // getRotation returns one of the Surface.ROTATION_ constants for the current
            // orientation.
            displayRotation = display.getRotation();
        }

        // -1 means the control color is taken from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Sets the main color on play, pause, prev, next, the title and the time labels. The secondary
     * color goes on the shuffle and repeat indicators, which updateShuffleButton and
     * updateRepeatButton switch to the main color while active. A controlsColor of -1 means "use
     * the theme", so opaque white (0xFFFFFFFF, which is -1 as an int) cannot be passed through
     * this way.
     */
    private void applyThemeColors(int controlsColor) {
        if (controlsColor == -1) {
            int audioTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means there is no toolbar theme. primaryThemeColor then keeps its
            // previous value.
            if (audioTheme != 0) {
                primaryThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, audioTheme));
            }
        } else {
            primaryThemeColor = controlsColor;
        }
        // Without a toolbar theme, the secondary color is the same as the main color.
        secondaryThemeColor = primaryThemeColor;
        int textTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (textTheme != 0) {
            // getInactiveColor derives the shade for inactive indicators from the main color
            // within the toolbar theme.
            secondaryThemeColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, textTheme), primaryThemeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN paints the color over the icon's opaque pixels while keeping its alpha, so
            // only the icon shape is tinted.
            playView.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryThemeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryThemeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryThemeColor);
        }
    }

    @Override
    protected final void applyColors(int backgroundColor, int controlsColor) {
        // A background of -1 leaves the controls background unchanged. The controls color is
        // always passed on.
        if (backgroundColor != -1) {
            // The color is remembered in the field as well as applied to the bar.
            controlsBackgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(controlsColor);
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds at most once. The flags prevent a second bind while one is pending or established.
        // onStop clears both flags after unbinding.
        if (!serviceBound && !bindingInProgress) {
            // Bind to audio service.
            bindingInProgress = true;
            Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START",
                    null, this, AudioService.class);
            // Player type 0 is also sent by the play button and by the download-then-play intent.
            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running and keeps it alive while
            // this binding lasts. The result arrives in audioServiceConnection.
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        // Unlike the audio binding, this one has no guard flag. It runs on every onStart and is
        // matched by the unconditional unbind in onStop.
        bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);

        // Each receiver is registered only if its field is null. onStop unregisters each one and
        // sets its field back to null, so an onStart/onStop pair never registers a receiver twice.
        if (audioServiceReceiver == null) {
            // Listen for track changes, etc. in AudioService.
            IntentFilter mFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            mFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            mFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            mFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            mFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Each receiver is a fresh inner instance, so it can reach the activity's fields
            // directly while registered.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, mFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter mFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            mFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            mFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, mFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Listen for playlist changes in Audio34201_PlaylistManager.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio34201.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34201.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34201.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service connects, this shows the no-track state.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When returning to an expandable list, a manager status of EXPANDED starts a new expand.
        // SAVED reloads the file with a one-day limit. Any other status changes nothing.
        if (playlistIsExpandable) {
            // Ads are refreshed only for expandable lists on this path.
            AdManager.refresh();
            PlaylistStatus status = Audio34201_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfFresh(DateUtils.DAY_IN_MILLIS);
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

        // Scroll position, playback state and current track are stored every time the activity
        // pauses.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Reloads the content ad into the same container that onCreate used.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on every stop, except while the manager reports that a save
        // is already running.
        if (playlistIsExpandable && !Audio34201_PlaylistManager.isSavingOrExpanding(this)) {
            // savePlaylist hands the current list to the manager for writing to
            // Audio34201_playlist.json.
            savePlaylist();
        }
        if (cacheTask != null) {
            // The sync task reads activity fields from its background thread, so it is cancelled
            // before the service binding and the receivers are torn down.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both binding flags are cleared so the next onStart binds again.
        if (serviceBound || bindingInProgress) {
            // Unbind from audio service.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        // Always unbound, matching the bind that onStart performs every time.
        unbindService(cacheServiceConnection);
        cacheBound = false;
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
        // The cached title view and seek bar are dropped so they are looked up again. A null
        // seekBar also ends the progressUpdater chain.
        trackTitleView = null;
        seekBar = null;
        // Also clears a deferred start, so the spinner does not come back after a restart unless
        // onRestart begins another expand.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info lookup and drops its item before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        // The binding itself was already released in onStop, so only the reference remains to
        // drop.
        audioService = null;
        if (timeBlinker != null) {
            // Stopped so the blink Runnable no longer toggles the time label of this instance.
            timeBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // "GettingTrackInfo" is written only while a lookup is in progress. On restore, its
        // presence marks the dialog as open.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no offset is stored, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The field takes the live offset too, so the saved value matches what was last on
                // screen.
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a background expand of the playlist. The pending list, which carries path, modes and
     * class name, is set before startService, so it is in place when the manager handles the
     * intent. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // LOAD, EXPAND and SAVE all go to the same manager service class and differ only in their
        // action.
        Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34201.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio34201_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio34201/playlist_254216_214224_34201";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio34201_PlaylistManager.setCurrentPlaylist(expander.build());
        // The arrays are passed by resource id, so the manager works from the same resources
        // onCreate used for isExpandable.
        serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio34201_track_files);
        serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio34201_track_titles);
        serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio34201_track_descriptions);
        serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio34201_track_types);
        serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio34201_playlist.json");
        // The expanded list is then written to Audio34201_playlist.json, the same file that
        // loadPlaylistIfFresh and savePlaylist use.
        serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);
        // The spinner runs until PLAYLIST_EXPANDED arrives or an ERROR broadcast carries
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first call and only swaps its list afterwards. It then restores the
     * saved scroll row and handles any pending auto-play.
     */
    private void refreshPlaylistView() {
        // Without the list view, nothing below runs: no adapter update, no cache scan and no
        // auto-play.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed for the context and for both row listener roles it
            // implements.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio34201));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Every new list gets a new cache scan, which is skipped until the cache service is bound.
        startPlaylistCacheTask();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Row saved by savePlaybackState. Without a saved value, the list stays at the top
            // (row 0).
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // The row is restored on every refresh, so a reloaded or expanded list jumps back
                // to the row saved at the last pause or refresh.
                layoutManager.scrollToPosition(savedIndex);
            }
        }

        // The adapter may have received a null list. Auto-play needs both a list and a service
        // reference.
        if (playlist == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        if (autoPlayTrackIndex >= 0) {
            boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
            // Plays only when the service is stopped, or paused on a different list. A paused same
            // list, or anything currently playing, is left alone.
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !alreadyPlaying)) {
                playTrack(autoPlayTrackIndex);
            }
            // Cleared even when nothing was played, so a stale request cannot fire later.
            autoPlayTrackIndex = -1;
        } else {
            if (!pendingAutoPlay) {
                return;
            }
            boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !alreadyPlaying)) {
                playTrack(0);
            }
        }
        // Reached from both branches, so pendingAutoPlay never outlives a refresh that had both
        // list and service.
        pendingAutoPlay = false;
    }

    @Override
    public final void onTrackClicked(int i) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (i < 0) {
            return;
        }
        // playTrack moves the selection and sends the play command with this row's index.
        playTrack(i);

        getEventName();
        getString(R.string.Audio34201_activity_title);
        // Every play start sends the same category, action and label, whether from a row tap, the
        // context menu or the play button.
        Analytics.trackEvent("Audio", "Play", "Audio34201");
    }

    /**
     * Shared by row taps, auto-play and the context menu play entries. The index must be valid for
     * the adapter's list, or nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The activity's list moves to the tapped row even when the service is not available
            // yet.
            playlist.setCurrentIndex(index);
        }
        // The adapter is asked for the item, so the index is checked against the list the rows
        // show.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem listItem = adapter != null ? adapter.getItem(index) : null;
        // Nothing is sent unless the adapter has an item at this index and the service reference
        // exists.
        if (listItem != null && audioService != null) {
            // The service receives the activity's list before the play command, so TRACK_INDEX
            // refers to this list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // getPlayAction and getClass come from the service object, so the intent targets the
            // running service's own class.
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Set to null so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // When not bound, the same intent is used to bind. updateControls then runs from
            // onServiceConnected instead of here.
            if (!serviceBound) {
                // Bind to audio service.
                bindingInProgress = true;
                bindService(playIntent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }
            // When already bound, the controls are refreshed right after the command. A later
            // Playing state broadcast calls updateControls again.
            updateControls();
        }
    }

    private SharedPreferences getAudioPrefs() {
        // Repeat and shuffle modes live in this named file. The scroll row and playback state go
        // to getPreferences, which is private to this activity class.
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, to the activity's list and to the indicator, then
     * stores it under "REPEAT_MODE". commit writes synchronously. A null or empty toastText, as
     * the menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatButton(newMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored and read back with valueOf, so renaming a RepeatMode
                // constant makes a stored old value throw.
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies a shuffle mode to both lists, updates the indicator and stores the mode under
     * "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            // Only SHUFFLE reorders the list here. SEQUENTIAL just sets the mode.
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcList;
        if (audioService != null) {
            svcList = audioService.getPlaylist();
        } else {
            svcList = null;
        }
        if (svcList != null) {
            // The service's list takes the mode even when it is a different list from this
            // screen's.
            svcList.shuffleMode = newMode;
            // The service list is shuffled again only if hasSameOrder reports an order different
            // from the activity's list, or if the activity has no list.
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !svcList.hasSameOrder(playlist) : true)) {
                svcList.shuffle();
            }
        }
        updateShuffleButton(newMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The stored name must be a RepeatMode constant, because Enum.valueOf throws
     * IllegalArgumentException for any other string. A missing key already gives OFF, so the
     * fallback chain below applies only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            // Reached only when prefs is null. The activity's list wins over the service's, and
            // OFF is the last resort.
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
     * Same rules as getRepeatMode, using "PLAYLIST_MODE" and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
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
     * Runs on every pause and before a refresh. The row goes to "listIndex", which
     * refreshPlaylistView reads back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1, meaning no row is fully visible or the list is empty, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Track and state are written only when a list exists. The scroll row is
                    // written regardless.
                    if (playlist != null) {
                        // The state is stored by enum name under "playerState", next to the
                        // current index under "currentTrack".
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the item is always shown in the action bar with the share icon.
        // Otherwise it is removed from the menu.
        if (shareOptionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Enable and disable refresh button.
        if (needRefreshAction) {
            // refreshMenuItem is captured before startRefreshAnimation runs, so a start that was
            // deferred while the menu did not exist can now reach it.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Without the refresh action, the reference is dropped so the refresh animation
            // methods skip the menu item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, checking the items that match the stored modes. Any
        // repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                // For example, a stored SHUFFLE checks shuffle_mode_on, and a stored SEQUENTIAL
                // checks shuffle_mode_off.
                MenuItem menuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                int index = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        index = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        index = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = submenu.findItem(index);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean consumed;
        // Each case sets consumed. A false value lets the base class try the item after this
        // method has acted.
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // This item always answers with the no_current_track toast, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                // The scroll row and playback state are stored before the list is rebuilt by the
                // expand.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio34201_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio34201");
                Analytics.trackEvent("Audio", "Refresh", null);
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items are handled only when a playlist exists. Otherwise super handles
                // them.
                if (playlist != null) {
                    // Repeat menu choices pass no toast text, unlike the repeat button in onClick.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            case R.id.share: {
                String msg = "";
                // The share text is built in this order: now-playing text from the service, with
                // the URL appended for remote items. If the service has no loaded track, the
                // activity's current item is used. If both give nothing, a generic label is used.
                // The no_track placeholder is never shared as a title.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem shareItem = audioService.getCurrentItem();
                    if (shareItem != null && shareItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        // For example, now-playing text "Psalm 1" on a remote item gives the
                        // listening_to text for "Psalm 1", a space, then the item's uri.
                        msg += shareItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // getListeningToText builds title, details and URL for the activity's current
                    // item when the service has nothing loaded.
                    msg = getListeningToText(playlist.getCurrentItem());
                }
                // Nothing is playing, so share a general message.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                }

                // ACTION_SEND with text/plain offers every app that accepts plain text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.stop:
                // Stop goes through startService with the service's stop action. Without a service
                // reference, nothing is sent, but the item still counts as handled.
                if (audioService != null) {
                    // The stop command goes through the service's intent path, like play and
                    // pause.
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            default:
                consumed = false;
                break;
        }
        // Short-circuit: the base class only sees items that were not consumed here.
        return consumed || super.onOptionsItemSelected(menuItem);
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds the same list as this activity, whether it is playing,
        // paused or stopped.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each menu item's group id selects the action: 6 info, 1 ringtone, 2 notification sound,
        // 3 alarm sound, 4 share. The item id carries the track index, which onContextItemSelected
        // reads back. An index of -1 would be passed on to super there.
        if (playlist != null && playlist.isValidIndex(index)) {
            // A valid index can still give a null item. Then only the generic header is set and no
            // info entry is offered.
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only when the device reports telephony.
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            // The cache and playback entries come from PlaylistAdapter. The last argument is true
            // only when the service holds this list and this row is its current track.
            PlaylistAdapter.addCacheMenuItems(menu, index, item, audioCacheService, audioService, isCurrentPlaylistPlaying() && playlist.isCurrentIndex(index));
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // For the groups built above, the item id is the track index.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info.
            if (playlist != null) {
                // The item is looked up again from the index carried in the menu item, so a list
                // replaced since the menu opened yields whatever item is now at that index.
                AudioItem infoItem = playlist.getItem(index);
                if (infoItem != null) {
                    infoItem.type.isLiveStream();
                    // Must be set before showDialog(3), because onPrepareDialog reads it to start
                    // the lookup.
                    gettingTrackInfoItem = infoItem;
                    showDialog(3);
                }
            }
            // Group 6 counts as handled even when no list or item was found.
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 first need the system write-settings grant, then storage permission in
            // saveAudioToSdCard. The group number is carried through as the request code.
            case 1:
                // Ringtone.
                if (ringtoneEnabled) {
                    // On API 23 and later, the write-settings grant is needed first. Older
                    // versions go straight to the storage permission step.
                    if (canWriteSettings()) {
                        saveAudioToSdCard(1, index);
                        break;
                    }
                    // The code and index are stored so onActivityResult can continue with
                    // saveAudioToSdCard after the settings screen.
                    requestWriteSettingsPermission(1, index);
                }
                break;
            case 2:
                // Notification sound.
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        saveAudioToSdCard(2, index);
                        break;
                    }
                    requestWriteSettingsPermission(2, index);
                }
                break;
            case 3:
                // Alarm sound.
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        saveAudioToSdCard(3, index);
                        break;
                    }
                    requestWriteSettingsPermission(3, index);
                }
                break;
            case 4: {
                // Share.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(index);
                        if (listItem != null) {
                            String msg = getListeningToText(listItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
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
            }
            case 11: {
                // Download, then play.
                if (playlist != null) {
                    // Download, then play. Streams and non-cacheable items are skipped.
                    AudioItem downloadItem = playlist.getItem(index);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        // Each PendingIntent gets a new request code. Android treats
                        // PendingIntents with the same code and matching intents as one, because
                        // extras are not compared, so a new code keeps one track's play request
                        // from replacing another's.
                        int playRequestCode = RequestCodes.next();
                        // The list and title are read now and copied into the intent, so later
                        // changes to the activity's fields do not affect this request.
                        Playlist currentPlaylist = playlist;
                        String title = downloadItem.title;
                        Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio34201_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                        }
                        // A load request for the saved playlist file is included, so the play step
                        // can bring back the list by file name.
                        Intent loadIntent = Audio34201_PlaylistManager.createLoadIntent(this, "Audio34201_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        // FLAG_IMMUTABLE keeps whoever sends these PendingIntents from changing
                        // their extras. Both use new request codes from RequestCodes.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise the same request, with AUTOPLAY, is sent as
                                // an intent.
                                audioCacheService.startDownload(downloadItem.uri, false, true, playPendingIntent);
                            } else {
                                // Start the cache service with the download request.
                                Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
                                        downloadItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio34201_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio34201");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download.
                if (playlist != null) {
                    // Download only, with AUTOPLAY false and the same stream and cacheable checks
                    // as group 11.
                    AudioItem downloadItem = playlist.getItem(index);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // The same download call that CacheSyncTask uses for prefetching
                            // queued items.
                            audioCacheService.download(downloadItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
                                    downloadItem.uri);
                            downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel download.
                if (playlist != null && audioCacheService != null) {
                    // Cancelling requires a bound cache service. No intent is sent as a fallback.
                    AudioItem cancelItem = playlist.getItem(index);
                    if (cancelItem != null) {
                        // Cache entries are keyed by the item's uri, as in every cache call here.
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            }
            case 14:
                // Groups 14 and 15 both play the row exactly as a tap would, including the
                // analytics event.
                playTrack(index);
                getEventName();
                getString(R.string.Audio34201_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio34201");
                break;
            case 15:
                playTrack(index);
                getEventName();
                getString(R.string.Audio34201_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio34201");
                break;
            // Pause and stop apply only when the tapped row is the service's current track in this
            // same list.
            case 16:
                // Pause.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case 18: {
                // Rewind to the start of the track.
                if (audioService != null && playlist != null) {
                    // For the service's current track, playback seeks to 0 and the stored position
                    // is reset. For any other track, only the stored position is reset, which
                    // needs the cache service. The list is redrawn only when something changed.
                    boolean cacheUpdated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            // setProgress is keyed by playlist.getUri(index), the same uri the
                            // cache entries use.
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        cacheUpdated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        cacheUpdated = true;
                    }
                    if (cacheUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            // notifyDataSetChanged redraws every row, so the reset progress of
                            // this track appears.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete cached track.
                if (playlist != null) {
                    // Deletes the cached file, directly or through a DELETE intent when the cache
                    // service is not bound.
                    AudioItem deleteItem = playlist.getItem(index);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(deleteItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
                                    deleteItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                // Unknown groups go to the base class. Every group handled in the switch returns
                // true.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private void saveAudioToSdCard(int requestCode, int trackIndex) {
        // The request is stored first, because with a missing permission the result arrives later
        // in onRequestPermissionsResult, which reads pendingTrackIndex. Any answer other than the
        // positive button clears it.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // The support library check also reports install-time grants on versions before runtime
        // permissions.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system asks for an explanation, typically
            // after an earlier refusal. Its positive button then asks again with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingRequestCode becomes the request code,
                                        // which onRequestPermissionsResult maps back to a ringtone
                                        // type.
                                        ActivityCompat.requestPermissions(Audio34201.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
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
            // Without a rationale, the system prompt appears directly. The request code 1 to 3
            // carries the target type to the result callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Group to ringtone type: 1 to 1, 2 to 2, 3 to 4. These values match getRingtoneTypeName.
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The synchronous path clears the pending request once it has run.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument. Back or a
        // touch outside goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the group codes stored by saveAudioToSdCard. pendingTrackIndex still
        // holds the chosen row here, since only the dialogs and this method clear it.
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before reading the first result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every result, including request codes passed on to
        // super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Opens the system write-settings screen for this package with request code 50.
        // onActivityResult checks again and continues from the stored pending values.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.sampledev.dev3.englishaudiobible"));
                                // Request code 50 brings control back to onActivityResult, which
                                // checks the grant again instead of relying on the result code.
                                Audio34201.this.startActivityForResult(intent, 50);
                                return;
                            }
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

    private boolean canWriteSettings() {
        // Before API 23 there is no separate runtime grant to check, so this is always true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called with a stream lookup result, and from onPrepareDialog with empty metadata for a URL
     * that already failed once.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // The task and item are cleared first, so a later cancel of the progress dialog finds no
        // task to cancel.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The dialog work is posted so it runs on the handler's thread whichever
                    // thread delivered the result. removeDialog(3) discards the progress dialog so
                    // the next lookup creates a new one.
                    removeDialog(3);
                    // fillTrackInfo overwrites every trackInfo field, so nothing from an earlier
                    // lookup stays in the dialog.
                    fillTrackInfo(item, metadata);
                    // A new result always opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // For the empty-metadata path the URL is the one in lastBadHtml, so that path
                    // always logs the Invalid label.
                    if (isInfoPageValid(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    // A URL whose 7.html page previously failed is not queried again.
    private boolean isInfoPageValid(String url) {
        // A null URL counts as invalid. Only one bad URL is remembered, and a new failure replaces
        // it.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: each id is built once until removeDialog, and onPrepareDialog runs
        // before every showing. Id 2 is the info view and id 3 the lookup spinner.
        Dialog dialog;
        switch (id) {
            case 2:
                // Inflated again each time dialog 2 is created. The view is kept for
                // onPrepareDialog and for saving the scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                // Both ways of closing the dialog clear the flag, so a later
                                // rotation does not reopen it.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: {
                // Indeterminate, since the lookup tasks report no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Acts only while a lookup task is running. Otherwise the progress dialog
                        // just closes.
                        if (trackInfoTask != null) {
                            // Cancelling, clearing and removing here matches what onDestroy does.
                            // Removal makes the next lookup build a new progress dialog.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing. For dialog 2 it fills the view, and for dialog 3 it starts the
        // lookup, so showing dialog 3 is what starts the background work.
        super.onPrepareDialog(id, dialog);
        // Each section is shown only when its text is non-empty. A null or empty value hides the
        // heading, the line and the text.
        if (id == 2) {
            // Nothing is filled when the dialog is not meant to be showing or its view is missing.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // An empty title shows a fixed placeholder. Every other section is hidden
                        // instead.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist, album, year and the stream block all follow this pattern: heading,
                // divider line and text are shown or hidden together.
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
                        // Posted so the scroll runs after the dialog has laid out the text, since
                        // before layout there is no content to scroll. The offset is restored only
                        // when a description is shown.
                        if (scrollView != null) {
                            // Restore the saved scroll position.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // Held in a final local because the callbacks and the fallback Runnable created below
            // keep the item after this call returns.
            final AudioItem item = this.gettingTrackInfoItem;
            // Chooses the lookup by item kind: a stream, an asset, or any other URL.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream URL that failed last time is not fetched again. Empty info is shown
                    // straight away.
                    if (isInfoPageValid(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        // The lookup gets the stream URL as its only parameter and reports through
                        // a listener built for this activity and item.
                        TrackInfoLoader.ResultListener streamCallback = new Audio34201TrackDownloadListener(this, item);
                        MetadataFetchTask streamTask = new MetadataFetchTask(streamCallback);
                        trackInfoTask = streamTask;
                        // An AsyncTask can be executed only once, so every lookup creates a new
                        // task.
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }
                this.gettingTrackInfoItem = item;
                MetadataCallback fileCallback = new Audio34201TrackInfoCallback(this, item);
                // Asset items are read through a file descriptor from the app's assets. Every
                // other non-stream item is looked up from its uri string.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // For example, folder "audio" with url "a.mp3" gives "audio/a.mp3". A null
                        // or empty folder leaves the url unchanged.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        // openFd only works on assets stored uncompressed. A compressed asset
                        // throws FileNotFoundException, which is an IOException, and ends up in
                        // the catch below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        // On failure, empty info is shown through the handler so the dialog work
                        // happens after this prepare call has returned.
                        if (handler != null) {
                            handler.post(new Audio34201TrackInfoErrorTask(this, item));
                        }
                        return;
                    }
                }
                // Any non-stream, non-asset item goes to RemoteInfoTask with its uri.
                RemoteInfoTask remoteTask = new RemoteInfoTask(fileCallback);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no item, for example after a restore without "GettingTrackInfo", the progress
            // dialog is removed and an error is shown.
            if (handler != null) {
                handler.post(new Audio34201TrackInfoFailedTask(this));
            }
            // This event is logged immediately, while the toast appears once the handler runs the
            // failed task.
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 50 is handled here. The base class sees every result, including this one.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Continues only when both pending values were set. A refused grant clears them.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // saveAudioToSdCard stores the same values again, then moves on to the storage
                    // permission step.
                    saveAudioToSdCard(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager is treated as a phone. PHONE_TYPE_NONE is treated as
        // not a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtone(int index, int ringtoneType) {
        // Checks in order: external storage mounted, a list, a valid index, not a stream, and a
        // phone for type 1. Each failure shows its own toast. Success hands item, folder and type
        // to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                    // The playlist folder travels with the item, just as the asset lookup joins
                    // folder and uri.
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    // SetRingtoneService reports back with RINGTONE_SET or ERROR, for which
                    // SetRingtoneReceiver is registered.
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * For example, TYPE_ALARM is checked first and gives alarm_sound, TYPE_RINGTONE gives
     * ringtone, and TYPE_NOTIFICATION gives notification_sound.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Only 1, 2 and 4 are accepted. Any other type throws IllegalArgumentException.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(R.string.alarm_sound);
    }

    private String getListeningToText(AudioItem item) {
        // The result is always the listening_to string, formatted with the composed text or with
        // an empty string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For example, title "Track 1", artist "Reader", no album, year "1999" gives
                // "Track 1 (Reader, 1999)". Missing parts are left out along with their commas.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // For remote items, the URL follows the title after a space.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title, the URL alone is used. Without either, the listening_to text
                // gets an empty string.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        // Views are told apart by id. Every playback command needs a service reference, and
        // without one a tap on play, pause or stop does nothing.
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // The play button always hands over the activity's list first, even when the
                // service was holding another list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // With no list, track index 0 is sent.
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                // Player type 0, the same value sent when binding in onStart.
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio34201_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio34201");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                // Pause and stop are sent without checking which list the service holds.
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // If the service holds this list, the service moves to the previous track. Otherwise
            // only the activity's selection moves and the list is redrawn, without starting
            // playback.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                // Only the activity's selection moves here. The adapter redraw shows the new
                // current row, and no playback starts.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The stored mode decides the toggle, so it follows the preference rather than either
            // list's field. The toast names the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (getRepeatMode()) {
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

    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // expandActionView switches the refresh item to its expanded action view.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // Cleared once started, so onCreateOptionsMenu does not start it again. The flag is
            // saved in the bundle, so a deferred start survives recreation.
            startProgressWhenReady = false;
        } else {
            // Start once the menu item becomes available.
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // collapseActionView returns the refresh item to its normal icon.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, which also cancels a deferred start.
        startProgressWhenReady = false;
    }

    private void updateControls() {
        // The seek bar is looked up again on each call, since onStop drops it. Full setup happens
        // only when the service holds this list. Otherwise everything resets to the no-track
        // state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, on the same scale as
                    // getCurrentPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no cached view, no status text, or
                    // only the placeholder. This keeps an error or status text set from a
                    // broadcast.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts a progress tick chain only while playing.
                    if (audioService.isPlaying()) {
                        // Start updating the progress bar.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call, so only one listener
                // handles drags.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user count. Seeking happens only on this list, but the
                        // time label follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // playPauseVisibility checks isCurrentPlaylistPlaying again, which holds on this
                // path.
                playPauseVisibility(audioService.isPlaying());
                return;
            }
            // Disabled and zeroed when the service holds another list or none, so the bar cannot
            // seek a track of another list.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            playPauseVisibility(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            // Stopping the blink leaves the 0:00 label visible.
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * For example, onCreate passes 0 while restoring an open info dialog and DAY_IN_MILLIS
     * otherwise. onRestart always passes DAY_IN_MILLIS.
     */
    private void loadPlaylistIfFresh(long maxAge) {
        // Asks the manager to load the saved playlist file, passing maxAge as MAX_AGE_MILLISECS.
        // PLAYLIST_NOT_LOADED leads to an expand in the receiver.
        Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34201.PlaylistManager.action.LOAD",
                null, this, Audio34201_PlaylistManager.class);
        serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio34201_playlist.json");
        serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(serviceIntent);
    }

    private void savePlaylist() {
        // The manager answers with PLAYLIST_SAVED, or with ERROR carrying ERROR_SAVING. The
        // receiver accepts both without changing the screen.
        Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34201.PlaylistManager.action.SAVE",
                null, this, Audio34201_PlaylistManager.class);
        serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio34201_playlist.json");
        // The pending list is set before startService, so it is in place when the SAVE intent is
        // handled.
        Audio34201_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void playPauseVisibility(boolean playing) {
        // Pause is shown only when playing and the service holds this list. Exactly one of the two
        // buttons is visible.
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleButton(Playlist.ShuffleMode newMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        // A missing indicator view leaves the mode change without a visual update. The mode itself
        // is still applied and stored.
        if (shuffleButton != null) {
            // Active modes use the main color and inactive ones the secondary color. SHUFFLE only
            // changes the color and keeps the current icon.
            switch (newMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK has its own icon. ALL_TRACKS reuses the plain repeat icon and differs from OFF
     * only by the main color.
     */
    private void updateRepeatButton(Playlist.RepeatMode newMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (newMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so rapid taps replace its text instead of queueing more toasts.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    private void setTotalTime(String timeString) {
        // Found on first use and cached. A missing view leaves the text unset.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String text) {
        // Stored even when the view is missing. It is saved in the bundle and compared against the
        // no_track placeholder elsewhere.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void stopTimeBlink() {
        // Forces the label back to VISIBLE so it does not stay hidden in the middle of a blink.
        // This needs the view to have been found.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The blink Runnable keeps toggling the time label until stopTimeBlink or onDestroy stops the
     * timer.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * The file path comes from the cache service for the given key, and File.exists checks it on
     * disk.
     */
    private boolean hasCachedFile(String fileName) {
        // False for a null or empty name, or when the cache service is not bound.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        // With real metadata, the title gets the current song after a blank line, for example
        // "Title", two line separators, then "Song". The stream block has five lines: status,
        // current and unique listeners, peak, max, bitrate.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            // The check against ShoutcastMetadata.empty() compares references: only that exact
            // object counts as having no metadata.
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A status of 0 reads as offline and any other value as online. For example, status 1,
            // 12 current and 9 unique listeners, peak 40, max 100 and bitrate 128 give five lines:
            // online, current with 12 and 9, peak 40, max 100, bitrate 128.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so those sections stay hidden in the info
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void resetSeekBar() {
        // Used for the Stopped state. Unlike updateControls, it leaves the bar's enabled flag and
        // maximum as they were.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Hands the new playlist to the player service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service with no list simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // If the service holds the activity's current list instance, no index is carried
                // over. If it holds an unrelated list, nothing is handed over at all.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // For example, if the service list's index 3 still holds the service's current
                    // item, 3 is carried over. If the index is -1, the current item is searched
                    // for in newPlaylist and, say, found at 5.
                    int index = serviceList.getCurrentIndex();
                    // The service list's index is trusted only while it still points at the
                    // service's current item. Otherwise the item is searched for in the new list,
                    // first by item and then by URL.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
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
                    // An item missing from the new list leaves the new list's own current index as
                    // built.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before the service receives it.
                newPlaylist.playbackState = audioService.getState();
            }
            // Unless the method returned early for an unrelated list, the service ends up holding
            // newPlaylist, with its start position reset.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeButtons() {
        // Both indicators are driven from the stored preferences, not from either list.
        updateShuffleButton(getShuffleMode());
        updateRepeatButton(getRepeatMode());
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
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for the two SetRingtoneService results and unregistered in onStop.
     */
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
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both take the manager's list and apply the stored repeat and
            // shuffle modes on top of it, so the preferences win over what the list carries.
            String action = intent.getAction();
            boolean isLoaded = "com.dalvitix.dev3.englishaudiobible.Audio34201.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            if (isLoaded) {
                // Worked out before playlist is replaced, so it compares against the old list. It
                // is true when a service exists and holds no list or the same list.
                boolean autoPlay = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // getCurrentPlaylist returns the slot that expandPlaylist and savePlaylist fill
                // with setCurrentPlaylist.
                Playlist loaded = Audio34201_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist already points at the new list here, so the matches(playlist) check
                    // inside syncServicePlaylist compares the service list with the new list.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeButtons();
                    // A loaded list is written back straight away.
                    savePlaylist();
                    // autoPlay uses the answer computed before the swap. The save above leads to
                    // PLAYLIST_SAVED, which this receiver ignores, so no reload loop follows.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Only the LOADED path refreshes the control bar and the blink. EXPANDED
                    // leaves them as they were.
                    updateControls();
                    if (audioService != null &&
                            isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.Audio34201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to a full expand, which also saves its result.
                expandPlaylist();
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.Audio34201.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean autoPlay = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio34201_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeButtons();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even if the manager had no list.
                stopRefreshAnimation();
                return;
            }
            // Only ERROR reaches the status switch. PLAYLIST_SAVED and any other action end here
            // without effect.
            if (!"com.dalvitix.dev3.englishaudiobible.Audio34201.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.dalvitix.dev3.englishaudiobible.Audio34201.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // STATUS must name a PlaylistStatus constant. Enum.valueOf throws for any
                    // other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            // An expand error stops the spinner. Save and load errors change
                            // nothing on screen.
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All four actions share one filter, so the action string decides the branch below.
            String action = intent.getAction();
            // Broadcasts about any other list are ignored, including errors.
            if (!isCurrentPlaylistPlaying()) {
                // Not our playlist.
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                // STATE must be present and name a PlaybackState constant. Enum.valueOf throws
                // NullPointerException for null and IllegalArgumentException for unknown names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // The pause button is already shown while preparing, so a second tap
                        // cannot queue another play.
                        playPauseVisibility(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // resetSeekBar zeroes the bar but keeps it enabled with its old maximum,
                        // unlike the full reset in updateControls.
                        resetSeekBar();
                        playPauseVisibility(false);
                        stopTimeBlink();
                        // On stop, a real title is blanked. The no_track placeholder is left as it
                        // is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing runs the full updateControls, which also starts a progress tick
                        // chain.
                        updateControls();
                        playPauseVisibility(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        playPauseVisibility(false);
                        // The current time blinks until a Preparing, Stopped or Playing broadcast
                        // stops it.
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, so the current-row marking follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position counts as 0.
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the current track title in the music control bar.
                String text = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows the placeholder. While stopped, new text is blanked
                // unless the title is currently the placeholder.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                // The message replaces whatever the title shows until the next state or text
                // broadcast changes it.
                String text = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (text != null) {
                    // Display the error message.
                    setTrackTitle(text);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the player and cached files.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startPlaylistCacheTask before execute. doInBackground reads everything through
         * this reference.
         */
        Audio34201 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast and the unboxing in the test
            // below hold.
            Boolean update = (Boolean) result;
            // onPostExecute runs on the UI thread. A cancelled task skips the redraw.
            if (!isCancelled() && update && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Runs on a background thread and reads the activity's fields directly. For each track,
         * the cached flag is matched against the auto-cache setting and the file on disk, stale
         * playing marks are cleared, and the current track gets its live state. The result is true
         * when the adapter needs a redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change made during the scan applies
                // from the next run.
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean preFetch = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, playlistPlaying is false, and that
                    // alone keeps every track out of the current-track branches below.
                    AudioItem nowPlaying = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    updated = false;
                    // Checked on every pass, so cancelling stops early. Changes already made are
                    // kept.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;
                            // currentTrack compares each row with the service's current item.
                            boolean currentTrack = item.isSameAs(nowPlaying);
                            if (activity.audioCacheService.hasEntry(cacheKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
                                if (cacheItem.cached) {
                                    // A cached entry stays cached only while auto-cache is on and
                                    // its file exists.
                                    if (!(autoCache && activity.hasCachedFile(cacheKey))) {
                                        activity.audioCacheService.setInCache(cacheKey, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download is marked cached only under the same two
                                    // conditions. Otherwise its state returns to NONE.
                                    if (autoCache && activity.hasCachedFile(cacheKey)) {
                                        activity.audioCacheService.setInCache(cacheKey, true);
                                    } else {
                                        activity.audioCacheService.setState(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With prefetch on, queued items are downloaded, except streams
                                // and non-cacheable items.
                                if (preFetch && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playlistPlaying || !currentTrack)) {
                                    // Marked as playing, but it is not the track being played.
                                    activity.audioCacheService.setState(cacheKey, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // For example, while the service streams this list's row 2, that row
                            // is set to STREAMING and counted as a change on every run.
                            if (playlistPlaying && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(cacheKey, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(cacheKey, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // state and does not count as a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(cacheKey, CacheItem.CacheState.PAUSED);
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a player service, only the cached flags are reconciled. Playback
                    // states are left alone.
                    int count = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;
                            if (activity.audioCacheService.hasEntry(cacheKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
                                if (cacheItem.cached) {
                                    if (autoCache && activity.hasCachedFile(cacheKey)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setInCache(cacheKey, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCache && activity.hasCachedFile(cacheKey)) {
                                        activity.audioCacheService.setInCache(cacheKey, true);
                                    } else {
                                        activity.audioCacheService.setState(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The flag is boxed for onPostExecute. It stays false when there is no list or no
            // cache service.
            return new Boolean(updated);
        }

        /**
         * Nothing is undone on cancel: changes made before cancellation stay, and AsyncTask calls
         * this instead of onPostExecute.
         */
        @Override
        protected final void onCancelled() {
        }
    }
}
