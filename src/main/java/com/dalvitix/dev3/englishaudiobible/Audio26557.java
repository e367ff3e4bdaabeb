/*
 * Shows one audio playlist, plays it through a bound AudioService, and tracks each song's download
 * cache through a bound AudioCacheService. The playlist is built directly from resource arrays.
 * When it is expandable, it comes from Audio26557_PlaylistManager instead: this class sends the
 * manager LOAD, SAVE and EXPAND intents and reads its answers from local broadcasts. Playback
 * commands go to the service as start intents. State, position and title changes come back as
 * local broadcasts, which AudioServiceReceiver applies to the seek bar, time labels and track
 * list. Services are bound and receivers registered in onStart and released in onStop, so most
 * methods first check the service fields for null. A background CacheSyncTask matches each track's
 * cache state to files on disk and to what the player is doing, and the context menu drives
 * downloads, sound settings behind permission requests, sharing and a track info dialog.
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

public class Audio26557 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {
    private static boolean firstLaunch = true;

    /**
     * Static, so one helper instance serves every instance of this activity, including the new
     * object created when the screen is recreated.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio26557_activity_title);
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
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the audio service's local broadcasts to the controls. Every broadcast is dropped
     * unless the service's playlist is this screen's playlist, so playback started from another
     * screen never moves this seek bar or title. It is registered in onStart and unregistered in
     * onStop, so it only runs while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                // valueOf needs the state extra to hold the exact name of a PlaybackState
                // constant; a missing or unknown value makes it throw instead of falling into the
                // default case.
                switch (AudioService.PlaybackState.valueOf(playerState)) {
                    // Preparing shows the new track's title, switches to the pause button, stops
                    // any blinking and resets the position to zero before the first position
                    // broadcast for the new track arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlayerUi reads the duration and position from the service and,
                        // because the service is playing, starts the one-second progress updater.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;
                    // Paused starts the blink timer so the current time flashes; startTimeBlink,
                    // called for the other states, stops it and leaves the label visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar field is cleared in onStop, so it may need to be looked up
                        // again before it can be reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        // When playback stops, any title other than the no-track text is blanked;
                        // the no-track text itself is left showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                // The whole list is redrawn after every state change so each row reflects the new
                // playback state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing, which moves the bar to
                    // the start and shows 0:00.
                    int nowAt = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(nowAt);
                    setCurrentTimeText(TimeFormatter.format(nowAt));
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no-track string, so the title line is
                // never left holding stale text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // Blank the title while stopped if it shows something other than "no track"
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }

                setTitleText(text);
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                // The error text replaces the title only when present; an error broadcast without
                // a message leaves the title as it is.
                if (text != null) {
                    setTitleText(text);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED both adopt the manager's last
     * playlist and keep the repeat and shuffle modes stored in preferences. NOT_LOADED starts an
     * expansion instead. EXPANDED and an expansion error both stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev3.englishaudiobible.Audio26557.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistChanged = true;
                // playlistChanged stays true when the service exists and either has no playlist or
                // has the same one as this screen. It becomes false when there is no service,
                // which keeps the later audioService call from running on null, or when the
                // service is on a different playlist, which is then left alone.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistChanged = false;
                }
                // The modes are read from preferences before the playlist field is replaced and
                // are copied onto the new playlist, so a reload never resets the user's repeat or
                // shuffle choice.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio26557_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // syncServicePlaylist runs before the adapter refresh, so the new playlist
                    // already carries the service's current index and playback state when the rows
                    // are drawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only this LOADED branch saves again; the EXPAND intent already carries
                    // SAVE_AFTER_EXPANDING set to true.
                    savePlaylist();

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    // If the service is paused on this playlist, the time label goes on blinking
                    // after the reload, matching what onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }

            else if ("com.dalvitix.dev3.englishaudiobible.Audio26557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When loading reports failure, the playlist is rebuilt by expansion;
                // expandPlaylist also starts the refresh animation that the EXPANDED answer later
                // stops.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio26557.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistChanged = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistChanged = false;
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio26557_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stopped even when getLastPlaylist returned null, so the spinner never stays on
                // after an expansion has finished.
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio26557.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio26557.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf needs the extra to be an exact PlaylistStatus name. Only
                    // ERROR_EXPANDING has a visible effect: it ends the refresh animation that
                    // expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Local broadcast manager set in onCreate. All three receivers register through it, so they
     * only get broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Non-null only between onStart and onStop; the null check in onStart stops a second
     * registration, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Follows the same lifecycle as the other receivers; its broadcasts come back from the LOAD,
     * SAVE and EXPAND requests this class sends.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Syncs the cache states of the playlist's tracks with the cached files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startPlaylistCacheTask before execute. doInBackground reads the owner's playlist
         * and service fields from a worker thread, so those fields can change while a scan is
         * running.
         */
        Audio26557 owner;

        // Return true if we've updated a cache status
        // so we should refresh the list
        @Override
        protected final Object doInBackground(Object[] params) {
            AudioItem item;
            CacheItem cacheItem;
            Playlist p;

            // needsRefresh becomes true as soon as any cache entry changes, and onPostExecute then
            // redraws the list once for the whole scan.
            boolean needsRefresh = false;
            p = owner.playlist;
            // Without a playlist or a bound cache service nothing can be checked, so the task ends
            // with false and no redraw.
            if (p == null || owner.cacheService == null) {
                return new Boolean(needsRefresh);
            }

            // cacheOnPlay gates every file check below. When it is false, found stays false, so
            // each cached entry is marked as not cached and each DOWNLOADED entry goes back to
            // NONE. removeCompleted only decides whether QUEUED downloads are started.
            boolean cacheOnPlay = CacheSettings.isCacheEnabled();
            boolean removeCompleted = CacheSettings.isAutoDownloadEnabled();

            if (owner.audioService != null) {
                // When the service is on another playlist, currentItem is the empty item, so no
                // track here counts as playing and any PLAYING or STREAMING mark is turned into
                // STOPPED.
                boolean isThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                AudioItem currentItem = (isThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());
                int trackCount = owner.playlist.size();
                // isCancelled is checked for each track, so cancel(true) from onStop or from a
                // newer scan ends the loop at the next track.
                for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    item = owner.playlist.getItem(i);
                    if (item != null) {
                        String itemUri = item.uri;
                        boolean trackIsPlaying = item.isSameAs(currentItem);
                        if (owner.cacheService.hasEntry(itemUri)) {
                            cacheItem = owner.cacheService.getItem(itemUri);

                            // Two cases lead to a redraw. A cached entry whose file is gone is
                            // uncached. A DOWNLOADED entry becomes cached when its file exists and
                            // goes back to NONE when it does not. Example: a DOWNLOADED entry with
                            // caching enabled and its file on disk becomes cached, and the same
                            // entry with caching disabled becomes NONE.
                            if (cacheItem.cached) {
                                // We think it's a cached item; verify that file is still available locally
                                boolean found = false;
                                if (cacheOnPlay && isCachedFile(owner, cacheItem.fileName)) {
                                    found = true;
                                }
                                if (!found) {
                                    // Needs cleanup
                                    owner.cacheService.setInCache(itemUri, false);
                                    needsRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean found = false;
                                if (cacheOnPlay && isCachedFile(owner, cacheItem.fileName)) {
                                    found = true;
                                }
                                if (found) {
                                    // Set it to cached
                                    owner.cacheService.setInCache(itemUri, true);
                                } else {
                                    owner.cacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                }
                                needsRefresh = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // A queued download starts only when the auto download setting is on,
                            // the item can be downloaded and the item is not a live stream.
                            if (removeCompleted && state == CacheItem.CacheState.QUEUED) {
                                // Start the queued download
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.cacheService.download(item.uri, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isThisPlaylist || item.isSameAs(currentItem) == false) {
                                    owner.cacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                        }
                        // The track the service is on gets STREAMING or PLAYING while it plays and
                        // PAUSED while it is paused; a stopped service changes nothing here. This
                        // step also runs for tracks that have no cache entry.
                        if (isThisPlaylist && trackIsPlaying) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
                                }
                                needsRefresh = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
                                needsRefresh = true;
                            }
                        }
                    }
                }
            } else {
                // Without a bound audio service only the file checks run, and play marks are left
                // as they are.
                int trackCount = owner.playlist.size();
                for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    item = owner.playlist.getItem(i);
                    if (item != null) {
                        String itemUri = item.uri;
                        if (owner.cacheService.hasEntry(itemUri)) {
                            cacheItem = owner.cacheService.getItem(itemUri);

                            if (cacheItem.cached) {
                                // We think it's a cached item; verify that file is still available locally
                                boolean found = false;
                                if (cacheOnPlay && isCachedFile(owner, cacheItem.fileName)) {
                                    found = true;
                                }
                                if (!found) {
                                    // Needs cleanup
                                    owner.cacheService.setInCache(itemUri, false);
                                    needsRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean found = false;
                                if (cacheOnPlay && isCachedFile(owner, cacheItem.fileName)) {
                                    found = true;
                                }
                                if (found) {
                                    // Set it to cached
                                    owner.cacheService.setInCache(itemUri, true);
                                } else {
                                    owner.cacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                }
                                needsRefresh = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the task is a raw AsyncTask whose result type is Object; every return
            // path gives a Boolean.
            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast matches the Boolean that each return in doInBackground produces.
            Boolean needsRefresh = (Boolean) result;
            // isCancelled is checked again, and trackList and its adapter are checked for null,
            // before the list is redrawn.
            if (!isCancelled() && needsRefresh) {
                if (owner.trackList != null) {
                    RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // Do nothing
        }
    }

    // UI data
    int currentTrackIndex = -1;

    /**
     * Background colour last applied to the controls panel. It is set only when applyColors
     * receives a colour other than 0xFFFFFFFF.
     */
    private int toolbarTint;

    /**
     * Last text passed to setTitleText, and saved across recreation. The receivers and
     * updatePlayerUi compare it with the no-track string to decide whether the title may be
     * replaced or blanked.
     */
    private String statusText;

    /**
     * Set when the service connects and cleared only in onDestroy. onStop unbinds without clearing
     * it, so this field and serviceBound can disagree.
     */
    private AudioService audioService;

    /**
     * Set when the cache service connects. onStop unbinds it without clearing this field, so the
     * context menu can still call it directly afterwards.
     */
    private AudioCacheService cacheService;

    // References to widgets (if any)
    private TextView totalTimeView;

    /**
     * Looked up lazily by setCurrentTimeText. Until then, the blink runnable and startTimeBlink do
     * nothing, because both check it for null.
     */
    private TextView currentTimeView;

    /**
     * Cached by setTitleText. It is set to null in onStop and playTrack so the next update finds
     * the view again, and updatePlayerUi treats null as meaning no title has been shown yet.
     */
    private TextView titleView;

    /**
     * Looked up again on every updatePlayerUi call and cleared in onStop. Handlers check it for
     * null because broadcasts can arrive before it is found.
     */
    private SeekBar seekBar;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Tracks this screen shows. The object can be replaced by the service's own playlist on
     * connection or by the manager's result, so methods read the field each time instead of
     * keeping their own reference.
     */
    private Playlist playlist;

    /**
     * Set in onCreate and used without null checks in playTrack, the receivers and updatePlayerUi,
     * so it must be assigned before any service or playlist callback runs.
     */
    protected RecyclerView trackList;

    protected LinearLayoutManager listLayoutManager;

    // Data for Track Info
    boolean showingTrackInfo;

    /**
     * Scroll offset of the track info dialog. It is saved on recreation and applied again after
     * the dialog's description text is set.
     */
    int trackInfoScrollY;

    /**
     * The track info strings feed dialog 2. showTrackInfo fills them, onSaveInstanceState keeps
     * them, and onPrepareDialog hides each section whose string is null or empty.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is non-null from the context menu request until the
     * result or failure is handled, and when restored from the bundle onCreate treats the screen
     * as being in the middle of a request.
     */
    AudioItem pendingItem;

    /**
     * The running info fetch, kept so that cancelling the progress dialog and onDestroy can stop
     * it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URI of the last stream that returned no track data. hasNewTrackInfo compares with it, so
     * that stream is shown straight away without fetching again.
     */
    volatile String lastBadHtml;

    private TrackInfoLoader dialogTask;

    /**
     * When true, the first track is played once both the service and the playlist are ready.
     * onCreate sets it to false, and both auto-play paths clear it after use.
     */
    private boolean playFirstOnLoad;

    /**
     * True when the track resources must be expanded by the playlist manager. It decides whether
     * the playlist is loaded, saved and refreshed through the manager or built straight from
     * resources.
     */
    private boolean playlistExpandable;

    // Configuration retained data
    private boolean configRetained;

    // App data
    private int pendingPermissionType = -1;

    /**
     * Together with pendingPermissionType, remembers which track and sound type to set while a
     * permission dialog or the settings screen is open; -1 in both means nothing is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refresh menu item. It is present only if needRefreshAction was true when the menu was built,
     * and stays null otherwise.
     */
    private MenuItem refreshItem;

    /**
     * Set when the refresh animation was requested before the menu existed. onCreateOptionsMenu
     * starts the animation once the item is there.
     */
    private boolean progressPending;

    /**
     * Whether the menu keeps the refresh item. It is true only for expandable playlists and is
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Default colour until applyColors runs from onCreate and replaces both playingColor and
     * idleColor.
     */
    private int playingColor = 0xDFFFFFFF;

    private int idleColor = 0xDFFFFFFF;

    /**
     * Read again from podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    // Service binding
    private boolean cacheServiceBound;

    /**
     * bindingStarted is set as soon as bindService is called, and serviceBound once the service
     * connects. onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;

    private boolean bindingStarted = false;

    /**
     * These flags decide which context menu entries exist. As initialised, the ringtone,
     * notification and alarm entries are off and sharing is on.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationSoundEnabled = false;

    private boolean alarmSoundEnabled = false;

    private boolean shareEnabled = true;

    private boolean shareActionEnabled = true;

    /**
     * At most one scan runs at a time: starting a new one cancels the previous scan, and onStop
     * cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service object comes from the binder's serviceRef, so later queries such as
            // getState and getPlaylist are direct calls rather than intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // updatePlayerUi runs before the playlist is reconciled, so it compares against
            // whichever playlist the service already holds.
            updatePlayerUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases. If the service has no playlist or an empty one, it gets ours. If it
                // has the same playlist, ours is replaced by its object so both share the index
                // and modes. If it is on a different playlist, that playlist is left untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service does not have the playlist; give it ours and reset all values
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Update with the values the service has been maintaining
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play from the launching intent only interrupts a stopped service or one
                // paused on another playlist. Example: index 2 while the service is paused on this
                // same playlist plays nothing, and the index is cleared either way so it is used
                // only once.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag records the loss; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // Runs only when the cache service is bound; the cache connection calls this again once
        // binding completes, so an early call is not lost.
        if (cacheService != null) {
            if (cacheSyncTask != null) {
                // An AsyncTask can execute only once, so each scan needs a new task. cancel(true)
                // lets the old loop stop at its next isCancelled check.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // The cache file is selected before entries are merged into it, and the scan starts
            // only after both steps, so it checks the merged entries.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadForMerge("Audio26557_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            dialogTask = null;
        }
    };

    /**
     * Each tick switches the current time label between visible and invisible. start is called
     * while paused, and stop is called through startTimeBlink, which also leaves the label
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    private boolean timeBlinkOn = false;

    /**
     * Created while the activity is constructed on the main thread, so its runnables run on the
     * main thread; fetch results are posted through it before they touch views.
     */
    private final Handler handler = new Handler();

    // Display rotation when the activity was created
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used once
     * by whichever of onServiceConnected and refreshPlaylistView first has both a service and a
     * playlist.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Content view of the track info dialog. It is inflated in onCreateDialog and read in
     * onPrepareDialog and when the scroll position is saved.
     */
    private View trackInfoView;

    // Updates the seek bar and the current time every second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // With no service there is nothing to read, and the update chain ends here.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                // -1 means the service has no position yet, so the label shows 0:00 instead of a
                // formatted time.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                // It reschedules itself every 1000 ms only while playing, so pausing or stopping
                // ends the chain after one more tick.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio26557_activity_title);

        // Initialise media controls
        ViewStub controlHandle = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub before the buttons are looked up below; if
        // inflation returns nothing, the stub is hidden.
        if (controlHandle != null) {
            controlHandle.setLayoutResource(R.layout.music_controls);
            controlHandle.setInflatedId(View.NO_ID);
            if (controlHandle.inflate() == null) {
                controlHandle.setVisibility(View.GONE);
            }
        }

        // Player control buttons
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

        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }

        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        // UI
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        // needReplay records that a track info request was in progress when the state was saved;
        // it shortens the playlist age limit below.
        boolean needReplay = false;

        // Retrieve saved state, if any
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys match those written in onSaveInstanceState. getParcelable returns null when
            // no request was pending, and then needReplay stays false.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needReplay = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTitleText stores statusText again and shows it at once, before any service
            // broadcast arrives.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Are we being passed an Intent?
        if (intent != null) {
            // -1 when the intent has no AutoPlayTrack extra, which turns auto-play off.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;
        // See if we need to reload
        if (!Audio26557_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio26557_track_types, R.array.Audio26557_track_files);
            if (playlistExpandable) {
                // Expand playlist
                needRefreshAction = true;
                // The one-day limit applies only when no track info dialog is open or pending;
                // otherwise 0 is passed as the age limit.
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !needReplay) {
                    // Only reload if we are older than 1 day
                    maxAgeMillis = 86400000L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Build the playlist from the resources and display it
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio26557/playlist_254216_214224_26557";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio26557_track_files, R.array.Audio26557_track_titles, R.array.Audio26557_track_descriptions, R.array.Audio26557_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // A recreated activity has already restored playlistExpandable and needRefreshAction
            // from the bundle, so they are worked out here only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio26557_track_types, R.array.Audio26557_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Turns the spinner back on for an expansion that began before the activity was
            // recreated.
            if (Audio26557_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded once, when the activity is created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // 0xFFFFFFFF tells applyColors to take the colour from the toolbar theme instead of using
        // it as a tint.
        applyColors(0xFFFFFFFF);
    }

    /**
     * Colours every control. A tint of exactly 0xFFFFFFFF means use the theme: playingColor
     * becomes the toolbar theme's text colour if that theme attribute resolves. idleColor is
     * derived from playingColor for the shuffle and repeat icons, or equals it when the theme
     * attribute is missing. Example: tint 0xFF2196F3 gives a blue play, pause, previous, next and
     * texts, and a theme-derived inactive shade for the two mode icons.
     */
    private void applyColors(int tint) {
        if (tint == 0xFFFFFFFF) {
            // Take the color from the toolbar theme
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                playingColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            playingColor = tint;
        }

        idleColor = playingColor;
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            idleColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attr), playingColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(playingColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(playingColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(playingColor);
        }
    }

    @Override
    protected final void applyColors(int color, int contentColor) {
        // Opaque white means no toolbar colour. The panel background then stays as it is, while
        // the content colours are still applied.
        if (color != 0xFFFFFFFF) {
            toolbarTint = color;
            LinearLayout background = (LinearLayout) findViewById(R.id.music_controls);
            if (background != null) {
                background.setBackgroundColor(toolbarTint);
            }
        }
        applyColors(contentColor);
    }

    private static String getEventName() {
        // Lowercases the fixed type name and adds a suffix, which gives audio_event.
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        Intent serviceIntent;
        // Stops a second bind when onStart runs again while an earlier bind is still connecting or
        // already connected.
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;

            // Bind to the service so we can relay commands
            serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the connection callback then fills
            // audioService and syncs the playlist.
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // them and sets the fields back to null, so each onStart registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create a new Receiver
            audioServiceReceiver = new AudioServiceReceiver();
            // Attach the broadcast listener
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create a new Receiver
            setRingtoneReceiver = new SetRingtoneReceiver();
            // Attach the broadcast listener
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio26557.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26557.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26557.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create a new Receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();
            // Attach the broadcast listener
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Refreshes the controls with whatever service state is known. Until the connection
        // arrives, this shows the idle layout with the no-track title.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to an expandable playlist syncs it again. After an EXPANDED status the
        // expansion runs again; after SAVED the saved file is loaded with the one-day limit; any
        // other status does nothing here.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio26557_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and play state are written on every pause, so refreshPlaylistView
        // can later put the list back at the same row.
        savePlaybackState();

        // Reset to false here; only onRetainCustomNonConfigurationInstance sets it to true.
        configRetained = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager reports that it is already
        // saving or expanding.
        if (playlistExpandable && !Audio26557_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbound when either flag is set, which also covers a bind that has started but not yet
        // connected.
        if (serviceBound || bindingStarted) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        // Unbound on every stop because onStart binds the cache service on every start.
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

        // The cached views are dropped so the next lookups find the views that are current then.
        titleView = null;
        seekBar = null;

        // Collapses a running spinner and clears any deferred request for one.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The pending track info fetch is cancelled and forgotten along with its item.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        // Stops the blink timer so its runnable no longer switches the time label.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            // We were getting the track info; save the item
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Save the last stream that had no usable track info
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Every value that onCreate restores is written here under the same key.
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // it is not saved and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollContainer = trackInfoView.findViewById(R.id.scrollview);
                if (scrollContainer != null) {
                    trackInfoScrollY = scrollContainer.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Seeds the manager with a playlist built without tracks that carries the path, modes and id.
     * It then asks the manager to fill it from the four resource arrays and save it as JSON. The
     * answer arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and both stop the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26557.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio26557_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio26557/playlist_254216_214224_26557";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio26557_PlaylistManager.setLastPlaylist(expander.build());
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio26557_track_files);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio26557_track_titles);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio26557_track_descriptions);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio26557_track_types);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26557_playlist.json");
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list, starts a cache scan, restores the saved scroll position and,
     * once the service is connected, handles any pending auto-play.
     */
    private void refreshPlaylistView() {
        // UI
        if (trackList == null) {
            return;
        }

        PlaylistAdapter adapter;
        // The first call creates the adapter; later calls only give the existing adapter the
        // current playlist.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio26557));
        } else {
            adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startPlaylistCacheTask();

        // Try to restore scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row saved by savePlaybackState, or 0 when it
            // was never saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean playNow = false;
            // Same rule as on connection: play only if the service is stopped, or paused on a
            // different playlist. Example: autoPlayTrackIndex 4 with a stopped service plays track
            // 4, and the index is then cleared so it runs only once.
            if (autoPlayTrackIndex >= 0) {
                // Do we want to start playing the new track?
                boolean playlistChanged = true;
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    playlistChanged = false;
                }
                if (audioService.isStopped()) {
                    playNow = true;
                } else {
                    if (audioService.isPaused() && playlistChanged) {
                        playNow = true;
                    }
                }
                if (playNow) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                playFirstOnLoad = false;
            } else if (playFirstOnLoad) {
                // Do we want to start playing the new track?
                boolean playlistChanged = true;
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    playlistChanged = false;
                }
                if (audioService.isStopped()) {
                    playNow = true;
                } else {
                    if (audioService.isPaused() && playlistChanged) {
                        playNow = true;
                    }
                }
                if (playNow) {
                    playTrack(0);
                }
                playFirstOnLoad = false;
            }
        }
    }

    @Override
    public final void onTrackClicked(int index) {
        // A negative index is ignored, and nothing is played or tracked.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getString(R.string.Audio26557_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio26557");
    }

    /**
     * Makes the index current, gives the whole playlist to the service and sends the play action
     * with that index. Nothing is sent when the adapter has no item at the index or no service is
     * connected, but the playlist's current index has already changed.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
            startService(playIntent);

            // The title view is looked up again so the next title update uses the view that is
            // current then.
            titleView = null;
            // If the service is not bound, binding again reconnects it and onServiceConnected
            // refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                bindingStarted = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A fixed preferences file name, so the repeat and shuffle modes stored here are not tied
        // to this activity, unlike getPreferences in savePlaybackState.
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the playlist and the icon, stores it under REPEAT_MODE with
     * a synchronous commit, and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode newTrackRepeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newTrackRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newTrackRepeatMode;
        }

        updateRepeatIcon(newTrackRepeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", newTrackRepeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffling reorders this playlist at once. The service's playlist is shuffled only when its
     * order differs from ours, so when it is the same object just shuffled above it is not
     * shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode newTrackShuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newTrackShuffleMode;
            if (newTrackShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = newTrackShuffleMode;
                if (newTrackShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIcon(newTrackShuffleMode);

        // Save it
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", newTrackShuffleMode.name());
                prefsEditor.commit();
            }
        }

        // Notify the user of the new mode
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Preferences come first. valueOf either returns a constant or throws on an unknown name, so
     * the fallbacks to the playlist, the service and OFF apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Uses the same order of sources as getRepeatMode, with the mode stored under PLAYLIST_MODE
     * and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Writes to this activity's own preferences: the first fully visible row (0 when none is fully
     * visible) and, when there is a playlist, its playback state name and current index.
     */
    private void savePlaybackState() {
        if (listLayoutManager != null) {
            int firstVisibleItem;
            firstVisibleItem = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs;
            prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor;
            if (prefs != null) {
                prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();

        // Inflate the menu; this adds items to the action bar if it is present
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing as an action is enabled, the share item is pinned to the action bar with
        // its icon; otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu was built starts now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's createOptionsMenu finishes the menu with the same inflater.
        return super.createOptionsMenu(mi, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current shuffle mode; any mode other than
        // SEQUENTIAL checks the on entry.
        MenuItem sortMenuItem = menu.findItem(R.id.shuffle_mode);

        if (sortMenuItem != null) {
            SubMenu sortMenu = sortMenuItem.getSubMenu();

            if (sortMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int selectedModeMenuItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedModeMenuItemId = R.id.shuffle_mode_off;
                } else {
                    selectedModeMenuItemId = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = sortMenu.findItem(selectedModeMenuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatOptionMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatOptionMenuItem != null) {
            SubMenu sortMenu = repeatOptionMenuItem.getSubMenu();

            if (sortMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedModeMenuItemId;
                // An unexpected repeat mode falls back to checking the off entry.
                switch (repeatMode) {
                    case OFF:
                        selectedModeMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedModeMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedModeMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = sortMenu.findItem(selectedModeMenuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String message;
        boolean handled = false;
        switch (item.getItemId()) {
            // The repeat entries need a playlist and count as handled only when there is one. The
            // shuffle entries apply even without a playlist but leave handled false, so the base
            // class also gets the item.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position before expanding, so refreshPlaylistView returns the list
            // to the same row when the new playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                // Update the list
                expandPlaylist();
                getEventName();
                getString(R.string.Audio26557_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio26557");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            // The share text uses the service's now-playing title and, for a remote track, its
            // URI. Without a service track it uses the playlist's current item, and when both give
            // nothing, a label for currentTrackIndex. Example: title Track A on a remote URI gives
            // the listening_to text holding the title, a space, then the URI.
            case R.id.share:
                message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0) {
                        if (!currentTitle.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, currentTitle);
                        }
                    }
                    AudioItem browserItem = audioService.getCurrentItem();
                    if (browserItem != null) {
                        if (browserItem.isRemote()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += browserItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    message = buildListeningText(item2);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            // Stop is sent as a service intent, and the item counts as handled even without a
            // service.
            case  R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist is the
     * same as this one. The receivers, previous, next, seeking and the play and pause buttons all
     * depend on this check.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                isPlaying = true;
            }
        }

        return isPlaying;
    }

    /**
     * Each entry's item id is the track index, and its group id picks the action in
     * onContextItemSelected. The index must be valid, or no entry is added.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int contextItem) {
        AudioItem item = null;

        if (playlist != null) {
            if (playlist.isValidIndex(contextItem)) {
                item = playlist.getItem(contextItem);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    // Group 6 opens track info and is added only when the item exists.
                    menu.add(6, contextItem, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs telephony; the notification and alarm entries
                // depend only on their flags.
                if (ringtoneEnabled && isPhone()) {
                    menu.add(1, contextItem, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    menu.add(2, contextItem, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(3, contextItem, 0, R.string.audio_context_menu_alarm_sound);
                }
                // The last argument tells the adapter whether this row is the service's current
                // track in this playlist.
                PlaylistAdapter.addCacheMenuItems(menu, contextItem, item, cacheService, audioService, isPlayingThisPlaylist() && playlist.isCurrentIndex(contextItem));
                if (shareEnabled) {
                    menu.add(4, contextItem, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem contextItem) {
        AudioItem item = null;
        int contextItemIndex = contextItem.getItemId();
        // An id of -1 carries no track index, so the item goes to the base class.
        if (contextItemIndex == -1) {
            return super.onContextItemSelected(contextItem);
        }

        switch (contextItem.getGroupId()) {
            // Group 6 stores the item and shows dialog 3; onPrepareDialog then starts the right
            // kind of fetch for it.
            case 6:
                if (playlist != null) {
                    item = playlist.getItem(contextItemIndex);
                    if (item != null) {
                        boolean needsToDownload = item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Groups 1 to 3 pass the group number on as the permission type. Without permission to
            // write settings, the user is first sent to the system screen, and onActivityResult
            // then continues with the storage check.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, contextItemIndex);
                    } else {
                        requestWriteSettingsPermission(1, contextItemIndex);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, contextItemIndex);
                    } else {
                        requestWriteSettingsPermission(2, contextItemIndex);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, contextItemIndex);
                    } else {
                        requestWriteSettingsPermission(3, contextItemIndex);
                    }
                }
                break;
            // Sharing one row uses buildListeningText, with toasts when the playlist or item is
            // missing.
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        item = playlist.getItem(contextItemIndex);
                        if (item != null) {
                            String message = buildListeningText(item);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Groups 14 and 15 both play the track the same way a row click does.
            case 14:
                playTrack(contextItemIndex);
                getEventName();
                getString(R.string.Audio26557_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio26557");
                break;
            case 15:
                playTrack(contextItemIndex);
                getEventName();
                getString(R.string.Audio26557_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio26557");
                break;
            // Group 11 downloads and then plays. The play intent carries the index, playlist id,
            // manager prefix, title and a pending intent that reloads the saved playlist. It is
            // wrapped in an immutable pending intent and handed to the cache service with the
            // download request, directly when bound or through a DOWNLOAD intent otherwise. Each
            // pending intent gets its own request code from RequestCodes.next.
            case 11:
                if (playlist != null) {
                    item = playlist.getItem(contextItemIndex);
                    if (item != null) {
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist sourcePlaylist = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", contextItemIndex);
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                            if (sourcePlaylist != null) {
                                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", sourcePlaylist.id);
                            }
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio26557_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio26557_PlaylistManager.createLoadIntent(this, "Audio26557_playlist.json");
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(item.uri, false, true, pendingIntent);
                                } else {
                                    Intent queueIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    queueIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                                    queueIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                    queueIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(queueIntent);
                                }

                                getEventName();
                                getString(R.string.Audio26557_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio26557");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Group 12 only downloads; without a bound cache service the request is sent by intent
            // with AUTOPLAY set to false.
            case 12:
                if (playlist != null) {
                    item = playlist.getItem(contextItemIndex);
                    if (item != null) {
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false);
                            } else {
                                Intent queueIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                                queueIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                                startService(queueIntent);
                            }
                        }
                    }
                }
                break;
            // Group 13 cancels a download. It needs the bound cache service, since there is no
            // intent fallback.
            case 13:
                if (playlist != null && cacheService != null) {
                    item = playlist.getItem(contextItemIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Groups 16 and 17 pause or stop, but only when the row is the service's current track
            // in this playlist.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Group 18 starts a track over: the playing track is sought to 0, and the stored
            // progress of any track is set to 0. handledInService is false only when there was
            // nothing to reset, and then the list is not redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean handledInService = true;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(contextItemIndex), 0);
                        }
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(contextItemIndex), 0);
                            handledInService = true;
                        } else {
                            handledInService = false;
                        }
                    }
                    if (handledInService) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, directly or through a DELETE intent.
            case 19:
                if (playlist != null) {
                    item = playlist.getItem(contextItemIndex);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class; every handled group returns true.
                return super.onContextItemSelected(contextItem);
        }

        return true;
    }

    private void requestStoragePermission(int ringtoneType, int menuIndex) {
        // PERMISSION CODE "1" = SET_RINGTONE
        // PERMISSION CODE "2" = SET_NOTIFICATION_SOUND
        // PERMISSION CODE "3" = SET_ALARM_SOUND
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = menuIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted and must be requested.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide an additional rationale to the user if the permission was not granted
                // and the user would benefit from additional context for the use of the permission.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request for Write Storage permission.
                                ActivityCompat.requestPermissions(Audio26557.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

            } else {
                // Request for Write Storage permission. Result to be handled in the
                // callback method onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(menuIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(menuIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(menuIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder;
        builder = new android.support.v7.app.AlertDialog.Builder(this);

        // Both buttons share one listener, which tells them apart by its which argument.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denied or cancelled request sets nothing. The pending values are cleared afterwards in
        // every case, including codes passed to the base class.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int ringtoneType, int menuIndex) {
        // PERMISSION CODE "1" = WRITE_SETTINGS / SET_RINGTONE
        // PERMISSION CODE "2" = WRITE_SETTINGS / SET_NOTIFICATION
        // PERMISSION CODE "3" = WRITE_SETTINGS / SET_ALARM
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = menuIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request for Write Settings permission.
                        intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        // Settings.System.canWrite is only checked from API 23; earlier versions are treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Clears the fetch state, then on the main thread closes progress dialog 3, fills the track
     * info strings and shows dialog 2. With stream data, the title gets the song title after two
     * line breaks, and the stream section lists status, listeners, peak, maximum and bitrate.
     * Example: item Morning with song Hymn gives Morning, a blank line, then Hymn.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata data) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // ShoutcastMetadata.empty() is compared by reference. Only that shared instance,
                    // or null, means no stream data.
                    if (data != null && data != ShoutcastMetadata.empty()) {
                        String lineEnding = System.getProperty("line.separator");
                        if (data.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineEnding + lineEnding + data.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder formattedTitle = new StringBuilder();
                        // A non-zero status reads as online, and zero as offline.
                        formattedTitle.append(getString(data.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineEnding);
                        formattedTitle.append(getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners)).append(lineEnding);
                        formattedTitle.append(getString(R.string.metadata_peak_listeners, data.peakListeners)).append(lineEnding);
                        formattedTitle.append(getString(R.string.metadata_max_listeners, data.maxListeners)).append(lineEnding);

                        formattedTitle.append(getString(R.string.metadata_bitrate, data.bitrate));
                        trackInfoShoutcast = formattedTitle.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are set to empty here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether this URI is the one last found
                    // without data.
                    if (hasNewTrackInfo(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True for any non-null URL other than lastBadHtml; null gives false.
     */
    private boolean hasNewTrackInfo(String trackUrl) {
        if (trackUrl != null) {
            if (!trackUrl.equals(lastBadHtml)) {
                // Not the stream last known to have no track info
                return true;
            }
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 shows the track info and dialog 3 the spinner while it is fetched.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Closing with OK or cancel clears showingTrackInfo, so the info is not
                        // shown again after recreation.
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }

                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and removes the dialog, so it is
                // created and prepared afresh the next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the task so we don't get called again
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // The fields are filled only while showingTrackInfo is set. Each section is shown
                // when its string is non-empty, and hidden along with its heading and line views
                // otherwise.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleField = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleField != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleField.setText(trackInfoTitle);
                            } else {
                                titleField.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistField = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistField != null) {
                                artistField.setText(trackInfoArtist);
                                artistField.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistField != null) {
                                artistField.setVisibility(View.GONE);
                            }
                        }

                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumField = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumField != null) {
                                albumField.setText(trackInfoAlbum);
                                albumField.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (albumField != null) {
                                albumField.setVisibility(View.GONE);
                            }
                        }

                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearField = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (yearField != null) {
                                yearField.setText(trackInfoYear);
                                yearField.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (yearField != null) {
                                yearField.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastField = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastField != null) {
                                shoutcastField.setText(trackInfoShoutcast);
                                shoutcastField.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastField != null) {
                                shoutcastField.setVisibility(View.GONE);
                            }
                        }


                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionField = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionField != null) {
                                descriptionField.setText(trackInfoDescription);
                                descriptionField.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the new text is laid
                                    // out, and it restores the offset saved in the bundle.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionField != null) {
                                descriptionField.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3: {
                // Preparing dialog 3 is what starts the fetch, so each showDialog(3) begins a new
                // request for pendingItem.
                final AudioItem pendingObject = pendingItem;
                if (pendingObject != null) {
                    if (pendingObject.type.isLiveStream()) {
                        // It's a streaming item
                        String baseUrl = pendingObject.uri;

                        // A stream already known to have no data skips the network and shows the
                        // dialog with the empty stream data at once.
                        if (hasNewTrackInfo(baseUrl)) {
                            pendingItem = pendingObject;
                            TrackInfoLoader.ResultListener listener = new ShoutCastMetadataListener(pendingObject);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{baseUrl});
                        } else {
                            showTrackInfo(pendingObject, ShoutcastMetadata.empty());
                        }
                    } else {
                        // Not a streaming item
                        pendingItem = pendingObject;
                        // Items that are not streams read their info either from the app's assets
                        // or from the remote URI, and both report to the same callback.
                        MetadataCallback listener = new Audio26557TrackInfoCallback(this, pendingObject);
                        boolean isLocal = pendingObject.isAsset();

                        if (isLocal) {
                            // It's a local resource
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String fullPath = pendingObject.uri;
                                // The asset path is prefixed with the playlist folder when one is
                                // set. Example: folder Audio26557 and uri a.mp3 give
                                // Audio26557/a.mp3.
                                String objectLocation = playlist != null ? playlist.folder : null;
                                if (objectLocation != null && !"".equals(objectLocation)) {
                                    fullPath = objectLocation + "/" + fullPath;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showToast(pendingObject.uri + ".");
                                        }
                                    });
                                }
                            }
                        } else {
                            // It's a remote resource
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{pendingObject.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed and the failure shown on the next main-thread turn.
                    if (handler != null) {
                        handler.post(new Audio26557TrackInfoFailedTask(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Receives the result of a stream's metadata fetch and moves all handling onto the main thread
     * through the handler.
     */
    private class ShoutCastMetadataListener implements TrackInfoLoader.ResultListener {
        private AudioItem item;

        public ShoutCastMetadataListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onResult(final ShoutcastMetadata value) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        trackInfoTask = null;
                        pendingItem = null;
                        // Three outcomes. Real data is shown. The shared empty instance marks the
                        // stream as having no data and shows the dialog with only the item's own
                        // fields. Null closes the spinner and shows the URI in a toast.
                        if (value != null && value != ShoutcastMetadata.empty()) {
                            // Show it
                            showTrackInfo(item, value);
                        } else if (value == ShoutcastMetadata.empty()) {
                            // Remember the stream without track info so it isn't requested again
                            lastBadHtml = item.uri;

                            showTrackInfo(item, ShoutcastMetadata.empty());
                        } else {
                            removeDialog(3);
                            showToast(item.uri + ".");
                        }
                    }
                });
            }
        }

        @Override
        public final void onError(final String message, int errorCode) {
            // Errors close the spinner and show the message, clearing the fetch state first.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        showToast(message);
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used for the write-settings screen. Once writing is allowed, the
        // same type and track go on to the storage check; if not, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhone() {
        boolean isPhone = false;

        // PHONE_TYPE_NONE means no telephony; if the manager cannot be obtained, the device counts
        // as a phone.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                isPhone = false;
            }
            else {
                isPhone = true;
            }
        } else {
            // Default to true in case we cannot determine
            isPhone = true;
        }

        return isPhone;
    }

    /**
     * Hands the track to SetRingtoneService with its playlist folder and the RingtoneManager type.
     * It refuses with a toast when external storage is not mounted, when there is no playlist or
     * valid item, when the item is a live stream, or when a ringtone is asked for on a device
     * without telephony.
     */
    private void setAsRingtone(final int menuIndex, final int type) {
        //  Verify if externalStorage is available
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(menuIndex)) {
                    item = playlist.getItem(menuIndex);
                }
                if (item != null) {
                    boolean needsToDownload = item.type.isLiveStream();
                    if (needsToDownload) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (isPhone() == false && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String typeName = "";

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Builds the share line: the title, then album, artist and year in parentheses separated by
     * commas, then the URI for remote items. Example: title Track 5, album Set A and artist Reader
     * give Track 5 (Set A, Reader). Without a title the URI alone is used, and the result is
     * always wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String message = "";
        if (item != null) {
            String currentTitle = item.title;
            if (currentTitle != null && currentTitle.length() > 0) {
                String currentAlbum = item.album;
                String currentArtist = item.artist;
                String currentYear = item.year;

                boolean hasAlbum = false;
                if (currentAlbum != null && currentAlbum.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasArtist = false;
                if (currentArtist != null && currentArtist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasYear = false;
                if (currentYear != null && currentYear.length() > 0) {
                    hasYear = true;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    currentTitle += " (";
                    if (hasAlbum) {
                        currentTitle += currentAlbum;
                        if (hasArtist) {
                            currentTitle += ", " + currentArtist;
                        }
                        if (hasYear) {
                            currentTitle += ", " + currentYear;
                        }
                    } else {
                        if (hasArtist) {
                            currentTitle += currentArtist;
                            if (hasYear) {
                                currentTitle += ", " + currentYear;
                            }
                        } else {
                            if (hasYear) {
                                currentTitle += currentYear;
                            }
                        }
                    }
                    currentTitle += ")";
                }
                message = currentTitle;
                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                String fileUrl = item.uri;
                if (fileUrl != null && fileUrl.length() > 0) {
                    message = item.uri;
                }
            }
        }

        message = getString(R.string.listening_to, message);
        return message;
    }

    @Override
    public void onClick(View v) {
        String message;
        if (v == null) {
            return;
        }

        int id = v.getId();

        Intent intent;
        // Play always gives the service the current playlist first, then plays its current index,
        // or index 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                // Update the playlist
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                if (playlist != null) {
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlist.getCurrentIndex());
                } else {
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", 0);
                }
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getString(R.string.Audio26557_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio26557");
            }
            return;
        }

        if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        // Previous and next go to the service when it is on this playlist. Otherwise they only
        // move this playlist's current index and redraw the list, without starting playback.
        if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }

            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows which mode is now on.
            Playlist.ShuffleMode trackShuffleMode = getShuffleMode();
            if (trackShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                message = getString(R.string.audio_shuffle_is_on);
                trackShuffleMode = Playlist.ShuffleMode.SHUFFLE;
            } else {
                message = getString(R.string.audio_shuffle_is_off);
                trackShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            setShuffleMode(trackShuffleMode, message);
            return;
        }

        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode trackRepeatMode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a message for each step.
            switch (trackRepeatMode) {
                case OFF:
                    message = getString(R.string.repeating_current_song);
                    trackRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    break;
                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    trackRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    break;
                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    trackRepeatMode = Playlist.RepeatMode.OFF;
                    break;
                default:
                    return;
            }
            setRepeatMode(trackRepeatMode, message);
        }
    }

    /**
     * With the menu item present, the action view is expanded at once; otherwise progressPending
     * defers it to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Also clears any deferred request, so a menu built later does not start the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Works out every control from the service. For this playlist with a track, the seek bar max
     * is the duration, the position and both time labels are set, and progress updates begin while
     * playing. Otherwise the bar is disabled, both times read 0:00, the title shows the no-track
     * text and the list is redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing has been shown yet or the no-track
                    // text is showing, so a title set by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only the user's touches seek, and only while this playlist is playing; the time
                // label follows the thumb on any touch.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                        // Do nothing
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                        // Do nothing
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int value, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(value);
                            }
                            setCurrentTimeText(TimeFormatter.format(value));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTitleText(getString(R.string.no_track));
                startTimeBlink();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file with the given age limit; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load the saved playlist, if it isn't older than maxAgeMillis
        Intent loadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26557.PlaylistManager.action.LOAD", null, this, Audio26557_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26557_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The playlist reaches the manager through its static last-playlist slot, so it is set before
     * the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26557.PlaylistManager.action.SAVE", null, this, Audio26557_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26557_playlist.json");
        Audio26557_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the playlist to the service, keeping the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Keeps the service on the same track when the list is replaced. If the service's list
        // does not match the current one and is not the same playlist as newPlaylist, nothing is
        // handed over. Otherwise the service's index is kept when it still points at the item
        // being played; if not, that item is searched for in newPlaylist, first as an item and
        // then by URI. Example: service index 7 points at another item and the current item is
        // found at 5, so 5 becomes current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list also takes the service's playback state, which savePlaybackState
                // later stores.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service's list matched or was null; the service then holds the new
            // list from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private static boolean isCachedFile(Audio26557 owner, String fileName) {
        // Static and given the owner because the background scan calls it. A file counts only when
        // the cache service is bound and the name is non-empty and exists on disk.
        return owner.cacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while this playlist is playing, and play in every other case. Both
        // buttons are looked up lazily.
        boolean makeVisible = false;
        if (playing && isPlayingThisPlaylist()) {
            makeVisible = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (makeVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (makeVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // Turning shuffle on only changes the tint to playingColor; turning it off also resets
            // the drawable and uses idleColor.
            switch (mode) {
                case SHUFFLE:
                    shuffleIcon.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and ONE_TRACK use
            // playingColor, while OFF and any other value use idleColor.
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored, and no toast is created for them.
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

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTitleText(String value) {
        // statusText is updated even when no title view exists, so later comparisons see the
        // intended title.
        statusText = value;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    // Stops the blinking of the current time and leaves it visible
    private void startTimeBlink() {
        // Blinking is stopped only once the time label has been found; before that the timer is
        // left running.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
