/*
 * Shows one playlist of audio tracks and controls its playback through a bound audio service,
 * while a bound cache service tracks which tracks are downloaded. The playlist is either built at
 * once from resource arrays or requested from a playlist manager service, which loads a saved copy
 * or expands the resources and replies with local broadcasts to the inner receivers.
 * Playback-service broadcasts drive the seek bar, times, title and play/pause buttons, and the
 * cache connection starts a background task that reconciles each track's cache state. onStart
 * binds both services and registers the receivers, and onStop unbinds and unregisters them, so
 * receivers react only while the screen is started. Repeat and shuffle modes are persisted in
 * shared preferences and pushed into both the local playlist and the service's playlist. Context
 * menu items carry the action as their group ID and the track position as their item ID.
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

/**
 * The activity is the click, track-row and context-menu listener for its own views, so
 * PlaylistAdapter and ContextMenuHelper call straight back into the methods below. Most state
 * lives in fields shared between the receivers, the service connections, the cache task and the UI
 * callbacks, and nearly every method null-checks the services because they may not be connected
 * yet.
 */
public class Audio113407 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.TrackClickListener,
                   PlaylistAdapter.TrackMenuListener,
                   ContextMenuHelper.ContextMenuListener,
                   ContextMenuHelper.ContextItemCallback
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context inContext, Intent inIntent)
        {
        }
    }

    /**
     * Handles the replies to load, expand and save requests. The LOADED and EXPANDED branches both
     * adopt the manager's static current playlist, but only LOADED saves it again, and only
     * EXPANDED stops the refresh spinner. NOT_LOADED turns a failed load into an expansion, so a
     * first run with no saved file ends in an EXPANDED or ERROR reply.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context inContext, Intent inIntent)
        {
            String action = inIntent.getAction();
            PlaylistStatus status;
            // The test runs against the old playlist field, before it is replaced below. The
            // service is rewired only when it had no playlist or was already on an equivalent one;
            // if it is playing some other screen's playlist it keeps that playlist.
            boolean rewireToAudioService = false;
            if ("com.dalvitix.dev3.englishaudiobible.Audio113407.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))            // The playlist has been loaded from internal storage.
            {
                if ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     audioService.getPlaylist().isSameAs(playlist))) {
                    rewireToAudioService = true;
                }

                // Modes are taken from preferences before the swap, so the user's stored choices
                // overwrite whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist from the static Playlist manager.
                Playlist newPlaylist = Audio113407_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;

                    // Update with the current repeat mode.
                    playlist.repeatMode = repeatMode;

                    // Update with the current shuffle mode.
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before the list is redrawn so the service's active
                    // track is already selected in the new instance when the adapter binds rows.
                    // Saving afterwards hands this instance back to the manager, so the file on
                    // disk carries the modes just applied.
                    syncServicePlaylist(playlist);

                    // Show the new playlist.
                    refreshTrackList();

                    // Update the UI with the current shuffle mode.
                    updateShuffleIndicator(getShuffleMode());

                    // Update the UI with the current repeat mode.
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist.
                    savePlaylist();

                    // startPosition is reset to 0 here, as it is at the other places in this class
                    // that hand the service a playlist.
                    if (rewireToAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the audio controls with current stream title, current time, total time and buttons.
                    updateMediaControls();

                    // A rebuilt UI shows the time steadily, so blinking is restarted when the
                    // service is paused on this playlist, just as onServiceConnected does.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio113407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))         // The playlist does not exist locally.
            {
                // A missing or stale saved playlist is rebuilt from resources; the reply comes
                // back to this receiver as EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio113407.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))         // The playlist has been expanded and loaded from raw resources.
            {
                // Same rewiring rule as the LOADED branch: the old playlist field is compared
                // before it is replaced.
                if ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     audioService.getPlaylist().isSameAs(playlist))) {
                    rewireToAudioService = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist from the static Playlist manager.
                Playlist newPlaylist = Audio113407_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;

                    // Update with the current repeat mode.
                    playlist.repeatMode = repeatMode;

                    // Update with the current shuffle mode.
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Show the new playlist.
                    refreshTrackList();

                    // Update the UI with the current shuffle mode.
                    updateShuffleIndicator(getShuffleMode());

                    // Update the UI with the current repeat mode.
                    updateRepeatIndicator(getRepeatMode());

                    if (rewireToAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when the manager returned no playlist, so the spinner never stays up
                // after an expansion reply.
                stopRefreshAnimation();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio113407.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))           // The playlist has been saved to internal storage.
            {
                // Nothing to update in the UI.
            }

            else if ("com.dalvitix.dev3.englishaudiobible.Audio113407.PlaylistManager.broadcast.ERROR".equals(action))                    // Some error has occurred in the playlist manager.
            {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a name it does not
                // know, so the extra must hold an exact constant name. Only ERROR_EXPANDING
                // changes the UI, by stopping the spinner; loading and saving errors leave the
                // screen as it is.
                String statusString = inIntent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors the playback service's state, position, title and error broadcasts into the control
     * panel. Every broadcast is dropped unless the service is playing an equivalent playlist, so
     * playback started from another screen does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context inContext, Intent inIntent)
        {
            String action = inIntent.getAction();

            // Also returns while the service is unbound or no playlist exists yet, because
            // isPlayingThisPlaylist needs both.
            if(!isPlayingThisPlaylist())
                return;

            if("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = inIntent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                inIntent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException for a null name, so every STATE_CHANGED
                // broadcast must carry the STATE extra.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);

                switch(newState)
                {
                    // Preparing shows the pause button and resets the seek bar and time to zero,
                    // so the previous track's position does not linger while the next one buffers.
                    case Preparing:                     // The service is preparing the track to play.
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);

                        stopBlinking();

                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        break;
                    }

                    // onStop clears the cached seekBar, so it is looked up again before the reset.
                    case Stopped:                       // Audio service is stopped.
                    {
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayPauseVisibility(false);

                        stopBlinking();

                        // A real title is blanked, but the no-track placeholder is kept, so a
                        // stopped service with nothing loaded still shows that text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // updateMediaControls re-reads duration, position and title from the service
                    // and starts the once-a-second progress updater.
                    case Playing:                       // The playlist item has started playing to the user.
                    {
                        updateMediaControls();
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    }

                    // Blinking the current time is the paused indicator; stopBlinking in the other
                    // states makes the view visible again.
                    case Paused:                        // The playlist item is paused.
                    {
                        setPlayPauseVisibility(false);

                        if(titleBlinker != null) {
                            titleBlinker.start();
                        }

                        break;
                    }
                }

                // Row visuals depend on playback state, so every state change redraws the whole
                // list. recyclerView is set in onCreate and must not be null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    int seekPosition = inIntent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing title becomes the no-track placeholder. A non-empty title
                // arriving while the service is stopped is blanked instead, unless the placeholder
                // is showing: with statusText showing a track name and the service Stopped, the
                // title becomes "".
                String newNowPlayingText = inIntent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                if ((newNowPlayingText == null) || (newNowPlayingText.length() == 0) ) {
                    newNowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        AudioService.PlaybackState currentState = audioService.getState();
                        if (currentState == AudioService.PlaybackState.Stopped) { // service has stopped playing.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                newNowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(newNowPlayingText);
            }
            else if("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action))
            {
                // A null message leaves the current title; otherwise the error text replaces it
                // and is stored in statusText like any title.
                String errorMessage = inIntent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context inContext, Intent inIntent)
        {
            String action = inIntent.getAction();

            if("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // Nothing starts until the cache service is connected; cacheConnection calls this again
        // once it is. The running scan is cancelled so two scans never update the same entries;
        // its loop checks isCancelled and stops early.
        if (audioCacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // doInBackground reads everything through this reference, so it must be set before
            // execute.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Background scan over the playlist that makes each track's cache entry agree with the files
     * on disk and with the service's playback state. It reads the activity's fields from a worker
     * thread and returns a Boolean that tells onPostExecute, on the UI thread, whether the list
     * needs redrawing. The raw AsyncTask type makes its parameters and result plain Objects.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio113407 activity;

        @Override
        protected Object doInBackground(Object[] userData)
        {
            boolean needRefresh = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both settings are read once per scan. With caching disabled every fileCached
                // test below is false, so any entry flagged as cached is unflagged.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();

                boolean autoDeleteEnabled = CacheSettings.isAutoDownloadEnabled();

                // Reverify that the items in the playlist marked for caching are indeed cached.
                // If the current track is streaming then the state should be 'STREAMING' else 'PLAYING'.
                if (activity.audioService != null) {
                    // When the service plays another playlist, activeTrack is the empty item, so
                    // no track in this playlist counts as active and playing or streaming states
                    // are cleared further down.
                    boolean playlistsAreEquivalent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem activeTrack = playlistsAreEquivalent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String trackUri = track.uri;

                            boolean audioTrackActive = track.isSameAs(activeTrack);

                            // If the file is a cached file then check that it still exists.
                            if (activity.audioCacheService.hasEntry(trackUri)) {
                                CacheItem cachedItem = activity.audioCacheService.getItem(trackUri);
                                // An entry flagged as cached stays flagged only when caching is
                                // on, it has a non-empty file name, and the file at getPath
                                // exists; a file deleted outside the app is unflagged here.
                                if (cachedItem.cached) {   // the file is marked as being in the cache.
                                    boolean fileCached = cacheEnabled && (activity.audioCacheService != null) && (cachedItem.fileName != null) && (cachedItem.fileName.length() > 0) && new File(activity.audioCacheService.getPath(trackUri)).exists();

                                    if (!fileCached) {
                                        activity.audioCacheService.setInCache(trackUri, false);
                                        needRefresh = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {   // a cached downloaded file is in the cache.
                                    boolean fileCached = cacheEnabled && (activity.audioCacheService != null) && (cachedItem.fileName != null) && (cachedItem.fileName.length() > 0) && new File(activity.audioCacheService.getPath(trackUri)).exists();
                                    if (fileCached)
                                        activity.audioCacheService.setInCache(trackUri, true);
                                    else {
                                        activity.audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }

                                CacheItem.CacheState cachedItemState =  cachedItem.state;
                                // Queued items restart their download only with auto-download on,
                                // and only for downloadable tracks that are not live.
                                if (autoDeleteEnabled && (cachedItemState == CacheItem.CacheState.QUEUED)) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri, false);
                                    }
                                } else if ((cachedItemState == CacheItem.CacheState.PLAYING) || (cachedItemState == CacheItem.CacheState.STREAMING)) {
                                    if (!playlistsAreEquivalent || !audioTrackActive) {
                                        activity.audioCacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }

                            // The active track gets its state from the live service whether or not
                            // it has a cache entry: STREAMING or PLAYING while playing, PAUSED
                            // while paused, and no change when the service is stopped.
                            if (playlistsAreEquivalent && audioTrackActive) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(trackUri, CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    } else {
                                        activity.audioCacheService.setState(trackUri, CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
                else { // (activity.audioService == null)
                    // Without a playback service only the file checks run: no queued downloads
                    // restart and no playing or streaming states change.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String trackUri = track.uri;

                            if (activity.audioCacheService.hasEntry(trackUri)) {
                                CacheItem cachedItem = activity.audioCacheService.getItem(trackUri);
                                if (cachedItem.cached) {   // the file is marked as being in the cache.
                                    boolean fileCached = cacheEnabled && (activity.audioCacheService != null) && (cachedItem.fileName != null) && (cachedItem.fileName.length() > 0) && new File(activity.audioCacheService.getPath(trackUri)).exists();

                                    if (!fileCached) {
                                        activity.audioCacheService.setInCache(trackUri, false);
                                        needRefresh = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {   // a cached downloaded file is in the cache.
                                    boolean fileCached = cacheEnabled && (activity.audioCacheService != null) && (cachedItem.fileName != null) && (cachedItem.fileName.length() > 0) && new File(activity.audioCacheService.getPath(trackUri)).exists();
                                    if (fileCached)
                                        activity.audioCacheService.setInCache(trackUri, true);
                                    else {
                                        activity.audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCache = activity.audioCacheService;
            }

            // The result is boxed because the raw AsyncTask returns Object; onPostExecute unboxes
            // it.
            return new Boolean(needRefresh);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object data)
        {
            // The redraw happens only when the scan changed something and was not cancelled, on
            // the UI thread as onPostExecute always runs there.
            boolean needRefresh = (Boolean)data;
            if (!isCancelled()) {
                if (needRefresh) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * True when Playlist.isExpandable accepts the track type and file arrays. Such playlists go
     * through the manager service: they are loaded or expanded asynchronously, reloaded in
     * onRestart, saved in onStop and refreshable from the menu.
     */
    private boolean playlistExpandable;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedInstance;
    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    private Playlist playlist;
    private int toolbarColor;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * be set after onStop has unbound the service.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Created in onCreate and reused for every bind and unbind, which lets onStop unbind the same
     * connection that onStart bound.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * The last text passed to setTrackTitle, saved across restarts and compared with the no-track
     * placeholder to decide whether a title may be replaced or blanked.
     */
    private String statusText;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The refresh menu item whose action view acts as the spinner. It is null until the menu is
     * created or when the menu has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start the
     * spinner later.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists and saved
     * across restarts.
     */
    private boolean needRefreshAction;

    /**
     * Drives the paused indicator by running the blink runnable built in onCreate until
     * stopBlinking stops it.
     */
    private BlinkTimer titleBlinker;

    /**
     * The track info fields below are what dialog 2 displays; all of them are saved and restored
     * so the dialog survives a restart.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info dialog 3 is fetching; cleared when the fetch finishes, fails or is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * The background fetch for the track info, kept so cancelling dialog 3 or destroying the
     * activity can cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * A track URI equal to this value counts as already known: a live stream with this URI skips
     * the metadata fetch, and the analytics label is Invalid.
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    /**
     * Asks for the first track to be played once both a playlist and the service are available; it
     * is cleared after one attempt.
     */
    private boolean autoPlayPending;

    /**
     * -1 means no sound request is pending. Otherwise these hold the menu group (1 to 3) and track
     * index while a permission dialog or the settings screen is open.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Passed to TrackLabels.getLabel when share text cannot be built from the service or the
     * playlist.
     */
    int currentTrackIndex = -1;

    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It is consumed once, by
     * refreshTrackList or onServiceConnected, whichever runs first with both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    private CacheSyncTask cacheSyncTask;

    /**
     * One Toast is reused so rapid mode changes replace the message instead of queueing several.
     */
    private Toast toast = null;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * activeColor tints the controls; inactiveColor tints the shuffle and repeat indicators when
     * their mode is off. applyThemeColors replaces both.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = activeColor;

    /**
     * serviceBound is true between onServiceConnected and disconnect; bindPending covers the gap
     * after bindService. Together they stop onStart from binding twice and let onStop unbind a
     * connection that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * These flags gate the context menu entries and the handlers in onContextItemSelected; each
     * sound entry appears only when its flag is true, and share only when shareAllowed is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private boolean shareActionEnabled = true;

    /**
     * Blink phase: the runnable shows the time when this is true, hides it when false, and flips
     * it on every run.
     */
    private boolean titleVisible = false;

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted to it
     * can update dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader loadingTask;

    @Override
    protected final boolean isRootActivity()
    {
        return false;
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final boolean isHelperEnabled()
    {
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio113407_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in this order: inflate the controls and attach click listeners, create the
     * blinker and both service connections, set up the list, restore saved track info and flags,
     * and then obtain the playlist. The playlist comes from a manager load, from direct expansion
     * of resource arrays, or from a manager operation already running. Services are bound later,
     * in onStart.
     */
    @Override
    public void onCreate(Bundle inSavedInstState)
    {
        super.onCreate(inSavedInstState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio113407_activity_title);

        // The controls panel is a ViewStub; inflating it here makes the play, pause, seek and
        // indicator views available to the lookups below.
        ViewStub musicControlsPanel = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsPanel != null) {
            musicControlsPanel.setLayoutResource(R.layout.music_controls);
            musicControlsPanel.setInflatedId(View.NO_ID);     // Keep the inflated layout's own ID.
            View inflated = musicControlsPanel.inflate();
            if (inflated == null) {
                musicControlsPanel.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because setPlayPauseVisibility toggles
        // them on every state change.
        if (playButton == null) {
            playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = ((ImageButton)findViewById(R.id.prev));
        if(btn != null) {
            btn.setOnClickListener(this);
        }

        btn = ((ImageButton)findViewById(R.id.next));
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = ((ImageButton)findViewById(R.id.indicator_shuffle));
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = ((ImageButton)findViewById(R.id.indicator_repeat));
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Each tick flips the current-time view: with titleVisible starting false, the first tick
        // hides the time, the second shows it, and so on. stopBlinking forces the view visible but
        // leaves titleVisible as it was.
        titleBlinker = new BlinkTimer(
                new Runnable() {
                    @Override
                    public void run()
                    {
                        if(currentTimeView != null) {
                            if(titleVisible)
                                currentTimeView.setVisibility(View.VISIBLE);
                            else
                                currentTimeView.setVisibility(View.INVISIBLE);
                            titleVisible = !titleVisible;
                        }
                    }
                }
        );

        // When the player service connects, this shows its current state and then reconciles
        // playlists: the service's equivalent playlist is adopted, or an empty or missing one is
        // replaced by ours. A pending autoplay is then started.
        playerConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName inName, IBinder inService)
            {
                // The binder wraps a reference to the service; the result of get() is null-checked
                // before use below.
                audioService = (AudioService)((ServiceBinder)inService).serviceRef.get();
                serviceBound = true;
                updateMediaControls();

                if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (titleBlinker != null)
                        titleBlinker.start();
                }

                // If the service holds a non-empty equivalent playlist, that instance is adopted
                // so the list and the service share the current index and order. If the service
                // holds a different non-empty playlist, neither side changes.
                if ((playlist != null) && (audioService != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // A null or empty service playlist is taken as having nothing to keep, so ours
                    // is handed over with autoResume turned off.
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }

                    // A track requested through the AutoPlayTrack extra is played when the service
                    // connects, if the service is stopped or paused on another playlist, as
                    // refreshTrackList does.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() ||
                                (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // Indicators are refreshed after connecting because the modes can now be read
                // through the service.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName inName)
            {
                serviceBound = false;
            }
        };

        // When the cache service connects, the cache file is selected before the per-activity file
        // is merged into it, and only then does the scan start, because the scan reads the entries
        // these calls load.
        cacheConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName inName, IBinder inService)
            {
                audioCacheService = (AudioCacheService)((ServiceBinder)inService).serviceRef.get();
                cacheBound = true;
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadForMerge("Audio113407_cache.dat");
                startPlaylistCacheTask();
            }

            @Override
            public void onServiceDisconnected(ComponentName inName)
            {
                cacheBound = false;
                // loadingTask is cleared along with the bound flag when the cache service
                // disconnects.
                loadingTask = null;
            }
        };

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes in content do not
        // change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when track info was being shown or fetched before the restart.
        boolean trackInfoPending;

        // Restore the track info view if it is visible.
        if(inSavedInstState != null)
        {
            // trackInfoPending is true when the info dialog was open or a fetch was in progress;
            // in either case the saved playlist is loaded with a maximum age of 0 below.
            trackInfoPending = inSavedInstState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Each key read here must match the key written in onSaveInstanceState, including the
            // spelling LastBad7Html.
            lastBadHtml = inSavedInstState.getString("LastBad7Html");
            pendingItem = inSavedInstState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = inSavedInstState.getString("TrackInfoTitle");
            trackInfoAlbum = inSavedInstState.getString("TrackInfoAlbum");
            trackInfoArtist = inSavedInstState.getString("TrackInfoArtist");
            trackInfoYear = inSavedInstState.getString("TrackInfoYear");
            trackInfoShoutcast = inSavedInstState.getString("TrackInfoShoutcast");
            trackInfoDescription = inSavedInstState.getString("TrackInfoDescription");
            trackInfoScrollY = inSavedInstState.getInt("TrackInfoScrollY", 0);
            // The title shows the saved text at once, before the service reconnects and
            // updateMediaControls refreshes it.
            statusText = inSavedInstState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = inSavedInstState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = inSavedInstState.getBoolean("NeedRefreshAction");
            playlistExpandable = inSavedInstState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        // Get any activity parameters.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, for example after a rotation during a
        // load, no second request is made; its broadcast supplies the playlist once onStart has
        // registered the receiver.
        if (!Audio113407_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio113407_track_types, R.array.Audio113407_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 86,400,000 ms is 24 hours. With track info open or pending, 0 is passed as the
                // maximum age instead.
                long maxAgeMillis = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;

                // Attempt to read the playlist from internal storage.
                // If that fails then expand the playlist from raw resources.
                loadPlaylist(maxAgeMillis);
            } else {
                // Expand the playlist now.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A non-expandable playlist is built synchronously from the resource arrays with
                // the current modes and the class name as its ID. It is shown at once, with no
                // manager round trip.
                expander.path = "Audio113407/playlist_254216_214224_113407";
                expander = expander.addTracks(this,
                        R.array.Audio113407_track_files,
                        R.array.Audio113407_track_titles,
                        R.array.Audio113407_track_descriptions,
                        R.array.Audio113407_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();

                playlist = expander.build();

                // Show the current playlist.
                refreshTrackList();
            }
        }
        else {
            // A restored bundle already holds both flags, so they are recomputed only on a fresh
            // start.
            if (inSavedInstState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio113407_track_types, R.array.Audio113407_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the menu does not exist yet, startRefreshAnimation sets progressWhenReady and
            // onCreateOptionsMenu starts the spinner later.
            if (Audio113407_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Set so that the volume can be adjusted through the buttons.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation at creation time is stored in lastRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();

        // -1 asks applyThemeColors to take the active color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Colors the control panel. An argument of -1 takes the active color from the toolbar theme's
     * text color, if the theme attribute is defined; any other value is used as is. The inactive
     * color is derived from the active one through the same theme, and stays equal to it when no
     * theme is defined.
     */
    private void applyThemeColors(int inColor)
    {
        if(inColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarPopupTheme = ThemeUtils.getThemedContext(this, toolbarTheme);

                activeColor = ThemeUtils.getTextColor(toolbarPopupTheme);
            }
        }
        else
            activeColor = inColor;

        // inactiveColor starts equal to activeColor and keeps that value when no toolbar theme is
        // defined.
        inactiveColor = activeColor;

        // Get the actual toolbar theme attribute resource if one is defined.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarPopupTheme = ThemeUtils.getThemedContext(this, toolbarTheme);

            inactiveColor = ThemeUtils.getInactiveColor(toolbarPopupTheme, activeColor);
        }

        // Buttons and time labels take the active color. The shuffle and repeat indicators start
        // inactive, and updateShuffleIndicator and updateRepeatIndicator retint them when modes
        // are known.
        ImageView image = ((ImageView)findViewById(R.id.play));
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = ((ImageView)findViewById(R.id.pause));
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = ((TextView)findViewById(R.id.track_title));
        if(textView != null)
            textView.setTextColor(activeColor);

        textView = ((TextView)findViewById(R.id.time_current));
        if(textView != null)
            textView.setTextColor(activeColor);

        image = ((ImageView)findViewById(R.id.prev));
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = ((ImageView)findViewById(R.id.next));
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive color until the mode indicators are updated.
        image = ((ImageView)findViewById(R.id.indicator_shuffle));
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = ((ImageView)findViewById(R.id.indicator_repeat));
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = ((TextView)findViewById(R.id.time_total));
        if(textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * A primary color of -1 leaves the panel background alone. The accent color is passed straight
     * through, so -1 there also falls back to the theme.
     */
    @Override
    protected final void applyColors(int inPrimaryColor, int inAccentColor)
    {
        if(inPrimaryColor != -1) {
            toolbarColor = inPrimaryColor;
            LinearLayout layout = ((LinearLayout)findViewById(R.id.music_controls));
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(inAccentColor);
    }

    /**
     * Always returns audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the cache and player services, registers the three local receivers, and shows the
     * control state. Each step is guarded so a second onStart without onStop does not bind or
     * register twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        // The default play mode is read from preferences on each start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The player is bound only when no connection exists or is pending; starting it happens
        // later, through startService with a play action.
        if(!serviceBound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Receivers are registered through LocalBroadcastManager, so they see only broadcasts sent
        // inside this process. A non-null field means already registered, because onStop nulls
        // each field when it unregisters.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio113407.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113407.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113407.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }

        // Before the player connects this shows the idle state: controls disabled, times at 0:00
        // and the no-track title.
        updateMediaControls();
    }

    /**
     * Only expandable playlists are refreshed on return. EXPANDED status expands again, SAVED
     * reloads the file with a 24-hour limit, and any other status leaves the playlist as it is.
     * Ads are refreshed on the same path.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Non-expandable playlists are built in onCreate and are not refreshed here.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio113407_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
     * The list position is saved on every pause so refreshTrackList can scroll back to the same
     * row.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        saveListPosition();

        retainedInstance = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart in order: unbind the cache, save an expandable playlist unless the manager is
     * busy, cancel the scan, unbind the player, and unregister the receivers. Cached views are
     * then dropped so they are looked up again after the restart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        unbindService(cacheConnection);
        cacheBound = false;

        // Saving is skipped while the manager is saving or expanding; an expansion started by
        // expandPlaylist asks the manager to save afterwards.
        if (playlistExpandable) {
            if (!Audio113407_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that has not yet connected is unbound too, because bindService already registered
        // the connection. Both flags are reset so the next onStart binds again.
        if(serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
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

        // A null trackTitleView makes updateMediaControls take the title from the service on its
        // next call.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any track info fetch and stops the blinker before the base class finishes. Clearing
     * audioService makes later callbacks find no service.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        // audioService is cleared here, so late callbacks that check it for null do nothing.
        audioService = null;

        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Writes the keys that onCreate reads back. pendingItem is written only when a fetch is in
     * progress. The scroll offset is taken from the live dialog view only while the info dialog is
     * showing, so otherwise the last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle inSavedInstState)
    {
        super.onSaveInstanceState(inSavedInstState);

        if(pendingItem != null)
        {
            inSavedInstState.putParcelable("GettingTrackInfo", pendingItem);
        }

        inSavedInstState.putString("LastBad7Html", lastBadHtml);

        inSavedInstState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the dialog's view so a restart reopens the description at
        // the same place.
        if(showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                inSavedInstState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        inSavedInstState.putString("TrackInfoTitle", trackInfoTitle);
        inSavedInstState.putString("TrackInfoAlbum", trackInfoAlbum);
        inSavedInstState.putString("TrackInfoArtist", trackInfoArtist);
        inSavedInstState.putString("TrackInfoYear", trackInfoYear);
        inSavedInstState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        inSavedInstState.putString("TrackInfoDescription", trackInfoDescription);

        inSavedInstState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        inSavedInstState.putBoolean("NeedRefreshAction", needRefreshAction);
        inSavedInstState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        inSavedInstState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inSavedInstState)
    {
        super.onRestoreInstanceState(inSavedInstState);
    }

    /**
     * Starts a rebuild from resources. An empty playlist with this screen's path, modes and ID is
     * set as the manager's current playlist; the track arrays travel as resource IDs in the
     * intent, and SAVE_AFTER_EXPANDING asks for the result to be saved. The reply arrives as
     * EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist()
    {
        Intent i = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113407.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio113407_PlaylistManager.class);

        // No tracks are added to this shell; the manager fills it from the resource IDs in the
        // intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio113407/playlist_254216_214224_113407";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio113407_PlaylistManager.setCurrentPlaylist(expander.build());

        i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113407_track_files);
        i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113407_track_titles);
        i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113407_track_descriptions);
        i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113407_track_types);
        i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113407_playlist.json");
        // Because the manager saves after expanding, the EXPANDED branch of the receiver does not
        // save again.
        i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, starts a cache scan, scrolls back to the saved row, and consumes
     * a pending autoplay. Autoplay starts only when the service is stopped, or paused on a
     * different playlist; for example, with autoPlayTrack 3 and the service paused on another
     * playlist, track 3 plays. If the service is playing, nothing starts but autoPlayTrack is
     * still reset.
     */
    private void refreshTrackList()
    {
        if(recyclerView == null)
            return;

        // The adapter is created once; later calls only hand it the new playlist instance, because
        // the receivers replace the playlist object.
        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_audio113407));
        else {
            // The adapter needs to know about the new playlist instance.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        startPlaylistCacheTask();
        // Restore the saved list position.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if(preferences != null) {
            // The row comes from this activity's own preferences, written by saveListPosition,
            // with 0 as the default.
            int listIndex = preferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Start a pending autoplay when the service is stopped, or paused on another playlist.
        boolean startPlaying = false;
        // Without a service nothing is consumed here; onServiceConnected performs the same
        // autoplay check when it connects.
        if((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistEquivalent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistEquivalent)) {
                    startPlaying = true;
                }

                if (startPlaying) {
                    playTrack(autoPlayTrack);
                }

                // The requested track is consumed whether or not it started, so it is tried only
                // once.
                autoPlayTrack = -1;
            }
            else if (!autoPlayPending) {
                // The early return skips clearing autoPlayPending, which is already false on this
                // path.
                return;
            }
            else
            {
                boolean isPlaylistEquivalent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistEquivalent)) {
                    startPlaying = true;
                }

                if (startPlaying) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Negative positions, such as a row that is no longer in the adapter, are ignored.
     */
    @Override
    public final void onTrackClicked(int inTrackIndex)
    {
        if(inTrackIndex < 0)
            return;

        playTrack(inTrackIndex);

        getEventName();
        getString(R.string.Audio113407_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio113407");
    }

    /**
     * Plays the track at the given position. The playlist's current index moves first, even if no
     * service is connected. The track must exist in the adapter, and the playlist is handed to the
     * service before a play intent carrying TRACK_INDEX is started.
     */
    private void playTrack(int inTrackIndex)
    {
        // Setting the current index here moves the selection in the list even when nothing plays.
        if(playlist != null)
            playlist.setCurrentIndex(inTrackIndex);

        // Get the track from the list adapter.
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null)
            item = adapter.getItem(inTrackIndex);
        // A position the adapter cannot resolve stops here, after the current index has already
        // changed.
        if(item == null) {
            return;
        }

        // The service receives this playlist with autoResume off before the play intent, so the
        // index in the intent refers to this playlist.
        if(audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", inTrackIndex);
            startService(startIntent);

            // Clearing trackTitleView lets updateMediaControls take the new title from the
            // service.
            trackTitleView = null;

            // After a disconnect the same play intent is used to bind again; the controls are
            // refreshed when the connection comes back.
            if(!serviceBound) {
                bindPending = true;
                bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateMediaControls();
            }
        }
    }

    /**
     * Modes go in this named preferences file, while the list position goes in the activity's own
     * preferences from getPreferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is used: the service, the local playlist, the indicator
     * and the stored preference. A non-empty message is shown as a toast; null or empty shows
     * nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the mode is stored before getRepeatMode can read
                // it again.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * indicator, and stores the mode. Choosing SHUFFLE shuffles the local list. The service list
     * is shuffled only when its order then differs from the local one, so an instance shared by
     * both, as after onServiceConnected adopts it, is shuffled once.
     */
    private void setShuffleMode(Playlist.ShuffleMode inShuffleMode, String inMessage)
    {
        if(playlist != null) {
            playlist.shuffleMode = inShuffleMode;
            if (inShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist shufflePlaylist = null;
        if (audioService != null) {
            shufflePlaylist = audioService.getPlaylist();
        }
        // The service's playlist may be the same object as the local one or a separate equivalent
        // copy.
        if (shufflePlaylist != null) {
            shufflePlaylist.shuffleMode = inShuffleMode;
            if(inShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local playlist the service's list is always shuffled.
                if ((playlist != null) ? !shufflePlaylist.hasSameOrder(playlist) : true) {
                    shufflePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(inShuffleMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", inShuffleMode.name());
                editor.commit();
            }
        }

        if((inMessage != null) && (inMessage.length() > 0)) {
            showToast(inMessage);
        }
    }

    /**
     * Reads the repeat mode from REPEAT_MODE, defaulting to OFF. Enum.valueOf never returns null
     * and throws IllegalArgumentException for an unknown stored name, so the fallback chain below
     * runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // The stored string is the enum name written by setRepeatMode, for example ONE_TRACK.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // The fallback order is the local playlist, then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                }
                else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default,
     * and the playlist, the service and SEQUENTIAL as fallbacks.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible (-1). The playlist's
     * player state and current track go into the same per-activity preferences, so
     * playlist.playbackState must not be null.
     */
    private void saveListPosition()
    {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the position is on disk before the activity
                    // can be stopped.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu and keeps the share and refresh items only when their flags allow.
     * A spinner that was requested before the menu existed starts here once the refresh item is
     * found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu inMenu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, inMenu);

        // When sharing is enabled the share item is always shown as an action with its own icon.
        if(shareActionEnabled) {
            MenuItem item = inMenu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            inMenu.removeItem(R.id.share);
        }

        // refreshItem is stored so the spinner methods can expand and collapse it later; it is
        // null when the item is removed.
        if(needRefreshAction) {
            refreshItem = inMenu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshItem = null;
            inMenu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, inMenu);
    }

    /**
     * Runs each time the menu opens, so the checked repeat and shuffle entries always match the
     * stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set the checkbox state of the Repeat Mode menu item.
        MenuItem repeatModeitem = menu.findItem(R.id.repeat_mode);
        if (repeatModeitem != null) {
            SubMenu repeatModeSubMenu = repeatModeitem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedMenuItem = R.id.repeat_mode_off;
                // For example, a stored ONE_TRACK checks repeat_mode_single; any mode the switch
                // does not list checks the off entry.
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        checkedMenuItem = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedMenuItem = R.id.repeat_mode_single;
                        break;
                    }
                    case OFF:
                    default: {
                        checkedMenuItem = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem repeatModeSelectedItem = repeatModeSubMenu.findItem(checkedMenuItem);
                if (repeatModeSelectedItem != null) {
                    repeatModeSelectedItem.setChecked(true);
                }

            }
        }

        // Set the checkbox state of the Shuffle Mode menu item.
        MenuItem shuffleModeitem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeitem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeitem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the on entry.
                int checkedMenuItem = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem switchModeSelectedItem = shuffleModeSubMenu.findItem(checkedMenuItem);
                if (switchModeSelectedItem != null) {
                    switchModeSelectedItem.setChecked(true);
                }

            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches options menu choices. Cases that set processed return true; every other case,
     * including the shuffle entries, returns the base class's result after any action taken here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem inItem)
    {
        boolean processed = false;

        switch(inItem.getItemId())
        {
            // Shuffle changes from the menu pass no message, so no toast appears, unlike the
            // indicator button.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // The position is saved first so refreshTrackList scrolls back to it when the expanded
            // playlist arrives.
            case R.id.refresh:
            {
                saveListPosition();

                expandPlaylist();

                getEventName();
                getString(R.string.Audio113407_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio113407");
                Analytics.trackEvent("Audio", "Refresh", null);
                processed = true;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }

            // This entry always shows the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }

            case R.id.stop:
            {
                if(audioService != null)
                {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                processed = true;
                break;
            }

            // Builds the share text from the service's track when it has one: the listening-to
            // text with the title, unless the title is empty or the placeholder, followed by the
            // URI for a remote item. Otherwise the local current item is described, and when that
            // yields nothing either, a label for currentTrackIndex is used.
            case R.id.share:
            {
                String message = "";
                // This branch ignores which playlist the service is playing, so it can share a
                // track from another screen's playlist.
                if((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (message.length() > 0)
                            message += " ";
                        message += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // buildNowPlayingText returns the formatted listening-to string, so this
                    // branch fills the message.
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Reached when neither branch produced text, for example when the service has a
                // track whose title is the placeholder and whose item is not remote.
                if (message.length() == 0) {
                    int trackIdx = currentTrackIndex;
                    String title = TrackLabels.getLabel(this, trackIdx);
                    message = getString(R.string.listening_to, title);
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(share);

                processed = true;
                break;
            }
        }

        if (processed) {
            return true;
        }

        return super.onOptionsItemSelected(inItem);
    }

    /**
     * Equivalence is tested with isSameAs, not object identity, so a reloaded copy of the same
     * playlist still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The menu group encodes the action and the item ID encodes the track position;
     * onContextItemSelected decodes both. Groups 11 to 19 come from PlaylistAdapter.addCacheMenuItems.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Invalid positions get no menu.
        if(playlist == null)
            return;

        if(!playlist.isValidIndex(position))
            return;

        // A null item gets the generic header and no track info entry, but still receives the
        // other entries.
        AudioItem item = playlist.getItem(position);

        // Set the context menu title.
        if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add menu option to allow it to be a ringtone.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        // Add menu option to allow it to be the notification sound.
        if(notificationAllowed)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        // Add menu option to allow it to be the alarm sound.
        if(alarmAllowed)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        // The last argument is true only when this playlist is playing and the row is its current
        // track, so pause, stop and similar entries are offered only for that row.
        PlaylistAdapter.addCacheMenuItems(menu, position, item, audioCacheService, audioService, isPlayingThisPlaylist() && playlist.isCurrentIndex(position));

        if(shareAllowed)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Decodes the group and item IDs that onCreateTrackContextMenu assigned: the group picks the
     * action and the item ID is the track position. Handled groups return true; unknown groups go
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem inItem)
    {
        int itemId = inItem.getItemId();
        // Items without a track position have item ID -1 and go to the base class.
        if(itemId == -1)
            return super.onContextItemSelected(inItem);

        switch(inItem.getGroupId())
        {
            // Stores the item and shows dialog 3; onPrepareDialog then starts the matching info
            // fetch.
            case 6: {   // track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();

                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            }

            // Sound entries first need the write-settings grant. Without it, the system settings
            // screen is opened and onActivityResult resumes the request. The group number doubles
            // as the sound type and later as the permission request code.
            case 1:     // ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSoundWithPermission(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:     // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSoundWithPermission(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:     // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSoundWithPermission(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            // Shares one row's description; an empty result falls back to the currentTrackIndex
            // label, as the options menu share does.
            case 4:     // share
                if(shareAllowed) {
                    Intent i = null;
                    if(playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String message = buildNowPlayingText(item);
                            if (message.length() == 0) {
                                String title = TrackLabels.getLabel(this, currentTrackIndex);
                                message = getString(R.string.listening_to, title);
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;

            // Downloads a track and starts it once the download completes. Only downloadable,
            // non-live items qualify. The start intent names the track, the playlist ID and the
            // manager prefix, and carries a PendingIntent that makes the manager load the saved
            // playlist file.
            case 11:    // download and play
                if(playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if(item != null) {
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            // Fresh request codes keep each PendingIntent distinct. Without FLAG_UPDATE_CURRENT,
                            // a matching PendingIntent that already exists would be reused with
                            // its old extras, such as an earlier TRACK_INDEX.
                            int requestCode = RequestCodes.next();
                            Playlist trackList = playlist;
                            String title = item.title;

                            // Set up an Intent to start the AudioService with the play action.
                            Intent startIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                            startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", itemId);
                            startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                            if (trackList != null) {
                                startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", trackList.id);
                            }
                            startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio113407_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                            }

                            // Create a pending intent that makes the playlist manager load the saved playlist.
                            Intent pmIntent = Audio113407_PlaylistManager.createLoadIntent(this, "Audio113407_playlist.json");
                            // This load intent and the autoplay intent each get their own request
                            // code from RequestCodes.next.
                            startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), pmIntent, PendingIntent.FLAG_IMMUTABLE));

                            // Create the pending intent that starts playback once the track is downloaded.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, startIntent, PendingIntent.FLAG_IMMUTABLE);
                            if(autoplayIntent != null) {
                                // With the cache service bound the download is started directly;
                                // otherwise a DOWNLOAD intent carries the URI, the autoplay flag
                                // and the autoplay intent to the service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getString(R.string.Audio113407_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio113407");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Same eligibility as download-and-play, but no autoplay intent is sent and AUTOPLAY
            // is false in the fallback intent.
            case 12:    // download
                if(playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if(item != null) {
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;

            case 13:    // cancel download
                // Cancelling needs a bound cache service; unlike download and delete there is no
                // intent fallback, so nothing happens while it is unbound.
                if(playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if(item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 14:
            case 15: {  // play
                playTrack(itemId);

                getEventName();
                getString(R.string.Audio113407_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113407");
                break;
            }

            // Pause and stop act only when this playlist is playing and the item is its current
            // track, so a menu opened on another row cannot pause or stop playback.
            case 16:    // pause
                if (audioService != null && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:    // stop
                if (audioService != null && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // For the playing track, the service seeks to 0 and the cached progress resets. For
            // any other track only the cached progress resets, and that needs the cache service.
            // Both paths require a non-null audio service, and the list is redrawn so the row's
            // progress updates.
            case 18: {  // reset position
                boolean updateAdapter = false;
                if (audioService != null && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) { // item is playing
                        // Stop playing the item.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // The playing track is rewound to 0 before its stored position is reset.
                        audioService.seekTo(0);    // Resets the position.

                        if (audioCacheService != null) {
                            String trackUri = playlist.getUri(itemId);

                            audioCacheService.setProgress(trackUri, 0);
                        }
                        updateAdapter = true;
                    } else if (audioCacheService != null) {
                        String trackUri = playlist.getUri(itemId);

                        audioCacheService.setProgress(trackUri, 0);
                        updateAdapter = true;
                    }
                    // The redraw is skipped when nothing was reset, such as when the cache service
                    // is unbound and the item is not playing.
                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent.
            case 19:    // remove cached file
                if(playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if(item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                        else {
                            Intent removeIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            removeIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                            startService(removeIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(inItem);
        }

        return true;
    }

    /**
     * Applies a sound type once write-external-storage is granted. The group and track are
     * recorded first so the permission callback can finish the job. If a rationale is needed it is
     * shown first; otherwise the permission is requested directly. If already granted, the sound
     * is set at once and the pending pair cleared.
     */
    private void requestSoundWithPermission(int soundType, int trackIndex)
    {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        // ContextCompat and ActivityCompat handle API levels before runtime permissions, where the
        // check reports the permission as granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending sound type, 1 to 3, which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio113407.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;

                            default: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
            }
            else {
                // Here soundType is the request code, matching the cases in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        else {
            // Menu group 1 = ringtone, 2 = notification, 3 = alarm; sound types 1, 2 and 4.
            switch(soundType) {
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
            // The pending pair is cleared only on the immediate path; the other paths clear it in
            // their callbacks.
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String dialogTitle, DialogInterface.OnClickListener inListener, DialogInterface.OnCancelListener inCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(dialogTitle)
                .setPositiveButton(android.R.string.ok, inListener)
                .setNegativeButton(android.R.string.cancel, inListener)
                .setOnCancelListener(inCancelListener)
                .create()
                .show();
    }

    /**
     * Maps request codes 1 to 3 to ringtone, notification and alarm types and sets the sound only
     * when the first result is granted; an interrupted request can deliver an empty results array,
     * which the length check covers. The pending pair is cleared in every case, including codes
     * handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String inPermissions[], int[] grantResults)
    {
        switch(requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, inPermissions, grantResults);
                break;
            }
        }

        // Clearing here means a denied or interrupted request has to be started again from the
        // menu.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to open the system write-settings screen for this app. OK starts it with
     * request code 50, and onActivityResult continues from there. Cancel, the negative button, or
     * dismissal clears the pending pair.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex)
    {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    // The pending pair is kept on this path so onActivityResult can retry it after
                    // the user returns.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                        startActivityForResult(intent, 50);
                        break;

                    default: {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check always passes
     * there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Shows fetched track info. It may be called off the main thread, so the dialog work is posted
     * to the handler; the task and pending item are cleared before the post so a cancel in between
     * finds nothing to cancel.
     */
    void showTrackInfo(final AudioItem inItem, final ShoutcastMetadata meta)
    {
        currentTask = null;
        pendingItem = null;

        if(handler == null)
            return;

        // removeDialog(3) runs before showDialog(2), so the progress dialog is destroyed and a
        // later fetch gets a fresh one.
        handler.post( new Runnable() {
            @Override
            public void run()
            {
                removeDialog(3);

                // The empty metadata object is compared by identity, so only
                // ShoutcastMetadata.empty() itself counts as no metadata.
                if((meta == null) || (meta == ShoutcastMetadata.empty())) {
                    trackInfoTitle = inItem.title;
                    trackInfoShoutcast = "";
                }
                else
                {
                    // With metadata, the title becomes the item title, a blank line and the song
                    // title; for an item titled Track A and a song Intro, the text is Track A, two
                    // line separators, then Intro. The status block lists the online state,
                    // listener counts, peak, maximum and bitrate, one per line.
                    String lineSeparator = System.getProperty("line.separator");
                    if(meta.getSongTitle().length() > 0)
                        trackInfoTitle = inItem.title + lineSeparator + lineSeparator + meta.getSongTitle();
                    else
                        trackInfoTitle = inItem.title;
                    // Format the shoutcast information string.
                    trackInfoShoutcast = getString(meta.status != 0 ? R.string.metadata_status_online :
                                                                                     R.string.metadata_status_offline) + lineSeparator +
                                                      getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + lineSeparator +
                                                      getString(R.string.metadata_peak_listeners, meta.peakListeners) + lineSeparator +
                                                      getString(R.string.metadata_max_listeners, meta.maxListeners) + lineSeparator +
                                                      getString(R.string.metadata_bitrate, meta.bitrate);
                }
                // Artist, album and year are not filled on this path, so onPrepareDialog hides
                // those sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = inItem.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(2);

                // The analytics label depends only on whether the URI differs from lastBadHtml.
                if (isNewTrackInfoUrl(inItem.uri)) {
                    Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                }
                else {
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            }
        } );
    }

    /**
     * A null URI is never new; otherwise any URI other than lastBadHtml counts as new.
     */
    private boolean isNewTrackInfoUrl(String inTrackInfoUrl)
    {
        return (inTrackInfoUrl != null) && !inTrackInfoUrl.equals(lastBadHtml);
    }

    /**
     * Builds the two managed dialogs: 2 shows the track info and 3 is the indeterminate progress
     * shown while fetching. Both are filled or started in onPrepareDialog, which runs on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int inId)
    {
        Dialog dialog;

        switch(inId) {
            case 2: {   // track info results
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle( R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface inDialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface inDialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {   // fetching track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling only has an effect while a fetch task exists. removeDialog(3) makes
                // the next showDialog(3) build a new dialog.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface inDialog) {
                                if (currentTask != null) {
                                    currentTask.cancel(true);
                                    currentTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;
            }

            default: {
                dialog = super.onCreateDialog(inId);
            }
        }

        return dialog;
    }

    /**
     * Fills dialog 2 from the track info fields, or starts the fetch for dialog 3. For dialog 2,
     * each section's heading, divider and text are shown only when its text is non-empty. For
     * dialog 3, the fetch depends on the item: live streams with a new URI fetch stream metadata,
     * live streams with a known URI show the title at once, assets are opened from the APK, and
     * any other item is fetched remotely.
     */
    @Override
    protected void onPrepareDialog(int inId, Dialog inDialog)
    {
        super.onPrepareDialog(inId, inDialog);

        // Dialog 2 is filled only while showingTrackInfo is set and its view exists; otherwise the
        // view keeps whatever it showed before.
        if(inId == 2) {
            if(showingTrackInfo && (trackInfoView != null)) {
                // Populate the Track Info.
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // With an empty artist the heading, line and text are all GONE, so no empty
                // section remains; album, year, stream and description below follow the same rule.
                if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so it runs after the description text has been
                            // laid out; scrolling before layout would have no height to scroll
                            // into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(inId == 3) {
            // A null pendingItem, for example after a restart lost it, is shown as an error dialog
            // instead of a fetch.
            if(pendingItem != null) {
                final AudioItem pendingItemCopy = pendingItem;
                // Live streams have no file to read, so only stream metadata can be fetched.
                if(pendingItem.type.isLiveStream()) {
                    // URIs equal to lastBadHtml skip the network and show the item title with
                    // empty metadata.
                    if (isNewTrackInfoUrl(pendingItem.uri)) {
                        // Fetch the stream metadata in the background.
                        pendingItem = pendingItemCopy;

                        TrackInfoLoader.ResultListener callback = new Audio113407TrackDownloadListener(this, pendingItemCopy);

                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        currentTask = task;

                        task.execute(pendingItem.uri);
                    }
                    else
                        showTrackInfo(pendingItem, ShoutcastMetadata.empty());
                }
                else {
                    // Load the track info in the background.
                    pendingItem = pendingItemCopy;

                    MetadataCallback callback = new Audio113407TrackInfoCallback(this, pendingItemCopy);

                    // Asset tracks are read from the APK through a file descriptor, and other
                    // tracks are fetched from their URI.
                    if(pendingItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        currentTask = task;

                        // Open the track from the assets.
                        try {
                            // The playlist folder, when non-empty, prefixes the asset path: folder
                            // audio with URI a.mp3 opens audio/a.mp3.
                            String resolvedPath = pendingItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if((folder != null) && !"".equals(folder))
                                resolvedPath = folder + "/" + resolvedPath;

                            AssetFileDescriptor afd = getAssets().openFd(resolvedPath);

                            task.execute(afd);
                        }
                        catch(IOException ioe) {
                            // If the asset cannot be opened, the dialog still appears, with the
                            // item's own title and description.
                            ioe.printStackTrace();
                            currentTask = null;
                            pendingItem = null;

                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        trackInfoTitle = pendingItemCopy.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = pendingItemCopy.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);

                                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid (Exception)");
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Tracks that are not assets are fetched from their URI with the same
                        // callback as asset tracks.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        currentTask = task;
                        task.execute(pendingItem.uri);
                    }
                }
            }
            else {
                // The error dialog is posted so the progress dialog is removed after its prepare
                // step has finished.
                if (handler != null) {
                    handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        currentTask = null;
                                        pendingItem = null;

                                        removeDialog(3);

                                        trackInfoTitle = getString(R.string.getting_track_info_error);
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = "";
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                }
                            );
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Request code 50 returns from the write-settings screen. If the grant now exists, the
     * recorded sound request is retried, which checks the storage permission next; otherwise the
     * pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int inRequestCode, int inResultCode, Intent inIntent)
    {
        if (inRequestCode == 50) {   // write settings permission screen
            if (canWriteSettings()) {
                // Both values must still be set; a dismissed dialog may have cleared them while
                // the settings screen was open.
                if ((pendingSoundType != -1) && (pendingTrackIndex != -1)) {
                    requestSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(inRequestCode, inResultCode, inIntent);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on devices
     * without a phone radio, reports none.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Hands a track to SetRingtoneService to become a ringtone, notification or alarm sound. It
     * needs mounted external storage, a playlist, and a valid index. Live streams are refused, and
     * so are ringtones on devices without telephony. The service replies with RINGTONE_SET or
     * ERROR broadcasts.
     */
    private void setAsSound(int inListIndex, int inSoundType)
    {
        // Each failure shows a toast naming the sound type through getSoundTypeName.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if(playlist != null) {
                if(playlist.isValidIndex(inListIndex))
                    item = playlist.getItem(inListIndex);

                // A null item here means the index was invalid.
                if(item != null) {
                    // Make sure we have everything needed to set the audio item as a ringtone.
                    if(item.type.isLiveStream()) {
                        // Report that the user cannot set a live broadcast as the indicated sound.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(inSoundType)), Toast.LENGTH_LONG).show();
                    }
                    else if(!hasTelephony() && (inSoundType == RingtoneManager.TYPE_RINGTONE)) {
                        // Report that the user cannot set the indicated sound when there is no telephony service.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The playlist folder travels with the item so the service can resolve
                        // asset paths, as onPrepareDialog does.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", inSoundType);
                        startService(setRingtoneIntent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(inSoundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
    }

    /**
     * Builds the listening-to text for one item: its title, then the non-empty values of artist,
     * album and year in parentheses separated by commas, then the URI for remote items. For title
     * T, empty album, and artist A and year Y, the text is T (A, Y). Without a title the URI alone
     * is used.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                title = itemTitle;
                String composers = item.artist;
                String conductors = item.album;
                String orchestras = item.year;

                boolean haveComposers = (composers != null) && (composers.length() > 0);
                boolean haveConductors = (conductors != null) && (conductors.length() > 0);
                boolean haveOrchestras = (orchestras != null) && (orchestras.length() > 0);
                // The nested branches only decide where commas go, so each non-empty field appears
                // once, in the order artist, album, year.
                if (haveComposers || haveConductors || haveOrchestras) {
                    title += " (";
                    if (haveComposers) {
                        title += composers;
                        if (haveConductors) {
                            title += ", " + conductors;
                            if (haveOrchestras) {
                                title += ", " + orchestras;
                            }
                        } else if (haveOrchestras) {
                            title += ", " + orchestras;
                        }

                    } else if (haveConductors) {
                        title += conductors;
                        if (haveOrchestras) {
                            title += ", " + orchestras;
                        }
                    } else if (haveOrchestras) {
                        title += orchestras;
                    }
                    title += ")";
                }

                // The URI is appended only for remote items, after a space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else {
                // A null or empty URI leaves the title empty, so only the listening-to text with
                // an empty title remains.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    title = item.uri;
                }
            }
        }

        // The result is always run through the listening_to format string.
        return getString(R.string.listening_to, title);
    }

    /**
     * onClick() processes click events for the music control buttons.
     */
    @Override
    public void onClick(View inView)
    {
        // Each id maps to one action: play, pause, stop, previous, next, a shuffle toggle, or a
        // repeat cycle.
        if(inView == null)
            return;

        int id = inView.getId();
        // Play resumes at the playlist's current index, or 0 when there is no playlist; the
        // playlist is handed to the service first.
        if(id == R.id.play) {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The index comes from the local playlist, so a track chosen with prev or next
                // while nothing was playing is the one that starts.
                startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                getEventName();
                getString(R.string.Audio113407_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113407");
            }
        }
        else if(id == R.id.pause) {
            if(audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if(id == R.id.stop) {
            if(audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if(id == R.id.prev) {
            // When this playlist is not playing, previous and next only move the local selection
            // and redraw the list; nothing starts until play is pressed.
            if (isPlayingThisPlaylist()) {
                // The audio service is playing this playlist, so let it move to the previous track.
                Intent rewindIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(rewindIntent);
            }
            else if (playlist != null) {
                // The adapter redraw shows the new selection.
                playlist.previous();

                // Notify the adapter that the track selection has changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                // The audio service is playing this playlist, so let it move to the next track.
                Intent forwardIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(forwardIntent);
            }
            else if (playlist != null) {
                // MANUAL is the advance reason passed for a user-driven move.
                playlist.next(Playlist.AdvanceReason.MANUAL);

                // Notify the adapter that the track selection has changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle) {
            // The button toggles between SEQUENTIAL and SHUFFLE and shows a toast for each change,
            // unlike the menu entries.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as the spinner. Before the menu exists the request is
     * stored in progressWhenReady, and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        if(refreshItem != null) {
            // Delegate to Support library.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears any stored request as well, so a menu created later does not start a spinner that is
     * no longer wanted.
     */
    private void stopRefreshAnimation()
    {
        if(refreshItem != null) {
            // Delegate to Support library.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Update the music control buttons including titles, time, and seekbar position from the AudioService status.
     */
    private void updateMediaControls()
    {
        // The seek bar is looked up on every call because onStop clears the field; without it
        // nothing is updated.
        seekBar = ((SeekBar)findViewById(R.id.seekbar));
        if(seekBar == null)
            return;

        if((audioService != null) && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if(audioService.hasTrack()) {
                // The maximum is the service's duration, so positions from the service and from
                // POSITION_CHANGED share its units.
                seekBar.setMax(audioService.getDuration());

                // The title is replaced from the service only when no title view is cached, no
                // text is stored, or the placeholder is showing, so a title set by a broadcast
                // stays.
                if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int seekPosition = audioService.getCurrentPosition();
                // -1 means the position is unknown; both the seek bar and the time show zero.
                if(seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalTime = audioService.getDuration();
                if(totalTime != -1) {
                    setTotalTime(TimeFormatter.format(totalTime));
                }
                else {
                    setTotalTime("0:00");
                }

                // While playing, progressUpdater refreshes the position once a second and
                // reschedules itself.
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // The listener is set on each call. Only user-initiated changes seek, and only while
            // this playlist is playing; the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar inSeekBar, int inProgress, boolean inFromUser)
                    {
                        // Send a user's seek position to the audio service.
                        if(inFromUser && (audioService != null)) {
                            if(isPlayingThisPlaylist()) {
                                audioService.seekTo(inProgress);
                            }
                            setCurrentTime(TimeFormatter.format(inProgress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar inSeekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar inSeekBar)
                    {
                    }
                }
            );

            // setPlayPauseVisibility also checks that this playlist is playing.
            setPlayPauseVisibility(audioService.isPlaying());
        }
        else {
            // Idle state: the seek bar is disabled at zero, both times read 0:00, the placeholder
            // title is shown, blinking stops, and rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            setPlayPauseVisibility(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Hands the new playlist to the audio service, keeping its active track selected.
    private void syncServicePlaylist(Playlist srcPlaylist)
    {
        // Does nothing without a service or a source playlist. If the service has no playlist, the
        // source is simply handed to it.
        if ((audioService != null) && (srcPlaylist != null)) {
            Playlist dstPlaylist = audioService.getPlaylist();
            if (dstPlaylist != null) {
                Playlist.prepare();
                // Make sure that the active track in the service playlist is selected in the new playlist.
                if (!dstPlaylist.matches(playlist)) {
                    // When the service's list no longer matches the current playlist and is not
                    // equivalent to the new one, the method returns without handing the new
                    // playlist to the service.
                    if (!dstPlaylist.isSameAs(srcPlaylist)) {
                        // If the two playlists differ from each other then just exit.
                        return;
                    }
                    // The service list's own index is kept while it still points at the service's
                    // current item. Otherwise the active track is looked up in the new list, first
                    // as an item and then by URI, and -1 means not found.
                    int currentIndex = dstPlaylist.getCurrentIndex();
                    // AudioItem.areSame compares the item at the index with the one the service
                    // reports as current.
                    if ((currentIndex == -1) || !AudioItem.areSame(dstPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem activeTrack = audioService.getCurrentItem();
                        if (activeTrack != null) {
                            currentIndex = srcPlaylist.indexOf(activeTrack);
                            if (currentIndex == -1) {
                                currentIndex = srcPlaylist.indexOfUri(activeTrack.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid in the new list leaves its selection unchanged.
                    if (srcPlaylist.isValidIndex(currentIndex)) {
                        srcPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied so saveListPosition records the service's state
                // with this playlist.
                srcPlaylist.playbackState = audioService.getState();
            }

            // Specify the playlist that the audio service plays.
            audioService.setPlaylist(srcPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Asks the playlist manager to load the saved playlist if it is not older than the given age.
    private void loadPlaylist(long maxDownloadAge)
    {
        // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver turns
        // NOT_LOADED into an expansion.
        Intent i = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113407.PlaylistManager.action.LOAD", null, this, Audio113407_PlaylistManager.class);
        i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME","Audio113407_playlist.json");
        i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxDownloadAge);

        // Send this intent to the PlaylistManager to initiate the read of the current playlist.
        startService(i);
    }

    /**
     * Saves through the manager, which writes whatever playlist it holds as current, so this
     * playlist is set as current first. The PLAYLIST_SAVED reply needs no UI change.
     */
    private void savePlaylist()
    {
        Intent i = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113407.PlaylistManager.action.SAVE", null,this, Audio113407_PlaylistManager.class);
        i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME","Audio113407_playlist.json");

        // Must precede startService, or the manager would save the playlist it held before.
        Audio113407_PlaylistManager.setCurrentPlaylist(playlist);

        startService(i);
    }

    /**
     * Exactly one of play and pause is visible: pause while this playlist is playing, play
     * otherwise.
     */
    private void setPlayPauseVisibility(boolean playing) {
        // A playing service on another playlist still shows play here.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL, and any other value, restores the plain shuffle icon in the inactive color.
     * SHUFFLE only switches to the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = ((ImageButton)findViewById(R.id.indicator_shuffle));
        if(imageButton != null) {
            // The icon is reset on the off path so the button always shows the shuffle drawable.
            switch(shuffleMode)
            {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK uses its own repeat-one icon in the active color. ALL_TRACKS uses the plain repeat
     * icon in the active color, and OFF uses the plain icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = ((ImageView)findViewById(R.id.indicator_repeat));
        if(imageView != null) {
            // When inactiveColor equals activeColor, as it does without a toolbar theme, only the
            // icon tells OFF and ALL_TRACKS apart.
            switch(repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Null or empty messages show nothing. One Toast is created lazily and reused, so a new
     * message replaces the text on screen.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created with empty text; setText supplies each message.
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
     * The view is looked up on first use and kept in a field.
     */
    private void setTotalTime(String totalTime)
    {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if(currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is updated even when no title view exists, so saved state and placeholder checks
     * still see the latest title.
     */
    private void setTrackTitle(String title)
    {
        // Stored before the view update so the receivers' placeholder comparisons use the text the
        // user sees.
        statusText = title;

        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stopping leaves the time visible in case the last blink hid it; nothing happens until the
     * current-time view has been found.
     */
    private void stopBlinking()
    {
        if((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Self-scheduling position refresher. Each run reads the position and posts itself again a
     * second later while the service plays. The chain ends when the service is null, the seek bar
     * has been cleared by onStop, or playback is no longer playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService == null)
                return;

            // Without the seek bar the runnable does not reschedule, so the chain ends after
            // onStop.
            if(seekBar != null) {
                int position = audioService.getCurrentPosition();
                if(position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // A paused or stopped service ends the chain; updateMediaControls starts a new one
                // when playback resumes.
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
}
