/*
 * Runs the screen for one fixed audio playlist. It builds or loads the list, shows it in a
 * RecyclerView, and drives playback through a bound AudioService, while a bound AudioCacheService
 * tracks downloads. onStart binds both services and registers three local broadcast receivers, and
 * onStop undoes all of it, so service-driven UI updates arrive only between those two calls. The
 * playlist field is shared state: the service connection, the playlist-manager receiver and the
 * adapter swap it or compare it with the service's list through isSameAs, and prev, next, seeking
 * and per-track pause and stop act on the service only when the two match. Loading, expanding and
 * saving the list are handed to Audio114205_PlaylistManager by service intents, and its results
 * come back as broadcasts that replace the list and refresh the view.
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

public class Audio114205 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener,
        ContextMenuHelper.ContextItemCallback
{
    /**
     * Background of the music controls bar; only applyColors(int, int) sets it, and only when its
     * first color is not -1.
     */
    private int controlsBackgroundColor;
    /**
     * Tint for play, pause, prev, next, the title and the time labels, and for mode indicators
     * that are on; applyColors replaces it with the toolbar theme's text color or with a given
     * color.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyColors first sets
     * it equal to primaryColor and then swaps in the theme's inactive shade when a toolbar theme
     * is found.
     */
    private int secondaryColor = -536870913;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so every instance of this activity shares it; isHelperEnabled asks it with the
     * argument "none".
     */
    static private AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    static private boolean defaultEnabled = true;

    @Override
    protected final boolean isHelperEnabled()
    {
        return helper.isEnabled(this, "none");
    }

    @Override
    protected final boolean isRootActivity() { return false; }

    @Override
    protected final String getActivityType() { return "Audio"; }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio114205_activity_title);
    }

    @Override
    protected final void setContentLayout() { setContentView(R.layout.audio_main); }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // service connections
    private boolean serviceBound = false;
    /**
     * Set before bindService in onStart and playTrack and cleared only in onStop. Together with
     * serviceBound it stops onStart from binding twice, and it lets onStop unbind a connection
     * whose onServiceConnected has not come yet.
     */
    private boolean bindingInProgress = false;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still hold a reference
     * between onStop and the next onStart; every use checks it for null first.
     */
    private AudioService audioService;

    /**
     * Once the playback service connects, the controls are refreshed, the activity's list and the
     * service's list are brought together, and any pending auto-play request is carried out.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes its service through serviceRef; the get() result may be null, and
            // the checks below allow for that.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs before the lists are reconciled, so it compares against whatever list the
            // service already held.
            updateControls();

            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A non-empty service list that isSameAs ours is adopted, so the activity and the
                // service share one object. A null or empty service list is replaced by ours. A
                // non-empty list that is not the same is left alone.
                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        // Adopting rather than copying means later changes to the shared object,
                        // such as setCurrentIndex in playTrack, also reach the list the service
                        // plays.
                        playlist = p;
                        // Resets the service's start offset to 0 and turns auto-resume off, the
                        // same pair of calls playTrack makes before it starts a track.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // tell the adapter about the new playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // autoPlayTrack comes from the launching intent, and -1 means no request. The
                // track plays only when the service is stopped, or paused on a different list;
                // either way the request is used up, so a later reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Done last so the shuffle and repeat icons reflect the saved modes after any list
            // swap above.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    // cache service setup
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Once the cache service connects, it selects audio_cache.dat, loads Audio114205_cache.dat
     * with loadForMerge, and only then starts the playlist scan, so the scan runs after both
     * calls.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio114205_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        if (audioCacheService != null) {
            // cancel(true) also interrupts the old task's thread; its loop stops at the next
            // isCancelled check, and AsyncTask then calls onCancelled instead of onPostExecute.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // activity must be set before execute, because doInBackground reads it on the worker
            // thread without a null check.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }


    private TrackInfoLoader cacheLoader;

    /**
     * Each tick shows or hides the elapsed-time label according to timeBlinkOn and then flips the
     * flag, so the label alternates from one tick to the next; startTimeBlink runs it when
     * playback pauses.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Starts false, so the first tick hides the label and the second shows it again.
     */
    private boolean timeBlinkOn = false;

    /**
     * A Handler created without a Looper binds to the thread that creates the activity, the main
     * thread, so runnables posted from task callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Polls the service position once a second while it plays and re-posts itself on the seek bar.
     * It stops as soon as isPlaying is false, or once onStop has nulled seekBar, because the next
     * run then does nothing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // -1 means the service has no position; the bar still receives -1, which the
                // progress bar clamps to its minimum, and the label shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Re-posting only while playing keeps the loop from running once playback
                    // stops or pauses.
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    // Some private vars for track info dialog
    int trackInfoScrollY;
    /**
     * Text for the track info dialog. showTrackInfo fills these fields, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog hides each section whose string
     * is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text given to setStatusText, kept apart from the view so it survives the view being
     * looked up again and can be saved; several checks compare it with the no_track string.
     */
    private String statusText;

    /**
     * Item whose info is being fetched. It is set by the context menu and cleared by showTrackInfo
     * or a failure, and it is saved as a parcelable so onCreate can tell a fetch was running.
     */
    AudioItem pendingTrackItem;
    /**
     * True from showTrackInfo until the dialog's OK or cancel; while it is false, onPrepareDialog
     * leaves the info dialog unfilled.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog; onSaveInstanceState reads its scroll position while the dialog
     * shows.
     */
    private View trackInfoView;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Updates the controls from playback broadcasts. Every action is dropped unless the service is
     * playing this activity's list, so events for another list never change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                // valueOf throws for a name that is not a PlaybackState and for a missing STATE
                // extra, so the service has to send one of the enum names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // show the name of the track being prepared
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }

                        // set the pause/play button to Pause
                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        // clear the seek bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // clear the elapsed time display
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // seekBar may not have been found yet, so it is looked up before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        // update the play/pause button
                        updatePlayPauseButtons(false);

                        stopTimeBlink();

                        // clear the track name
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }

                        break;

                    case Playing:
                        // updateControls also re-arms progressUpdater when the service reports it
                        // is playing; blinking is stopped so the time stays visible.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // Every state change rebinds the rows so they follow the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing, and the label shows
                    // the same value as the bar.
                    int pos = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // Non-empty text is shown, except that a stopped service with a real title on
                // screen blanks the title. Empty or missing text shows no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setStatusText(nowPlayingText);
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                // display the error message
                String message = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                // A missing message leaves the current status text unchanged.
                if (message != null) {
                    setStatusText(message);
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
     * Keeps the refresh item in the options menu; set for expandable lists and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it
     * once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. Expandable lists go
     * through the playlist manager, while other lists are built directly in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces the field, a list
     * that failed to load triggers an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalvitix.dev3.englishaudiobible.Audio114205.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: false with no service, or when the service holds a
                // different non-null list. A service with no list counts as playing, so the later
                // setPlaylist call never runs with a null service.
                boolean playlistIsPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistIsPlaying = false;
                }
                // get the loaded playlist, set our playlist to it,
                // update the adapter, and then save a copy back to
                // our json file.

                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();

                // The manager passes the list through a static accessor instead of the intent; if
                // it returns null, the current list stays.
                Playlist p = Audio114205_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    // May carry the player's current index over to the new list before the list is
                    // handed to the service.
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    // The loaded list is saved back at once. The EXPANDED branch does not save,
                    // because expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();

                    // If the old list was the one the service played, the service is pointed at
                    // the new instance.
                    if (playlistIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // Blinking resumes if the service is paused on this list, as
                    // onServiceConnected also does.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio114205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // start the background job to expand the playlist
                expandPlaylist();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio114205.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistIsPlaying = false;
                }

                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();

                Playlist p = Audio114205_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();

                    if (playlistIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not a list came back.
                stopRefreshProgress();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio114205.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio114205.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on an unknown status name; of the listed statuses, only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Receiver for the SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Builds the screen in a set order: inflate the controls stub, wire the buttons, set up the
     * list, restore saved state, then either ask the manager for the list or build it from
     * resources, and apply colors last. The services are bound in onStart, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Obtained first, since every receiver registration in onStart goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio114205_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of assigning it a new one.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                // didn't inflate the view stub, so remove it from the layout.
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility later; the other controls only get this activity as their click
        // listener.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // Used without a null check, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use a linear layout manager
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Records whether a track-info fetch was running when state was saved; in that case, and
        // while the info dialog shows, the load below passes a max age of 0 instead of a day.
        boolean showingTrackItem = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Read back under LastBad7Html, the key onSaveInstanceState writes it under.
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackItem = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Going through setStatusText also puts the restored text into the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play. A valid index is carried out once both the list and the
            // service exist, in onServiceConnected or updatePlaylistView.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If this playlist is still being managed by the playlist manager,
        // then we do not need to check the resource file again.
        if (!Audio114205_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Decided from the track type and file resource arrays. An expandable list is loaded
            // from its saved JSON file through the manager; otherwise the list is built
            // synchronously below.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio114205_track_types, R.array.Audio114205_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                if (!showingTrackInfo && !showingTrackItem) {
                    // A normal start passes a maximum age of 86,400,000 ms, which is 24 hours; a
                    // start with the info dialog or a fetch pending passes 0.
                    loadPlaylist(86400000L);
                }
                else {
                    loadPlaylist(0L);
                }
            }
            else {
                // A non-expandable list is built in place from the file, title, description and
                // type arrays, with modes from preferences and the class name as its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio114205/playlist_254216_214224_114205";

                Playlist.PlaylistExpander resources = expander.addTracks(this, R.array.Audio114205_track_files,
                        R.array.Audio114205_track_titles,
                        R.array.Audio114205_track_descriptions,
                        R.array.Audio114205_track_types);
                resources.loadMode = Playlist.LoadMode.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.id = getClass().getName();
                playlist = resources.build();

                updatePlaylistView();
            }
        }
        else {
            // The manager is already busy. A fresh launch still needs expandability for the
            // refresh item, but after recreation both flags were restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio114205_track_types, R.array.Audio114205_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner request is stored until the menu exists if refreshMenuItem is still
            // null.
            if (Audio114205_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // cache the current display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyColors to take the primary color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Tints the controls. -1 takes primaryColor from the toolbar theme's text color, or leaves it
     * unchanged when there is no theme; any other value is used directly. Play, pause, prev, next
     * and the text take primaryColor, and the two mode indicators take secondaryColor.
     */
    private void applyColors(int color)
    {
        if (color == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;

        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * A first color of -1 leaves the controls background as it is; the second color is passed on,
     * where -1 again means the theme's color.
     */
    @Override
    protected final void applyColors(int color1, int color2)
    {
        if (color1 != -1) {
            controlsBackgroundColor = color1;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyColors(color2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the playback and cache services and registers the receivers. Each receiver is created
     * only while its field is null, and onStop nulls the fields, so each start registers one fresh
     * set.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // Skipped while bound or while a bind is pending, so returning to the screen does not bind
        // a second time.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            // start and bind the player, if required...
            Intent startIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

        // Local broadcasts stay inside the app's process; the filter takes the five playback
        // actions in the default category.
        if (audioServiceReceiver == null) {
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio114205.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114205.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114205.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Needed when the service was already bound, since no new onServiceConnected callback will
        // come to refresh the controls.
        updateControls();
    }

    /**
     * When the screen comes back from being stopped, an expandable list is refreshed. EXPANDED
     * status restarts the expansion, SAVED reloads the file with the 24-hour limit, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio114205_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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
     * Saves the scroll position and the list's playback index on every pause, before the screen
     * can be stopped or destroyed.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is already saving or
     * expanding it, cancels the cache scan, unbinds both services, unregisters the receivers and
     * drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio114205_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindingInProgress) {
            // Unbinding also covers a bind that is still pending, since bindService has already
            // registered the connection.
            unbindService(playbackConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        // Unbound without a check because onStart always binds it.
        unbindService(cacheConnection);
        cacheServiceBound = false;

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

        // Dropping these makes updateControls and setStatusText look them up again after the next
        // start, and it ends any running progressUpdater.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    private boolean retainingInstance;

    /**
     * Cancels a running track-info fetch and stops the blinker before the activity goes away.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * isNewHtml compares URIs with this; a live stream whose URI equals it skips the metadata
     * fetch. It is saved under LastBad7Html.
     */
    volatile String lastInvalidHtml;
    /**
     * Passed to TrackLabels.getLabel when no share text could be built; nothing in this class
     * changes it from -1.
     */
    int lastTrackIndex = -1;

    /**
     * Writes every value onCreate reads back; the keys have to match on both sides.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastInvalidHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog shows; otherwise the key is missing
        // and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // handled in onCreate.
    }

    int autoPlayTrack = -1;
    boolean pendingAutoPlay;

    /**
     * Lower-cases a fixed literal, so every call gives "audio_event".
     */
    static private String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    private PlayerType streamMode = PlayerType.STREAM;
    private int displayRotation = -1;

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it to
     * Audio114205_playlist.json, then requests the refresh spinner until EXPANDED or
     * ERROR_EXPANDING arrives. A list built from the path, modes and id, with no tracks added, is
     * stored with setLoadedPlaylist before the service is started.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114205.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio114205_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Audio114205/playlist_254216_214224_114205";
        pe.loadMode = Playlist.LoadMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.id = getClass().getName();
        Audio114205_PlaylistManager.setLoadedPlaylist(pe.build());

        // The intent carries resource ids, not the contents of the arrays.
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio114205_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio114205_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio114205_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio114205_track_types);

        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114205_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Shows the current list. It creates the adapter on first use or passes it the new list,
     * restarts the cache scan, restores the saved scroll position, and then carries out a pending
     * auto-play if the service is bound.
     */
    private void updatePlaylistView()
    {
        if (recyclerView == null) {
            return;
        }

        // The adapter gets this activity as its context and as its click and menu listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio114205));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startPlaylistCacheTask();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by saveListState; it is 0 if nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // If the track to play just got loaded with a playlist, we should
            // start playing it right away.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play happens only while the service is stopped, or is paused on a
                // different list. Otherwise the request is dropped but still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending request there is nothing to start, and pendingAutoPlay stays
                // as it is.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. After onServiceConnected adopts the service's instance it is the
     * same object the service plays, so changes here reach playback.
     */
    private Playlist playlist;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackClicked(int position)
    {
        if (position < 0) {
            return;
        }

        playTrack(position);

        // analytics
        getEventName();
        getString(R.string.Audio114205_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio114205");
    }

    /**
     * Marks pos as current on the shown list. Then, if the adapter has an item there and the
     * service exists, it hands the list to the service and sends the play action with TRACK_INDEX;
     * with no service, only the index change remains.
     */
    private void playTrack(int pos)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter lookup serves as the bounds check; a null item means no play request is
        // sent.
        AudioItem item = adapter != null ? adapter.getItem(pos) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", pos);
            // The play action is delivered with startService, and a started service keeps running
            // after onStop unbinds it.
            startService(playIntent);

            // Clearing the cached view makes updateControls take the title from the service again.
            trackTitleView = null;

            // If the binding is gone, it is bound again with the play intent, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE; unlike getPreferences, used
     * for the list position, it is not tied to this activity class.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default. valueOf throws rather than return null,
     * so the fallbacks to the list, the service and SEQUENTIAL run only when preferences are null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode mode = null;

        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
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
     * Same pattern as getShuffleMode for REPEAT_MODE, with OFF as the default and the final
     * fallback.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode = null;

        if (preferences != null) {
            String repeatMode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, 0 when there is none, and, if a list exists, its
     * playback state name and current index in this activity's own preferences; commit writes
     * before returning.
     */
    private void saveListState()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    // MENU STUFF

    private MenuItem refreshMenuItem;
    /**
     * Fixed switches for menu entries: share is on, while ringtone, notification and alarm are
     * off. Both onCreateTrackContextMenu and onContextItemSelected check them.
     */
    private boolean shareMenuVisible = true;
    private boolean alarmAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = true;
    private boolean notificationAllowed = false;

    /**
     * Share becomes an always-visible icon, and refresh is kept only when needRefreshAction is
     * set. A spinner requested earlier starts now that refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The return value, which decides whether the menu is shown, comes from the base
        // activity's createOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the saved modes; any repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu sm = shuffleMode.getSubMenu();
            if (sm != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = sm.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu sm = repeatMode.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode rm = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (rm) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem item = sm.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * pass marks an item as handled here; otherwise the base class gets it. Shuffle items leave
     * pass false, so the base class also sees them, and repeat items count as handled only when a
     * list exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean pass = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    pass = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    pass = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    pass = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            // Share text comes first from the service's now-playing title, ignoring no_track,
            // followed by the URI of a remote current item. Without a track in the service it
            // comes from the shown list's current item, and last from a fallback label.
            case R.id.share:
            {
                // get the "now playing" string and share that!
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }

                // Reached when neither source gave text; the label comes from TrackLabels for
                // lastTrackIndex.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                pass = true;
                break;
            }

            // Shows the no_current_track toast whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                pass = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                pass = true;
                break;

            // The scroll position is saved first so updatePlaylistView can restore it when the
            // expanded list arrives.
            case R.id.refresh:
                pass = true;

                saveListState();
                expandPlaylist();

                // analytics
                getEventName();
                getString(R.string.Audio114205_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio114205");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;

            default:
                break;
        }
        if (pass) {
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reuses a single Toast and only changes its text; null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Applies the mode to the service and to the shown list, either of which may be missing,
     * updates the indicator and stores REPEAT_MODE. A non-empty message is shown as a toast; the
     * menu path passes null and shows none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the shown list and separately on the service's list, which may be the same
     * object. The shown list is shuffled first, and the service's list is reshuffled only when
     * hasSameOrder reports false against it, or when there is no shown list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle the audioService playlist, too
                // but first compare content...
                boolean reshuffle = true;
                if (playlist != null) {
                    reshuffle = !pl.hasSameOrder(playlist);
                }
                if (reshuffle) {
                    pl.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The row's position is the item id and the action is the group id: 6 track info, 1 to 3
     * ringtone, notification and alarm, 4 share, and 11 to 19 the cache and playback actions
     * below. Item id -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int id = menuItem.getGroupId();
        // The item is held in pendingTrackItem and the progress dialog is shown; onPrepareDialog
        // for that dialog starts the fetch.
        if (id == 6) {
            // track info
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    boolean isStream = item.type.isLiveStream();
                    pendingTrackItem = item;
                    showDialog(GET_TRACK_INFO_DIALOG_ID);
                }
            }
            return true;
        }

        Intent intent = null;
        switch (id) {
            case 1:
                // Write-settings access is checked before storage permission; each path ends in
                // setAsRingtone with the matching type once both are granted.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                // share
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String text = getNowPlayingText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download and play: builds a play intent for this row and list, with an immutable
            // PendingIntent that reloads the saved list through the manager. The cache service
            // then gets a PendingIntent to fire after the download, or, if it is not bound, the
            // same request goes out as a DOWNLOAD intent.
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Live streams and items that cannot be downloaded are skipped without a
                    // message.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so two requests with equal intents stay distinct instead of one
                        // replacing the other.
                        int requestCode = RequestCodes.next();

                        String title = item.title;

                        Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio114205_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio114205_PlaylistManager.createLoadIntent(this, "Audio114205_playlist.json");
                        // From API 31 on, a PendingIntent must say whether it is mutable; these are not.
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            // analytics
                            getEventName();
                            getString(R.string.Audio114205_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio114205");
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only: same checks as case 11, with no autoplay intent.
            case 12:
                // download only
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false);
                        }
                        else {
                            intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one nothing is sent.
            case 13:
                // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Cases 14 and 15 both start the row with playTrack and log the same event.
            case 14:
                // play now
                playTrack(position);

                // analytics
                getEventName();
                getString(R.string.Audio114205_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio114205");
                break;

            case 15:
                playTrack(position);

                // analytics
                getEventName();
                getString(R.string.Audio114205_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio114205");
                break;

            // Pause and stop act only when the service plays this list and this row is its current
            // track, so another row's menu cannot pause the playing one.
            case 16:
                // pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Seek to start: the playing track is sought to 0 and its stored progress reset. For
            // any other row only the stored progress is reset, which needs the cache service. The
            // rows are redrawn only if something was reset.
            case 18:
                // seek to start
                if (audioService != null && playlist != null) {
                    boolean didSetOffset = false;

                    boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlaylistPlaying && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }

                        didSetOffset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        didSetOffset = true;
                    }

                    if (didSetOffset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete cache uses the bound service, or a DELETE intent when it is not bound, as
            // downloads do.
            case 19:
                // delete cache
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                        else {
                            intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every group handled above reports the item as consumed, even when its switch was off and
        // nothing happened.
        return true;
    }

    // PERMISSIONS

    private int pendingPermissionGroup = -1;
    /**
     * Group and row of a ringtone request waiting on a permission answer, -1 when there is none.
     * The group doubles as the requestPermissions request code, which onRequestPermissionsResult
     * uses to choose the sound type.
     */
    private int pendingPermissionItem = -1;

    /**
     * Runs the ringtone action for group and position once WRITE_EXTERNAL_STORAGE is granted.
     * Otherwise it asks for it, after an explanation dialog when the system suggests one, and
     * keeps the pending pair for the result callback.
     */
    private void checkStoragePermission(int group, int position)
    {
        pendingPermissionGroup = group;
        pendingPermissionItem = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending group, read when the
                                        // button is pressed.
                                        ActivityCompat.requestPermissions(Audio114205.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionGroup);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionGroup = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    group);
            return;
        }

        // Already granted: group 1, 2 or 3 maps to ringtone, notification or alarm, and other
        // groups do nothing; the pending pair is cleared either way.
        switch (group) {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
     * the dialog any other way calls the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Codes 1 to 3 match the groups given to requestPermissions; an empty grantResults, as from a
     * cancelled request, counts as denied. The pending pair is cleared after every result,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Explains the need and, on OK, opens the system write-settings screen for this package with
     * request code 50; onActivityResult then checks access again and continues.
     */
    private void requestWriteSettingsPermission(final int group, final int item)
    {
        pendingPermissionGroup = group;
        pendingPermissionItem = item;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Before API 23 write-settings access is granted at install, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The running metadata fetch, kept so the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The task and pending item are cleared at once, and the dialog work is posted to mainHandler
     * so it runs on the UI thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);

                    // ShoutcastMetadata.none() is compared by reference. For it and for null, only
                    // the title and item description are shown, with no listener block.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, a blank line,
                        // then the song; e.g. item "Genesis" and song "Chapter 1" give "Genesis",
                        // an empty line, "Chapter 1".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online when status is non-zero, else offline; current and
                        // unique listeners; peak; max; bitrate.
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // These three are always blanked on this path, so their dialog sections stay
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    // Only the analytics label depends on whether the URI differs from
                    // lastInvalidHtml.
                    if (isNewHtml(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True for any non-null URI other than lastInvalidHtml; while that is null, every non-null URI
     * counts as new.
     */
    private boolean isNewHtml(String uri)
    {
        return (uri != null) && !uri.equals(lastInvalidHtml);
    }

    /**
     * Ids for the managed dialogs: showDialog creates each one once through onCreateDialog, calls
     * onPrepareDialog on every show, and removeDialog forces a fresh creation.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Creates the info dialog around a newly inflated trackInfoView, and a cancellable
     * indeterminate progress dialog for the fetch; both ways of closing the info dialog clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case GET_TRACK_INFO_DIALOG_ID:
            {
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the running fetch and removes the dialog; with no task
                // running, the dialog is only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills a dialog each time it is shown. In the info dialog, artist, album, year, stream
     * details and description each show heading, divider and text only when non-empty, and the
     * title falls back to track_has_no_title. The progress dialog is where the fetch starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
            {
                // Nothing is filled unless showTrackInfo set the flag and the view has been
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    }
                    else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after layout, when the description's
                            // height is known; it restores the offset kept across recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
            break;

            case GET_TRACK_INFO_DIALOG_ID:
            {
                // Starts the fetch that fits the item: MetadataFetchTask for live streams whose
                // URI is not lastInvalidHtml, AssetInfoTask with a file descriptor for assets, and
                // RemoteInfoTask for anything else.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoLoader.ResultListener listener = new Audio114205TrackDownloadListener(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        // A stream whose URI equals lastInvalidHtml is not fetched; its info shows
                        // with empty metadata.
                        showTrackInfo(item, ShoutcastMetadata.empty());
                        return;
                    }

                    // This needs to be threaded so it doesn't block while waiting...
                    pendingTrackItem = item;
                    MetadataCallback listener = new Audio114205TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets are opened under the list's folder when one is set; e.g.
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3", while a null or
                            // empty folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws an IOException for a missing asset and for one stored
                            // compressed in the package, and either case lands in the catch below.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException e) {
                            // On failure the task and pending item are cleared, and the progress
                            // dialog is removed with an error toast.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                        Toast.makeText(Audio114205.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                }
                else {
                    // A null pending item is reported through Audio114205TrackInfoFailedTask on
                    // the main thread.
                    if (mainHandler != null) {
                        mainHandler.post(new Audio114205TrackInfoFailedTask(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Code 50 returns from the write-settings screen. The result code is ignored and access is
     * checked again: with access, the stored group and row go on to the storage check, and without
     * it they are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                    checkStoragePermission(pendingPermissionGroup, pendingPermissionItem);
                }
            }
            else {
                // permission not granted
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // context menu handlers

    private boolean hasTelephony()
    {
        // True unless a TelephonyManager reports PHONE_TYPE_NONE; a missing manager also counts as
        // having telephony.
        boolean allowRingtone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                allowRingtone = false;
            }
        }
        return allowRingtone;
    }

    /**
     * Hands the item, the list's folder and the sound type to SetRingtoneService. It refuses with
     * a toast when external storage is not mounted, there is no list, the row is invalid, the item
     * is a live stream, or a ringtone is asked for without telephony.
     */
    private void setAsRingtone(int position, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    boolean isStream = item.type.isLiveStream();
                    if (isStream) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean allowRingtone = true;

                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            allowRingtone = hasTelephony();
                        }

                        if (allowRingtone) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to labels for toasts; any other type throws, so callers
     * have to pass one of the three.
     */
    private String getTypeName(int type)
    {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Builds share text. A title gets the non-empty parts of artist, album and year in
     * parentheses, comma-separated, and a remote item then gets a space and its URI. Without a
     * title the URI alone is used, and the result is always wrapped in listening_to.
     */
    private String getNowPlayingText(AudioItem item)
    {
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
                // Example: title "John 3", artist "Reader", no album, year "1990" gives "John 3
                // (Reader, 1990)"; with none of the three the title stays bare.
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
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Builds a row's context menu. Every entry uses the row position as item id and the action as
     * group id, matching onContextItemSelected; the cache entries come from PlaylistAdapter, which
     * is told whether this row is the current track of the playing list.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int pos)
    {
        if (playlist == null || !playlist.isValidIndex(pos)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(pos);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Offered only on devices with telephony, which setAsRingtone checks again.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
        }
        PlaylistAdapter.addCacheMenuItems(menu, pos, audioItem, audioCacheService, audioService, isPlaylistPlaying() && playlist.isCurrentIndex(pos));
        if (shareAllowed) {
            menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Views looked up lazily and cached; onStop nulls seekBar and trackTitleView so they are found
     * again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Play hands the shown list to the service and starts at its current index, or 0 with no list.
     * Prev and next go through the service when it plays this list, and otherwise only move the
     * list's index and redraw.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }

        Intent intent;
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // because AudioService expects tracks from the current playlist...
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // playlist index of track to play
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // analytics
                    getEventName();
                    getString(R.string.Audio114205_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio114205");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.next:
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.indicator_shuffle:
            {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
                Playlist.ShuffleMode sm = getShuffleMode();
                if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            break;

            case R.id.indicator_repeat:
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode rm = getRepeatMode();

                switch (rm) {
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
            break;

            default:
                break;
        }
    }

    /**
     * True when the service exists and its list isSameAs the shown one; the playback state is not
     * checked, so a paused or stopped service on this list also counts.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Expands the refresh item's action view; if the menu is not built yet, the request waits in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any waiting request, so a later menu build does not start the spinner.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Aligns the control bar with the service. While the service plays this list, the seek bar is
     * enabled, sized to the duration, positioned, and seeks on user drags, and the poller starts
     * if playing. Otherwise everything resets to 0:00 and no_track, blinking stops and the rows
     * redraw; without a seek bar in the layout nothing happens.
     */
    private void updateControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    // The bar's maximum is the duration, so its progress and seekTo use the same
                    // scale as getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service when the view was just dropped, nothing
                    // has been shown yet, or no_track is showing; any other shown title stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call; only user drags seek, and only while the
                // service plays this list, but the time label follows any drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load Audio114205_playlist.json with a maximum age in milliseconds; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114205.PlaylistManager.action.LOAD", null, this, Audio114205_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114205_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The list is stored with setLoadedPlaylist before the SAVE intent goes out, so it is already
     * set when the manager handles the save.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114205.PlaylistManager.action.SAVE", null, this, Audio114205_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114205_playlist.json");
        // also send the playlist object to the PlaylistManager
        Audio114205_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * holds this list, so another list playing still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingPlaylist = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL, and any other value through the default label, shows the shuffle icon in the
     * inactive color; SHUFFLE only recolors the current icon with primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the inactive color; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The view is looked up once and cached; if it is missing, the call does nothing.
     */
    private void setTotalTime(String value)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Cached the same way; the blinker and stopTimeBlink also work on this field.
     */
    private void setCurrentTime(String value)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * statusText is updated even without a view, so saved state and the no_track checks still see
     * the latest text.
     */
    private void setStatusText(String value)
    {
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    // stops blinking the elapsed time and leaves it visible
    private void stopTimeBlink()
    {
        // Forcing the label visible matters because the blinker can stop on a hidden tick.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink()
    {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file its getPath
     * gives for the name exists.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Both icons follow the saved preferences, not the list's own fields.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Makes the player use the given playlist, keeping its current track if the lists match.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no list in the service, newPlaylist is handed over as it is. Otherwise, if the
        // service list matches the shown list, only the playback state is copied across. If it
        // does not match and is not isSameAs newPlaylist, the method returns without handing
        // anything over. In the remaining case the player's current track is first made current in
        // newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                Playlist.prepare();

                if (!sp.matches(playlist)) {
                    if (!sp.isSameAs(newPlaylist)) {
                        return;
                    }
                    // verify that the player's item is at its index;
                    // if not, look the current track up by item or uri
                    int i = sp.getCurrentIndex();
                    // The stored index is kept only if the item there is the one the service is
                    // playing; otherwise the track is looked up with indexOf, then by URI. E.g. a
                    // track at 4 in the old list and at 6 in the new one gives 6, and -1 leaves
                    // newPlaylist's own index.
                    if (i == -1
                            || !AudioItem.areSame(sp.getItem(i), audioService.getCurrentItem()))
                    {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null) {
                            i = newPlaylist.indexOf(ai);
                            if (i == -1) {
                                i = newPlaylist.indexOfUri(ai.uri);
                            }
                        }
                        else {
                            i = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(i)) {
                        newPlaylist.setCurrentIndex(i);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Background pass that reconciles each list item's cache entry with the files on disk and with
     * what the service plays. It returns true when any entry changed, so onPostExecute redraws the
     * rows, and it reads the activity's fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio114205 activity;

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean result = (Boolean) obj;
            // Skipped after cancel; false means nothing changed, so there is no redraw.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changedList = false;

            // Without a list or a bound cache service there is nothing to compare, and false is
            // returned.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                return new Boolean(changedList);
            }

            // Both settings are read once per pass; the offline flag comes from the auto-download
            // setting.
            boolean isCacheEnabled = CacheSettings.isCacheEnabled();
            boolean isOfflineMode = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                // When another list is playing, items are compared with AudioItem.empty() instead
                // of the service's current item.
                AudioItem currentPlaylistItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int playlistSize = activity.playlist.size();
                for (int i = 0; i < playlistSize && !isCancelled(); i++)
                {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrentPlaylistItem = item.isSameAs(currentPlaylistItem);

                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem ca = activity.audioCacheService.getItem(uri);

                            // A cached entry leaves the cache when caching is off or its file is
                            // gone. A DOWNLOADED entry not yet marked cached is marked cached if
                            // its file exists, and otherwise reset to NONE.
                            if (ca.cached) {
                                if (!(isCacheEnabled && activity.isCachedFileAvailable(ca.fileName))) {
                                    // remove from queue...
                                    activity.audioCacheService.setInCache(uri, false);
                                    changedList = true;
                                }
                            }
                            else if (ca.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isCacheEnabled && activity.isCachedFileAvailable(ca.fileName)) {
                                    activity.audioCacheService.setInCache(uri, true);
                                }
                                else {
                                    // the file is gone, so reset the cache state
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changedList = true;
                            }

                            // In offline mode a QUEUED entry starts downloading. A PLAYING or
                            // STREAMING entry that is no longer the service's current item becomes
                            // STOPPED.
                            CacheItem.CacheState state = ca.state;
                            if (isOfflineMode && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri, false);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) && (!isPlaylistPlaying || !isCurrentPlaylistItem))
                            {
                                // no longer the playing item, so mark it stopped
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changedList = true;
                            }
                        }

                        // And now make sure the playing item's state gets updated too.
                        if (isPlaylistPlaying && isCurrentPlaylistItem) {
                            // The current item becomes STREAMING or PLAYING while playing and
                            // PAUSED when paused; in any other state it is left as it is, and the
                            // continue keeps it from counting as a change.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            }
                            changedList = true;
                        }
                    }
                }
            }
            else {
                // there is no playing item.
                int playlistSize = activity.playlist.size();
                // Without a service only the disk checks run, and entries that already agree with
                // the disk are skipped by continue, so changedList is set only by real updates.
                for (int i = 0; i < playlistSize && !isCancelled(); i++)
                {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem ca = activity.audioCacheService.getItem(uri);

                            if (ca.cached) {
                                if (isCacheEnabled && activity.isCachedFileAvailable(ca.fileName)) {
                                    continue;
                                }
                                // remove from queue...
                                activity.audioCacheService.setInCache(uri, false);
                            }
                            else {
                                if (ca.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (isCacheEnabled && activity.isCachedFileAvailable(ca.fileName)) {
                                    activity.audioCacheService.setInCache(uri, true);
                                }
                                else {
                                    // the file is gone, so reset the cache state
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changedList = true;
                        }
                    }
                }
            }

            return new Boolean(changedList);
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * The single running scan; startPlaylistCacheTask replaces it, and onStop cancels it and
     * clears the field.
     */
    private CacheSyncTask cacheSyncTask;

}
