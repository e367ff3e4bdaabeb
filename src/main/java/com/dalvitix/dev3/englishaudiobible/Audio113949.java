/*
 * Shows one audio playlist as a list with playback controls, and drives playback through a bound
 * audio service and downloads through a bound cache service. The list is either built at once from
 * resource arrays or loaded and expanded by the playlist manager service, which hands results back
 * through its static current-playlist slot and local broadcasts that PlaylistManagerReceiver
 * handles. AudioServiceReceiver turns playback broadcasts into control updates, and
 * CacheUpdateTask checks the list's cache entries against files on disk on a worker thread. The
 * fields currentPlaylist, audioService and audioCacheService are shared by all of these paths, so
 * each use checks them for null. onCreate builds the views and starts the load, onStart binds the
 * services and registers the receivers, and onStop saves the list, cancels the scan, unbinds and
 * unregisters.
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
import android.graphics.drawable.Drawable;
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
 * One object serves as click listener for the control buttons and as row click, row menu and
 * context menu callback for the list, so every user action arrives at a method of this activity.
 */
public class Audio113949 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener,
                   ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {
    private static boolean isFirstLaunch = true;

    /**
     * Static, so every instance of this activity shares one helper; isHelperEnabled asks it with
     * the key "none".
     */
    private static AndromoActivity.ActivityHelper sDefaultOptions = new AndromoActivity.ActivityHelper();

    /**
     * Registered with LocalBroadcastManager in onStart and removed in onStop, so it only runs
     * while the activity is started, and it is delivered on the main thread, which lets it touch
     * views directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a playlist other than this activity's are ignored
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            // The state extra must hold the name of a PlaybackState constant: valueOf throws for a
            // missing or unknown name.
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // A track is starting, so the title comes from the service, the pause button
                    // shows, blinking stops and the seek bar and time label go back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (progressSeekBar != null) {
                            progressSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar reference is cleared in onStop, so it is looked up again here
                    // before being reset.
                    case Stopped:
                        if (progressSeekBar == null) {
                            progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressSeekBar != null) {
                            progressSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // The title is blanked only when it does not already show the no-track
                        // placeholder, so that placeholder is kept on screen after a stop.
                        if (statusText != null && !statusText.equals(Audio113949.this.getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    // updatePlaybackUi sets the seek bar maximum, both time labels and the title,
                    // and restarts the once-a-second progress updater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // Paused playback makes the current time label blink; every other state calls
                    // resetBlink, which stops it and leaves the label visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows show per-track play state, so the whole list is redrawn after any state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressSeekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(Audio113949.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitleText(text);
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered for the ringtone service's result and error actions; neither branch does anything
     * with them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Carries out the playlist manager's replies. The list itself does not travel in the intent:
     * it is read from Audio113949_PlaylistManager.getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.Audio113949.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before currentPlaylist is replaced: the loaded list is pushed to the
                // service only when the service has no list or holds the one that is shown, so
                // playback of another list is not taken over.
                boolean syncToService = false;
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    if (playlist == null || playlist.isSameAs(currentPlaylist)) {
                        syncToService = true;
                    }
                }
                // Repeat and shuffle modes are read from preferences first and copied onto the
                // loaded list, so a saved file never overrides what the user chose.
                Playlist.RepeatMode existingRepeatMode = Audio113949.this.getRepeatMode();
                Playlist.ShuffleMode existingShuffleMode = Audio113949.this.getShuffleMode();
                Playlist loadedPlaylist = Audio113949_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = existingRepeatMode;
                    currentPlaylist.shuffleMode = existingShuffleMode;
                    // syncServicePlaylist carries the service's current track index over into the
                    // new list when the service holds the same list in a different state; then the
                    // adapter, the cache scan and the mode icons are refreshed.
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(Audio113949.this.getShuffleMode());
                    updateRepeatIcon(Audio113949.this.getRepeatMode());
                    // The loaded list is written back through the manager service right away.
                    savePlaylistFile();
                    // syncToService can only be true inside the audioService null check above, so
                    // audioService is known to be set here.
                    if (syncToService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // If the service is paused on this list, the blink is started again so the
                    // paused state stays visible after the refresh.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio113949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio113949.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncToService = false;
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    if (playlist == null || playlist.isSameAs(currentPlaylist)) {
                        syncToService = true;
                    }
                }
                Playlist.RepeatMode existingRepeatMode = Audio113949.this.getRepeatMode();
                Playlist.ShuffleMode existingShuffleMode = Audio113949.this.getShuffleMode();
                Playlist loadedPlaylist = Audio113949_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = existingRepeatMode;
                    currentPlaylist.shuffleMode = existingShuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(Audio113949.this.getShuffleMode());
                    updateRepeatIcon(Audio113949.this.getRepeatMode());
                    if (syncToService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshing();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio113949.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113949.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must match a PlaylistStatus constant or valueOf throws. Only an
                // expansion error stops the spinner; save and load errors change nothing on
                // screen.
                String statusName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Checks every cached entry of the shown list against the file system and the service's play
     * state. startPlaylistCacheTask sets the activity field before execute, and at most one task
     * is kept in cacheUpdateTask at a time.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio113949 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground; the list is redrawn only when some entry
         * changed and the task was not cancelled meanwhile.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Runs on a worker thread and returns whether any cache entry was changed. With the audio
         * service bound it also marks the service's current track as playing, streaming or paused;
         * without it only the file checks run. Both loops stop at the first check after cancel.
         */
        @Override
        protected Object doInBackground(Object[] stuff) {
            boolean changed = false;
            Playlist playingPlaylist = null;

            if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change during the scan applies from
                // the next run.
                boolean enablePlaylistCache = CacheSettings.isCacheEnabled();

                boolean enablePlaylistCacheQueue = CacheSettings.isAutoDownloadEnabled();

                CacheItem item;
                String itemUri;
                if (activity.audioService != null) {
                    playingPlaylist = activity.audioService.getPlaylist();
                    AudioItem currentTrackInPlayingPlaylist = null;

                    // When another list is playing, an empty item stands in for the current track,
                    // so no row of the shown list matches it below.
                    boolean playingPlaylistIsDisplayed = activity.currentPlaylist.isSameAs(playingPlaylist);
                    if (playingPlaylistIsDisplayed) {
                        currentTrackInPlayingPlaylist = activity.audioService.getCurrentItem();
                    } else {
                        currentTrackInPlayingPlaylist = AudioItem.empty();
                    }

                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playItem = activity.currentPlaylist.getItem(i);
                        if (playItem != null) {
                            itemUri = playItem.uri;
                            // True only for the service's current track, and only when the shown
                            // list is the playing one.
                            boolean isInPlayingPlaylist = playItem.isSameAs(currentTrackInPlayingPlaylist);

                            // Entries are reconciled only for URIs the cache already knows; other
                            // rows still get the play-state marking further down.
                            if (activity.audioCacheService.hasEntry(itemUri)) {
                                item = activity.audioCacheService.getItem(itemUri);
                                // An entry flagged as cached stays cached only while caching is
                                // enabled, it has a file name and the file exists. Turning caching
                                // off therefore clears the flag on every cached entry of this list
                                // on the next run.
                                if (item.cached) {
                                    // A cached item whose file is gone is no longer cached
                                    boolean itemIsCached = false;
                                    if (enablePlaylistCache && activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0) {
                                        File file = new File(
                                                activity.audioCacheService.getPath(itemUri));
                                        if (file.exists()) {
                                            itemIsCached = true;
                                        }
                                    }

                                    if (!itemIsCached) {
                                        activity.audioCacheService.setInCache(itemUri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean itemIsCached = false;
                                    if (enablePlaylistCache && activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0) {
                                        File file = new File(
                                                activity.audioCacheService.getPath(itemUri));
                                        if (file.exists()) {
                                            itemIsCached = true;
                                        }
                                    }

                                    if (itemIsCached) {
                                        activity.audioCacheService.setInCache(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setState(itemUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState itemState = item.state;
                                // Queued entries start downloading only when auto-download is on
                                // and the item is downloadable and not a live stream.
                                if (enablePlaylistCacheQueue && itemState == CacheItem.CacheState.QUEUED) {
                                    if (playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(playItem.uri, false);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) {
                                    if (!playingPlaylistIsDisplayed || !isInPlayingPlaylist) {
                                        activity.audioCacheService.setState(itemUri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; this runs whether or not the item had a
                            // cache entry.
                            if (playingPlaylistIsDisplayed && isInPlayingPlaylist) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(itemUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(itemUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(itemUri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playItem = activity.currentPlaylist.getItem(i);
                        if (playItem != null) {
                            itemUri = playItem.uri;
                            if (activity.audioCacheService.hasEntry(itemUri)) {
                                item = activity.audioCacheService.getItem(itemUri);
                                if (item.cached) {
                                    // A cached item whose file is gone is no longer cached
                                    boolean itemIsCached = false;
                                    if (enablePlaylistCache && activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0) {
                                        File file = new File(
                                                activity.audioCacheService.getPath(itemUri));
                                        if (file.exists()) {
                                            itemIsCached = true;
                                        }
                                    }

                                    if (!itemIsCached) {
                                        activity.audioCacheService.setInCache(itemUri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean itemIsCached = false;
                                    if (enablePlaylistCache && activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0) {
                                        File file = new File(
                                                activity.audioCacheService.getPath(itemUri));
                                        if (file.exists()) {
                                            itemIsCached = true;
                                        }
                                    }

                                    if (itemIsCached) {
                                        activity.audioCacheService.setInCache(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setState(itemUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // AsyncTask is used as a raw type, so the result travels as an Object and
            // onPostExecute casts it back to Boolean.
            return new Boolean(changed);
        }
    }

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms; passed as the maximum age when the saved list file is
     * loaded.
     */
    private static final long REFRESH_TIME = 1000L * 60 * 60 * 24; // 24 hours

    // Context menu group ids:

    private static final int MENU_SET_RINGTONE = 1;
    /**
     * These group ids tell onContextItemSelected which action was chosen, while the item id
     * carries the track index. The three sound-setting ids double as permission request codes, so
     * onRequestPermissionsResult can tell which sound type to set.
     */
    private static final int MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    /**
     * Handled in onContextItemSelected; only track info, the three sound types and share are added
     * directly in onCreateTrackContextMenu.
     */
    private static final int MENU_PLAY_ONLINE = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_PAUSE_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESTART = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;

    // Activity saved state keys:

    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Written only while the track info dialog is showing; onCreate reads 0 when the key is
     * absent.
     */
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_STATUS_TEXT = "StatusText";

    // Dialog ids:

    private static final int DIALOG_STATIC_TRACK_INFO = 2;
    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog fills
     * it every time it is shown.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Starts at -1 and is used only as the index handed to TrackLabels.getLabel when share text
     * turns out empty.
     */
    int selectedTrackIndex = -1;
    /**
     * Remember which sound type and track a permission request is for, across the rationale
     * dialog, the system permission prompt and the write-settings screen; -1 means no request is
     * pending, and every end of the flow sets both back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    private int toolbarBackgroundColor;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Masking with 0xffffffff leaves the value unchanged. Both colors are replaced by
     * applyThemeColors, which onCreate calls.
     */
    private int primaryColor = 0xdfffffff & 0xffffffff;
    private int secondaryColor = 0xdfffffff;

    @Override
    protected final boolean isHelperEnabled() {
        // Enabled state of the shared helper for the key "none".
        return sDefaultOptions.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Class names come from the string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio113949_activity_title);
    }

    @Override
    protected final boolean isRootActivity() {
        // Not a root activity, so the base class treats it as a child screen.
        return false;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * serviceBound is set once the connection arrives; serviceBinding is set when bindService is
     * called. Together they keep onStart from binding a second time and tell onStop whether to
     * unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These three flags gate both whether the sound entries appear in the context menu and whether
     * their selection is acted on; they start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is kept as an always-shown toolbar
     * button or removed.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Obtained in onCreate, before onStart uses it to register the receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set in onServiceConnected and cleared in onDestroy; broadcasts and clicks can arrive before
     * the connection, so every use checks it for null.
     */
    private AudioService audioService;

    /**
     * Only one scan runs at a time: startPlaylistCacheTask cancels this one before replacing it,
     * and onStop cancels and clears it.
     */
    private CacheUpdateTask cacheUpdateTask;

    private AudioCacheService audioCacheService;
    /**
     * Cleared in onStop and in onServiceDisconnected; audioCacheService itself stays set.
     */
    private boolean cacheServiceBound;

    // Toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible and then flips it, so ticks alternate; starting from
        // false, the first tick hides the label, the second shows it, and so on.
        @Override
        public void run() {
            if (currentTimeView != null) {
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
     * Starts false, so the first blink tick hides the time label.
     */
    private boolean blinkVisible = false;

    /**
     * Last text put into the title label, kept even while the label view is missing; it is saved
     * in the instance state and compared with the no-track placeholder to decide whether the title
     * may be replaced.
     */
    private String statusText;

    /**
     * Created together with the activity on the main thread, so runnables posted from fetch
     * callbacks run on the main thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The shown list; it can be the very object the service holds after onServiceConnected adopts
     * the service's instance.
     */
    private Playlist currentPlaylist;

    /**
     * Set when a non-configuration instance is retained and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Null until the options menu is created or when the refresh action is removed; showRefreshing
     * records a request in startProgressWhenReady until the item exists.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * True for expandable lists; onCreateOptionsMenu keeps the refresh action only when it is set.
     */
    private boolean needRefreshAction;

    /**
     * Track info shown in the static dialog: showTrackInfo fills these, onPrepareDialog shows them
     * and onSaveInstanceState keeps them across rotation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; it is parcelled into the saved state so onCreate can tell
     * a fetch was pending.
     */
    AudioItem pendingAudioItem;
    TrackInfoTask metadataTask;
    /**
     * Volatile so that a write made on another thread is seen by hasNewMetadata on the main
     * thread; a URI stored here is not fetched again for live-stream info.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader playlistLoader;
    /**
     * Whether the track types and files need expanding; it picks between loading the saved file
     * and building the list at once, and gates onRestart's reload and the refresh action.
     */
    private boolean playlistExpandable;

    /**
     * Auto-play request from the launching intent. Whichever of onServiceConnected or
     * refreshPlaylistAdapter first has both the list and the service carries it out and clears it,
     * so it runs once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * View references looked up lazily by their setters; onStop clears the seek bar and title
     * references so they are looked up again afterwards.
     */
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is taken out of the binder's serviceRef; the result can be null, which
            // the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // If the service is already paused on this list when the connection arrives, the time
            // label starts blinking straight away.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If the service holds a non-empty copy of the same list, the activity adopts the
            // service's instance so both share one current index and state. If the service has no
            // list or an empty one, it gets the shown list. A different list in the service is
            // left alone, so its playback goes on.
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.isSameAs(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // The requested track is played only when the service is stopped, or paused on
                // another list; playback that is running, or paused on this list, is not
                // interrupted. The request is cleared either way.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !currentPlaylist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(Audio113949.this.getShuffleMode());
            updateRepeatIcon(Audio113949.this.getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * On connection the cache is selected first, then loadForMerge reads this activity's cache
     * file, and only then does the scan start, so it sees those entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio113949_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The loader reference is dropped together with the cache connection.
            playlistLoader = null;
        }
    };

    /**
     * Refreshes the seek bar and time label from the service and posts itself again after 1000 ms
     * only while the service is playing, so the chain ends on its own once playback stops or
     * pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressSeekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 shows as 0:00 in the time label.
                    if (position != -1) {
                        progressSeekBar.setProgress(position);
                        String s = TimeFormatter.format(position);
                        setCurrentTimeText(s);
                    } else {
                        progressSeekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * A color of -1 means take the text color of the toolbar theme; any other value is used as is.
     * The secondary color is the theme's inactive variant of the primary one, used for the shuffle
     * and repeat indicators while they are off.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }
        // Without a toolbar theme the secondary color stays equal to the primary one, so on and
        // off indicators look the same.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    primaryColor);
        }

        ImageView buttonView;

        // Play button
        buttonView = (ImageView)findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        buttonView = (ImageView)findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Title text view
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        titleView = (TextView)findViewById(R.id.time_current);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        // Prev button
        buttonView = (ImageView)findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Next button
        buttonView = (ImageView)findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Shuffle button
        buttonView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Repeat button
        buttonView = (ImageView)findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        titleView = (TextView)findViewById(R.id.time_total);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the control bar's background unchanged; the foreground value
        // is passed on, where -1 means the theme color.
        if (backgroundColor != -1) {
            toolbarBackgroundColor = backgroundColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarBackgroundColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio113949_activity_title);

        // The controls layout is inflated into the stub; with NO_ID as inflated id the inflated
        // root keeps its own id, and the buttons inside are looked up right below, so this has to
        // happen first.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons switches
        // their visibility; the other buttons only need a click listener.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler view: it is used without null checks here and in
        // several handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track info fetch was pending at save time; it keeps the list load below from
        // using the 24-hour age limit.
        boolean startBackgroundRefresh = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingAudioItem != null) {
                startBackgroundRefresh = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // A restored status text goes straight back into the title label.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                    KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1, the default, means no track was asked for.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // No load or expansion of this list is running. An expandable list is loaded from its saved file;
        // a fixed one is built at once from the resource arrays.
        if (!Audio113949_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio113949_track_types,
                    R.array.Audio113949_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The load passes 0 in place of REFRESH_TIME while track info is being shown or
                // fetched.
                long refreshTimeMillis = 0;
                if (!showingTrackInfo && !startBackgroundRefresh) {
                    refreshTimeMillis = REFRESH_TIME;
                }
                loadPlaylistFile(refreshTimeMillis);
            } else {
                // A fixed list is built synchronously from the four resource arrays, with the same
                // path, load mode and class-name id that expandPlaylist uses, so both ways give a
                // list with the same identity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);
                String filePrefix = "Audio113949/playlist_254216_214224_";
                String fileName = "113949";
                expander.path = filePrefix + fileName;
                expander = expander.addTracks(this, R.array.Audio113949_track_files,
                        R.array.Audio113949_track_titles, R.array.Audio113949_track_descriptions,
                        R.array.Audio113949_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                currentPlaylist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A load or expansion is already running, for example after a rotation: the restored
            // flags are kept, and they are only worked out again on a fresh start. The spinner is
            // requested if an expansion is under way.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio113949_track_types,
                        R.array.Audio113949_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio113949_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Runs after the controls have been inflated, because it looks the buttons up by id.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        // onStart binds the audio service once, starts and binds the cache service, and registers
        // the three receivers, each only if onStop cleared it, so none is registered twice.
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action intent asks for player type 0; playerType read above is not put
            // into it.
            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Receivers are nulled in onStop, so this registers a fresh one once per start.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113949.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113949.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113949.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new
                    PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }

        // On the first start audioService is still null here, because bindService connects
        // asynchronously, so the idle state shows until onServiceConnected refreshes it.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After a restart an expandable list is refreshed from the manager's status: EXPANDED
        // expands again, SAVED loads the file with the 24-hour age limit, and any other status
        // changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio113949_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(REFRESH_TIME);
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

        // The scroll position, playback state and current index go to preferences on every pause,
        // so refreshPlaylistAdapter can scroll back later.
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list file is saved only when the manager is not already saving or expanding.
        if (playlistExpandable && !Audio113949_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // cancel(true) also interrupts the worker thread; the loop stops at its next isCancelled
        // check.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinding a connection still in progress is covered by the serviceBinding flag.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the setters and updatePlaybackUi look the views up again after the activity
        // restarts.
        trackTitleView = null;
        progressSeekBar = null;

        // Spinner collapsed so it is not left expanded while the activity is stopped.
        hideRefreshing();
    }

    @Override
    protected void onDestroy() {
        // A running metadata fetch is cancelled and the pending item dropped, so nothing tries to
        // show a dialog on a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingAudioItem = null;

        audioService = null;
        // The blink timer is stopped before the base class tears down the activity.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that this instance is being retained across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is parcelled so that onCreate can see a fetch was under way.
        if (pendingAudioItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingAudioItem);
        }
        outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while the dialog is
        // showing; otherwise the key is left out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds a shell list with the same path, modes and class-name id, puts it into the manager's
     * static slot, then starts the EXPAND action with the four resource array ids and the file
     * name. setCurrentPlaylist has to come before startService, since the manager works on that
     * list; the reply arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113949.PlaylistManager.action.EXPAND", null,
                    getApplicationContext(), Audio113949_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        String filePrefix = "Audio113949/playlist_254216_214224_";
        String fileName = "113949";
        expander.path = filePrefix + fileName;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist playlist = expander.build();
        Audio113949_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio113949_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio113949_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio113949_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio113949_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio113949_playlist.json");
        // The manager saves the file itself after expanding, which is why the EXPANDED branch of
        // the receiver does not call savePlaylistFile.
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshing();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then starts a cache scan,
     * scrolls to the saved row and carries out any pending auto-play. It returns at once when
     * there is no recycler view.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    currentPlaylist,
                    R.layout.audio_list_row_audio113949));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        startPlaylistCacheTask();

        // getPreferences is this activity's own preference file; "listIndex" is written by
        // savePlaylistPosition.
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int selectedIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(selectedIndex);
            }
        }

        // Same rule as in onServiceConnected: play only when the service is stopped or is paused
        // on another list. Without the service nothing happens here and the request stays pending
        // for onServiceConnected.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playlistsMatch = currentPlaylist.isSameAs(
                        audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(autoPlayTrackIndex);
                } else if (audioService.isPaused()) {
                    if (!playlistsMatch) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean playlistsMatch = currentPlaylist.isSameAs(
                        audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused()) {
                    if (!playlistsMatch) {
                        playTrackAt(0);
                    }
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    // Hands a playlist that was loaded or expanded to the audio service, keeping the playing track
    private void syncServicePlaylist(Playlist playlist) {
        // The callers have already set currentPlaylist to the new list, so the matches check
        // compares the service's list with the new one.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list differs in state from the new one but has the same
                // identity, the current track is carried over. The service list's own index is
                // used if it points at the service's current item; otherwise the new list is
                // searched by item and then by URI. For example, if the playing item moved from
                // index 3 to 5, indexOf returns 5.
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        // A different list is playing in the service, so nothing is handed over.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index as it
                    // is.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before the service receives
                // it.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        Analytics.trackEvent("Audio", "Play", "Audio113949");
    }

    /**
     * Makes the index current on the shown list, hands the list to the service and starts playback
     * with a play action intent. Nothing is played without an adapter item or a bound service.
     * trackTitleView is cleared so the next update looks it up and sets a new title.
     */
    private void playTrackAt(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Audio113949.this,
                    audioService.getClass());
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
            // Started as well as bound, so playback goes on after onStop unbinds.
            startService(intent);
            trackTitleView = null;
            // While still unbound, the same intent is bound, and onServiceConnected refreshes the
            // controls later; when bound, the controls update now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is kept as an always-shown action with the share
        // icon; otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action is kept only for expandable lists; a spinner asked for before the
        // menu existed (startProgressWhenReady) is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu entries follow the modes stored in preferences, not the list's
        // fields.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int idRepeatMode;
                switch (repeatMode) {
                    // An unknown repeat mode falls through to OFF.
                    default:
                    case OFF:
                        idRepeatMode = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        idRepeatMode = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        idRepeatMode = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(idRepeatMode);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId  = item.getItemId();

        switch (itemId) {
            // This entry always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved before the expansion replaces the list, so the adapter
            // refresh can scroll back to it.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio113949");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;

            // Repeat entries are handled only when a list is shown; otherwise handled stays false
            // and the base class gets the item.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // handled stays false for both shuffle entries, so after the mode changes the item
            // also goes to the base class and its result is returned.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.share:
                String text = "";
                // While the service has a track, the share text is built from what it plays;
                // otherwise it comes from the list's current item.
                if (audioService != null && audioService.hasTrack()) {
                    // The title is used only when it is not empty and not the no-track
                    // placeholder; a remote item's URI is then appended after a space, as in
                    // "listening to Track A" followed by the URI.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else {
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        text = buildShareText(currentPlaylist.getCurrentItem());
                    }
                }
                // If nothing gave text, the label for selectedTrackIndex is used.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedTrackIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                // The stop request goes to the service as a started intent with its stop action.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Audio113949.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // Does nothing until the cache service is bound; cacheServiceConnection calls it again on
        // connection. execute uses AsyncTask's serial executor, so the new scan starts after the
        // cancelled one returns.
        if (audioCacheService != null) {
            if (cacheUpdateTask != null) {
                cacheUpdateTask.cancel(true);
            }
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = this;
            cacheUpdateTask.execute();
        }
    }

    /**
     * True whenever the service holds the same list as the one shown, whether it is playing,
     * paused or stopped; false while the service or the list is missing.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean playing = false;
        if (audioService != null && currentPlaylist != null) {
            playing = currentPlaylist.isSameAs(audioService.getPlaylist());
        }
        return playing;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each entry uses its action constant as group id and the track index as item id, which
        // onContextItemSelected reads back.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            AudioItem item = currentPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs voice telephony; notification and alarm entries do
            // not.
            if (ringtoneAllowed && hasVoiceTelephony()) {
                menu.add(MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_SET_NOTIFICATION_SOUND, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_SET_ALARM_SOUND, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            // The last argument tells the adapter whether this row is the service's current track
            // of the shown list.
            PlaylistAdapter.addCacheMenuItems(menu, index, item, audioCacheService, audioService, isCurrentPlaylistPlaying() && currentPlaylist.isCurrentIndex(index));
            if (shareAllowed) {
                menu.add(MENU_SHARE, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index; -1 means the entry was not added by this activity, so it
        // goes to the base class.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            if (groupId != MENU_TRACK_INFO) {
                switch (groupId) {
                    // Each sound type first needs the write-settings permission (API 23 and up)
                    // and then the storage permission; both steps remember the type and index in
                    // the pending fields.
                    case MENU_SET_RINGTONE:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                checkRingtonePermission(MENU_SET_RINGTONE, index);
                            } else {
                                checkWriteSettingsPermission(MENU_SET_RINGTONE, index);
                            }
                        }
                        break;

                    case MENU_SET_NOTIFICATION_SOUND:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                checkRingtonePermission(MENU_SET_NOTIFICATION_SOUND, index);
                            } else {
                                checkWriteSettingsPermission(MENU_SET_NOTIFICATION_SOUND, index);
                            }
                        }
                        break;

                    case MENU_SET_ALARM_SOUND:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                checkRingtonePermission(MENU_SET_ALARM_SOUND, index);
                            } else {
                                checkWriteSettingsPermission(MENU_SET_ALARM_SOUND, index);
                            }
                        }
                        break;

                    // Builds the share text for the chosen row; a missing item or list shows an
                    // error toast and starts nothing.
                    case MENU_SHARE:
                        if (shareAllowed) {
                            Intent intent = null;
                            if (currentPlaylist != null) {
                                AudioItem audioItem = currentPlaylist.getItem(index);
                                if (audioItem != null) {
                                    String text = buildShareText(audioItem);
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to,
                                                TrackLabels.getLabel(this, selectedTrackIndex));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;

                    // Downloads the track and has it played once the download is done: a play
                    // intent and a reload intent for the manager's list file are wrapped as
                    // PendingIntents and passed to the cache service. Each gets its own request
                    // code from RequestCodes.next, so one PendingIntent does not replace the
                    // other.
                    case MENU_PLAY_ONLINE:
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                int intentIndex = RequestCodes.next();
                                Playlist playlist = currentPlaylist;
                                String title = audioItem.title;
                                Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null,
                                        this, AudioService.class);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlist.id);
                                }
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio113949_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio113949_PlaylistManager.createLoadIntent(this,
                                        "Audio113949_playlist.json");
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                                // FLAG_IMMUTABLE only: no update or one-shot behaviour is requested.
                                PendingIntent playIntent = PendingIntent.getService(this, intentIndex, intent, PendingIntent.FLAG_IMMUTABLE);

                                if (playIntent != null) {
                                    // Without a bound cache service, the cache service is started
                                    // with a DOWNLOAD action carrying the URI, the autoplay flag
                                    // and the play intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(downloadIntent);
                                    }
                                    Analytics.trackEvent("Audio", "Play", "Audio113949");
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    // Live streams and items that are not downloadable are skipped; otherwise the
                    // bound service downloads, or the cache service is started with a DOWNLOAD
                    // action and autoplay off.
                    case MENU_DOWNLOAD:
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false);
                                } else {
                                    Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    case MENU_PAUSE_DOWNLOAD:
                        // Cancelling needs the bound cache service; without it the entry does
                        // nothing.
                        if (currentPlaylist != null && audioCacheService != null) {
                            AudioItem audioItem = currentPlaylist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;

                    case MENU_PLAY:
                        playTrackAt(index);
                        Analytics.trackEvent("Audio", "Play", "Audio113949");
                        break;

                    // Resume takes the same path as play; playTrackAt sends the index to the
                    // service's play action.
                    case MENU_RESUME:
                        playTrackAt(index);
                        Analytics.trackEvent("Audio", "Play", "Audio113949");
                        break;

                    // Pause and stop act only when the row is the service's current track of the
                    // shown list; for any other row nothing happens.
                    case MENU_PAUSE:
                        if (audioService != null && currentPlaylist != null &&
                                currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                                currentPlaylist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, Audio113949.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                        break;

                    case MENU_STOP:
                        if (audioService != null && currentPlaylist != null &&
                                currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                                currentPlaylist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, Audio113949.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                        break;

                    // For the service's current track the service seeks to 0 and the stored
                    // progress is reset; for any other row only the stored progress is reset,
                    // which needs the cache service. The list is redrawn only if either happened.
                    case MENU_RESTART:
                        if (audioService != null && currentPlaylist != null) {
                            boolean restarted = false;
                            if (currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                                    currentPlaylist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(currentPlaylist.getUri(index), 0);
                                }
                                restarted = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(currentPlaylist.getUri(index), 0);
                                restarted = true;
                            }
                            if (restarted) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    // Removes the cached file through the bound service, or starts the cache
                    // service with a DELETE action when it is not bound.
                    case MENU_DELETE_DOWNLOAD:
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(index);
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
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.getItem(index);
                if (audioItem != null) {
                    pendingAudioItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The storage permission request uses the sound type as request code, so
     * onRequestPermissionsResult can set the right type. With the permission already granted the
     * sound is set at once and the pending fields are cleared.
     */
    private void checkRingtonePermission(int requestType, int trackIndex) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises showing a reason, a dialog explains first; OK sends the
            // request, while cancel, back or outside taps clear the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio113949.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            switch (requestType) {
                case MENU_SET_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_SET_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_SET_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same click listener is given to both buttons, so it tells them apart by its which
     * argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Request codes are the MENU_SET_* constants used in checkRingtonePermission; the track
        // index comes from pendingTrackIndex stored before the request.
        switch (requestCode) {
            case MENU_SET_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_SET_ALARM_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared after every result, granted or not, and for codes handled
        // by the base class too.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50;
     * onActivityResult checks again when the user returns and then moves on to the storage
     * permission. The pending fields stay set until then.
     */
    private void checkWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private boolean canWriteSettings() {
        boolean hasWriteSettings = false;
        // Before API 23 writing settings needs no runtime grant, so this is always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                hasWriteSettings = true;
            }
        } else {
            hasWriteSettings = true;
        }
        return hasWriteSettings;
    }

    /**
     * Called when a fetch finishes and may be called off the main thread, so the work is posted to
     * the handler. The fetch fields are cleared at once so a later cancel does not act on a
     * finished task.
     */
    void showTrackInfo(final AudioItem audioItem,
                               final ShoutcastMetadata metadata) {
        metadataTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not dismissed, so the next showDialog builds
                    // a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // With metadata the title gains the current song after a blank line: title "A"
                    // and song "B" give "A", an empty line, then "B". A status other than 0
                    // selects the online text, followed by listeners, peak, maximum and bitrate
                    // lines.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String NEW_LINE = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + NEW_LINE + NEW_LINE + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast = getString(
                                metadata.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + NEW_LINE +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners) + NEW_LINE +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + NEW_LINE +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + NEW_LINE +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_STATIC_TRACK_INFO);

                    // The event label depends only on whether this URI equals lastBadHtml.
                    if (hasNewMetadata(audioItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private boolean hasNewMetadata(String uri) {
        // False for a null URI or for the URI last stored in lastBadHtml.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean hasVoiceTelephony() {
        // Assumes voice telephony when there is no telephony manager; false only when the phone
        // type is PHONE_TYPE_NONE.
        boolean has = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                has = false;
            }
        }
        return has;
    }

    /**
     * Checks in order: external storage mounted, a list present, a valid index, not a live stream,
     * and voice telephony when the type is ringtone. Each failure shows its own toast; otherwise
     * SetRingtoneService is started with the item, the list folder and the sound type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(index)) {
                    audioItem = currentPlaylist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasVoiceTelephony = hasVoiceTelephony();
                        if (!hasVoiceTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Only the ringtone, notification and alarm types have names; any other type throws, and
        // every caller passes one of these three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                 return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Joins the title with whichever of artist, album and year are set, in brackets: title "T",
     * artist "A", year "Y" and no album give "T (A, Y)". A remote item adds its URI after a space.
     * Without a title only the URI is used. The result is always wrapped in the listening-to
     * string.
     */
    private String buildShareText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean displayArtist = artist != null && artist.length() > 0;
                boolean displayAlbum = album != null && album.length() > 0;
                boolean displayYear = year != null && year.length() > 0;
                if (displayArtist || displayAlbum || displayYear) {
                    title += " (";
                    if (displayArtist) {
                        title = title + artist;
                        if (displayAlbum) {
                            title = title + ", " + album;
                        }
                        if (displayYear) {
                            title = title + ", " + year;
                        }
                    } else if (displayAlbum) {
                        title = title + album;
                        if (displayYear) {
                            title = title + ", " + year;
                        }
                    } else if (displayYear) {
                        title = title + year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                text = title;
            } else {
                String webAddress = audioItem.uri;
                if (webAddress != null && webAddress.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Each id's dialog is built once and reused until removeDialog; onPrepareDialog fills it
        // on every show.
        switch(id) {
            case DIALOG_STATIC_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so a closed dialog is not saved as
                // showing.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running fetch and removes the dialog; if no fetch is set, the
                // dialog is only cancelled.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingAudioItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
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
        // Runs on every showDialog, including the automatic re-show after a rotation, so the track
        // info dialog is refilled and the info fetch restarted from the saved fields.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_STATIC_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                final ScrollView scrollView;

                // An empty title shows the no-title text; every other section hides its heading,
                // line and text together when its value is empty.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll offset is set again inside the description section only, and
                        // it is posted so it runs after the dialog has been laid out.
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The fetch starts here, so a dialog re-shown after a rotation with a restored
            // pendingAudioItem fetches again.
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem != null) {
                // A live stream's metadata is fetched unless its URI is the one stored in
                // lastBadHtml; in that case the dialog shows at once with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    if (hasNewMetadata(audioItem.uri)) {
                        pendingAudioItem = audioItem;
                        TrackInfoLoader.ResultListener metadataTaskCallbacks =
                                new Audio113949TrackDownloadListener(this, audioItem);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(metadataTaskCallbacks);
                        metadataTask = fetchTask;
                        fetchTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    }
                } else {
                    // Other items are read through a metadata task: assets through a file
                    // descriptor, anything else by URI.
                    pendingAudioItem = audioItem;
                    MetadataCallback remoteMetadataTaskCallbacks =
                            new Audio113949TrackInfoCallback(this, audioItem);
                    // Assets are read through a file descriptor, relative to the playlist folder
                    // when one is set. For example, folder "audio" and URI "a.mp3" open
                    // "audio/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(remoteMetadataTaskCallbacks);
                        metadataTask = assetTask;
                        try {
                            String relativePath = audioItem.uri;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                relativePath = folder + "/" + relativePath;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(relativePath);
                            assetTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem,
                                                ShoutcastMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(remoteMetadataTaskCallbacks);
                        metadataTask = remoteTask;
                        remoteTask.execute(audioItem.uri);
                    }
                }
            } else {
                // With no pending item a failure runnable is posted and the failure is recorded as
                // an analytics event.
                if (handler != null) {
                    handler.post(new Audio113949TrackInfoFailedTask(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // 50 is the request code used for the write-settings screen. If the grant is now there,
        // the flow goes on to the storage permission with the remembered type and track; otherwise
        // the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    checkRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One toast is reused, so a new message replaces the visible one instead of queueing
            // behind it; empty or null messages show nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the service, the shown list and the icon, then stores it with a
     * synchronous commit, which getRepeatMode reads back. Menu entries pass no message; the
     * indicator button passes the toast text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeat;
        }
        updateRepeatIcon(repeat);
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_KEY, repeat.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Turning shuffle on shuffles the shown list, and the service's list too unless hasSameOrder
     * finds it already in the shown list's order, so a list shared with the service is not
     * shuffled twice. Turning it off only changes the mode fields.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        Playlist.ShuffleMode mode = shuffle;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffle;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean equalToServicePlaylist;
                if (currentPlaylist != null) {
                    equalToServicePlaylist = servicePlaylist.hasSameOrder(currentPlaylist);
                } else {
                    equalToServicePlaylist = false;
                }
                if (!equalToServicePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE_KEY, mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing and while the service holds the shown list; in
        // every other case the play button shows, so exactly one of the two is visible.
        boolean pauseVisible = false;
        if (isPlaying && isCurrentPlaylistPlaying()) {
            pauseVisible = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pauseVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A named preference file for repeat and shuffle modes, separate from the activity's own file
     * that holds the list position.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        String name;
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            // OFF is the default when nothing is stored; valueOf throws if a stored name matches
            // no constant.
            name = preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        // The fallbacks apply only when no preferences object was obtained.
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String name;
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            // SEQUENTIAL is the default when nothing is stored.
            name = preferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE keeps the current drawable and tints it with the primary color; SEQUENTIAL
            // and any other value reset the drawable and use the secondary color.
            switch (shuffle) {
                case SEQUENTIAL:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(drawable);
                    imageButton.setColorFilter(secondaryColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(d);
                    imageButton.setColorFilter(secondaryColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImageView != null) {
            switch (repeat) {
                // ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain
                // repeat drawable and differ only in tint.
                default:
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(secondaryColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(primaryColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    repeatImageView.setColorFilter(primaryColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the shown list to the service and plays its current index, or index 0
            // when there is no list; nothing happens without the service.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Audio113949.this,
                            audioService.getClass());
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
                            currentPlaylist != null ?
                            currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.trackEvent("Audio", "Play", "Audio113949");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Audio113949.this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio113949.this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // isCurrentPlaylistPlaying is only true with audioService set, so the service can
                // be used here. Otherwise previous and next move the list's own index and redraw
                // the rows without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, Audio113949.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Audio113949.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes and shows a toast for the
                // new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each new mode.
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

    private void showRefreshing() {
        // Without the menu item the request is stored in startProgressWhenReady, and
        // onCreateOptionsMenu shows the spinner once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The stored request is cleared too, so a menu created later does not show a finished
        // spinner.
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up afresh on every call, because onStop clears the reference.
        progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressSeekBar != null) {
            // With the service on the shown list the bar is enabled and set from the service's
            // duration and position; otherwise the controls go to their idle state with the
            // no-track placeholder.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                progressSeekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    progressSeekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the label is not yet cached, no status is
                    // set, or it shows the placeholder, so an error message stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        progressSeekBar.setProgress(seekPosition);
                        String s = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(s);
                    } else {
                        progressSeekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Each call while playing posts the progress updater again after 1000 ms.
                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressSeekBar.setProgress(0);
                }
                // A new listener is set on every call; a user drag seeks the service only while it
                // holds the shown list, and the time label follows the drag.
                progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(i);
                                }
                                String s = TimeFormatter.format(i);
                                setCurrentTimeText(s);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressSeekBar.setEnabled(false);
                progressSeekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                resetBlink();
                // In the idle state the rows are redrawn as well, since their play marks depend on
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTotalTimeText(String text) {
        // The total time view is looked up once and then kept.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitleText(String title) {
        // statusText is updated even while the label view is missing, so the saved state and later
        // comparisons still see the latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void resetBlink() {
        // Stops the blink and leaves the time label visible, so it is not left hidden halfway
        // through a blink.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void loadPlaylistFile(long refreshTime) {
        // Asks the manager to load the saved list file, passing refreshTime as the maximum age;
        // the reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113949.PlaylistManager.action.LOAD",
                null, this, Audio113949_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio113949_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshTime);
        startService(intent);
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is; with a list the playback
            // state name and current index are stored too.
            int selectedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (selectedIndex == RecyclerView.NO_POSITION) {
                selectedIndex = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor =
                        sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", selectedIndex);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylistFile() {
        // Puts the shown list into the manager's static slot before starting the SAVE action, so
        // the manager saves this list.
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113949.PlaylistManager.action.SAVE",
                null, this, Audio113949_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio113949_playlist.json");
        Audio113949_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }
}
