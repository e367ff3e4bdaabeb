/*
 * Runs a screen that plays a fixed list of audio tracks through a bound playback service, keeps
 * per-track cache state in step through a bound cache service, and asks a separate playlist
 * manager service to load, expand and save the list as a file. onCreate either builds the list
 * from resource arrays or asks the manager for it. onStart binds both services and registers local
 * broadcast receivers, and onStop undoes all of that, so every UI update driven by the services
 * arrives between those two calls. The playlist field, audioService and audioCacheService are
 * shared by the receivers, the service connections, the menus and a background cache scan. Shuffle
 * and repeat modes live in shared preferences and are copied onto both the local playlist and the
 * service's playlist, and a per-track context menu offers track info, sharing, caching and setting
 * the track as a ringtone, notification or alarm sound once the needed permissions are granted.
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
import android.content.res.Resources;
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
 * The class handles its own player button clicks and serves as the playlist adapter's listener for
 * row clicks and row context menus. onCreateTrackContextMenu builds the menu for a row, and
 * onContextItemSelected carries out the chosen action, using the item id as the track index.
 */
public class Audio34200
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback
{
    /**
     * The field is static, so one helper is shared by every instance of this screen;
     * isHelperEnabled asks it with the fixed key "none" each time it is called.
     */
    private static AndromoActivity.ActivityHelper adPolicy = new AndromoActivity.ActivityHelper();

    private static boolean defaultVisible = true;

    @Override
    protected final boolean isHelperEnabled()
    {
        return adPolicy.isEnabled(this, "none");
    }

    /*
     * Returns the array of activity class names.
     */
    @Override
    public final String[] getActivityClasses()
    {
        // Reads the string array from resources on every call; nothing is cached here.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /*
     * Returns the activity title.
     */
    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio34200_activity_title);
    }

    /*
     * Sets the activity content layout.
     */
    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /*
     * Determines whether the app shows a Navigation Drawer.
     */
    @Override
    protected final boolean isRootActivity()
    {
        return false;
    }

    /*
     * Returns the category to use for analytics.
     */
    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /*
     * Returns the analytics event key.
     */
    private static String getAudioEventKey()
    {
        // Gives "audio_event": the literal is lower-cased to "audio" and EVENT_SUFFIX is appended.
        // EVENT_SUFFIX is a compile-time constant, so its declaration further down does not leave
        // it null here.
        return "Audio".toLowerCase() + EVENT_SUFFIX;
    }

    //region Saved state
    protected RecyclerView playlistView;
    /**
     * Set up in onCreate. saveListPosition reads the first fully visible row from it, and
     * refreshPlaylistView scrolls back to the stored row through it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resources call for the playlist manager to expand the list. It gates
     * loading in onCreate, reloading in onRestart and saving in onStop, and it is kept across
     * recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts the first track and then
     * clears the flag; onCreate sets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Held only while the options menu keeps its refresh entry and null otherwise, in which case
     * hideRefreshItem records the request in progressPending instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set while a configuration change retains the instance and cleared again in the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers that refresh progress should show once the menu exists; onCreateOptionsMenu
     * applies it through hideRefreshItem, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry at all; set for expandable
     * playlists and saved across recreation.
     */
    private boolean refreshPending;
    /**
     * The list shown and played by this screen. It is replaced by the manager's list after a load
     * or expand broadcast, and by the service's own instance when both describe the same playlist,
     * so the two then share one current index and playback state.
     */
    private Playlist playlist;
    private static final String EVENT_SUFFIX = "_event";
    int currentSourceType = -1; // label type used when building share text
    //endregion

    //region Permissions
    private int pendingPermissionRequest = -1;
    /**
     * Together with pendingPermissionRequest this carries the track index and group id through the
     * rationale dialog, the runtime permission request and the write-settings screen; -1 in either
     * field means nothing is pending.
     */
    private int pendingPermissionItem = -1;
    //endregion

    //region Playback state
    private PlayerType streamingMode = PlayerType.STREAM;
    //endregion

    //Region Color handling
    private int controlsColor;
    /**
     * One toast is reused, so a quick run of mode changes replaces its text instead of queueing
     * several toasts one after another.
     */
    private Toast statusToast = null;
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    //endregion

    //region Foreground Service binding and events
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind a second time. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBindRequested = false;
    private AudioService audioService;

    /**
     * Runs when the playback service is bound. It takes the service from the binder, refreshes the
     * controls, reconciles the service's playlist with this screen's list, performs any pending
     * auto-play and finally repaints the shuffle and repeat buttons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef.get() can give null, which is why every later step here checks
            // audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Called before the playlist reconciliation, so the controls first show the service's
            // current position, duration and title.
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                // The double negation reduces to "the state is Paused": a paused track of this
                // list makes the played time start blinking.
                if (!(audioService.getState() != AudioService.PlaybackState.Paused)) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty one is handed this screen's list, starting at
                // position 0 with auto-resume off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When both lists describe the same playlist, the service's instance replaces
                    // the local one and is given to the adapter, so row highlights follow the
                    // track the service is actually on.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An index from the launching intent plays only when the service is stopped, or
                // paused on some other list; a pause on this same list is left alone. Either way
                // the index is set back to -1 so it acts once. Example: launched with index 3
                // while the service is stopped, track 3 starts.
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
            // Modes are read from shared preferences first, so the buttons match the stored choice
            // whatever the service holds.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, and
            // isPlayingThisPlaylist goes on reading it.
            serviceBound = false;
        }
    };
    //endregion

    //region Cache Service binding and UI
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * At most one scan is kept here: startPlaylistCacheTask cancels the old one before starting a
     * new one, and onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // Without a bound cache service nothing is scanned; cacheConnection calls this again once
        // the binding arrives.
        if (audioCacheService != null) {
            if (cacheTask != null) {
                // cancel(true) makes the old scan's loop stop at its next isCancelled() check, so
                // only the newest scan reports a result.
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }
    }

	/**
	 * Runs when the cache service is bound: keeps the service, selects its cache data, loads
	 * CACHE_FILENAME for merging and then starts a scan of the playlist, which needs
	 * audioCacheService to be set.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef
                    .get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge(CACHE_FILENAME);
            startPlaylistCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropping metadataSession here ties its lifetime to the cache binding.
            Audio34200.this.metadataSession = null;
        }
    };
    //endregion

    //region Blinking played-time view
    private boolean timeBlinkState = false;
    /**
     * Each tick of the timer toggles the played-time label. blinkTimer.start() is called while
     * this list is paused, and stopTimeBlink stops it and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView == null) {
                return;
            }
            // Alternates per tick: with the flag false the label is hidden and the flag turns
            // true, so the next tick shows it again, and so on.
            if (timeBlinkState) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            timeBlinkState = !timeBlinkState;
        }
    });
    //endregion

    //region BroadcastReceiver wrapper/callback for dynamic registration
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored; onReceive has an empty body.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playback service's local broadcasts while the screen is started and turns them
     * into seekbar, time label, title and button updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped unless the service is playing this screen's list, so playback
            // started from elsewhere does not touch these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // State broadcasts carry the new state by name in the STATE extra.
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra(
                        "com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra(
                        "com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                // The extra must hold the exact name of a PlaybackState constant; Enum.valueOf
                // throws for any other string, and for null.
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateString);
                switch (state) {
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before its progress
                        // is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // Blanks the title after a stop unless it already shows the no-track text,
                        // which is kept as it is.
                        if (statusText != null && !statusText.equals
                                (getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the new track's text at once and already swaps in
                            // the pause button, with progress reset to the start and the blink
                            // stopped.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi also sets the seekbar maximum and schedules
                        // progressUpdater, which moves the bar once per second while playing.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change repaints the rows so each row's play state matches the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals
                    (action)) {
                // Position broadcasts are skipped while the seekbar is unknown, as after onStop or
                // before refreshPlaybackUi has found it.
                if (seekBar == null) {
                    return;
                }
                int position = intent.getIntExtra(
                        "com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlaying = intent.getStringExtra
                        ("com.dalvitix.dev3.englishaudiobible.extra" +
                                ".NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track label. Otherwise, if the service
                // is stopped and the title shows something other than the no-track label, the text
                // is replaced by an empty title, matching what the Stopped case does.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null)  {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText
                            .equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals
                    (action)) { } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR"
                    .equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                // An error message takes the title's place; a broadcast without the extra changes
                // nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Neither broadcast needs handling here.
            String action = intent.getAction();
            if ( "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals
                    (action) ) {
            }
            else if ( "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals
                    (action) ) {
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts. A loaded or expanded list replaces the local one
     * while keeping the current shuffle and repeat modes, a list that could not be loaded is
     * expanded from resources instead, and an expand error brings back the refresh entry.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.dalvitix.dev3.englishaudiobible.Audio34200.PlaylistManager.broadcast.PLAYLIST_LOADED"
                        .equals(action)) {
                    // Worked out before the field is replaced, because afterwards the comparison
                    // would be against the new list. True when the service has no list yet or
                    // plays one equal to the old local list.
                    boolean playlistIsCurrent = audioService != null &&
                            (audioService.getPlaylist() == null || audioService.getPlaylist()
                            .isSameAs(playlist));
                    // Read before the swap so the loaded list takes on the modes in force now
                    // rather than those stored with the file.
                    Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                    Playlist.ShuffleMode saveShuffleMode = getShuffleMode();
                    Playlist managerPlaylist = Audio34200_PlaylistManager
                            .getCurrentPlaylist();
                    if (managerPlaylist != null) {
                        playlist = managerPlaylist;
                        playlist.repeatMode = saveRepeatMode;
                        playlist.shuffleMode = saveShuffleMode;
                        // syncServicePlaylist runs before the view refresh, so a matching service
                        // list first gets its current track copied into the new list.
                        syncServicePlaylist(playlist);
                        refreshPlaylistView();
                        updateShuffleButton(getShuffleMode());
                        updateRepeatButton(getRepeatMode());
                        // A freshly loaded list is written straight back through the manager.
                        savePlaylist();
                        if (playlistIsCurrent) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                        refreshPlaybackUi();
                        // After the swap, a paused track of this list starts the blinking time
                        // again.
                        if (audioService != null &&
                                isPlayingThisPlaylist() && audioService
                                .getState() ==
                                AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
                else if ("com.dalvitix.dev3.englishaudiobible.Audio34200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action)) {
                    // The stored file was not usable, so the list is rebuilt from the track
                    // resources with an expand request.
                    expandPlaylist();
                }
                else if ("com.dalvitix.dev3.englishaudiobible.Audio34200.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                        .equals(action)) {
                    // Same steps as for a loaded list, except that nothing is saved here, since
                    // the expand request already asked the manager to save afterwards, and the
                    // refresh entry is restored to end its progress display.
                    boolean playlistIsCurrent = audioService != null &&
                            (audioService.getPlaylist() == null || audioService.getPlaylist()
                            .isSameAs(playlist));
                    Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                    Playlist.ShuffleMode saveShuffleMode = getShuffleMode();
                    Playlist managerPlaylist = Audio34200_PlaylistManager
                            .getCurrentPlaylist();
                    if (managerPlaylist != null) {
                        playlist = managerPlaylist;
                        playlist.repeatMode = saveRepeatMode;
                        playlist.shuffleMode = saveShuffleMode;
                        syncServicePlaylist(playlist);
                        refreshPlaylistView();
                        updateShuffleButton(getShuffleMode());
                        updateRepeatButton(getRepeatMode());
                        if (playlistIsCurrent) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }
                    showRefreshItem();
                }
                else if (
                        "com.dalvitix.dev3.englishaudiobible.Audio34200.PlaylistManager.broadcast.PLAYLIST_SAVED"
                                .equals
                                        (action)) { }
                else if ("com.dalvitix.dev3.englishaudiobible.Audio34200.PlaylistManager.broadcast.ERROR"
                        .equals(action)) {
                    // This local name hides the statusText field, so an error broadcast does not
                    // change the title text.
                    String statusText = intent.getStringExtra(
                            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                    if (statusText != null) {
                        // A status name that is not a PlaylistStatus constant makes valueOf throw.
                        PlaylistStatus status = PlaylistStatus.valueOf
                                (statusText);
                        switch (status) {
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                // Only an expand failure brings back the refresh entry, so the
                                // user can try again; load and save errors change nothing on
                                // screen.
                                showRefreshItem();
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

    /*
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected when it plays an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist managerPlaylist) {
        // Both the service and the new list must be present; with no service the new list stays
        // local until playTrack or a later connection passes it on.
        if (audioService == null || managerPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // Called on the class rather than on either list, before the lists are compared.
            Playlist.prepare();
            // The first test is against the playlist field, not the argument. When the service's
            // list differs from the field and is not the same playlist as the new one either, the
            // service keeps its list and nothing is handed over.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSameAs(managerPlaylist)) {
                    return;
                }
                // The service's current index is trusted only when it points at the item the
                // service is actually on. Otherwise the new list is searched for that item, first
                // as an item and then by its URI, and -1 results when the service has no current
                // item.
                int currentIndex = servicePlaylist.getCurrentIndex();
                if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                        audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        currentIndex = managerPlaylist.indexOf(item);
                        if (currentIndex == -1) {
                            currentIndex = managerPlaylist.indexOfUri(item.uri);
                        }
                    }
                    else {
                        currentIndex = -1;
                    }
                }
                // An index of -1 or one out of range leaves the new list's own current index as it
                // was.
                if (managerPlaylist.isValidIndex(currentIndex)) {
                    managerPlaylist.setCurrentIndex(currentIndex);
                }
            }
            // The new list takes over the service's playback state so its rows draw the right
            // state.
            managerPlaylist.playbackState = audioService.getState();
        }
        // Reached when the service had no list, when its list matched the field, or when it is the
        // same playlist as the new one; the new list then replaces it, starting at position 0.
        audioService.setPlaylist(managerPlaylist);
        audioService.startPosition = 0;
    }
    //endregion

    //region Seekbar, Time, TitleBar, and Artwork views/data
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private String statusText;
    private ImageButton playButton, pauseButton;
    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the loop ends by
     * itself on pause or stop. It also ends once onStop clears seekBar or the service reference is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            // -1 means the service has no position yet; the time label then reads 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    //endregion

    //region Track Info dialog handling
    int trackInfoScrollY;
    /**
     * The track info dialog's texts are kept in fields so onPrepareDialog can fill the dialog and
     * onSaveInstanceState can carry them across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * True from the moment showTrackInfo opens the dialog until OK or cancel closes it.
     */
    boolean showingTrackInfo;
    /**
     * The fetch in progress, if any; cancelled when the progress dialog is cancelled and again in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Non-null while info for that item is being fetched. It is saved as a parcelable, so a
     * recreated screen treats the fetch as still pending.
     */
    AudioItem gettingTrackItem;
    /**
     * Compared by isNewTrackInfoUrl: a live stream whose URL equals it gets no fetch. volatile
     * makes writes from any thread visible to later reads.
     */
    volatile String lastInvalidTrackUrl;
    /**
     * The inflated layout of the track info dialog, read by onPrepareDialog to fill it and by
     * onSaveInstanceState for the scroll position.
     */
    private View trackInfoView;
    //endregion

    //region Share Track handling
    private boolean shareTrackEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share entry is pinned to the action bar or
     * removed from the menu.
     */
    private boolean showShareAction = true;
    //endregion

    //region Context Menu handling
    private boolean ringtoneEnabled = false;
    /**
     * These flags start false, and onCreateTrackContextMenu adds the matching sound entries only
     * when they are true; the selection handlers check them again before acting.
     */
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    //endregion

    //region Activity Lifecycle handling
    private TrackInfoLoader metadataSession;
    /**
     * Local broadcasts only reach receivers in this process; all three receivers below are
     * registered and unregistered through this manager.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created together with the activity on the main thread, so runnables posted to it run on the
     * UI thread.
     */
    private final Handler handler = new Handler();

    /*
     * Creates and initializes the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list view, restores saved state, reads any auto-play index, then
        // obtains the playlist either from the manager service or by building it directly from
        // resource arrays, and finally applies theme colors.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio34200_activity_title);
        // The controls are inflated from a stub; NO_ID lets the inflated view keep the id set in
        // its own layout, which applyColors later looks up.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id
                .music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View controls = musicControlsStub.inflate();
            if (controls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Each control that is found is wired to onClick; a missing one is skipped.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id
                .indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id
                .indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        playlistView =
                (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager( this );
        playlistView.setLayoutManager(layoutManager);
        // true while track info is shown or still being fetched
        boolean trackInfoPending = false;
        // Everything restored here was written by onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean
                    ("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastInvalidTrackUrl = savedInstanceState.getString
                    ("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable
                    ("GettingTrackInfo");
            // An interrupted fetch also counts as pending track info, which decides the maximum
            // age sent below.
            if (gettingTrackItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString
                    ("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString
                    ("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString
                    ("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt
                    ("TrackInfoScrollY", 0);
            // The restored title goes straight back into the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean
                    (STATE_START_PROGRESS_ON_READY);
            refreshPending = savedInstanceState.getBoolean
                    (STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean
                    ("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if ( intent != null ) {
            // An index of -1, the default, means no auto-play was asked for.
            autoPlayTrackIndex = intent.getIntExtra
                    (AUTOPLAY_TRACK_EXTRA, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not busy, an expandable list is loaded from its file and any other
        // list is built right here. When it is busy, no new request is sent and the screen relies
        // on the manager's broadcasts.
        if (!Audio34200_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, 
				R.array.Audio34200_track_types, R.array.Audio34200_track_files);
            if ( playlistExpandable ) {
                refreshPending = true;
                // The value is sent as the maximum age extra: DateUtils.DAY_IN_MILLIS, that is
                // 86,400,000 ms, when no track info is on screen or pending, and 0 otherwise.
                long maxAgeMillis = 0;
                if ( !showingTrackInfo && !trackInfoPending ) {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Built synchronously from the four resource arrays with the stored shuffle and
                // repeat modes, and identified by the activity's class name.
                Playlist.PlaylistExpander expander = new
                        Playlist.PlaylistExpander(this); 
                expander.path = 
                        "Audio34200/playlist_254216_214224_34200";
                Playlist.PlaylistExpander tracks = expander
                        .addTracks(this,
                                R.array.Audio34200_track_files,
                                R.array.Audio34200_track_titles,
                                R.array.Audio34200_track_descriptions,
                                R.array.Audio34200_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = this.getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        }
        else {
            // Only a fresh launch decides expandability here; after recreation the restored flag
            // is kept.
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio34200_track_types, R.array.Audio34200_track_files);
                if ( playlistExpandable ) {
                    refreshPending = true;
                }
            }
            // An expand already under way is shown as refresh progress.
            if ( Audio34200_PlaylistManager.isExpanding(this) ) {
                hideRefreshItem();
            }
        }
        // Volume keys change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the initial display rotation
        WindowManager windowManager = (WindowManager)
                getSystemService(Context.WINDOW_SERVICE);
        // The rotation at creation time is stored in lastRotation.
        Display display = windowManager.getDefaultDisplay();
        if ( display != null ) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * With -1 the primary color becomes the text color of the toolbar theme, or keeps its default
     * when the theme has no id; any other value is used as given. The accent is the theme's
     * inactive variant of that primary color, or the primary itself when there is no theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int primaryThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (primaryThemeId != 0) {
                primaryColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, primaryThemeId));
            }
        } else {
            primaryColor = color;
        }
        accentColor = primaryColor;
        int accentThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (accentThemeId != 0) {
            accentColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, accentThemeId), primaryColor);
        }
        // Play, pause, previous, next and both time labels and the title use the primary color;
        // shuffle and repeat start in the accent color, which the button update methods later
        // switch per mode.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * A primary color of -1 leaves the controls' background alone. The accent argument, not the
     * primary, is passed on as the icon color, with -1 falling back to the theme.
     */
    @Override
    protected final void applyColors(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            controlsColor = primaryColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Reloads the default play mode, binds the playback service once, starts and binds the cache
     * service, registers the three receivers and draws the controls as they stand before any
     * service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamingMode = PodcastPreferences.getDefaultPlayMode(this);
        // No second bind while one is pending or already in place.
        if ( !serviceBound && !serviceBindRequested ) {
            serviceBindRequested = true;
            Intent intent = new Intent(
						"com.dalvitix.dev3.englishaudiobible.audio.action.START",
                        null,
                        this, AudioService.class
                );
            // The same player type 0 is sent with the download-and-play intent in
            // onContextItemSelected.
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 
                        0
                );
            bindService(intent,
                        playerConnection,
                        BIND_AUTO_CREATE
                );
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        // Each receiver is created and registered only when none is held; onStop unregisters and
        // nulls them, so each start registers one of each.
        if ( audioServiceReceiver == null ) {

            IntentFilter filter = new IntentFilter( 
						"com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED"
                );
            filter.addAction(
                    "com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED"
            );
            filter.addAction(
                    "com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED"
            );
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                broadcastManager.registerReceiver(audioServiceReceiver, 
							filter);
            }
        }
        if ( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter(
						"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET"
						);
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {
                broadcastManager.registerReceiver(ringtoneReceiver, 
							filter);
            }
        }
        if ( playlistManagerReceiver == null ) {
            IntentFilter filter = new IntentFilter(
						"com.dalvitix.dev3.englishaudiobible.Audio34200.PlaylistManager.broadcast.PLAYLIST_LOADED"
                );
            filter.addAction(
                    "com.dalvitix.dev3.englishaudiobible.Audio34200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            filter.addAction(
                    "com.dalvitix.dev3.englishaudiobible.Audio34200.PlaylistManager.broadcast.PLAYLIST_SAVED"
            );
            filter.addAction(
                    "com.dalvitix.dev3.englishaudiobible.Audio34200.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34200.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null ) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
							filter);
            }
        }
        // Runs before either connection has arrived, so with no service yet the controls show the
        // disabled no-track state.
        refreshPlaybackUi();
    }

    /**
     * Only expandable lists react: when the manager reports an expanded list it is expanded again,
     * and a saved one is reloaded with a maximum age of one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if ( playlistExpandable ) {
            AdManager.refresh();
            PlaylistStatus status = Audio34200_PlaylistManager.getStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The list position, playback state and current index are stored on every pause so
     * refreshPlaylistView can scroll back later; retainingInstance is cleared here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Refreshes any Ad displays in the activity.
     */
    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, stops the cache
     * scan, drops both bindings and all receivers, then forgets the cached title and seekbar
     * views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ( playlistExpandable ) {
            if ( !Audio34200_PlaylistManager.isSavingOrExpanding(this) ) {
                savePlaylist();
            }
        }
        if ( cacheTask != null ) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if ( serviceBound || serviceBindRequested ) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;
        if ( audioServiceReceiver != null ) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if ( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if ( playlistManagerReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing seekBar also ends the progress loop, which returns at its next tick when
        // seekBar is null; both views are looked up again on next use.
        trackTitleView = null;
        seekBar = null;
        // Any refresh progress is ended here, since the broadcast that would end it can no longer
        // arrive after the receiver is gone.
        showRefreshItem();
    }

    /**
     * A fetch still running is cancelled and the blink timer stopped, so neither keeps working for
     * a finished screen.
     */
    @Override
    protected void onDestroy()
    {
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back: the pending fetch item, the track info texts and
     * scroll offset, both refresh flags, expandability and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if ( gettingTrackItem != null ) {
            savedInstanceState.putParcelable("GettingTrackInfo", 
						gettingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", 
					lastInvalidTrackUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", 
					showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise no offset
        // is written and onCreate falls back to 0.
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView
                                              .findViewById
                                                  (R.id
                                                   .scrollview);
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", 
							trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", 
						trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", 
						trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", 
						trackArtist);
        savedInstanceState.putString("TrackInfoYear", 
						trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", 
						trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", 
						trackDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS_ON_READY, 
						progressPending);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION,
				refreshPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", 
				playlistExpandable);
        savedInstanceState.putString("StatusText", 
				statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    //endregion

    //region Playlist Service helpers
    private void expandPlaylist() {
        // Asks the manager to rebuild the list from the four track resource arrays and save it
        // afterwards as "Audio34200_playlist.json". Before the request, the manager's current list
        // is set to a new list with the same path, modes and id, built here without adding tracks.
        Intent intent = new Intent(
                "com.dalvitix.dev3.englishaudiobible.Audio34200.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio34200_PlaylistManager.class)
                .putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio34200_track_files)
                .putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio34200_track_titles)
                .putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio34200_track_descriptions)
                .putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio34200_track_types)
                .putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                        "Audio34200_playlist.json")
                .putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);

        Playlist.PlaylistExpander expander = new
                Playlist.PlaylistExpander(this);
        expander.path =
                "Audio34200/playlist_254216_214224_34200";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Audio34200_PlaylistManager.setCurrentPlaylist(expander.build());

        startService(intent);
        // The refresh entry shows progress until the EXPANDED broadcast or an expand error
        // restores it.
        hideRefreshItem();
    }

    /**
     * Binds the current list to the view, creating the adapter on first use; only an existing
     * adapter triggers a new cache scan here. It then restores the stored scroll row and performs
     * any auto-play once both the list and the service are present.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null) {
            return;
        }
        if ( playlistView.getAdapter() == null ) {
            playlistView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio34200));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter
                    ();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        startPlaylistCacheTask();
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if ( prefs != null ) {
            // The row saved by saveListPosition, or 0 when none was stored yet.
            int scrollPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }
        // Auto-play needs both the list and the bound service; otherwise the request waits for
        // onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }
        boolean startPlaying = false;
        // Same rule as in onServiceConnected: play only when stopped, or paused on another list.
        // The index is cleared even when nothing plays.
        if (autoPlayTrackIndex >= 0) {
            boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistIsCurrent)) {
                startPlaying = true;
            }
            if (startPlaying) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        }
        else {
            // Without pending auto-play the method returns here, leaving autoPlayPending
            // untouched.
            if ( !autoPlayPending ) {
                return;
            }
            boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistIsCurrent)) {
                startPlaying = true;
            }
            if (startPlaying) {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }

    /**
     * Called when a playlist row is selected; starts playing that track.
     *
     * @param  position the position of the selected track
     */
    @Override
    public final void onTrackClicked(int position) {
        // Negative positions from the adapter are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        // Analytics
        getAudioEventKey();
        getString(R.string.Audio34200_activity_title);
        // Every row click is logged as a "Play" event for this screen.
        Analytics.trackEvent("Audio", "Play",
                "Audio34200");
    }

    /**
     * Handles the player buttons: play, pause, previous, next, and the shuffle and repeat
     * indicators. Previous and next drive the service when it plays this playlist, and otherwise
     * only move this list's selection.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            if (playlist != null) {
                // With no current track, play starts at track 0.
                playTrack(playlist.getCurrentIndex() < 0 ? 0 : playlist.getCurrentIndex());
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause is sent to the service as an intent using the service's own pause action.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // When the service plays another list or none, previous and next only move this list's
            // selection and repaint the rows; with no list at all a toast reports it.
            if (isPlayingThisPlaylist()) {
                String action = id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                playlistView.getAdapter().notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode mode = getRepeatMode();
            if (mode == Playlist.RepeatMode.OFF) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            } else if (mode == Playlist.RepeatMode.ONE_TRACK) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            } else {
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            }
        }
    }

    /**
     * Marks the track current in the list, hands the whole list to the service and sends a play
     * intent carrying the index. Nothing is sent when the adapter has no item at that position or
     * the service is not bound, though the list's current index has already moved.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item == null || audioService == null) {
            return;
        }
        // The list is handed over on every play so the service plays the list this screen shows,
        // from the start of the track and without auto-resume.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
        startService(intent);
        // With the cached title view cleared, refreshPlaybackUi replaces the title with the
        // service's now-playing text.
        trackTitleView = null;
        // If the service is not bound yet, it is bound with the same play intent, and the UI
        // refresh then happens in onServiceConnected.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        else {
            refreshPlaybackUi();
        }
    }

    /**
     * One preferences file holds the REPEAT_MODE and PLAYLIST_MODE keys, read by both mode getters
     * and written by both setters.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible" +
                ".AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local list and the button, then stores its name;
     * commit() writes synchronously, so getRepeatMode sees it at once. A null or empty status
     * shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if ( audioService != null ) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatButton(mode);

        SharedPreferences prefs = getAudioPreferences();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ( status != null && status.length() > 0 ) {
            showStatusToast(status);
        }
    }

    /**
     * Applies a shuffle mode to both lists, shuffling them when SHUFFLE is chosen, repaints the
     * button, stores the mode name and shows the status when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                if ( playlist != null ) {
                    // The service's list is shuffled only when its order differs from the local
                    // list. When both fields refer to one instance, as after onServiceConnected
                    // adopts the service's list, it has just been shuffled above and is not
                    // shuffled again.
                    if ( !servicePlaylist.hasSameOrder(playlist) ){
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleButton(mode);

        SharedPreferences prefs = getAudioPreferences();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ( status != null && status.length() > 0 ) {
            showStatusToast(status);
        }
    }

    /*
     * Returns the saved repeat mode, falling back to the playlist's or the
     * service's mode, and finally to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // getString falls back to OFF when nothing is stored, so the playlist and service
        // fallbacks below apply only when the preferences object is null. A stored name that is
        // not a RepeatMode constant makes valueOf throw.
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode savedRepeatMode = null;
        if ( prefs != null ) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            savedRepeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        Playlist.RepeatMode repeatMode = savedRepeatMode;
        if ( repeatMode == null ) {
            if ( playlist != null ) {
                repeatMode = playlist.repeatMode;
            }
            else if ( audioService != null ) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF; // last resort default = OFF
            }
        }
        return repeatMode;
    }

    /*
     * Returns the saved shuffle mode, falling back to the playlist's or the
     * service's mode, and finally to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode savedShuffleMode = null;
        if ( prefs != null ) {
            String modeName = prefs.getString
                    ("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            savedShuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        Playlist.ShuffleMode shuffleMode = savedShuffleMode;
        if ( shuffleMode == null ) {
            if ( playlist != null ) {
                shuffleMode = playlist.shuffleMode;
            }
            else if ( audioService != null ) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; // last
                // resort default = SEQUENTIAL
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, using 0 when there is none (NO_POSITION is -1), together
     * with the list's playback state name and current index when a list exists.
     */
    private void saveListPosition()
    {
        int scrollPos = 0;
        if ( layoutManager == null ) {
            return;
        }
        scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if ( scrollPos == RecyclerView.NO_POSITION ) {
            scrollPos = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", scrollPos);
                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Inflates the options menu, pins or removes the share entry, and keeps the refresh entry only
     * while refreshPending is set.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu,
                menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh that was asked for before the menu existed is applied now, as recorded in
            // progressPending.
            if ( progressPending ) {
                hideRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's createOptionsMenu supplies the final result.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        // Ticks the submenu entries matching the stored shuffle and repeat modes each time the
        // menu is about to open.
        MenuItem shuffleMenuItem = menu.findItem( R.id.shuffle_mode );
        if ( shuffleMenuItem != null ) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if ( submenu != null ) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int currentItemId = R.id.shuffle_mode_on;
                // Any shuffle mode other than SEQUENTIAL ticks the shuffle-on entry.
                if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    currentItemId = R.id.shuffle_mode_off;
                }
                MenuItem shuffleItem = submenu.findItem(currentItemId);
                if ( shuffleItem != null ) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if ( repeatMenuItem != null ) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if ( submenu != null ) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int currentItemId = R.id.repeat_mode_off;
                switch ( repeatMode ) {
                    case ONE_TRACK:
                        currentItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentItemId = R.id.repeat_mode_all;
                        break;
                    default:
                    case OFF:
                        // don't do anything, already set to off
                        break;
                }
                MenuItem repeatItem = submenu.findItem(currentItemId);
                if ( repeatItem != null ) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat entries act only when a list exists. The shuffle entries leave handled false, so
        // after the mode is set the base class also receives them.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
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

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.share:
                String nowPlaying = "";
                // Share text comes from the service when it has a track: the now-playing text
                // unless it is empty or the no-track label, followed by the URI for remote items.
                // Without a service track the local list's current item is used.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to,
                                trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = buildShareText(playlist.getCurrentItem());
                    }
                }
                String shareBody = "";
                // With nothing found, the shared text names the source label for currentSourceType
                // instead.
                if (nowPlaying.length() == 0) {
                    String sourceType = TrackLabels.getLabel
                            (this, currentSourceType);
                    shareBody = getString
                            (R.string.listening_to, sourceType);
                } else {
                    shareBody = nowPlaying;
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(sharingIntent);

                handled = true;
                break;

            case R.id.stop:
                // Stop is sent as an intent using the service's stop action; the entry counts as
                // handled even without a service.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is saved first so the refreshed list reopens at the same place.
                saveListPosition();
                expandPlaylist();

                getAudioEventKey();
                getString(R.string.Audio34200_activity_title);
                Analytics.trackEvent("Audio",
                        "Refresh", "Audio34200");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }


    /**
     * True only when the service is bound, this screen has a list and both are the same playlist;
     * most playback controls and broadcast handling depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each entry added below uses the track index as its item id and a group id for its
        // action, which onContextItemSelected reads back. An invalid index adds no entries.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(
                    ITEM_HEADER_GROUP_ID,
                    index,
                    0,
                    R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a device with a phone, as reported by hasPhone.
        if ( ringtoneEnabled && hasPhone() ) {
            menu.add(
                    RINGTONE_GROUP_ID,
                    index,
                    0,
                    R.string.audio_context_menu_ringtone);
        }
        if ( notificationSoundEnabled ) {
            menu.add(
                    NOTIFICATION_SOUND_GROUP_ID,
                    index,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }
        if ( alarmSoundEnabled ) {
            menu.add(
                    ALARM_SOUND_GROUP_ID,
                    index,
                    0,
                    R.string.audio_context_menu_alarm_sound);
        }
        // The cache entries come from the adapter; the last argument tells it whether the row is
        // the track this list is playing.
        PlaylistAdapter.addCacheMenuItems(menu, index, item, audioCacheService, audioService, isPlayingThisPlaylist() && playlist.isCurrentIndex(index));
        if ( shareTrackEnabled ) {
            menu.add(
                    SHARE_TRACK_GROUP_ID,
                    index,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem = null;
        int itemId = item.getItemId();
        // Item id -1 carries no track index and goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent = null;
        switch (groupId) {
            case AUDIO_PLAY_GROUP_ID:
                playTrack(itemId);
                // Analytics
                getAudioEventKey();
                getString(R.string.Audio34200_activity_title);
                Analytics.trackEvent("Audio", "Play",
                        "Audio34200");
                break;
            case STREAM_PLAY_GROUP_ID:
                playTrack(itemId);
                // Analytics
                getAudioEventKey();
                getString(R.string.Audio34200_activity_title);
                Analytics.trackEvent("Audio", "Play",
                        "Audio34200");
                break;
            case AUDIO_PAUSE_GROUP_ID:
                if (audioService != null) {
                    // Pause and stop act only on the row the service is currently playing from
                    // this list.
                    if (isPlayingThisPlaylist() &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                }
                break;
            case AUDIO_STOP_GROUP_ID:
                if (audioService != null) {
                    if (isPlayingThisPlaylist() &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                }
                break;
            // Resets the stored progress of the track to 0; for the track now playing it also
            // seeks to 0. Rows are repainted only when something was reset.
            case AUDIO_REMOVE_GROUP_ID:
                if (audioService != null && playlist != null) {
                    boolean currentPlaylistHasChanged = false;
                    if (isPlayingThisPlaylist() &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if ( audioCacheService != null ) {
                            audioCacheService.setProgress(playlist.getUri(itemId),
                                    0);
                        }
                        currentPlaylistHasChanged = true;
                    }
                    else if ( audioCacheService != null ) {
                        audioCacheService.setProgress(playlist.getUri(itemId),
                                0);
                        currentPlaylistHasChanged = true;
                    }
                    if ( currentPlaylistHasChanged ) {
                        RecyclerView.Adapter adapter =
                                playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case ITEM_HEADER_GROUP_ID:
                if ( playlist != null ) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item becomes the pending fetch target that onPrepareDialog reads for
                        // the progress dialog.
                        gettingTrackItem = audioItem;
                        showDialog(DLG_PROGRESS_ID); // the dialog starts the fetch
                    }
                }
                break;
            // Setting a sound needs write-settings access first. With it, the storage permission
            // is checked next; without it, the user is asked to open the system settings screen
            // and onActivityResult continues from there.
            case RINGTONE_GROUP_ID:
                if ( ringtoneEnabled ) {
                    if ( canWriteSettings() ) {
                        ensureStoragePermissionThenSet
                                (RINGTONE_GROUP_ID, 
						itemId
                        );
                    }
                    else {
                        requestWriteSettingsThenSet(
									RINGTONE_GROUP_ID,
									itemId
                        );
                    }
                }
                break;
            case NOTIFICATION_SOUND_GROUP_ID:
                if ( notificationSoundEnabled ) {
                    if ( canWriteSettings() ) {
                        ensureStoragePermissionThenSet
                                (NOTIFICATION_SOUND_GROUP_ID, itemId);
                    }
                    else {
                        requestWriteSettingsThenSet(
									NOTIFICATION_SOUND_GROUP_ID,
										itemId
                        );
                    }
                }
                break;
            case ALARM_SOUND_GROUP_ID:
                if ( alarmSoundEnabled ) {
                    if ( canWriteSettings() ) {
                        ensureStoragePermissionThenSet
                                (ALARM_SOUND_GROUP_ID, 
							itemId);
                    }
                    else {
                        requestWriteSettingsThenSet(
									ALARM_SOUND_GROUP_ID,
									itemId
                        );
                    }
                }
                break;
            // Shares the chosen row's text, falling back to the source label; a missing item or
            // list shows an error toast and sends nothing.
            case SHARE_TRACK_GROUP_ID:
                if ( shareTrackEnabled ) {
                    if ( playlist != null ) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareBody = buildShareText
                                    (audioItem);
                            if (shareBody.length() == 0) {
                                String sourceType =
                                        TrackLabels.getLabel(
                                                this,
                                                currentSourceType);
                                shareBody = getString(
                                        R.string.listening_to, 
										sourceType
                                );
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, 
										shareBody
                            );
                        }
                        else {
                            Toast.makeText(this,
                                    R.string
                                            .error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }

                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads the track and then plays it. A PLAY intent for the playback service
            // carries the index, player type 0, the list id, the manager's action prefix, the
            // title and a pending load of the playlist file; it is wrapped in a PendingIntent and
            // passed on as the action to run after the download.
            case AUDIO_ADD_GROUP_ID:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable()) {
                        boolean isStream = audioItem.type.isLiveStream();
                        if (isStream) { // live streams cannot be cached
                        } else {
                            // Two separate codes from RequestCodes.next() are used for the two
                            // PendingIntents created below.
                            int requestId = RequestCodes.next();
                            Playlist savePlaylist = playlist;
                            String title = audioItem.title;

                            Intent serviceIntent = new Intent
                                    (
                                            "com.dalvitix.dev3.englishaudiobible.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class)
                                    .putExtra
                                            ("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
                                                  itemId)
                                    .putExtra
                                            ("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE",
                                                  0);
                            if (savePlaylist != null) {
                                serviceIntent.putExtra
                                        ("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID",
                                                 savePlaylist.id
                                        );
                            }
                            serviceIntent.putExtra
                                    ("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio34200_PlaylistManager
                                                    .getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra
                                        ("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                            }
                            Intent loadPlaylistIntent =
                                    Audio34200_PlaylistManager.createLoadIntent
                                            (this, "Audio34200_playlist.json");
                            // This inner PendingIntent reloads "Audio34200_playlist.json" through
                            // the manager and rides along inside the play intent.
                            PendingIntent pendingServiceIntent =
                                    PendingIntent.getService
                                            (
                                                    this,
                                                    RequestCodes
                                                            .next(),
                                                    loadPlaylistIntent,
                                                    PendingIntent.FLAG_IMMUTABLE
                                            );
                            serviceIntent.putExtra
                                    ("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                                          pendingServiceIntent
                                    );
                            pendingServiceIntent =
                                    PendingIntent.getService
                                            (this, requestId,
                                                    serviceIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (pendingServiceIntent != null) {
                                Intent prepareIntent;
                                // A bound cache service starts the download directly; otherwise
                                // the same request goes out as a DOWNLOAD intent with AUTOPLAY
                                // true and the play intent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload
                                            (audioItem.uri,
                                                                    false,
                                                                    true,

                                                                    pendingServiceIntent
                                                );
                                } else {
                                    prepareIntent =
                                            new Intent
                                                    (
                                                            "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class)
                                                    .putExtra
                                                            ("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
                                                                  audioItem
                                                                          .uri
                                                            )
                                                    .putExtra
                                                            ("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY",
                                                                  true
                                                            )
                                                    .putExtra
                                                            ("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT",
                                                                  pendingServiceIntent);
                                    startService(prepareIntent);
                                }

                                // Analytics
                                getAudioEventKey();
                                getString(R.string.Audio34200_activity_title);
                                Analytics.trackEvent("Audio",
                                        "Play", "Audio34200");
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string
                                                .error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                }
                break;
            // Same download path without autoplay: the cache service is called directly when
            // bound, otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
            case AUDIO_CACHE_GROUP_ID:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        boolean isStream = audioItem.type.isLiveStream();
                        if (isStream) { // live streams cannot be cached
                        } else {
                            Intent prepareIntent;
                            if (audioCacheService != null) {
                                audioCacheService.download
                                        (audioItem.uri, false);
                            } else {
                                prepareIntent = new
                                        Intent(
                                        "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class)
                                        .putExtra
                                                ("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
                                                        audioItem.uri
                                                )
                                        .putExtra
                                                ("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY",
                                                        false
                                                );

                                startService(prepareIntent);
                            }
                        }
                    }
                }
                break;
            case AUDIO_CLEAN_GROUP_ID:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null) {
                    if ( audioCacheService != null ) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                }
                break;
            case AUDIO_PURGE_GROUP_ID:
                // Deletes the cached copy through the bound service, or with a DELETE intent when
                // the service is not bound.
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if ( audioCacheService != null ) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent prepareIntent = new Intent(
										"com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                ).putExtra(
											"com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
                                                audioItem.uri
                                );

                            startService(prepareIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);

        }
        // Every handled group returns true; unknown groups went to the base class above.
        return true;
    }


    private void ensureStoragePermissionThenSet(int requestCode, int itemId) {
        // The request is stored first, since the dialog and permission callbacks read it back.
        // Without storage permission a rationale is shown or the permission is requested directly,
        // with the group id as the request code; with permission the sound is set now and the
        // pending values cleared.
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = itemId;
        if ( ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                     != PackageManager.PERMISSION_GRANTED )
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string
                                .file_save_permission_request);
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick( DialogInterface dialog,
                        int which )
                    {
                        switch (which) {
                            // The listener serves both buttons: only OK requests the permission,
                            // any other button clears the pending request.
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio34200.this,
                                        new String[]{Manifest
                                                .permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1; // cancelled
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new
                        DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel( DialogInterface dialog )
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showConfirmDialog(message, listener, onCancelListener);
            }
            else {
                ActivityCompat.requestPermissions(
                        Audio34200.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            switch ( requestCode ) {
                case RINGTONE_GROUP_ID:
                    setItemAsSound(itemId,
                            RingtoneManager.TYPE_RINGTONE);

                    break;
                case NOTIFICATION_SOUND_GROUP_ID:
                    setItemAsSound(itemId,
                            RingtoneManager
                                    .TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_GROUP_ID:
                    setItemAsSound(itemId, 
											RingtoneManager
													.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener onCancelListener) {
        // One listener is set on both buttons, so it tells them apart by its which argument;
        // cancelling the dialog goes to the separate cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        // The group ids 1, 2 and 3 were used as request codes, so each maps back to its sound
        // type. An empty result array counts as denied. The pending values are cleared whatever
        // the outcome.
        boolean granted = false;
        switch (requestCode) {
            case RINGTONE_GROUP_ID:
                granted = grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED;

                if ( granted ) {
                    setItemAsSound(pendingPermissionItem,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_GROUP_ID:
                granted = grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED;

                if ( granted ) {
                    setItemAsSound(pendingPermissionItem,
                            RingtoneManager
                                    .TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_GROUP_ID:
                granted = grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED;

                if ( granted ) {
                    setItemAsSound(pendingPermissionItem,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    private void requestWriteSettingsThenSet(int requestCode, int itemId) {
        // OK opens the system write-settings screen for this package with request code 50, whose
        // result arrives in onActivityResult; any other choice clears the request.
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = itemId;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new
                DialogInterface.OnClickListener() {
            @Override
            public final void onClick( DialogInterface dialog, int which )
            {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(
                                Settings
                                        .ACTION_MANAGE_WRITE_SETTINGS,
                                Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                        startActivityForResult(permissionIntent,
                                PERMISSION_FOR_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionRequest = -1; // cancelled
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new
                DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel( DialogInterface dialog ) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        };
        showConfirmDialog(message, listener, onCancelListener);

    }

    private boolean canWriteSettings() {
        // Before Android 6.0 there is no such runtime check, so writing settings counts as
        // allowed.
        boolean canWrite = true;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    void showTrackInfo(final AudioItem item,
        final ShoutcastMetadata result)
    {
        // Clearing the task and item first marks the fetch as finished. The dialog work is posted
        // to the handler so it runs on the UI thread whichever thread calls in.
        trackInfoTask = null;
        gettingTrackItem = null;
        if ( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so it is built afresh
                    // the next time it is shown.
                    removeDialog(DLG_PROGRESS_ID);
                    // ShoutcastMetadata.empty() is compared by identity, so the fallback branch runs
                    // only for that shared instance or null.
                    if ( result != null
                                 && result != ShoutcastMetadata.empty() )
                    {
                        String separator = System
                                                   .getProperty
                                                       ("line.separator");
                        // A non-empty song title goes below the track title after a blank line:
                        // title, separator, separator, song title.
                        if ( result.getSongTitle().length() > 0 ) {
                            trackTitle = item.title + separator +
                                                 separator +
                                                 result.getSongTitle();
                        }
                        else {
                            trackTitle = item.title;
                        }
                        // Builds the stream summary one item per line: offline when status is 0
                        // and online otherwise, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        trackShoutcast =
                                getString(result
                                                  .status ==
                                                  0 ? R.string
                                                              .metadata_status_offline
                                                            : R.string
                                                                      .metadata_status_online) +
                                        separator +
                                        getString(R.string
                                                          .metadata_current_listeners,
                                                result.currentListeners,
                                                result.uniqueListeners) +
                                        separator +
                                        getString(R.string
                                                          .metadata_peak_listeners,
                                                result.peakListeners) +
                                        separator +
                                        getString(R.string
                                                          .metadata_max_listeners,
                                                result.maxListeners) +
                                        separator +
                                        getString(R.string
                                                          .metadata_bitrate,
                                                result.bitrate);
                    }
                    else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those three
                    // sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO_ID);
                    // The analytics label depends on whether the URL differs from the one last
                    // stored as invalid.
                    if (isNewTrackInfoUrl(item.uri)) {
                        Analytics.trackEvent("Audio",
                                "Show Track Info", "Valid 7.html");
                    }
                    else {
                        Analytics.trackEvent("Audio",
                                "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private boolean isNewTrackInfoUrl(String url) {
        // A null URL counts as not new.
        return url != null && !url.equals(lastInvalidTrackUrl);
    }

    /**
     * Creates the dialog for an ID.
     *
     * @param  id  the ID of the desired dialog
     * @return  the created Dialog instance
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs made here are kept by the activity until removeDialog is called; onPrepareDialog
        // fills them before every showing.
        Dialog dialog = null;
        AlertDialog.Builder builder = null;
        switch (id) {
            case DLG_TRACK_INFO_ID:
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder
                        (this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialog, int which) {
                                // Either way of closing clears showingTrackInfo, so the dialog is
                                // saved as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DLG_PROGRESS_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog;
                        // with no task running the cancel does nothing further.
                        if (Audio34200.this.trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask
                                    = null;
                            gettingTrackItem = null;
                            removeDialog
                                    (DLG_PROGRESS_ID);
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
     * Prepares the dialog for an ID.
     *
     * @param  id  the ID of the display Dialog
     * @param dialog the dialog instance to update
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the info dialog, each of the five sections shows its heading, divider and text only
        // when its text is non-empty; the title falls back to a no-title string.
        if ( id == DLG_TRACK_INFO_ID ) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if ( titleTextView != null ) {
                    if ( trackTitle != null && trackTitle.length() > 0 ) {
                        titleTextView.setText(trackTitle);
                    }
                    else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ( trackArtist != null && trackArtist.length() > 0 ) {
                    if ( headingView != null ) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if ( divider != null ) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if ( textView != null ) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( headingView != null ) {
                        headingView.setVisibility(View.GONE);
                    }
                    if ( divider != null ) {
                        divider.setVisibility(View.GONE);
                    }
                    if ( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ( trackAlbum != null && trackAlbum.length() > 0 ) {
                    if ( headingView != null ) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if ( divider != null ) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if ( textView != null ) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( headingView != null ) {
                        headingView.setVisibility(View.GONE);
                    }
                    if ( divider != null ) {
                        divider.setVisibility(View.GONE);
                    }
                    if ( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ( trackYear != null && trackYear.length() > 0 ) {
                    if ( headingView != null ) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if ( divider != null ) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if ( textView != null ) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( headingView != null ) {
                        headingView.setVisibility(View.GONE);
                    }
                    if ( divider != null ) {
                        divider.setVisibility(View.GONE);
                    }
                    if ( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ( trackShoutcast != null && trackShoutcast.length() > 0 ) {
                    if ( headingView != null ) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if ( divider != null ) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if ( textView != null ) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( headingView != null ) {
                        headingView.setVisibility(View.GONE);
                    }
                    if ( divider != null ) {
                        divider.setVisibility(View.GONE);
                    }
                    if ( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ( trackDescription != null && trackDescription.length() > 0 )
                {
                    if ( headingView != null ) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if ( divider != null ) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if ( textView != null ) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Posted so the scroll happens after the text is laid out; the saved
                        // offset is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if ( headingView != null ) {
                        headingView.setVisibility(View.GONE);
                    }
                    if ( divider != null ) {
                        divider.setVisibility(View.GONE);
                    }
                    if ( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if ( id == DLG_PROGRESS_ID ) {
            // For the progress dialog, the pending item decides which fetch starts: stream
            // metadata for live streams, asset info for bundled files, and remote info for any
            // other file.
            final AudioItem item = gettingTrackItem;
            if ( item != null ) {
                if ( item.type.isLiveStream() ) { // live stream
                    gettingTrackItem = item;
                    // A stream URL equal to the last invalid one skips the fetch and shows the
                    // item with empty metadata straight away.
                    if ( isNewTrackInfoUrl(item.uri) ) {
                        TrackInfoLoader.ResultListener listener = new Audio34200TrackDownloadListener(this, item);
                        MetadataFetchTask task = new
                                MetadataFetchTask(listener);
                        trackInfoTask = task;
                        String trackUrl = item.uri;
                        task.execute(trackUrl);
                    }
                    else { // invalid
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                }
                else { // local file
                    gettingTrackItem = item;
                    MetadataCallback listener = new Audio34200TrackInfoCallback(this, item);
                    if ( item.isAsset() ) {
                        AssetInfoTask task = new AssetInfoTask
                                (listener);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets are opened under the list's folder when one is set. Example:
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals
                                                         (folder))
                            {
                                filename = folder + "/" +
                                                   filename;
                            }
                            AssetFileDescriptor afd =
                                    getAssets().openFd
                                                       (filename);
                            task.execute(afd);
                        } catch (IOException e) {
                            // An asset that cannot be opened ends the fetch and shows the track
                            // title and description instead.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio34200TrackInfoErrorTask(this, item));
                            }
                        }
                    }
                    else { // remote file
                        RemoteInfoTask task = new RemoteInfoTask
                                (listener);
                        trackInfoTask = task;
                        String trackUrl = item.uri;
                        task.execute(trackUrl);
                    }
                }
            }
            else { // gettingTrackItem is null
                // With no item to fetch, a failure task is posted and an error event is logged.
                if ( handler != null ) {
                    handler.post(new Audio34200TrackInfoFailedTask(this));
                }
                // Analytics
                Analytics.trackEvent("Audio",
                        "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
        Intent data)
    {
        // Returning from the write-settings screen resumes a pending request only if access is now
        // granted; otherwise the request is cleared.
        if ( requestCode == PERMISSION_FOR_WRITE_SETTINGS ) {
            if ( canWriteSettings() ) {
                if ( pendingPermissionRequest != -1 &&
                         pendingPermissionItem != -1 )
                {
                    ensureStoragePermissionThenSet(
                            pendingPermissionRequest,
                            pendingPermissionItem);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhone() {
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports no phone.
        boolean hasPhone = false;
        // Check for a phone to enable ringtone UI.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context
                                                            .TELEPHONY_SERVICE);
        if ( telephonyManager == null || telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE )
        {
            hasPhone = true;
        }
        return hasPhone;
    }

    private void setItemAsSound(int itemId, int soundType) {
        // Checks, in order, mounted external storage, a list, a valid item, an item that is not a
        // live stream, and a phone for ringtones; the first failing check shows its toast.
        // Otherwise SetRingtoneService receives the item, the list folder and the sound type.
        String mediaState = Environment.getExternalStorageState();
        if ( !Environment.MEDIA_MOUNTED.equals(mediaState) ) {
            String toastText = getString(R.string
                                                 .unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this,
                    toastText,
                    Toast.LENGTH_LONG).show();
        }
        else { // external storage is in media state
            if ( playlist == null ) {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            else {
                AudioItem item = null;
                if ( playlist.isValidIndex(itemId) ) {
                    item = playlist.getItem(itemId);
                }
                if ( item == null ) {
                    Toast.makeText(this,
                            R.string
                                    .error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
                else { // gotItem
                    if ( item.type.isLiveStream() ) {
                        String toastText = getString
                                (
                                        R.string
                                                .unable_to_set_live_stream,
                                                getSoundTypeName(soundType));
                        Toast.makeText(
                                this,
                                toastText,
                                Toast.LENGTH_LONG).show();
                    }
                    else { // not live stream
                        if ( !hasPhone() &&
                                     soundType ==
                                             RingtoneManager.TYPE_RINGTONE )
                        {
                            Toast.makeText(
                                    this,
                                    R.string
                                            .unable_to_set_ringtone_on_wifi,
                                            Toast.LENGTH_LONG).show();
                        }
                        else { // should be able to set sound type
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra(
                                           "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM",
                                                  item);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER",
                                                    playlist.folder);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE",
                                                    soundType);
                            startService(intent);
                            }
                    }
                }
            }
        }
    }

    private String getSoundTypeName(int soundType) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        String soundTypeName = "";
        Resources res = getResources();
        switch ( soundType ) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = res.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = res.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = res.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        soundType);
        }
        return soundTypeName;
    }

    private String buildShareText(AudioItem item) {
        // Builds "title (artist, album, year)" from the parts present, adds the URI for remote
        // items and wraps the result in the listening_to string. Example: title "Intro", no
        // artist, album "Vol 1", year "2001" gives "Intro (Vol 1, 2001)". Without a title the URI
        // is used alone.
        String text = "";
        if ( item != null ) {
            String title = item.title;
            if ( title != null && title.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if ( hasArtist || hasAlbum || hasYear ) {
                    String details = title + " (";
                    if ( hasArtist ) {
                        details = details + artist;
                        if ( hasAlbum ) {
                            details = details + ", " + album;
                        }
                        if ( hasYear ) {
                            details = details + ", " + year;
                        }
                    }
                    else if ( hasAlbum ) {
                        details = details + album;
                        if ( hasYear ) {
                            details = details + ", " + year;
                        }
                    }
                    else if ( hasYear ) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.isRemote()
                        ? (title.length() > 0 ? title + " " : title) + item.uri
                        : title;
            }
            else {
                String uri = item.uri;
                if ( uri != null && uri.length() > 0 ) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Dialog ids for showDialog, matched in onCreateDialog and onPrepareDialog.
     */
    static final int DLG_TRACK_INFO_ID = 2;
    static final int DLG_PROGRESS_ID = 3;

    /**
     * Group ids for track context menu entries, matched in onContextItemSelected.
     */
    static final int AUDIO_PLAY_GROUP_ID = 14;
    static final int STREAM_PLAY_GROUP_ID = 15;
    private static final int AUDIO_ADD_GROUP_ID = 11;
    private static final int AUDIO_CACHE_GROUP_ID = 12;
    private static final int AUDIO_CLEAN_GROUP_ID = 13;
    private static final int AUDIO_PURGE_GROUP_ID = 19;
    private static final int AUDIO_PAUSE_GROUP_ID = 16;
    private static final int AUDIO_STOP_GROUP_ID = 17;
    private static final int AUDIO_REMOVE_GROUP_ID = 18;

    private static final int ITEM_HEADER_GROUP_ID = 6;
    /**
     * Values 1 to 3 also serve as runtime-permission request codes in
     * ensureStoragePermissionThenSet and onRequestPermissionsResult.
     */
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int ALARM_SOUND_GROUP_ID = 3;
    private static final int SHARE_TRACK_GROUP_ID = 4;

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int PERMISSION_FOR_WRITE_SETTINGS = 50;
    /**
     * Intent extra read in onCreate for the track to auto-play.
     */
    private static final String AUTOPLAY_TRACK_EXTRA = "AutoPlayTrack";
    /**
     * -1 means no auto-play request; set from the launching intent and cleared after one attempt.
     */
    private int autoPlayTrackIndex = -1;

    //region Actions and controls
    private int lastRotation = -1;
    /**
     * Bundle keys for progressPending and refreshPending.
     */
    private static final String STATE_START_PROGRESS_ON_READY = 
			"StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = 
			"NeedRefreshAction";


    /**
     * With the menu entry available, its action view is expanded at once; before the menu exists
     * the request is recorded in progressPending and applied later in onCreateOptionsMenu.
     */
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void showRefreshItem()
    {
        // Collapses the entry's action view when present, and drops any recorded request in either
        // case.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void refreshPlaybackUi() {
        // Looks up the seekbar on every call, since onStop clears it. When the service plays
        // another list or none, everything resets to a disabled no-track display; otherwise the
        // bar is enabled and filled from the service.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ( seekBar != null ) {
            if ( audioService == null ||
                         isPlayingThisPlaylist() == false )
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if ( audioService.hasTrack() ) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no title is set, or the
                    // no-track label shows, so a more specific title or an error text stays in
                    // place.
                    if ( trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if ( position != -1 ) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int length = 0;
                    length = audioService.getDuration();
                    // -1 from the service means no known duration; 0:00 is shown.
                    if ( length != -1 ) {
                        setTotalTime(TimeFormatter.format(length));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-per-second progress loop while playing.
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Dragging seeks only while this list is playing, but the time label follows the
                // thumb whenever the service is bound.
                seekBar.setOnSeekBarChangeListener(new
                                                           SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(
                        SeekBar seekBar, int progress,
                        boolean fromUser)
                    {
                        if ( fromUser && audioService != null ) {
                            if ( isPlayingThisPlaylist() ) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter
                                .format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                            // nothing happens here
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                            // nothing happens here
                    }
        });
                // updatePlayPauseButtons also checks isPlayingThisPlaylist, so only this list's
                // playback shows the pause button.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    //endregion

    //region Playlist State handling
    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager to load "Audio34200_playlist.json" with the given maximum age; its
        // outcome comes through the manager broadcasts handled by PlaylistManagerReceiver.
        Intent intent = new Intent(
                "com.dalvitix.dev3.englishaudiobible.Audio34200.PlaylistManager.action.LOAD",
                null,
                this,
                Audio34200_PlaylistManager.class
        ).putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio34200_playlist.json")

                .putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);

        startService(intent);
    }

    private void savePlaylist()
    {
        // The manager's current list is set to this screen's list right before the SAVE request
        // for the file is sent.
        Intent intent = new Intent(
                "com.dalvitix.dev3.englishaudiobible.Audio34200.PlaylistManager.action.SAVE",
                null,
                this,
                Audio34200_PlaylistManager.class
        ).putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio34200_playlist.json");

        Audio34200_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    //endregion

    //region RecyclerView.Adapter helpers, based on service state
    private static final String CACHE_FILENAME = 
			"Audio34200_cache.dat";

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while this list is playing and the play button otherwise, so
        // exactly one of the two is visible when both exist.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null ) {
            if ( isPlaying ) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            if ( isPlaying ) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleButton(Playlist.ShuffleMode mode)
    {
        // SHUFFLE keeps the current drawable and tints it in the primary color; any other mode
        // sets the plain shuffle icon in the accent color.
        ImageButton shuffleButton = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if ( shuffleButton == null ) {
            return;
        }
        switch ( mode ) {
            case SHUFFLE:
                shuffleButton.setColorFilter(primaryColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                shuffleButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable
                                .ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(accentColor,
                        PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void updateRepeatButton(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView)
                findViewById(R.id.indicator_repeat);
        if ( repeatButton == null ) {
            return;
        }
        // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the repeat icon, both in the primary
        // color; OFF uses the repeat icon in the accent color.
        switch ( mode ) {
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable
                                .ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(primaryColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable
                                .ic_repeat_black_24dp));
                repeatButton.setColorFilter(
                        ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                // The SRC_IN filter set here replaces the one just set, so the primary color is
                // what shows.
                repeatButton.setColorFilter(primaryColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
            default:
                repeatButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable
                                .ic_repeat_black_24dp));
                repeatButton.setColorFilter(accentColor,
                        PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Reconciles the cache service's entries with the files on disk and with what the playback
     * service is doing, off the UI thread, and returns a Boolean telling onPostExecute whether to
     * repaint the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsRefresh = false;

            // With no list or no cache service there is nothing to scan, and false is returned.
            if ( playlist == null || audioCacheService == null ) {
                return new Boolean(needsRefresh);
            }

            // With caching off every existence check below is false, so entries marked cached are
            // unmarked.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean cleanEnabled = CacheSettings.isAutoDownloadEnabled();

            if (audioService != null) {
                boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                // When the service plays another list, items are compared with AudioItem.empty(),
                // so no row counts as the one playing.
                AudioItem actualItem = playlistIsCurrent ?
                        audioService.getCurrentItem() : AudioItem.empty();
                int count = playlist.size();
                // The loop stops early once the task is cancelled.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem currentItem = playlist.getItem(i);
                    if (currentItem != null) {
                        String fileName = currentItem.uri;
                        boolean isCurrent = currentItem.isSameAs
                                (actualItem);
                        if (audioCacheService.hasEntry(fileName))
                        {
                            CacheItem cacheItem =
                                    audioCacheService.getItem(fileName);

                            // An entry marked cached whose file is gone is unmarked and the rows
                            // are repainted.
                            if (cacheItem.cached) {
                                boolean fileExists = cacheEnabled &&
                                        audioCacheService != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(audioCacheService.getPath
                                        (fileName)).exists();
                                if ( !fileExists ) {
                                    // cached file doesn't exist
                                    audioCacheService.setInCache(fileName, 
												false);
                                    needsRefresh = true;
                                }
                            }
                            else if ( cacheItem.state ==
                                              CacheItem.CacheState
                                                      .DOWNLOADED )
                            {
                                // A downloaded entry becomes cached when its file exists and goes
                                // back to NONE when it does not; both count as a change.
                                boolean fileExists = cacheEnabled &&
                                        audioCacheService != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(audioCacheService.getPath
                                        (fileName)).exists();
                                if ( fileExists ) {
                                    audioCacheService.setInCache(fileName,
                                            true);
                                }
                                else {
                                    audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
                                }
                                needsRefresh = true;
                            }

                            CacheItem.CacheState currentState = cacheItem.state;
                            // With auto-download on, queued tracks that can be downloaded and are
                            // not live streams are downloaded.
                            if ( cleanEnabled && (currentState == CacheItem.CacheState.QUEUED) ) {
                                // clean up queued items
                                if ( currentItem.isDownloadable() ) {
                                    boolean isStream = currentItem.type.isLiveStream();
                                    if ( !isStream ) {
                                        // but leave streams alone

                                        audioCacheService.download(currentItem.uri,
                                                false);
                                    }
                                }
                            }
                            else if ( (currentState == CacheItem.CacheState.PLAYING) ||
                                      (currentState == CacheItem.CacheState.STREAMING) ) {
                                // A PLAYING or STREAMING mark on a track that is not the one
                                // playing from this list becomes STOPPED.
                                if ( playlistIsCurrent == false || isCurrent == false )
                                {
                                    audioCacheService.setState(fileName, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                        }
                        // The track actually playing from this list is marked STREAMING or
                        // PLAYING, or PAUSED when paused.
                        if ( playlistIsCurrent && isCurrent ) {
                            // item is actually playing
                            if ( audioService.isPlaying() ) {
                                if ( audioService.isStreaming() ) {
                                    audioCacheService.setState(fileName, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    audioCacheService.setState(fileName, CacheItem.CacheState.PLAYING);
                                }
                                needsRefresh = true;
                            }
                            else {
                                if ( audioService.isPaused() ) {
                                    audioCacheService.setState(fileName, CacheItem.CacheState.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            else { // audioService == null
                // Without a playback service only the file checks run; entries whose files are
                // fine, and entries in any other state, are skipped without asking for a repaint.
                int count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem currentItem = playlist.getItem(i);
                    if (currentItem != null) {
                        String fileName = currentItem.uri;
                        if (audioCacheService.hasEntry(fileName)) {
                            CacheItem cacheItem
                                = audioCacheService.getItem(fileName);
                            if ( cacheItem.cached ) {
                                boolean fileExists = cacheEnabled &&
                                        audioCacheService != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(audioCacheService
                                                .getPath(fileName)).exists();
                                if ( fileExists ) {
                                        continue;
                                }
                                else {
                                    audioCacheService.setInCache(fileName,
                                            false);
                                }
                            }
                            else if ( cacheItem.state == CacheItem
                                                             .CacheState
                                                             .DOWNLOADED ) {
                                boolean fileExists = cacheEnabled &&
                                        audioCacheService != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(audioCacheService
                                                .getPath(fileName)).exists();
                                if ( fileExists ) {
                                    audioCacheService.setInCache(fileName,
                                            true);
                                }
                                else { // file doesn't exist: mark it for download again
                                    audioCacheService.setState(fileName,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            else {
                                continue;
                            }
                            needsRefresh = true;
                        }
                    }
                }
            }
            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onPostExecute( Object result ) {
            // Cancelled scans leave the rows alone; otherwise the rows are repainted only when the
            // scan changed an entry.
            if ( isCancelled() ) {
                return;
            }
            boolean needsRefresh = ((Boolean)result).booleanValue();
            if ( needsRefresh ) {
                if ( playlistView != null ) {
                    RecyclerView.Adapter adapter =
                            playlistView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
    //endregion

    //region ///////////// Text display helpers ////////////

    private void showStatusToast(String message) {
        // Empty or null messages are ignored; otherwise the one reused toast takes the new text
        // and is shown.
        if ( message == null || message.length() <= 0 ) {
            }

        else {
            if ( statusToast == null ) {
                statusToast =
                        Toast.makeText(this, "",
                                Toast.LENGTH_SHORT
                        );
            }
            if ( statusToast != null ) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        // Each text setter finds its view once and reuses it; a missing view is skipped silently.
        if ( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so the title reaches
        // onSaveInstanceState and the checks against the no-track label.
        statusText = title;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText(title);
        }
    }

    private void stopTimeBlink() {
        // Stopping the blink also makes the label visible again, so it is not left hidden partway
        // through a cycle; without the label the timer is not touched.
        if (blinkTimer == null || currentTimeView == null) {
            return;
        }
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }
}
//endregion
