/*
 * Shows one playlist of audio tracks in a list, with play, pause, previous, next, shuffle, repeat
 * and seek controls, and drives a bound playback service and a bound cache service from it. A list
 * that cannot be expanded is built straight from resource arrays in onCreate. An expandable list
 * is loaded or expanded by a separate playlist manager service, and the result comes back as a
 * local broadcast. The playback service reports state, position and title the same way, and the
 * receivers turn those reports into control updates. Both services are bound in onStart and
 * unbound in onStop, so audioService and audioCacheService can be null at any point and most
 * methods check for that. A background scan matches each track's cache entry against files on disk
 * and against what the service is playing. Long-press menus offer track info dialogs, sharing,
 * setting system sounds after permission checks, and download actions.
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
 * Class for the activity that shows a list of audio tracks for you to locate and open.
 */
public class Audio34208 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {

    // The file name to use when saving and loading the playlist.
    private static final String PLAYLIST_FILENAME = "Audio34208_playlist.json";

    private static boolean firstLaunch = true;

    // Helper object to manage activity redirects.
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // Saved fields that need to be restored upon recreation of the activity.
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up. It is set before showDialog(3), read by
     * onPrepareDialog(3) to start the lookup, and written to the saved state so the lookup starts
     * again after the activity is recreated.
     */
    AudioItem pendingItem;
    /**
     * The lookup task currently running for pendingItem. Cancelling the progress dialog or
     * destroying the activity cancels it.
     */
    TrackInfoTask pendingTask;
    /**
     * Restored from the saved state and compared with a stream's uri in isNewBadHtml. When the two
     * are equal, no stream metadata is fetched for the info dialog.
     */
    volatile String lastBadHtml;

    /**
     * Passed to TrackLabels.getLabel to build the fallback share text when the text would
     * otherwise be empty.
     */
    int currentTrackIndex = -1; // Index of the currently playing track.
    /**
     * Decides whether the playlist manager loads, expands and saves this list. When it is false,
     * the list comes only from resource arrays. It is kept across recreation in the saved state.
     */
    private boolean playlistExpandable;     // True if this playlist is expandable.
    /**
     * Once either the service connection or bindPlaylist has acted on it, the flag is cleared, so
     * track 0 is started at most once per request.
     */
    private boolean autoPlayPending;    // True if we should initiate playing track 0 once loaded.
    /**
     * Set when a configuration change is being retained and cleared again in onPause.
     */
    private boolean retainingConfig;    // True if we've retained a configuration change.
    /**
     * The last text given to setTrackTitle. Several handlers compare it with the no_track string
     * to decide whether a real title is shown and may be replaced.
     */
    private String statusText; // Text currently shown as the track title.

    // UI elements
    private ImageButton playButton; // Play button.
    private ImageButton pauseButton; // Pause button.
    /**
     * Set to null in onStop and playTrack, so the next setTrackTitle looks the view up again.
     * While it is null, updatePlayerUi also replaces the title with the service's text.
     */
    private TextView trackTitleView; // Label showing the name of the current track.
    protected RecyclerView recyclerView; // List displaying the tracks.
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up again in every updatePlayerUi call and set to null in onStop. A progressUpdater
     * callback still queued then finds null and stops rescheduling itself.
     */
    private SeekBar seekBar;        // Seek bar.
    private TextView totalTimeView; // Label showing the total time.
    private TextView currentTimeView; // Label showing the current playback position time.
    /**
     * Inflated each time dialog 2 is created. onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView; // Custom view for dialog showing info about a track.

    /**
     * The playlist currently associated with this activity.
     */
    private Playlist playlist;

    /**
     * General metadata loader.
     */
    private TrackInfoLoader trackInfoLoader;

    /**
     * The player mode from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The background color of the music controls.
     */
    private int musicControlsColor;

    /**
     * A receiver to listen for actions from our audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receiver method that handles messages from the audio service.
         *
         * @param context The receiving context.
         * @param intent  The message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action handled below returns early, so at most one branch runs per broadcast.
            final String action = intent.getAction();

            // The messages only matter if the service is playing this playlist.
            if (!isPlayingPlaylist()) {
                return;
            }

            // The state extra holds an AudioService.PlaybackState constant name. Enum valueOf
            // throws if the name is unknown or the extra is missing.
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                // Preparing resets progress to zero, Stopped clears progress and title, Playing
                // refreshes the whole control area, and Paused starts the time label blinking.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // updateBlink(true) shows the pause button in place of play. resetBlink
                        // then stops any blinking left from a pause and makes the time visible
                        // again.
                        updateBlink(true);
                        resetBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updateBlink(false);
                        resetBlink();
                        // The title is only blanked when a real track title was shown, so the
                        // no_track placeholder stays in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updateBlink(true);
                        resetBlink();
                        break;
                    case Paused:
                        // Paused shows the play button again, and the blink timer then toggles the
                        // current time label on and off until playback resumes or stops.
                        updateBlink(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // The list rows depend on what's playing and paused.
                RecyclerView.Adapter adapterRefresh = recyclerView.getAdapter();
                if (adapterRefresh != null) {
                    adapterRefresh.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units as the seek bar maximum, which updatePlayerUi
                // sets from the service duration, so the extra can go to setProgress unchanged.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // Non-empty text is used unless the service is stopped and a real title was on
                // screen, in which case the label is blanked to match the Stopped handling above.
                if (text != null && text.length() != 0) {
                    // While stopped, keep the title cleared if a track was shown before.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    // A missing or empty now-playing text falls back to the no_track placeholder,
                    // so the label is never left empty by this broadcast.
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // The error message takes the title slot. A broadcast without a message leaves the
            // current title unchanged.
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * A receiver to listen for actions from our audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A receiver to listen for messages from our set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * A receiver to listen for actions from our playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receiver method that handles messages from the playlist manager.
         *
         * @param context The receiving context.
         * @param intent  The message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // shouldUpdateAudioService is computed before the playlist field is replaced, so it
            // compares the service's list with the old list. The new list is handed to the service
            // only if the service had no list or was on this one.
            if ("com.dalvitix.dev3.englishaudiobible.Audio34208.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean shouldUpdateAudioService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSameAs(playlist));
                // The modes come from preferences rather than from the loaded file, so the user's
                // stored shuffle and repeat choice wins over whatever the saved list carried.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over its result through a static field, not through the
                // broadcast intent, so the value must be read while the manager still holds it.
                final Playlist loadedPlaylist = Audio34208_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing with the service comes before binding, so the list's current index
                    // already points at the service's track when the rows are drawn.
                    updateSyncedPlaylist(playlist);
                    bindPlaylist();
                    updateModeIndicators();
                    // Writes the loaded list straight back through the manager, so the file now
                    // carries the modes from preferences.
                    savePlaylist();
                    if (shouldUpdateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // After a load, a paused service on this list gets its blinking time label
                    // back, because updatePlayerUi only resets the blink state.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.Audio34208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports no usable saved list, the list is rebuilt by expanding
                // it from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.Audio34208.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Like the loaded case, but there is no save here. expandPlaylist asks the manager
                // to save after expanding, so a second save request is not needed.
                final boolean shouldUpdateAudioService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Audio34208_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateSyncedPlaylist(playlist);
                    bindPlaylist();
                    updateModeIndicators();
                    if (shouldUpdateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager returned no list, so the refresh animation always
                // stops once expansion finishes.
                stopRefresh();
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.Audio34208.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.Audio34208.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString =
                        intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra holds a PlaylistStatus name and valueOf throws for unknown
                    // names. Only an expansion error changes the UI, by stopping the refresh
                    // animation. Save and load errors are ignored.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Hands the new playlist to the audio service, keeping the service's current track.
         *
         * @param redirected The playlist that replaces the current one.
         */
        private void updateSyncedPlaylist(final Playlist redirected) {
            // With no service or no new list there is nothing to sync, so nothing is changed at
            // all.
            if (audioService != null && redirected != null) {
                final Playlist synced = audioService.getPlaylist();
                if (synced != null) {
                    Playlist.prepare();

                    // When the service's list is neither the activity's current list nor the same
                    // list as the new one, the method returns. The service keeps its own list and
                    // is not handed the new one.
                    if (!synced.matches(playlist)) {
                        if (!synced.isSameAs(redirected)) {
                            return;
                        }
                        // Figure out which index the service playlist is on.
                        int syncedIndex = synced.getCurrentIndex();
                        if (syncedIndex == -1 || !AudioItem.areSame(
                                synced.getItem(syncedIndex), audioService.getCurrentItem())) {
                            // Find it in the new playlist.
                            final AudioItem audioItem = audioService.getCurrentItem();
                            if (audioItem != null) {
                                syncedIndex = redirected.indexOf(audioItem);
                                if (syncedIndex == -1) {
                                    syncedIndex = redirected.indexOfUri(audioItem.uri);
                                }
                            }
                            else {
                                // No current item in the service leaves the index at -1, so the
                                // new list keeps its own current index.
                                syncedIndex = -1;
                            }
                        }

                        // Only a valid index is applied, so -1 from a failed search leaves the new
                        // list's index unchanged.
                        if (redirected.isValidIndex(syncedIndex))
                            redirected.setCurrentIndex(syncedIndex);
                    }
                    // Copying the service state lets the list rows show playing or paused on the
                    // right track right after the swap.
                    redirected.playbackState = audioService.getState();
                }
                audioService.setPlaylist(redirected);
                // The new list goes to the service with its start position reset, so it does not
                // resume at an offset saved for the old list.
                audioService.startPosition = 0;
            }
        }
    }

    /**
     * Background task to sync cache contents with the current audio service track.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startPlaylistCacheTask before execute. Every method here dereferences it.
         */
        Audio34208 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // A scan cancelled by a newer scan or by onStop does not redraw, even if it changed
            // entries before it stopped.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapterRefresh = activity.recyclerView.getAdapter();
                if (adapterRefresh != null) {
                    adapterRefresh.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // The cache and auto-download settings are read once, so every track in one scan
                // uses the same values.
                final boolean saveTracks = CacheSettings.isCacheEnabled();
                final boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                // With a playback service connected, the scan also corrects the playing, streaming
                // and paused states. Without one, only the link between entries and files on disk
                // is checked.
                if (activity.audioService != null) {
                    // Only tracks of the list the service is playing get PLAYING, STREAMING or
                    // PAUSED. For any other list, AudioItem.empty() stands in as the current item.
                    final boolean playingPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = playingPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int totalCount = activity.playlist.size();
                    // The cancel check runs on each pass, so cancel(true) ends the scan at the
                    // next track. Null items are skipped.
                    for (int ti = 0; ti < totalCount && !isCancelled(); ti++) {
                        final AudioItem item = activity.playlist.getItem(ti);
                        if (item == null)
                            continue;

                        final String uri = item.uri;
                        // playingItem only counts when playingPlaylist is true as well, which the
                        // checks below always test together.
                        final boolean playingItem = item.isSameAs(currentItem);
                        // Tracks without a cache entry are left alone here, apart from the
                        // mirroring step at the end of the loop.
                        if (activity.audioCacheService.hasEntry(uri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // Unpin items whose saved file is gone.
                                if (!(saveTracks && activity.cachedFileExists(uri))) {
                                    activity.audioCacheService.setInCache(uri, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Pin downloaded items whose file still exists, reset the others.
                                if (saveTracks && activity.cachedFileExists(uri)) {
                                    activity.audioCacheService.setInCache(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading when auto-download is on, except
                            // local items and live streams, which are not downloaded. This does
                            // not set the changed flag.
                            if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri, false);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                      state == CacheItem.CacheState.STREAMING) &&
                                     (!playingPlaylist || !playingItem)) {
                                // Not the track the service is playing.
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // Mirror the service state on the playing item.
                        if (playingPlaylist && playingItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            }
                            updated = true;
                        }
                    }
                }
                else {
                    // Without the playback service, only the link between entries and disk files
                    // is checked. Play states are left untouched.
                    final int totalCount = activity.playlist.size();
                    for (int ti = 0; ti < totalCount && !isCancelled(); ti++) {
                        final AudioItem item = activity.playlist.getItem(ti);
                        if (item == null)
                            continue;

                        final String uri = item.uri;
                        if (activity.audioCacheService.hasEntry(uri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // A pinned entry whose file still exists needs no change, so the
                                // loop moves on without setting updated.
                                if (saveTracks && activity.cachedFileExists(uri)) {
                                    continue;
                                }
                                activity.audioCacheService.setInCache(uri, false);
                            }
                            else {
                                // Only pinned and downloaded entries are reconciled. Queued,
                                // playing and other states are not changed without the service.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (saveTracks && activity.cachedFileExists(uri)) {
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
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return new Boolean(updated);
        }
    }

    // Audio service.
    private AudioService audioService;
    /**
     * serviceBinding is set before bindService and cleared in onStop, so onStart and playTrack do
     * not bind twice while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;

    // Audio cache service.
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * The scan currently running, if any. It is kept so a new scan or onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // Does nothing until the cache service is connected. The cache connection calls this again
        // once it is.
        if (audioCacheService != null) {
            if (cacheSyncTask != null) {
                // Cancelling the older scan means it stops at its next loop check and skips its
                // redraw, so only the newest scan refreshes the list.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    // Set ringtone service.
    private SetRingtoneReceiver setRingtoneReceiver;

    // Playlist manager.
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Broadcast manager.
    private LocalBroadcastManager broadcastManager;

    /**
     * Service connection for the audio player service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference that can yield null. Later steps check audioService
            // before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshing the controls first means the seek bar, times and title match the service
            // before the playlist is reconciled.
            updatePlayerUi();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // When the service already holds the same list, the activity switches to the
                    // service's instance. Both then share one current index and playback state,
                    // and the adapter is pointed at it too.
                    if (playlist.isSameAs(serviceList)) {
                        // Same playlist: use the service's instance.
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // bindPlaylist only ever sets an PlaylistAdapter on the list, which this
                        // cast relies on.
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    // Nothing loaded in the service, so give it our list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A track asked for through the intent extra is started only if the service is
                // stopped, or paused on another list. A track already playing is not interrupted,
                // and the request is cleared in either case.
                if (autoPlayTrack >= 0) {
                    // The track requested before the service was connected.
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

            // The indicators are refreshed at the end, since the modes may fall back to the
            // service when preferences are not available.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Service connection for the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // selectCache is called before loadForMerge, so this activity's own cache file is
            // merged into the shared cache that was just selected. The scan only starts once both
            // calls are done.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio34208_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Losing the cache service also drops the metadata loader.
            trackInfoLoader = null;
        }
    };

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Toggles the visibility of the current time while paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * The visibility the next blink tick applies. The tick inverts it after each use.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread. Background callbacks use it to
     * reach the dialogs.
     */
    private final Handler handler = new Handler();

    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every second through the seek bar while the service is playing. It
        // stops once the service pauses or stops, or once seekBar is null.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none. The progress bar clamps -1 to
                    // 0, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(Audio34208.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The index of the track to play once the service and playlist are ready, or -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Whether to show the set ringtone menu option.
     */
    private boolean ringtoneEnabled = false;

    /**
     * Whether to show the set notification menu option.
     */
    private boolean notificationEnabled = false;

    /**
     * Whether to show the set alarm menu option.
     */
    private boolean alarmEnabled = false;

    /**
     * Whether to show the share menu option in the context menu.
     */
    private boolean shareEnabled = true;

    /**
     * Whether to show the share menu option in the activity menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * The color to use for activated (on/shuffling/repeating/playing) controls.
     */
    private int themeColor = 0xdfffffff;

    /**
     * The color to use for non-activated (off/not repeating/not playing) controls.
     */
    private int themeColorInactive = 0xdfffffff;

    /**
     * The menu item for refresh, saved on menu display, used to change the animation
     * status.
     */
    private MenuItem refreshMenuItem;

    /**
     * Pending requests depending on the permission request coming true.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index for the pending sound request. Both pending fields go back to -1 once a request
     * finishes, is declined or is cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * Whether to spin the menu refresh item upon load.
     */
    private boolean startProgressWhenReady;

    /**
     * The currently showing toast.
     */
    private Toast toast = null;

    /**
     * Whether to show the refresh action.
     */
    private boolean needRefresh;

    /**
     * Whether the track info dialog is currently showing.
     */
    boolean showingTrackInfo;

    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    /**
     * Returns an array containing all of our class names.
     *
     * @return The list of activity class names.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio34208_activity_title);
    }

    /**
     * Sets the content view for this activity.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState Any retained instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers all the receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio34208_activity_title);

        // Inflate the music controls, if there are any.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID, the inflated controls keep the id from their own layout instead of taking
        // the stub's id. If inflation yields nothing, the stub is hidden.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Each button may be missing from the layout, so each one is looked up and wired only if
        // present.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The list view has no null check and is used without one throughout the class, so the
        // layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // Restoring the dialog state first matters, because these flags choose the playlist
            // load age below.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was still running counts as getting track info, even if no info dialog
            // was showing.
            if (pendingItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts back the last title at once, before any service broadcast arrives.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // A track index from the launching intent. It is played once the service is connected
            // and the playlist is bound, whichever comes last.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is idle, an expandable list is loaded from its saved file and a fixed
        // list is built right away. If the manager is busy, nothing is started, and the receivers
        // registered in onStart pick up its result.
        if (!Audio34208_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio34208_track_types,
                    R.array.Audio34208_track_files);
            if (playlistExpandable) {
                // Load the saved playlist, or expand it again if it is too old.
                needRefresh = true;
                // 86400000 ms is 24 hours. While track info is showing or being fetched, the age
                // limit passed is 0 instead.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                // A fixed list comes from the title, description, file and type resource arrays,
                // and is bound at once without the manager.
                Playlist.PlaylistExpander emptyListExpander = new Playlist.PlaylistExpander(this);
                emptyListExpander.path = "Audio34208/playlist_254216_214224_34208";
                Playlist.PlaylistExpander expander = emptyListExpander.addTracks(this,
                        R.array.Audio34208_track_files,
                        R.array.Audio34208_track_titles,
                        R.array.Audio34208_track_descriptions,
                        R.array.Audio34208_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The class name serves as the list id. expandPlaylist sets the same id, so both
                // ways of building give this activity's list one id.
                expander.id = getClass().getName();
                playlist = expander.build();
                bindPlaylist();
            }
        }
        else {
            // On a first start the expandable flags are computed here. After recreation they come
            // from the saved state instead.
            if (savedInstanceState == null) {
                needRefresh = Playlist.isExpandable(this,
                        R.array.Audio34208_track_types,
                        R.array.Audio34208_track_files);
                playlistExpandable = needRefresh;
            }
            if (Audio34208_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Makes the hardware volume keys adjust media volume while this activity is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainer);

        // Notice the current rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply default theme colors.
        applyThemeColors(-1);
    }

    /**
     * Applies the specified colors to activity elements.
     *
     * @param color The control color, or -1 to use the toolbar theme.
     */
    private void applyThemeColors(int color) {
        // -1 selects the toolbar theme's text color. If no toolbar theme is set, themeColor keeps
        // its current value. Since -1 is also the int form of opaque white, opaque white cannot be
        // passed directly.
        if (color == -1) {
            // Go with the toolbar theme if there is one.
            final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            themeColor = color;
        }
        // The inactive color starts equal to the active one and is only dimmed when a toolbar
        // theme provides the context for it.
        themeColorInactive = themeColor;
        final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themeColorInactive = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, themeResId),
                    themeColor);
        }

        // SRC_IN tinting replaces the icon colors with themeColor and keeps each icon's
        // transparency.
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(themeColor);
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(themeColor);

        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start with the inactive tint. updateShuffleIndicator
        // and updateRepeatIndicator switch them to the active tint for modes that are on.
        final ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(themeColor);
    }

    /**
     * Applies the specified colors to activity elements.
     *
     * @param musicStandColor The music controls background color, or -1 to leave it.
     * @param toolbarColor    The control color, or -1 to use the toolbar theme.
     */
    @Override
    protected final void applyColors(final int musicStandColor, int toolbarColor) {
        // -1 leaves the controls background unchanged. Otherwise the color is stored and applied
        // if the controls view exists.
        if (musicStandColor != -1) {
            musicControlsColor = musicStandColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(musicControlsColor);
        }

        applyThemeColors(toolbarColor);
    }

    /**
     * Returns the event name for logging.
     *
     * @return The lower-case activity type followed by "_event".
     */
    private static String eventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the music service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        // This bind has no guard. onStop unbinds it every time, so the binds and unbinds stay
        // paired one to one.
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

        // Create a receiver for service status if needed.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Create a receiver for set ringtone service status if needed.
        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Create a receiver for the playlist manager if needed.
        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio34208.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34208.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34208.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // The service is usually not connected yet, so this shows the idle state.
        // onServiceConnected refreshes the controls when the service arrives.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh the playlist data if it is expandable.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio34208_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

        // Stores the list scroll position and the list's state in the activity's private
        // preferences. bindPlaylist reads the position back.
        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainer);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is still working on it.
        if (playlistExpandable && !Audio34208_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The scan is cancelled before the cache service is unbound, because the scan calls that
        // service.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind and unregister our receivers.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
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

        // Dropping these views makes the next start look them up again. A queued progress update
        // finds no seek bar and stops rescheduling itself.
        trackTitleView = null;
        seekBar = null;
        stopRefresh();
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled so its callback does not post a dialog to an activity that is
        // going away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        // Stopping the blink timer ends its repeating callbacks on the time label.
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);

        // Saving the track being looked up lets onCreate restore pendingItem, so a recreated
        // progress dialog starts the lookup again in onPrepareDialog.
        if (pendingItem != null)
            b.putParcelable("GettingTrackInfo", pendingItem);

        b.putString("LastBad7Html", lastBadHtml);

        b.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing. Otherwise no
        // offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Save the scroll position.
                trackInfoScrollY = scrollView.getScrollY();
                b.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        b.putString("TrackInfoTitle", trackInfoTitle);
        b.putString("TrackInfoAlbum", trackInfoAlbum);
        b.putString("TrackInfoArtist", trackInfoArtist);
        b.putString("TrackInfoYear", trackInfoYear);
        b.putString("TrackInfoShoutcast", trackInfoShoutcast);
        b.putString("TrackInfoDescription", trackInfoDescription);

        b.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        b.putBoolean("NeedRefreshAction", needRefresh);
        b.putBoolean("PlaylistIsExpandable", playlistExpandable);

        b.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts expanding the playlist.
     */
    private void expandPlaylist() {
        // Before the manager starts, an empty list carrying the path, modes and id is handed to it
        // through setCurrentPlaylist. The resource array ids and the file name travel as extras.
        final Intent managerIntent =
                new Intent("com.dalvitix.dev3.englishaudiobible.Audio34208.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio34208_PlaylistManager.class);
        Playlist.PlaylistExpander emptyListExpander = new Playlist.PlaylistExpander(this);
        emptyListExpander.path = "Audio34208/playlist_254216_214224_34208";
        emptyListExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        emptyListExpander.shuffleMode = getShuffleMode();
        emptyListExpander.repeatMode = getRepeatMode();
        emptyListExpander.id = getClass().getName();
        Audio34208_PlaylistManager.setCurrentPlaylist(emptyListExpander.build());
        managerIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio34208_track_files);
        managerIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio34208_track_titles);
        managerIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio34208_track_descriptions);
        managerIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio34208_track_types);
        managerIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save after expanding, which is why the expanded handler does not
        // save.
        managerIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);

        // Starts the refresh animation now, or marks it to start once the menu exists.
        startRefresh();
    }

    /**
     * Attaches the current playlist to the list view and starts any pending playback.
     */
    private void bindPlaylist() {
        if (recyclerView == null)
            return;

        // The first bind creates the adapter. Later binds only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio34208));
        }
        else {
            // A cache scan is started from here only when an adapter already exists. On the first
            // bind the scan comes from the cache connection.
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        startPlaylistCacheTask();
        }

        // Restore the list position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int firstItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }

        // Repeats the auto-play rules of onServiceConnected. Whichever of the two runs when both
        // the list and the service are ready starts the track.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With nothing requested, the method ends here and leaves autoPlayPending as it
                // is.
                if (!autoPlayPending) {
                    return;
                }

                final boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Called when the user clicks on a track.
     *
     * @param position The index of the track to start the playback of.
     */
    @Override
    public final void onTrackClicked(int position) {
        // A negative position, such as a row with no adapter position, is ignored.
        if (position < 0)
            return;

        playTrack(position);

        eventName();
        getString(R.string.Audio34208_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio34208");
    }

    /**
     * Starts playing the specified track.
     *
     * @param position The index of the track to start the playback of.
     */
    private void playTrack(int position) {
        // The index is set on the list before the service gets it, so the service starts from the
        // clicked row. The adapter check skips positions with no item.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // The play action carries the track index. The service uses the list given just before
            // through setPlaylist.
            Intent trackIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            trackIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
            startService(trackIntent);

            // With the view set to null, updatePlayerUi treats the title as unset and shows the
            // new track's text.
            trackTitleView = null;

            // When not bound, the same intent is used to bind. The controls are refreshed in
            // onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(trackIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Returns the preferences that store the shuffle and repeat modes.
     *
     * @return The preferences object.
     */
    private SharedPreferences getPrefs() {
        // Named preferences for the modes, separate from the activity-private preferences that
        // hold the list position.
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets and displays the new repeat mode.
     *
     * @param repeat  The new repeat mode.
     * @param message The message to show for this mode change.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        // The new mode goes to the service, the list and the indicator, and is stored. commit
        // writes it before returning.
        if (audioService != null)
            audioService.setRepeatMode(repeat);
        if (playlist != null)
            playlist.repeatMode = repeat;
        updateRepeatIndicator(repeat);

        // Save the result back to storage.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeat.name());
                edit.commit();
            }
        }

        // Toggle buttons pass a message. Menu choices pass null and show no toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets and displays the new shuffle mode.
     *
     * @param shuffle The new shuffle mode.
     * @param message The message to show for this mode change.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            // Turning shuffle on reorders the local list at once. Turning it off only changes the
            // mode.
            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffle;
            // Only shuffle the service playlist if it has different contents than ours.
            if (shuffle == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
                // When both lists hold the same order, shuffling only the local list above would
                // break that match, so the service's list is shuffled as well.
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffle);

        // Save the result back to storage.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffle.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Gets the current repeat mode from storage.
     *
     * @return The current repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored name that is not a RepeatMode constant makes valueOf throw. The fallback
            // below only runs when preferences are not available, and then the list, the service
            // and finally OFF are tried in turn.
            repeat = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeat = null;
        }

        if (repeat == null) {
            if (playlist != null)
                repeat = playlist.repeatMode;
            else if (audioService != null)
                repeat = audioService.getRepeatMode();
            else
                repeat = Playlist.RepeatMode.OFF;
        }

        return repeat;
    }

    /**
     * Gets the current shuffle mode from storage.
     *
     * @return The current shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same lookup as getRepeatMode, with SEQUENTIAL as the default stored value and as the
            // last fallback.
            shuffle = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffle = null;
        }

        if (shuffle == null) {
            if (playlist != null)
                shuffle = playlist.shuffleMode;
            else if (audioService != null)
                shuffle = audioService.getShuffleMode();
            else
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffle;
    }

    /**
     * Saves the list position and playlist state.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) becomes 0, so an empty or unmeasured list restores to the top.
            if (firstPos == RecyclerView.NO_POSITION)
                firstPos = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstPos);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is shown in the toolbar when enabled and removed from the menu
        // otherwise.
        if (shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for lists that can be refreshed. An expansion that started
        // before the menu existed makes it spin now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefresh();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current modes.
        final MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            final SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                // Marks SEQUENTIAL as off and any other shuffle mode as on.
                final MenuItem checked = shuffleMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        final MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            final SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // ONE_TRACK checks the single item and ALL_TRACKS the all item. OFF and anything
                // else check the off item.
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem check = repeatMenu.findItem(itemId);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saving the scroll position first lets bindPlaylist put the list back where it
                // was after the expansion.
                savePlaylistState();
                expandPlaylist();

                eventName();
                getString(R.string.Audio34208_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio34208");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices are handled only when a list exists. Otherwise they pass to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Gather what we are currently playing.
                String shareText = "";
                // The share text comes from the service's now-playing text plus the uri of a
                // remote track. Without a service track, the list's current item is used. If both
                // are empty, the label for currentTrackIndex is used.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    // Add the address of tracks on the web.
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            TrackLabels.getLabel(this, currentTrackIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Anything not handled above goes to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Returns whether the service is playing this activity's playlist.
     *
     * @return True if the service's playlist matches ours.
     */
    private boolean isPlayingPlaylist() {
        // True only when both exist and the service holds the same list as this activity.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Every item uses the track position as its item id and a group id for the action.
        // onContextItemSelected reads both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info item is only offered when the position has a track.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Setting a ringtone is offered only on devices with a phone.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            // The adapter adds the download and playback items. The last argument tells it whether
            // this row is the track the service is on.
            PlaylistAdapter.addCacheMenuItems(menu, position, item, audioCacheService, audioService, isPlayingPlaylist() && playlist.isCurrentIndex(position));

            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position. -1 goes to the superclass.
        final int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 6:
                // Track info.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Storing the track and showing the progress dialog starts the lookup in
                        // onPrepareDialog(3).
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Example: choosing ringtone without the write-settings permission opens the
                // settings screen first. onActivityResult then moves on to the storage permission,
                // and setRingtone runs once that is granted.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                break;
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    // Sharing a row uses the same text builder as the share menu, with the same
                    // label fallback when the text is empty.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = getNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        TrackLabels.getLabel(this, currentTrackIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }
            case 11:
                // Download the track and play it when done.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Download-then-play applies only to remote tracks that are not live streams.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        // The play intent carries the track index, playlist id, manager prefix and
                        // a pending intent that loads the saved list file. The cache service fires
                        // it when the download finishes.
                        Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio34208_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio34208_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        // FLAG_IMMUTABLE prevents whoever fires the pending intent from changing
                        // its extras.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD intent with the autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            eventName();
                            getString(R.string.Audio34208_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio34208");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Downloads without playing, either through the bound service or through a
                        // DOWNLOAD intent with autoplay off.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        }
                        else {
                            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound service. Without it this choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            // Both play choices start the track in the same way.
            case 15: {
                playTrack(index);

                eventName();
                getString(R.string.Audio34208_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio34208");
                break;
            }
            case 16: {
                // Pause only acts when the row is the service's current track on this list.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                // Stop uses the same check as pause.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean refreshList = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // Rewinds the service's current track to 0 and clears the chosen track's position.
                        // The list is refreshed after either path.
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        refreshList = true;
                    }
                    else if (audioCacheService != null) {
                        // When the service is on another list or the track is not playable, the
                        // stored position is only cleared, which needs the cache service.
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the downloaded file, through the bound service or a DELETE intent when
            // unbound.
            case 19:
                // Delete the downloaded file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the event as consumed, even when its action did nothing.
        return true;
    }

    /**
     * Makes sure that external storage may be written before setting a sound.
     *
     * @param menuItemId The sound type menu choice (1 ringtone, 2 notification, 3 alarm).
     * @param index      The track index.
     */
    private void requestStoragePermission(int menuItemId, int index) {
        // Save the pending request data.
        pendingRequestCode = menuItemId;
        pendingTrackIndex = index;

        // When the permission is missing, the sound is set later in onRequestPermissionsResult.
        // The menu choice (1, 2 or 3) is used as the request code, so the result can be matched to
        // the sound type.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request waits for the user to confirm. It uses
            // pendingRequestCode, because the dialog runs after this method has returned.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio34208.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending request, so no later result
                                        // acts on it.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    menuItemId);
            return;
        }

        // Permission already granted: choices 1 to 3 map to the ringtone, notification and alarm
        // types, and the request is done at once.
        switch (menuItemId) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows the specified permission dialog with callbacks.
     *
     * @param message        The dialog message to show.
     * @param clickListener  The button click listener.
     * @param cancelListener The cancel listener.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array (an interrupted request) or a denial sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow this app to modify system settings.
     *
     * @param menuItemId The sound type menu choice.
     * @param index      The track index.
     */
    private void requestWriteSettingsPermission(final int menuItemId, int index) {
        pendingRequestCode = menuItemId;
        pendingTrackIndex = index;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system screen where the user can let this package
                                // change settings. Its result comes back to onActivityResult with
                                // request code 50.
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.dalvitix.dev3.englishaudiobible"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Gets whether this app may modify system settings.
     *
     * @return True if settings can be written.
     */
    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check for writing settings, so it counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Shows the track info dialog for the specified track.
     *
     * @param audioItem The track.
     * @param metadata  The stream metadata, if any.
     */
    void showTrackInfo(
            final AudioItem audioItem,
            final ShoutcastMetadata metadata) {
        // Clearing the pending fields first means cancelling the dialog later finds no task to
        // cancel.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            // Posting through the main-thread handler lets callers on any thread reach the dialog
            // calls.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, the fields are filled and the scroll offset
                    // is reset before dialog 2 is shown. onPrepareDialog(2) then puts the fields
                    // into the view.
                    removeDialog(3);
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    if (isNewBadHtml(audioItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fills in the track info fields from the track and its stream metadata.
     *
     * @param audioItem The track.
     * @param metadata  The stream metadata, if any.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastMetadata metadata) {
        // ShoutcastMetadata.empty() is compared by identity, so only a real metadata result
        // counts.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // Example: track "Station" with song "Song" gives "Station", two line separators,
                // then "Song". Without a song title, the track title is used alone.
                trackInfoTitle = audioItem.title +
                        lineSeparator +
                        lineSeparator +
                        metadata.getSongTitle();
            }
            else {
                trackInfoTitle = audioItem.title;
            }
            // A nonzero status shows as online. Then come current and unique listeners, peak,
            // maximum and bitrate, one per line.
            trackInfoShoutcast =
                    getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(metadata.currentListeners),
                                    Integer.valueOf(metadata.uniqueListeners)) + lineSeparator +
                            getString(R.string.metadata_peak_listeners,
                                    Integer.valueOf(metadata.peakListeners)) + lineSeparator +
                            getString(R.string.metadata_max_listeners,
                                    Integer.valueOf(metadata.maxListeners)) + lineSeparator +
                            getString(R.string.metadata_bitrate,
                                    Integer.valueOf(metadata.bitrate));
        }
        else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Streams have no tag fields, so artist, album and year are blanked and their dialog rows
        // are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * @param pageUrl The URL of the 7.html page under consideration.
     * @return True if the URL differs from the last one that failed.
     */
    private boolean isNewBadHtml(final String pageUrl) {
        // A null uri counts as not new. A uri counts as new whenever it differs from lastBadHtml.
        return pageUrl != null && !pageUrl.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // Track info.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog with OK or by cancelling clears the flag, so
                                // onPrepareDialog will not fill it again and the flag is not saved
                                // as showing.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                // Progress while getting track info.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog. A dialog
                // with no running task is just dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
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
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Track Info.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleView.setText(trackInfoTitle);
                    else
                        titleView.setText(getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text appear only when its value is
                // non-empty, and are gone otherwise. The sections below follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Restore the last scroll position once laid out.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }

                break;
            }
            case 3: {
                // Start loading the track info.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // For live streams, metadata is fetched unless the uri equals lastBadHtml. In
                    // that case the dialog opens at once with empty metadata.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            // Fetch the stream's metadata.
                            MetadataFetchTask lookupTask = new MetadataFetchTask(new Audio34208TrackDownloadListener(this, audioItem));
                            pendingTask = lookupTask;
                            lookupTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, ShoutcastMetadata.empty());
                        return;
                    }

                    // Read the tags of the track file.
                    MetadataCallback tagListener = new MetadataCallback() {
                        @Override
                        public void onMetadata(TrackMetadata metadata) {
                            // A null result becomes an empty TrackMetadata. The lookup may call
                            // back from another thread, so the dialog work is posted to the
                            // handler.
                            final TrackMetadata tags = metadata != null ? metadata : new TrackMetadata();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // An empty tag title falls back to the playlist title. The
                                        // description always comes from the playlist.
                                        trackInfoTitle = tags.title != null && tags.title.length() > 0
                                                ? tags.title : audioItem.title;
                                        trackInfoAlbum = tags.album;
                                        trackInfoArtist = tags.artist;
                                        trackInfoYear = tags.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                        pendingTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3". A null
                            // or empty folder opens the uri as given.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor. The catch below then shows what the playlist knows
                            // instead.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // Show what the playlist knows about the track.
                                handler.post(new Audio34208TrackInfoErrorTask(this, audioItem));
                            }
                            return;
                        }
                    }
                    // Tracks that are neither live streams nor assets have their tags read from
                    // their uri.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
                    pendingTask = remoteTask;
                    remoteTask.execute(new String[]{audioItem.uri});
                    return;
                }

                // With no pending track, for example a restored dialog without a saved item, a
                // failure task is posted in place of the info.
                if (handler != null) {
                    handler.post(new Audio34208TrackInfoFailedTask(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                break;
            }
            default:
                break;
        }
    }

    /**
     * Continues a pending sound request after returning from the system settings.
     *
     * @param requestCode The request code.
     * @param resultCode  The result code.
     * @param intent      Any result data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the write-settings screen. If settings may now be written and a request is
        // pending, it moves on to the storage permission. Otherwise the pending request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Gets whether the device has a phone.
     *
     * @return True if the device has a phone, or the telephony service is unknown.
     */
    private boolean isPhoneCapable() {
        TelephonyManager phone = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as phone-capable.
        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets the specified track as a system sound.
     *
     * @param index        The track index.
     * @param ringtoneType The sound type (1 ringtone, 2 notification, 4 alarm).
     */
    private void setRingtone(int index, int ringtoneType) {
        // Checks run in order: external storage mounted, list present, valid index with a track,
        // not a live stream, and a phone for ringtones. Each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service sets the sound. Its result arrives as a broadcast for
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                        getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the name for the given ringtone type.
     *
     * @param ringtoneType The ringtone type.
     * @return The ringtone type name.
     */
    private String getTypeName(int ringtoneType) {
        String typeName;

        // Only the three RingtoneManager types are accepted. Any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * Gets the "listening to" text for the specified track.
     *
     * @param track The track to get the text for.
     * @return The text.
     */
    private String getNowPlayingText(AudioItem track) {
        String nowPlayingText = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String albumName = track.album;
                String artistName = track.artist;
                String yearValue = track.year;
                boolean hasAlbum =
                        albumName != null && albumName.length() > 0;
                boolean hasArtist =
                        artistName != null && artistName.length() > 0;
                boolean hasYear =
                        yearValue != null && yearValue.length() > 0;
                // Example: title "Intro", album "A", no artist, year "2001" gives "Intro (A,
                // 2001)". A remote track then gets a space and its uri appended.
                if (hasAlbum || hasArtist || hasYear) {
                    // Append the known details in parentheses.
                    String metadataStuff = trackTitle + " (";
                    if (hasAlbum) {
                        metadataStuff += albumName;
                        if (hasArtist) {
                            metadataStuff += ", ";
                            metadataStuff += artistName;
                        }
                        if (hasYear) {
                            metadataStuff += ", ";
                            metadataStuff += yearValue;
                        }
                    } else if (hasArtist) {
                        metadataStuff += artistName;
                        if (hasYear) {
                            metadataStuff += ", ";
                            metadataStuff += yearValue;
                        }
                    } else if (hasYear) {
                        metadataStuff += yearValue;
                    }

                    metadataStuff += ")";
                    trackTitle = metadataStuff;
                }

                // Add the address of tracks on the web.
                if (track.isRemote()) {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += track.uri;
                }

                nowPlayingText = trackTitle;
            } else {
                // With no title, the uri alone is used. With no uri either, the text stays empty.
                if (track.uri != null && track.uri.length() > 0)
                    nowPlayingText = track.uri;
            }
        }

        // The result is always passed through the listening_to format, even when the text inside
        // is empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Called when the user clicks on a button.
     *
     * @param view The view that was clicked on.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands the activity's list to the service and starts at the list's
                        // current index, or 0 when there is no list.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent trackIntent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        trackIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        trackIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                        startService(trackIntent);

                        eventName();
                        getString(R.string.Audio34208_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio34208");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // When the service is on this list, the service moves to the previous track.
                    // Otherwise only the local list's cursor moves and the rows are redrawn.
                    if (isPlayingPlaylist()) {
                        startService(new Intent(
                                audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapterRefresh = recyclerView.getAdapter();
                            if (adapterRefresh != null) {
                                adapterRefresh.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    // Works like previous, with a manual advance of the local list when the
                    // service is elsewhere.
                    if (isPlayingPlaylist()) {
                        startService(new Intent(
                                audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapterRefresh = recyclerView.getAdapter();
                            if (adapterRefresh != null) {
                                adapterRefresh.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle: {
                    // Toggles between sequential and shuffle, and a toast shows the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(
                                Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(
                                Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycle the repeat mode.
                    final Playlist.RepeatMode repeat = getRepeatMode();
                    // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                    switch (repeat) {
                        case OFF:
                            setRepeatMode(
                                    Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(
                                    Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Starts the progress animation of the refresh menu item.
     */
    private void startRefresh() {
        // Expanding the action view shows the spinner. Without a menu item yet, the request is
        // remembered and onCreateOptionsMenu starts it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * Stops the progress animation of the refresh menu item.
     */
    private void stopRefresh() {
        // Also clears the remembered request, so a menu created later will not spin.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Update the player controls.
     */
    private void updatePlayerUi() {
        // Looked up on every call, because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // When no service is connected or it is on another list, the controls show the idle state:
        // seek disabled, 0:00 times, the no_track title and the play button.
        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updateBlink(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            return;
        }
        seekBar.setEnabled(true);

        if (!audioService.hasTrack()) {
            seekBar.setProgress(0);
        }
        else {
            // The seek bar range is the service's duration, so positions from the service and from
            // broadcasts can be used as progress directly.
            seekBar.setMax(audioService.getDuration());
            // The title is only replaced when the view was reset or the label shows nothing real.
            // Text already set by broadcasts is kept.
            if (trackTitleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            final int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            final int duration = audioService.getDuration();
            if (duration != -1)
                setTotalTime(TimeFormatter.format(duration));
            else
                setTotalTime("0:00");

            // While playing, the per-second progress updates start. They stop on their own once
            // playback ends.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        // The listener reacts only to the user's drags. It seeks the service only when it is on
        // this list, while the time label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The play and pause buttons follow the service's playing state.
        updateBlink(audioService.isPlaying());
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAgeMilliseconds The maximum age of a saved playlist that may be used.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // The manager answers with a loaded or not-loaded broadcast. A not-loaded answer makes the
        // receiver expand the list.
        final Intent managerIntent =
                new Intent("com.dalvitix.dev3.englishaudiobible.Audio34208.PlaylistManager.action.LOAD", null,
                        this, Audio34208_PlaylistManager.class);
        managerIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        managerIntent.putExtra(
                "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(managerIntent);
    }

    /**
     * Asks the playlist manager to save the playlist.
     */
    private void savePlaylist() {
        final Intent managerIntent =
                new Intent("com.dalvitix.dev3.englishaudiobible.Audio34208.PlaylistManager.action.SAVE", null,
                        this, Audio34208_PlaylistManager.class);
        managerIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager reads the list to save from its static field, so it is set before the
        // service is started.
        Audio34208_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Shows the pause button while playing and the play button otherwise.
     *
     * @param blink True if the service is playing.
     */
    private void updateBlink(boolean blink) {
        // The pause button shows only while playing this list. In every other case the play button
        // shows.
        blink = blink && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (blink)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (blink)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the shuffle indicator.
     *
     * @param shuffle The current shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        final ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            // SHUFFLE keeps the current icon and only switches to the active tint. Sequential and
            // other modes reset the icon and use the inactive tint.
            switch (shuffle) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the repeat indicator.
     *
     * @param repeat The current repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeat) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
                    break;
                // One-track repeat uses its own icon. The active tint marks both repeat modes that
                // are on.
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates both mode indicators from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Shows the specified toast on the screen.
     *
     * @param message The toast message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick toggles replace the text on screen instead of queuing
            // several toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the total time label.
     *
     * @param value The string to set the total time to.
     */
    private void setTotalTime(String value) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(value);
    }

    /**
     * Sets the current time label.
     *
     * @param value The string to set the current time to.
     */
    private void setCurrentTime(String value) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(value);
    }

    /**
     * Sets the track title label and remembers the text.
     *
     * @param value The track title.
     */
    private void setTrackTitle(String value) {
        // The text is stored even when the label view is missing, so later checks against
        // statusText still see it.
        statusText = value;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(value);
    }

    /**
     * Stops blinking and shows the current time.
     */
    private void resetBlink() {
        // Does nothing until setCurrentTime has looked up the time label, and in that case the
        // blink timer is not stopped.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts blinking the current time.
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Resets the seek bar and the current time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Gets whether the cached file at the given path exists.
     *
     * @param path The path of the cached file.
     * @return True if the cache service is bound and the file exists.
     */
    boolean cachedFileExists(String path) {
        // The track uri is mapped to a file path by the cache service. Without the service, or for
        // an empty uri, the result is false.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    @Override
    protected final boolean isRootActivity() {
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }
}
