/*
 * Shows one fixed audio playlist as a RecyclerView list above a control bar, and plays it through
 * a bound AudioService while an AudioCacheService tracks downloads. The playlist is either built
 * directly from resource arrays in onCreate or, when Playlist.isExpandable says so, loaded or
 * expanded by the Audio114208_PlaylistManager service, whose local broadcasts
 * PlaylistManagerReceiver turns into the activity's playlist and hands to the audio service.
 * onStart binds both services and registers three receivers, and onStop undoes each of these, so
 * the two must stay paired. AudioServiceReceiver mirrors playback state, position and title into
 * the controls, but only while the service plays this activity's playlist. Binding the cache
 * service starts CacheSyncTask, which reconciles each track's cache entry and repaints the list.
 * The per-track context menu drives caching, track info dialogs, sharing and ringtone setting with
 * its permission steps.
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
 * Listens for the control bar buttons and for the adapter's row taps and long-press menus, so user
 * actions on the list or the controls end up in methods of this class.
 */
public class Audio114208 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback
{
    //region variables
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private static boolean firstLaunch = true;

    /**
     * Last background color passed to applyColors; the controls container is painted with it
     * whenever a background other than -1 arrives.
     */
    private int controlsBackgroundColor;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Null until onCreate builds it or a playlist manager broadcast supplies one.
     * onServiceConnected may swap in the service's own instance when isSameAs matches, after which
     * the activity and the service share one object, so index and state changes made by either are
     * seen by both.
     */
    private Playlist playlist = null;
    private TrackInfoLoader pendingPlaylistLoader;

    /**
     * Taken from the binder in onServiceConnected and set back to null only in onDestroy; callers
     * check it for null because it stays null until the asynchronous bind completes.
     */
    private AudioService audioService = null;
    /**
     * True from onServiceConnected until either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind twice while the connection
     * callback is still pending; onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceBindRequested = false;
    /**
     * Non-null exactly while registered: created and registered in onStart, unregistered and
     * nulled in onStop, so the null check in onStart prevents a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set when the cache service connects. CacheSyncTask and the context menu actions call it
     * directly when present, and the actions that have an intent form fall back to starting the
     * service with an intent.
     */
    private AudioCacheService audioCacheService = null;
    private boolean cacheServiceBound = false;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private RecyclerView recycler;
    private LinearLayoutManager layoutManager;
    private View trackInfoView;
    private boolean retainingInstance = false;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation, and several paths compare it with the no_track string to decide whether a
     * stopped player should blank the title or keep the placeholder.
     */
    private String statusText = null;
    /**
     * When true, a service connection or a list refresh plays track 0; it is cleared after use and
     * set false in onCreate.
     */
    private boolean shouldAutoScroll;
    /**
     * Track index passed to TrackLabels.getLabel when a share message has no other text; it starts
     * at -1.
     */
    int selectedIndex = -1;

    // for setting ringtone after the Android 6.0 permissions dialog was displayed
    private int pendingType = -1;
    /**
     * Both go back to -1 once the sound is set or the user declines. pendingType is 1, 2 or 3
     * (ringtone, notification, alarm) and is also the request code given to requestPermissions,
     * which is how onRequestPermissionsResult knows which sound to set.
     */
    private int pendingTrack = -1;

    /**
     * Local broadcasts reach only receivers registered in this app process; all three receivers
     * are registered with this manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Defaults used until applyThemeColors replaces them from the toolbar theme or an explicit
     * foreground color; primary tints the active controls, secondary tints inactive shuffle and
     * repeat icons.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Looked up lazily and cached; setPlayPauseVisible looks them up again if onCreate could not
     * find them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * seekBar is looked up again by every updatePlayerControls call and nulled in onStop;
     * trackTitleView is nulled in onStop and in playTrack so setTrackTitle finds it again. The two
     * time views stay cached once found.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Flipped on each blinker tick; decides whether the next tick shows or hides the current time.
     */
    private boolean timeVisible = false;
    /**
     * Whether the track resource arrays describe a playlist that must be expanded by the playlist
     * manager instead of built in place. Saved across recreation and read by onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable and saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * Records a refresh animation requested before the options menu existed; onCreateOptionsMenu
     * starts it once the refresh item is found.
     */
    private boolean progressWhenReady;
    /**
     * Created with the activity, so it posts to the main thread's looper; showTrackInfo and the
     * asset failure path use it to touch dialogs and toasts from there.
     */
    private final Handler handler = new Handler();
    /**
     * Null when the menu has not been created yet or the refresh item was removed; the refresh
     * animation methods test it before use.
     */
    private MenuItem refreshMenuItem;
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is acted
     * on once, when the service connects or the list refreshes, and reset to -1 afterwards whether
     * or not it was played.
     */
    private int autoPlayTrack = -1;

    //region Track Info Dialog
    boolean showingTrackInfo;
    /**
     * Dialog contents are kept in fields so onSaveInstanceState can store them and a recreated
     * activity can show the same track info without fetching it again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The single running cache scan; startPlaylistCacheTask cancels it before starting another,
     * and onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Item whose info is being fetched behind the progress dialog. A non-null value restored in
     * onCreate means a fetch was under way, which makes the playlist load use a max age of 0
     * instead of a day.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtmlUrl compares live stream URLs with this value; a matching URL skips the metadata
     * fetch and shows only the title. It is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    //endregion

    //region Service Connections
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Runs when the bind completes, possibly after the activity has already built or received
        // its playlist, and reconciles the activity's and the service's playlists.
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference that may no longer point at a service, so audioService
            // can be null here and each use below checks it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshes the controls first so the seek bar and buttons match the service before
            // any playlist is handed over.
            updatePlayerControls();
            // A service already paused on this playlist makes the current time blink, just as a
            // Paused broadcast would.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service takes this activity's playlist and starts from the beginning
                // without resuming, so a later play press has something to play.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    // the service has an empty playlist, sync it with the activity playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    // When both hold the same tracks, the activity adopts the service's instance,
                    // with its current index and state, and points the adapter at it. When they
                    // differ, the service keeps its other playlist untouched.
                    if (playlist.isSameAs(audioPlaylist)) {
                        // take over the service's playlist
                        playlist = audioPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // The adapter is pointed at the adopted instance so the rows reflect the
                        // service's index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so a track playing now is not cut off. The request is consumed either
                // way, so a later reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoScroll = false;
                }
                else if (shouldAutoScroll) {
                    playTrack(0);
                    shouldAutoScroll = false;
                }
            }

            // The icons follow the stored preferences, which may differ from what the service's
            // playlist carried.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Selects the shared cache file and merges in the entries of this activity's own cache
            // file before scanning, so the scan sees both.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio114208_cache.dat");
            // Binding is what triggers the first cache scan; refreshPlaylistView starts another
            // whenever the list changes.
            startPlaylistCacheTask();
        }

        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // pendingPlaylistLoader is dropped together with the connection.
            pendingPlaylistLoader = null;
        }
    };

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        if (audioCacheService != null) {
            // cancel(true) may interrupt the old task; a cancelled AsyncTask gets onCancelled
            // instead of onPostExecute, so its result never reaches the list.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference, so it has to
            // be set before execute.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }


    /**
     * Started when playback pauses on this playlist and stopped by stopTimeBlink; each tick
     * toggles the current time text so a paused position flashes.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                // The view takes the state held in timeVisible and then the flag flips, so
                // successive ticks alternate between shown and hidden.
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeVisible = !timeVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Reschedules itself every 1000 ms only while the service is playing, so the
                    // loop ends by itself after a pause or stop; updatePlayerControls starts it
                    // again.
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the time text then falls back
                    // to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    //endregion

    //region Broadcast Receivers
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action);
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
     * Registered in onStart for state, position, now-playing text, track and error broadcasts from
     * AudioService. Each handler updates the control bar, and state changes also repaint the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                // One of the other AudioActivities is playing
                return;
            }

            // The state extra holds an AudioService.PlaybackState name, turned back into the enum
            // with valueOf.
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Paused shows the play button and starts the time blinking.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Playing refreshes the whole control bar, since duration and title may belong
                    // to a new track, then stops any blinking.
                    case Playing:
                        updatePlayerControls();
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        break;

                    // Preparing shows the new track's title at once and resets the progress before
                    // the duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar reference is nulled in onStop, so it is looked up again
                        // here.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        stopTimeBlink();
                        // After a stop the title is blanked unless it already shows the no_track
                        // placeholder, which is left in place.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows show per-track playback state, so each state change repaints the list.
                android.support.v7.widget.RecyclerView.Adapter adapter =
                        recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the seek bar and time text in between progressUpdater
                // ticks.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track placeholder. A real text arriving
                // while the service is stopped becomes an empty title when the current title is
                // not the placeholder, matching what the Stopped case leaves on screen.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                // Error messages take the title slot; a broadcast without a message leaves the
                // title as it is.
                String text = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's replies to the load, expand and save requests made by
     * requestPlaylistLoad, expandPlaylist and requestPlaylistSave, plus its error reports.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalvitix.dev3.englishaudiobible.Audio114208.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the playlist held before this broadcast: the service needs the
                // new one if it has none or is still on the activity's previous playlist.
                boolean serviceNeedsPlaylist = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                // The stored repeat and shuffle preferences override whatever modes were saved
                // with the loaded playlist.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                // The manager passes the playlist through a static field instead of the intent; a
                // null value leaves everything as it was.
                Playlist playlist = Audio114208_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio114208.this.playlist = playlist;
                    Audio114208.this.playlist.repeatMode = repeat;
                    Audio114208.this.playlist.shuffleMode = shuffle;

                    syncServicePlaylist(Audio114208.this.playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saves the adopted playlist, now with the current modes, back through the
                    // manager.
                    requestPlaylistSave();

                    if (serviceNeedsPlaylist) {
                        audioService.setPlaylist(Audio114208.this.playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerControls();
                    // Same blinking rule as in onServiceConnected, for a service already paused on
                    // this playlist.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio114208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so the tracks are expanded from resources; that
                // reply arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio114208.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED but without a save request; the refresh
                // animation ends whether or not a playlist came back.
                boolean serviceNeedsPlaylist = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist playlist = Audio114208_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio114208.this.playlist = playlist;
                    Audio114208.this.playlist.repeatMode = repeat;
                    Audio114208.this.playlist.shuffleMode = shuffle;

                    syncServicePlaylist(Audio114208.this.playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceNeedsPlaylist) {
                        audioService.setPlaylist(Audio114208.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio114208.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio114208.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; of the error kinds, only an
                // expansion error changes the screen, by stopping the refresh animation.
                String statusName = intent.getStringExtra(
                    "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }
    //endregion

    /**
     * Hands the given playlist to the AudioService. When the service holds the same tracks,
     * the selected track is set to whatever the service is currently playing or last paused.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // A null service or null playlist makes this a no-op.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match the activity's previous playlist, the
                // new one is handed over only if it holds the same tracks as the service's;
                // otherwise the method returns and the service keeps its other playlist.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service playlist's own index is trusted only when it points at the item
                    // the service is actually on. Otherwise the current item is searched for in
                    // the new playlist, first as an item and then by URI; an item found at
                    // position 3 makes 3 the new current index, and a miss leaves -1.
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                        !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied so the new playlist's rows show what the service is
                // doing.
                newPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service has no playlist yet; the start position is reset so
            // playback does not resume mid-track.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    //region Activity Life-Cycle

    @Override
    protected final boolean isHelperEnabled()
    {
        // The shared static helper is asked with the key "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        // The class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio114208_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the control bar and the list, restores saved dialog and refresh state, then obtains
     * the playlist either at once from resources or through the playlist manager. Binding and
     * receiver registration wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio114208_activity_title);

        // The control bar layout is inflated into the stub; with NO_ID as the inflated id the
        // inflated view keeps its own root id.
        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Each control is optional in the layout, hence the null checks before this activity is
        // attached as the click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // A LinearLayoutManager is used so savePlaybackState and refreshPlaylistView can read and
        // restore the top visible row.
        recycler = findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        boolean needGetTrackInfo = false;
        // Restores the track info dialog state written by onSaveInstanceState; the keys here must
        // match the ones written there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a track info fetch was in progress when the previous instance
            // went away.
            if (gettingTrackInfoItem != null) {
                needGetTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the saved title text back into the control bar.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh-related flags are restored so the refresh item and its animation come back
            // as they were.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Launchers can ask for a track to auto-play; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        shouldAutoScroll = false;

        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is made.
        if (!Audio114208_PlaylistManager.isLoadingOrExpanding(Audio114208.this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio114208_track_types, R.array.Audio114208_track_files);

            // Expandable playlists come from the manager: a saved copy is loaded if fresh enough,
            // and the PLAYLIST_NOT_LOADED reply triggers an expansion otherwise.
            if (playlistExpandable) {
                needRefresh = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms. With a track info dialog open or a fetch
                // pending, the max age passed is 0 ms instead.
                if (!showingTrackInfo && !needGetTrackInfo) {
                    // a saved playlist up to a day old may be used
                    requestPlaylistLoad(24 * 60 * 60 * 1000);
                }
                else {
                    requestPlaylistLoad(0);
                }
            }
            else {
                // A non-expandable playlist is built here from the four resource arrays and shown
                // at once, with no service round trip.
                Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);

                ex.path = "Audio114208/playlist_254216_214224_114208";
                ex = ex.addTracks(this, R.array.Audio114208_track_files,
                        R.array.Audio114208_track_titles, R.array.Audio114208_track_descriptions,
                        R.array.Audio114208_track_types);
                ex.loadMode = Playlist.LoadMode.AUTOMATIC;
                ex.shuffleMode = getPlaylistMode();
                ex.repeatMode = getRepeatMode();
                ex.id = getClass().getName();

                playlist = ex.
                    build();
                refreshPlaylistView();
            }
        }
        else {
            // On a restored activity playlistExpandable was read from the bundle; only a fresh
            // start computes it here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio114208_track_types, R.array.Audio114208_track_files);
                needRefresh = playlistExpandable;
            }

            // Keeps the refresh animation going for an expansion that started before this instance
            // existed.
            if (Audio114208_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        // The display rotation is recorded when a display is available; it stays -1 otherwise.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text color.
        applyThemeColors(-1);
    }

    /**
     * Tints the control bar from one foreground color: primary for play, pause, previous, next and
     * the time and title texts, secondary for shuffle and repeat. -1 means the toolbar theme's
     * text color; opaque white, whose int value is also -1, therefore selects the theme color too.
     */
    private void applyThemeColors(int color)
    {
        // set default colored elements
        if (color == -1) {
            int toolbarThemeRes = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
            // Without a toolbar theme attribute, primaryColor keeps its previous value.
            if (toolbarThemeRes != 0) {
                Context theme = ThemeUtils.getThemedContext(this, toolbarThemeRes);
                primaryColor = ThemeUtils.getTextColor(theme);
            }
        }
        else {
            primaryColor = color;
        }

        // The secondary color starts equal to the primary and becomes the theme's inactive variant
        // of it when a toolbar theme exists.
        secondaryColor = primaryColor;

        int toolbarThemeRes = ThemeUtils.getThemeResId(this,
            R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            Context theme = ThemeUtils.getThemedContext(this, toolbarThemeRes);
            secondaryColor = ThemeUtils.getInactiveColor(theme, primaryColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the secondary tint; updateShuffleIcon and updateRepeatIcon
        // switch them to primary when their mode is on.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * A background of -1 leaves the control bar background alone, while the foreground goes
     * straight to applyThemeColors, where -1 again means the theme color.
     */
    @Override
    protected final void applyColors(int background, int foreground)
    {
        if (background != -1) {
            controlsBackgroundColor = background;
            // The control bar container found under this id is cast to LinearLayout.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(foreground);
    }

    /**
     *
     * @return the analytics event key for this activity
     */
    private static String getEventKey() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service once, starts and binds the cache service, and registers the three
     * local receivers; onStop reverses each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Both flags are checked so a bind still waiting for its callback is not requested again.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        // The cache connection's callback selects the cache files and starts the first scan.
        bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);

        // Each receiver is created and registered only when null, so a repeated onStart does not
        // register a second copy.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager replies are handled only while the activity is started; onRestart
        // queries the manager's status directly.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter
                ("com.dalvitix.dev3.englishaudiobible.Audio114208.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114208.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114208.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date with whatever the service did while the activity was
        // stopped.
        updatePlayerControls();
    }

    /**
     * For expandable playlists only, refreshes the ad and re-requests the playlist according to
     * the manager's status: EXPANDED starts a fresh expansion, SAVED loads the saved copy if under
     * a day old, and other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio114208_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000);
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
     * Stores the list position, playback state and current track in the activity's preferences
     * each time it leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected final boolean isRootActivity()
    {
        return false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache scan, unbinds both services and unregisters the receivers, so no broadcast updates
     * this activity while it is stopped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio114208_PlaylistManager.isSavingOrExpanding(this)) {
            requestPlaylistSave();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService throws IllegalArgumentException for a connection that was never bound, so
        // the audio service is unbound only when a bind was requested. The cache service is bound
        // in every onStart, so it is unbound without a check.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(cacheServiceConnection);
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

        // Dropping these references makes the lazy lookups find the views again after the next
        // start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any running track info fetch, clears the pending item and stops the blinker's timer
     * before the activity goes away.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * retainingInstance is set here and cleared in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the values onCreate reads back; the key names on both sides must stay identical.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Written only while a fetch is in progress, which is how onCreate detects one.
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it is showing; otherwise no
        // scroll key is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Saved so the refresh item and a pending animation come back after recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    //endregion

    //region UI
    /**
     * Starts the Audio114208_PlaylistManager service to expand a new
     * playlist.
     */
    private void expandPlaylist()
    {
        // Asks the manager service to expand the playlist from the resource arrays, save the
        // result, and report with PLAYLIST_EXPANDED or ERROR; the refresh animation runs until one
        // of them arrives.
        Intent intent = new Intent(
            "com.dalvitix.dev3.englishaudiobible.Audio114208.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio114208_PlaylistManager.class);

        // The expander carries only the path, modes and id; the tracks come from the resource ids
        // put in the intent below.
        Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);

        ex.path = "Audio114208/playlist_254216_214224_114208";
        ex.loadMode = Playlist.LoadMode.AUTOMATIC;
        ex.shuffleMode = getPlaylistMode();
        ex.repeatMode = getRepeatMode();
        ex.id = getClass().getName();

        Playlist playlist = ex.
            build();

        // The playlist travels to the manager through its static field, not the intent.
        Audio114208_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio114208_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio114208_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio114208_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio114208_track_types);

        // The manager saves under this file name, the same one requestPlaylistLoad and
        // requestPlaylistSave use.
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
            "Audio114208_playlist.json");
        // With this flag the manager saves after expanding; the PLAYLIST_EXPANDED handler makes no
        // save request of its own.
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows progress on the refresh item, or remembers the request until the menu exists.
        startRefreshAnimation();
    }

    /**
     * Refreshes the playlist in the recycler view
     */
    private void refreshPlaylistView()
    {
        // Without a list there is nothing to show; called from onCreate and from the playlist
        // manager broadcasts.
        if (recycler == null) {
            return;
        }
        // The adapter is created on the first call and only re-pointed at the new playlist
        // afterwards, so the row views are reused.
        android.support.v7.widget.RecyclerView.Adapter generic_adapter = recycler.getAdapter();
        if (generic_adapter == null) {
            int layoutId = R.layout.audio_list_row_audio114208;
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, layoutId);
            recycler.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) generic_adapter;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // A new playlist may hold different tracks, so the cache scan runs again for it.
        startPlaylistCacheTask();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restores the top row saved by savePlaybackState, or 0 when none was saved.
            int topIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }

        // Applies a pending auto-play or auto-scroll request with the same rule as
        // onServiceConnected: play only when the service is stopped, or paused on a different
        // playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean isActivePlaylistAudioPlaylist = playlist.isSameAs(audioPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() &&
                        !isActivePlaylistAudioPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (shouldAutoScroll) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean isActivePlaylistAudioPlaylist = playlist.isSameAs(audioPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() &&
                        !isActivePlaylistAudioPlaylist))
                {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            shouldAutoScroll = false;
        }
    }

    /**
     * Called by the PlaylistAdapter when a track should be played
     * @param position the playlist-relative position
     */
    @Override
    public final void onTrackClicked(int position)
    {
        // Negative positions, such as an adapter's no-position value, are ignored.
        if (position < 0) {
            return;
        }

        // play this track
        playTrack(position);

        getEventKey();
        getString(R.string.Audio114208_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio114208");
    }

    /**
     * Sets the playlist track position (if it has a playlist) and sends a
     * PLAY intent to the AudioService service
     * @param position the playlist track position to play.
     */
    private void playTrack(int position)
    {
        // The selection moves even when no play intent is sent below.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is looked up through the adapter, so nothing is sent when the adapter is
        // missing or has no item at that position.
        PlaylistAdapter adapter =
                (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = (adapter != null)
                ? adapter.getItem(position) : null;

        // The service is given this playlist and told not to resume a saved position before the
        // PLAY intent names the track index.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
            startService(intent);

            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;
            // When the connection is gone, the same play intent is used to bind again and
            // onServiceConnected then updates the controls; otherwise the controls update now.
            if (!serviceBound) {
                serviceBindRequested = true;

                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Repeat and shuffle preferences live in this named preferences file, separate from
     * getPreferences, which holds the list position and track.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Sets the repeatMode field of the playlist field AND
     * saves the preference.
     * @param mode one of the RepeatMode enum values.
     * @param message optional confirmation message
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the next getRepeatMode call reads the new name.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the shuffleMode field of the playlist field AND
     * saves the preference.
     * @param mode one of the ShuffleMode enum values.
     * @param message optional confirmation message
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        // The activity's playlist is shuffled again each time SHUFFLE is chosen, including from
        // the menu while already in SHUFFLE.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist may be a separate object, so it gets the same mode.
        Playlist audioPlaylist = (audioService != null)
                ? audioService.getPlaylist() : null;

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When hasSameOrder reports the service's order already matches the activity's, a
                // second shuffle is skipped; otherwise the service's copy is shuffled on its own.
                boolean equals =
                        (playlist != null)
                                ? audioPlaylist.hasSameOrder(playlist) : false;
                if (!equals) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name and read back with valueOf in getPlaylistMode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     *
     * @return the RepeatMode for the current playlist
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored name decides, with OFF when none is stored; the fallbacks to the playlist,
        // the service and finally OFF run only when the preferences object is null. A stored name
        // that is not a RepeatMode constant makes valueOf throw.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     *
     * @return the ShuffleMode for the current playlist
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Same order as getRepeatMode, with SEQUENTIAL as the default.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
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

    private void savePlaybackState()
    {
        // Nothing is saved before onCreate has created the layout manager.
        if (layoutManager == null) {
            return;
        }
        // NO_POSITION, returned when no row is fully visible, is stored as 0.
        int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (topIndex == RecyclerView.NO_POSITION) {
            topIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", topIndex);

                if (playlist != null) {
                    // The playlist's playback state name and current index are stored next to the
                    // list position.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Shows the share item as an action when sharing is enabled, keeps the refresh item only for
     * playlists that can be refreshed, and starts a refresh animation that was requested before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
            menu.removeItem(R.id.share);
        }

        // get the refresh menu item
        if (needRefresh) {
            // Kept so the animation methods can expand and collapse its action view.
            MenuItem item = menu.findItem(R.id.refresh);
            refreshMenuItem = item;
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Update the Playlist mode menu
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                int itemToCheck = R.id.shuffle_mode_off;

                // Any mode other than SEQUENTIAL checks the "on" item.
                if (getPlaylistMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    itemToCheck = R.id.shuffle_mode_on;
                }

                MenuItem menuItem = subMenu.findItem(itemToCheck);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Update the Repeat mode menu
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                int itemToCheck = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                // ONE_TRACK and ALL_TRACKS check their own items; OFF and any other value keep the
                // "off" item checked.
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                final MenuItem checkedItem =
                        subMenu.findItem(itemToCheck);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }

            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles refresh, go-to-track, share, stop and the shuffle and repeat radio items; anything
     * not marked handled is passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId()) {
            // The list position is saved first so the refreshed list reopens at the same row.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getString(R.string.Audio114208_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio114208");
                Analytics.trackEvent("Audio", "Refresh", null);
                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();

                result = true;
                break;

            // Builds the share text from, in this order: the service's now-playing text plus the
            // URI of a remote item; else the playlist's current item; else a label for
            // selectedIndex.
            case R.id.share:
                String text = "";

                // A now-playing text equal to the no_track placeholder is not shared.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    // Remote items append their URI, separated by a space when some text came
                    // first.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    text = getNowPlayingText(selectedItem);
                }

                // An empty text at this point falls back to the label lookup.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                        TrackLabels.getLabel(this, selectedIndex));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;

            // Stop reaches the service by intent and does nothing until the service is connected.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            // The shuffle items leave result false, so the base class also receives the selection.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat changes are applied only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
    //endregion

    //region ContextMenuListener

    /**
     * @return {@code true} if the AudioService is playing this activity's playlist
     */
    private boolean isPlayingPlaylist()
    {
        if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            return playlist.isSameAs(audioPlaylist);
        }

        return false;
    }

    /**
     * These flags decide which context menu items onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Builds a row's long-press menu. Each entry's item id is the track position and its group id
     * names the action: 6 for track info, 1 to 3 for ringtone, notification and alarm sound, 4 for
     * share, plus whatever cache items PlaylistAdapter adds; onContextItemSelected also handles
     * groups 11 to 19.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // An invalid position leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem clickedItem = playlist.getItem(position);
            if (clickedItem != null) {
                menu.setHeaderTitle(clickedItem.title);
                MenuItem cmi = menu.add(ITEM_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item is offered only on devices that report a phone radio.
            if (ringtoneAllowed && isGsmPhone()) {
                MenuItem cmi = menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                MenuItem cmi = menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                MenuItem cmi = menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            // The last argument is true only when this row is the current track of the playlist
            // the service is playing.
            PlaylistAdapter.addCacheMenuItems(menu, position, clickedItem, audioCacheService, audioService, isPlayingPlaylist() && playlist.isCurrentIndex(position));

            if (shareAllowed) {
                MenuItem cmi = menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the track position and the group id the action, as set up by
     * onCreateTrackContextMenu; ids of -1 are not handled here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean result = false;

        int id = menuItem.getItemId();
        if (id != -1) {
            switch (menuItem.getGroupId()) {
                // Track info opens dialog TRACK_INFO_DIALOG_ID + 1, that is 2 + 1 = 3, the
                // GET_TRACK_INFO progress dialog, whose onPrepareDialog starts the fetch for
                // gettingTrackInfoItem.
                case ITEM_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            boolean cached = audioItem.type.isLiveStream();
                            gettingTrackInfoItem = audioItem;
                            showDialog(TRACK_INFO_DIALOG_ID + 1);
                        }
                    }
                    result = true;
                    break;

                // Play now downloads the track through the cache service and gives it a pending
                // PLAY intent to start playback with.
                case 11: {
                    // Play now
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // Only downloadable, non-live items are eligible; anything else is ignored
                        // without a message.
                        boolean playable = (audioItem != null);
                        if (playable) {
                            playable = audioItem.isDownloadable();
                        }
                        if (playable) {
                            playable = !audioItem.type.isLiveStream();
                        }
                        if (playable) {
                            // Each PendingIntent gets its own request code from RequestCodes.
                            // PendingIntents with the same request code and equal intents resolve
                            // to the same token, so distinct codes keep this request from being
                            // merged with an earlier one.
                            int playRequestId = RequestCodes.next();

                            // The PLAY intent carries the track index, the playlist id, the
                            // manager's action prefix and the title when one exists, plus a
                            // pending LOAD intent for the saved JSON playlist.
                            Playlist audioPlaylist = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                            if (audioPlaylist != null) {
                                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID",
                                    audioPlaylist.id);
                            }
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio114208_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio114208_PlaylistManager.createLoadIntent(this,
                                "Audio114208_playlist.json");
                            // From API 31 on, a PendingIntent must say whether it is mutable; these are not.
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                    loadIntent, PendingIntent.FLAG_IMMUTABLE));

                            // The play intent uses the code drawn first; the load intent drew its
                            // own above.
                            PendingIntent autoplayIntent =
                                PendingIntent.getService(this, playRequestId, playIntent, PendingIntent.FLAG_IMMUTABLE);

                            if (autoplayIntent != null) {
                                // A bound service is called directly; otherwise a DOWNLOAD intent
                                // with the autoplay extras starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.
                                        startDownload(audioItem.uri, false, true,
                                            autoplayIntent);
                                }
                                else {
                                    // let the AudioCacheService download the track and start playback
                                    Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }

                                getEventKey();
                                getString(R.string.Audio114208_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio114208");
                            }
                            else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    result = true;
                    break;
                }

                // Same eligibility as play now, but the download runs without starting playback.
                case 12: {
                    // Add to cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        boolean cacheable = (audioItem != null);
                        if (cacheable) {
                            cacheable = audioItem.isDownloadable();
                        }
                        if (cacheable) {
                            cacheable = !audioItem.type.isLiveStream();
                        }

                        if (cacheable) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false);
                            }
                            else {
                                Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                }

                // Cancelling needs a bound cache service; there is no intent path here.
                case 13: {
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    result = true;
                    break;
                }

                // Groups 14 and 15 both play the track through playTrack.
                case 14:
                    playTrack(id);
                    getEventKey();
                    getString(R.string.Audio114208_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio114208");
                    result = true;
                    break;

                case 15:
                    playTrack(id);
                    getEventKey();
                    getString(R.string.Audio114208_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio114208");
                    result = true;
                    break;

                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing; other rows do nothing.
                case 16: { // pause
                    boolean pause = false;

                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean isActivePlaylistAudioPlaylist = playlist.isSameAs(audioPlaylist);

                        if (isActivePlaylistAudioPlaylist) {
                            pause = playlist.isCurrentIndex(id);
                        }

                        if (pause) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    result = true;
                    break;
                }

                case 17: { // stop
                    boolean stop = false;
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean isActivePlaylistAudioPlaylist = playlist.isSameAs(audioPlaylist);

                        if (isActivePlaylistAudioPlaylist) {
                            stop = playlist.isCurrentIndex(id);
                        }

                        if (stop) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    result = true;
                    break;
                }

                // The current playing track seeks to 0 and its stored progress is reset; any other
                // track only has its stored progress reset, which needs the cache service.
                case 18: { // rewind to the start
                    boolean rewound = false;
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean isActivePlaylistAudioPlaylist = playlist.isSameAs(audioPlaylist);

                        if (isActivePlaylistAudioPlaylist && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                            rewound = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            rewound = true;
                        }

                        // The list repaints only when something was rewound.
                        if (rewound) {
                            android.support.v7.widget.RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    result = true;
                    break;
                }

                // Deletes the cached file directly, or through a DELETE intent that starts the
                // cache service.
                case 19: // remove from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;

                // On API 23 and later the write-settings grant is obtained first, then storage
                // permission; requestMediaPermission sets the sound once both are in place.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSystemSettings()) {
                            requestMediaPermission(1, id);
                        }
                        else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    result = true;
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSystemSettings()) {
                            requestMediaPermission(2, id);
                        }
                        else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    result = true;
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSystemSettings()) {
                            requestMediaPermission(3, id);
                        }
                        else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    result = true;
                    break;

                // Shares the chosen row's text, with the same fallback to a TrackLabels label as
                // the share menu item.
                case 4: {
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null) {
                                String text = getNowPlayingText(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                        TrackLabels.getLabel(this, selectedIndex));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;
                }
            }
        }

        // Unhandled groups and ids of -1 fall through to the base class.
        if (!result) {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    /**
     * Records the pending sound, then either sets it at once when storage permission is already
     * granted or asks for it; the type doubles as the request code, so onRequestPermissionsResult
     * can finish the job.
     */
    private void requestMediaPermission(int type, int id)
    {
        pendingType = type;
        pendingTrack = id;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier denial, a rationale dialog comes first and its OK button makes the
            // actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingType is read when the button is pressed, so it still
                                    // carries the type recorded above.
                                    ActivityCompat.requestPermissions(Audio114208.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingTrack = -1;
                        }
                    });
                return;
            }

            // Without a rationale to show, the request goes straight to the system dialog.
            ActivityCompat.requestPermissions(
                    this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            return;
        }

        // already have permission
        switch (type) {
            // Menu type 3 maps to RINGTONE_TYPE_ALARM, whose value is 4.
            case 1:
                setRingtone(id, RINGTONE_TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(id, RINGTONE_TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(id, RINGTONE_TYPE_ALARM);
                break;
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener onCancel)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(onCancel)
            .create().show();
    }

    /**
     * Request codes 1, 2 and 3 come from requestMediaPermission and map to ringtone, notification
     * and alarm; an empty grant array, as returned when the request is interrupted, counts as a
     * denial. The pending values are cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RINGTONE_TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RINGTONE_TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RINGTONE_TYPE_ALARM);
                }
                break;

            // Other request codes go to the base activity.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Opens the system screen where the user allows this app to change system settings; the answer
     * comes back in onActivityResult under ACTIVITY_REQUEST_CODE_WRITE_SETTINGS while pendingType
     * and pendingTrack stay set.
     */
    private void requestWriteSettingsPermission(int type, int id)
    {
        pendingType = type;
        pendingTrack = id;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings page for this app directly.
                            intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                            startActivityForResult(intent,
                                Audio114208.ACTIVITY_REQUEST_CODE_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingTrack = -1;
                }
            });
    }

    private boolean canWriteSystemSettings()
    {
        // Before API 23 there is no separate grant, so writing counts as allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
            Settings.System.canWrite(this) : true;
    }
    //endregion

    //region Track Info Dialog
    final static int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Equal to TRACK_INFO_DIALOG_ID + 1, which is how the track info menu action opens it.
     */
    final static int GET_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Group id for the track info menu item, apart from groups 1 to 4 and 11 to 19 used by the
     * other items.
     */
    final static int ITEM_GROUP_TRACK_INFO = 6;
    /**
     * Values handed to SetRingtoneService; alarm is 4, not 3, so the menu type and the ringtone
     * type differ for alarms.
     */
    final static int RINGTONE_TYPE_RINGTONE = 1;
    final static int RINGTONE_TYPE_NOTIFICATION = 2;
    final static int RINGTONE_TYPE_ALARM = 4;

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private final static int ACTIVITY_REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Posts the Track Info dialog for the given item to the handler.
     * @param audioItem the AudioItem to show track info for
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata track)
    {
        // The fetch is over, so its task and item are cleared right away; the dialog work is
        // posted to the main thread.
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    // The progress dialog is removed instead of dismissed, so the next track info
                    // request creates it again.
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    // No metadata, or the shared empty value, shows only the item's title and an
                    // empty stream section.
                    if (track == null || track == ShoutcastMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A song title from the stream is appended below the item's title after a
                        // blank line.
                        if (track.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator
                                    + lineSeparator + track.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The stream section lists status, current and unique listeners, peak,
                        // maximum and bitrate, one per line; a non-zero status reads as online.
                        trackInfoShoutcast =
                                getString((track.status != 0)
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline)
                                        + lineSeparator
                                        +
                                        getString(R.string.metadata_current_listeners,
                                                track.currentListeners, track.uniqueListeners)
                                        + lineSeparator
                                        +
                                        getString(R.string.metadata_peak_listeners,
                                                track.peakListeners)
                                        + lineSeparator
                                        +
                                        getString(R.string.metadata_max_listeners,
                                                track.maxListeners)
                                        + lineSeparator
                                        +
                                        getString(R.string.metadata_bitrate,
                                                track.bitrate);
                    }

                    // These fields are not filled from the metadata, so their dialog sections stay
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog so onPrepareDialog fills in the
                    // view.
                    showDialog(TRACK_INFO_DIALOG_ID);
                    if (isNewHtmlUrl(audioItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Returns true if the given URL is not the last known bad track info URL.
     *
     * @param url to check
     * @return true if the given URL is not the last known bad track info URL.
     */
    private boolean isNewHtmlUrl(String url)
    {
        // A null URL counts as known bad, so such a live stream skips the fetch.
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Builds each managed dialog once; onPrepareDialog fills in its contents each time it is
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its text and scroll views.
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // remember that the dialog should no longer be shown
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            // Cancelling the progress dialog cancels the fetch, clears the pending item and
            // removes the dialog; nothing happens when no task is running.
            case GET_TRACK_INFO_DIALOG_ID: // ProgressDialog
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog)
                        .setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // stop looking for track info
                        if (Audio114208.this.trackInfoTask != null) {
                            Audio114208.this.trackInfoTask.cancel(true);
                            Audio114208.this.trackInfoTask = null;
                            Audio114208.this.gettingTrackInfoItem = null;
                            Audio114208.this.removeDialog(GET_TRACK_INFO_DIALOG_ID);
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
     * Fills the track info dialog from the saved fields, or starts the fetch behind the progress
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            // Sections are filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }


                // Each of the artist, album, year, stream and description sections has a heading,
                // a divider and a text view, all shown when its text is non-empty and all hidden
                // otherwise.
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById
                                (R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it applies after the dialog has laid out its
                            // text; the offset comes from trackInfoScrollY, 0 for a new dialog.
                            scrollView.post(new Runnable()
                            {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GET_TRACK_INFO_DIALOG_ID) {
            // Chooses how to read the track info from the item type; each task gets a listener or
            // callback bound to this activity and the item.
            if (gettingTrackInfoItem != null) {
                final AudioItem audioItem = gettingTrackInfoItem;

                // Live streams use MetadataFetchTask, unless their URL is the last one known to be
                // bad; that URL goes straight to an empty result that shows only the title.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtmlUrl(audioItem.uri)) {
                        gettingTrackInfoItem = audioItem;
                        // Live stream metadata is fetched from the stream URL by
                        // MetadataFetchTask.
                        TrackInfoLoader.ResultListener l = new Audio114208TrackDownloadListener(this, audioItem);

                        trackInfoTask = new MetadataFetchTask(l);

                        trackInfoTask.execute(new String[] { audioItem.uri });
                    }
                    else {
                        showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    }
                }
                else {
                    // Asset tracks are read from a file descriptor, other tracks from their URI.
                    gettingTrackInfoItem = audioItem;

                    MetadataCallback l = new Audio114208TrackInfoCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(l);
                        trackInfoTask = task;
                        try {
                            String pathname = audioItem.uri;
                            // The playlist folder prefixes the asset path: folder "audio" and URI
                            // "a.mp3" open "audio/a.mp3", while a null or empty folder leaves the
                            // URI alone.
                            String prefix = playlist != null ? playlist.folder : null;

                            if (prefix != null && !"".equals(prefix)) {
                                pathname = prefix + "/" + pathname;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(pathname);
                            task.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            // When the asset cannot be opened, the fetch state is cleared and the
                            // dialog is replaced by an error toast on the main thread.
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable()
                                {
                                    public final void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                        Toast.makeText(Audio114208.this,
                                            R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Remote tracks are read from their URI by RemoteInfoTask.
                        trackInfoTask = new RemoteInfoTask(l);
                        trackInfoTask.execute(new String[] { audioItem.uri });
                    }

                }
            }
            else {
                // Reached when the dialog is shown with no pending item; a posted task reports the
                // failure.
                if (handler != null) {
                    handler.post(new Audio114208TrackInfoFailedTask(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * After the settings screen, a granted permission moves on to the storage permission step for
     * the recorded sound, and a refusal clears it. Every result is also passed to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case ACTIVITY_REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSystemSettings())
                {
                    if (pendingType != -1 && pendingTrack != -1) {
                        requestMediaPermission(pendingType, pendingTrack);
                    }
                }
                else {
                    // permission was not granted
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    //endregion

    //region Set Ringtone
    /**
     * Returns true unless the device reports that it has no phone radio.
     *
     * @return false if the phone type is PHONE_TYPE_NONE
     */
    private boolean isGsmPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as a phone.
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sets the ringtone to the file content of the AudioItem identified
     * by the {@code trackPosition}
     * parameter and to the specified {@code type}.
     *
     * @param trackPosition the position of the AudioItem in the playlist
     * @param type one of the RINGTONE_TYPE values
     */
    private void setRingtone(int trackPosition, int type)
    {
        // Setting a sound needs mounted external storage; without it a toast names the sound type
        // and nothing else happens.
        boolean mounted =  Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
        if (!mounted) {
            Toast.makeText(this, getString(
                R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            // An invalid position leaves audioItem null and ends in the could-not-get-item toast.
            if (playlist.isValidIndex(trackPosition)) {
                audioItem = playlist.getItem(trackPosition);
            }
            if (audioItem != null) {
                // Live streams cannot become sounds, and a device without a phone radio refuses
                // only the ringtone type.
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                }
                else if (!isGsmPhone() && type == RINGTONE_TYPE_RINGTONE) {
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                }
                else {
                    // SetRingtoneService does the file work with the item, the playlist folder and
                    // the sound type; its result actions are the ones SetRingtoneReceiver is
                    // registered for.
                    Intent intent = new Intent(this,
                        SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);

                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type)
    {
        switch(type) {
            case RINGTONE_TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RINGTONE_TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RINGTONE_TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                // Only 1, 2 and 4 are accepted; any other value, including 3, throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    //endregion

    private String getNowPlayingText(final AudioItem audioItem)
    {
        // Builds the share text for an item. With a title, album, artist and year follow in
        // parentheses in that order, comma separated, for whichever are non-empty: title "T", no
        // album, artist "A", year "Y" gives "T (A, Y)". Remote items add a space and their URI,
        // and without a title only the URI is used. The result is wrapped in the listening_to
        // string on every path.
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title + " (";

                    if (hasAlbum) {
                        nowPlaying += album;

                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        nowPlaying += artist;

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }
                else {
                    nowPlaying = title;
                }

                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            }
            else {
                String uri = audioItem.uri;
                if (uri != null) {
                    if (uri.length() > 0) {
                        nowPlaying = audioItem.uri;
                    }
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Handles the control bar buttons: play, pause, stop, previous, next, shuffle and repeat.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();
            // Play hands the service this playlist and asks for the playlist's current index, or 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);

                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventKey();
                    getString(R.string.Audio114208_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio114208");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the local selection moves and the list repaints, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    android.support.v7.widget.RecyclerView.Adapter
                        adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    android.support.v7.widget.RecyclerView.Adapter
                        adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for
                // the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        // From OFF to ONE_TRACK
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // From ONE_TRACK to ALL_TRACKS
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // From ALL_TRACKS to OFF
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    //region Player Controls
    private void startRefreshAnimation()
    {
        // Expands the refresh item's action view as a progress indicator; while the item does not
        // exist yet, the request is kept in progressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Any remembered request is dropped as well.
        progressWhenReady = false;
    }

    /**
     * Makes the control bar match the service. When the service plays this playlist, the seek bar
     * is enabled with the track's duration as maximum, the time texts and title are set and
     * progress ticks start if playing; otherwise everything resets to the idle state with the
     * no_track title.
     */
    private void updatePlayerControls()
    {
        // Looked up on every call, since onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when no title view is cached yet or the current text
                // is missing or the placeholder, so other text already shown is kept.
                if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                }
                else {
                    setTotalTimeText("0:00");
                }

                // The progress loop is started only while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // A new listener replaces the previous one on each call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser)
                    {
                        // Only drags by the user seek, and only when the service plays this
                        // playlist; the time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

            setPlayPauseVisible(audioService.isPlaying());
        }
        else {
            // Idle state: a disabled seek bar at 0, the play button, zero times, the placeholder
            // title and no blinking; the list repaints as well.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            setPlayPauseVisible(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            android.support.v7.widget.RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts a new PlaylistManager load request
     * @param maxAge the maximum age of a saved playlist in milliseconds
     */
    private void requestPlaylistLoad(long maxAge)
    {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, both handled by
        // PlaylistManagerReceiver.
        Intent intent = new Intent(
            "com.dalvitix.dev3.englishaudiobible.Audio114208.PlaylistManager.action.LOAD", null,
            this, Audio114208_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
            "Audio114208_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void requestPlaylistSave()
    {
        Intent intent = new Intent(
            "com.dalvitix.dev3.englishaudiobible.Audio114208.PlaylistManager.action.SAVE", null,
            this, Audio114208_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
            "Audio114208_playlist.json");
        // The playlist to save travels through the manager's static field, which is set before the
        // service is started.
        Audio114208_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayPauseVisible(boolean visible)
    {
        // The pause button shows only when visibility is requested and the service plays this
        // activity's playlist; in any other case the play button shows.
        visible = visible && isPlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE only tints the button primary; SEQUENTIAL and any other value restore the
            // plain shuffle icon in the secondary tint.
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (mode) {
                case OFF: {
                    img.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS uses the plain icon in the
                // primary tint; OFF and anything else use it in the secondary tint.
                case ONE_TRACK: {
                    img.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    img.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    int accentColor = ThemeUtils
                        .getAttrColor(this, R.attr.colorPrimary);
                    img.setColorFilter(accentColor);
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    img.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Created once with empty text and reused, so rapid messages replace each other.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is recorded even when the view is missing, so the saved state and the
        // placeholder checks still see the latest title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void stopTimeBlink()
    {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // The time is left visible, since the blinker may have stopped during its hidden
            // phase.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * @return true if the given cache file name exists in the AudioCacheService's storage
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        // A null or empty file name gives false without touching the file system.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    //endregion

    //region Playlist Cache Sync
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startPlaylistCacheTask before execute; the task reads the playlist and both
         * services through this field.
         */
        Audio114208 activity;

        /**
         * Runs off the main thread and reconciles each track's cache entry with the files on disk
         * and with what the service is playing; returns whether any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updated = false;

            // Synchronize the playlist items with the AudioCacheService entries
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean preCachingEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    Playlist audioPlaylist = activity.audioService.getPlaylist();
                    boolean isActivePlaylistAudioPlaylist = activity.playlist.isSameAs(audioPlaylist);
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // instead of the service's current item.
                    AudioItem nowPlaying = isActivePlaylistAudioPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop stops early once the task is cancelled.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        boolean playing = audioItem.isSameAs(nowPlaying);

                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem ci = activity.audioCacheService.getItem(uri);
                            // An entry flagged as cached is unflagged when caching is off or its
                            // file no longer exists.
                            if (ci.cached) {
                                boolean push = cachingEnabled && activity.isCachedFileAvailable(ci.fileName);

                                if (!push) {
                                    activity.audioCacheService.setInCache(uri, false);
                                    updated = true;
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download not yet flagged is flagged cached if its
                                // file exists and caching is on, or reset to NONE otherwise;
                                // either way counts as an update.
                                boolean push = cachingEnabled && activity.isCachedFileAvailable(ci.fileName);

                                if (push) {
                                    activity.audioCacheService.setInCache(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            // state comes from the entry read before the updates above, so it
                            // describes the entry as it was found.
                            CacheItem.CacheState state = ci.state;

                            // Remember queued entries
                            if (preCachingEnabled &&
                                state == CacheItem.CacheState.QUEUED)
                            {
                                // With auto-download on, a queued, downloadable, non-live track is
                                // requested again.
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri, false);
                                }
                            }
                            // Stop playing items that aren't now playing
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) &&
                                (!isActivePlaylistAudioPlaylist || !playing))
                            {
                                // A track left in PLAYING or STREAMING that is not the service's
                                // current track of this playlist is set to STOPPED.
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; when stopped it is left alone and does not count as
                        // an update.
                        if (isActivePlaylistAudioPlaylist && playing)
                        {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            }
                            else {
                                continue;
                            }
                            updated = true;
                        }
                    }
                }
                else {
                    // Without the audio service only the cached flags are reconciled and playback
                    // states are left as they are.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;

                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem ci = activity.audioCacheService.getItem(uri);
                            // An entry already cached with its file present, or one neither cached
                            // nor DOWNLOADED, is skipped without counting as an update.
                            if (ci.cached) {
                                boolean push = cachingEnabled && activity.isCachedFileAvailable(ci.fileName);

                                if (push) {
                                    continue;
                                }
                                activity.audioCacheService.setInCache(uri, false);
                            }
                            else {
                                if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                boolean push = cachingEnabled && activity.isCachedFileAvailable(ci.fileName);

                                if (push) {
                                    activity.audioCacheService.setInCache(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService svc = activity.audioCacheService;
            }

            // Boxed so onPostExecute can unbox it.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // Runs on the main thread; the list repaints only when the scan changed something and
            // was not cancelled.
            if (!isCancelled() && updated && activity.recycler != null) {
                android.support.v7.widget.RecyclerView.Adapter
                    adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    //endregion
}
